/*
 * An unchecked error that carries a message; e always throws it and never returns normally.
 */
package com.cq1080.rest;

public class APIError extends RuntimeException {
    public APIError(String message) {
        super(message);
    }

    public static void e(String message) {
        throw new APIError(message);
    }
}
