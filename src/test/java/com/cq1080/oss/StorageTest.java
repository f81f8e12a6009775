/*
 * Integration tests that boot the whole application with storage rooted at target/test-storage,
 * then call both the HTTP download path and the service directly. They expect files on disk to be
 * served under /storage/, uploads to land in an hour-stamped folder with a unique segment, and
 * traversal names or unreadable streams to fail with APIError.
 */
package com.cq1080.oss;

import com.cq1080.oss.service.StorageService;
import com.cq1080.rest.APIError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/**
 * Only the storage path is overridden, and the root field must match it so that disk checks look
 * where the files are written.
 */
@SpringBootTest(properties = "storage.local.storage-path=target/test-storage")
@AutoConfigureMockMvc
class StorageTest {
    private final Path root = Paths.get("target/test-storage");

    @Autowired
    private MockMvc mvc;

    @Autowired
    private StorageService storageService;

    @Test
    void servesTextInlineAndPdfAsAttachment() throws Exception {
        // These fixtures are written straight to disk, skipping save, so the requests below
        // exercise only lookup and response headers.
        Files.createDirectories(root.resolve("docs"));
        Files.write(root.resolve("docs/t.txt"), "hello".getBytes());
        Files.write(root.resolve("docs/d.pdf"), "%PDF-1.4\n".getBytes());
        mvc.perform(get("/storage/docs/t.txt")).andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_PLAIN))
                .andExpect(header().doesNotExist(HttpHeaders.CONTENT_DISPOSITION))
                .andExpect(content().string("hello"));
        // PDFs get an attachment disposition in the UTF-8 filename* form, while the text file
        // above had no disposition at all.
        mvc.perform(get("/storage/docs/d.pdf")).andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''d.pdf"));
        // A missing file must give 404, not an error response.
        mvc.perform(get("/storage/docs/none.txt")).andExpect(status().isNotFound());
    }

    @Test
    void savesUploadAndStreamUnderHourFolder() throws Exception {
        String address = "http://localhost:8080/storage/";
        // The expected folder is the current local time as year/month/day/hour; for example, an
        // upload at 14:05 ends in the segment 14.
        String prefix = address + new SimpleDateFormat("yyyy/MM/dd/HH").format(new Date());
        String url = storageService.save(new MockMultipartFile("file", "a b.txt", "text/plain", "upload".getBytes()));
        // The original name is reused on purpose: the random 36-character segment keeps both
        // uploads apart, and the reads below confirm that each URL returns its own body.
        String other = storageService.save(new MockMultipartFile("file", "a b.txt", "text/plain", "other".getBytes()));
        assertTrue(url.matches(Pattern.quote(prefix) + "/[0-9a-f-]{36}/a b\\.txt"), url);
        // Removing the public address leaves the path relative to the storage root, such as
        // yyyy/MM/dd/HH/<id>/a b.txt.
        assertTrue(Files.exists(root.resolve(url.replace(address, ""))));
        mvc.perform(get(url)).andExpect(status().isOk()).andExpect(content().string("upload"));
        mvc.perform(get(other)).andExpect(status().isOk()).andExpect(content().string("other"));

        byte[] pdf = "%PDF-1.4\n".getBytes();
        // The stream overload follows the same layout.
        url = storageService.save(new ByteArrayInputStream(pdf), "b.pdf", pdf.length, "application/pdf");
        assertTrue(url.matches(Pattern.quote(prefix) + "/[0-9a-f-]{36}/b\\.pdf"), url);
        mvc.perform(get(url)).andExpect(status().isOk())
                .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''b.pdf"));
    }

    @Test
    void refusesPathsOutsideStorageAndFailedWrites() {
        // Enough parent steps to climb above the storage root, however deep it sits.
        String name = "../../../../../../x.txt";
        assertThrows(APIError.class, () -> storageService.save(new ByteArrayInputStream(new byte[1]), name, 1, "text/plain"));
        // Checks that the refused save left nothing beside the storage root.
        assertFalse(Files.exists(root.resolveSibling("x.txt")));
        // Loading outside the root yields null instead of throwing.
        assertNull(storageService.loadAsResource("../../pom.xml"));
        // Fails on the first read, which stands in for an I/O error during a save.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        // The IOException must come out as APIError, not as a checked exception.
        assertThrows(APIError.class, () -> storageService.save(broken, "c.txt", 1, "text/plain"));
    }
}
