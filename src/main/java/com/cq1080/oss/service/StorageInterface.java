/*
 * Contract for storage back ends: two save variants that return a URL, an optional upload URL, and
 * loading by relative path. getSavePath derives an hour-level directory from the current time.
 */
package com.cq1080.oss.service;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface StorageInterface {
    String save(InputStream inputStream, String name, long length, String contentType);

    String save(MultipartFile file);

    default String getUploadUrl(String name) {
        return null;
    }

    Resource loadAsResource(String path);

    /**
     * SimpleDateFormat is not thread-safe, and this interface constant is shared by every caller,
     * hence the lock.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd" + File.separator + "HH");

    default String getSavePath() {
        synchronized (format) {
            return format.format(new Date());
        }
    }
}
