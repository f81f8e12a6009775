/*
 * Serves stored files over GET under /storage. The request path is reduced to a storage-relative
 * path and passed to StorageService to load. A missing file becomes a 404. Otherwise Apache Tika
 * sniffs the file's MIME type, and types under "application" are sent as a named download.
 */
package com.cq1080.oss.controller;

import com.cq1080.oss.service.StorageService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.Tika;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

@RestController
@RequestMapping("/storage")
public class StorageController {
    @Resource
    private StorageService storageService;

    @GetMapping("/**")
    public ResponseEntity<org.springframework.core.io.Resource> get(HttpServletRequest request) throws IOException {
        // If the path still carries the "/storage/" prefix, dropping its first occurrence turns
        // "/storage/a/b.png" into "a/b.png", the relative form that loadAsResource resolves
        // against its root.
        String restOfTheUrl = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        restOfTheUrl = restOfTheUrl.replaceFirst("/storage/", "");
        org.springframework.core.io.Resource file = storageService.loadAsResource(restOfTheUrl);
        if (file == null)
            return ResponseEntity.notFound().build();
        Tika tika = new Tika();
        String mimeType = tika.detect(file.getFile());
        String fileName = file.getFile().getName();
        MediaType mediaType = MediaType.parseMediaType(mimeType);
        // Text and image types are shown inline. Anything under "application" gets an attachment
        // Content-Disposition with a UTF-8 encoded file name, so browsers download it.
        if (StringUtils.isEmpty(mimeType) || !mimeType.startsWith("application"))
            return ResponseEntity.ok()
                    .contentType(mediaType)
                    .body(file);
        else
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString())
                    .contentType(mediaType)
                    .body(file);
    }
}
