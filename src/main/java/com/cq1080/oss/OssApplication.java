/*
 * Boots the Spring application, scanning this package and its subpackages for configuration and
 * services.
 */
package com.cq1080.oss;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OssApplication {
    public static void main(String[] args) {
        SpringApplication.run(OssApplication.class, args);
    }
}
