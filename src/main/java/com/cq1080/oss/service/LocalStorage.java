/*
 * Keeps uploads on local disk under a configured root directory and serves them back as Spring
 * resources. Each save writes into a fresh time-bucket/UUID directory. It refuses targets that
 * normalize outside the root and returns a URL of the form address + "/storage/" + relative path.
 * The storage controller reads that URL back through loadAsResource.
 */
package com.cq1080.oss.service;

import com.cq1080.oss.config.StorageConfig;
import com.cq1080.rest.APIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.multipart.MultipartFile;

public class LocalStorage implements StorageInterface {
    private StorageConfig.Local localConfig;
    private Path rootLocation;

    public LocalStorage(StorageConfig.Local localConfig) {
        this.localConfig = localConfig;
        this.rootLocation = Paths.get(localConfig.getStoragePath());
    }

    /**
     * A plain file copy needs neither length nor contentType, so both are ignored.
     */
    @Override
    public String save(InputStream inputStream, String name, long length, String contentType) {
        return doSave(inputStream, name);
    }

    @Override
    public String save(MultipartFile file) {
        // Try-with-resources closes the upload stream whether the copy succeeds or throws.
        try (InputStream in = file.getInputStream()) {
            return doSave(in, file.getOriginalFilename());
        } catch (IOException e) {
            APIError.e("保存失败:" + e.getMessage());
        }
        return null;
    }

    private String doSave(InputStream inputStream, String name) {
        String path = resolvePath(name);
        Path target = this.rootLocation.resolve(path);
        // The name comes from the client, so a name such as "../../x" could normalize outside the
        // root. Such targets are refused before anything is written.
        if (!isWithinRoot(target)) {
            APIError.e("保存失败:" + name);
            return null;
        }
        try {
            Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            APIError.e("保存失败:" + e.getMessage());
        }
        // Converts Windows separators to forward slashes so the returned path is usable in a URL.
        path = path.replace("\\", "/");
        return localConfig.getAddress() + "/storage/" + path;
    }

    /**
     * Builds getSavePath()/<random UUID>/name and creates the directories, so two uploads with the
     * same name land in separate folders.
     */
    private String resolvePath(String name) {
        String path = getSavePath() + File.separator + UUID.randomUUID();
        File file = this.rootLocation.resolve(path).toFile();
        if (!file.exists())
            file.mkdirs();
        return path + File.separator + name;
    }

    /**
     * Both paths are made absolute and normalized, which collapses ".." segments. Path.startsWith
     * compares whole name elements, so a root "/data" does not match "/data2".
     */
    private boolean isWithinRoot(Path target) {
        Path root = this.rootLocation.toAbsolutePath().normalize();
        return target.toAbsolutePath().normalize().startsWith(root);
    }

    @Override
    public Resource loadAsResource(String path) {
        try {
            Path file = this.rootLocation.resolve(path);
            if (!isWithinRoot(file)) {
                return null;
            }
            Resource resource = new UrlResource(file.toUri());
            // Returning null rather than throwing signals a missing file; the controller turns
            // null into a 404.
            if (resource.exists() || resource.isReadable()) {
                return resource;
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
