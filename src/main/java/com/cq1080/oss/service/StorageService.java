/*
 * A Spring service that hands every save and load straight to one LocalStorage, which is built
 * once from the storage.local settings when the bean is created. It adds no logic of its own, so
 * URL layout and path checks come from that storage.
 */
package com.cq1080.oss.service;

import com.cq1080.oss.config.StorageConfig;

import java.io.InputStream;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class StorageService implements StorageInterface {
    private final LocalStorage storage;

    public StorageService(StorageConfig storageConfig) {
        this.storage = new LocalStorage(storageConfig.getLocal());
    }

    @Override
    public String save(InputStream inputStream, String name, long length, String contentType) {
        return storage.save(inputStream, name, length, contentType);
    }

    @Override
    public String save(MultipartFile file) {
        return storage.save(file);
    }

    @Override
    public Resource loadAsResource(String path) {
        return storage.loadAsResource(path);
    }
}
