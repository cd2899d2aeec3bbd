/*
 * Serves files by name from a fixed subfolder of the configured storage location as public,
 * long-cached downloads. The requested name is resolved and normalized against that folder, and a
 * result that leaves it is refused with 400 before any read. The content type comes only from the
 * file extension through a small allow-list, with application/octet-stream as the default, and
 * every response carries nosniff, a Content-Security-Policy and a 30-day public cache lifetime.
 */
package com.eldanix.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves runtime-provisioned branding assets from the "godmode" storage folder.
 *
 * Hardened against path traversal and Content-Type sniffing; only whitelisted image
 * MIME types are sent, everything else goes out as application/octet-stream.
 */
@RestController
@RequestMapping("/v1/public/branding")
public class BrandingAssetsController {

    /**
     * Keys are lower-case extensions; resolveContentType lower-cases the extension before looking
     * it up.
     */
    private static final Map<String, String> SAFE_CONTENT_TYPES = Map.of(
            "png", "image/png",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "webp", "image/webp",
            "ico", "image/x-icon",
            "svg", "image/svg+xml"
    );

    @Value("${file.storage.location}")
    private String fileStorageLocation;

    @GetMapping("/{fileName}")
    public ResponseEntity<byte[]> serveFile(@PathVariable String fileName) {
        Path brandingDir = Path.of(fileStorageLocation, "godmode").normalize();
        Path filePath = brandingDir.resolve(fileName).normalize();

        // normalize removes ".." segments, so "../x.png" resolves outside the folder and fails
        // this check. Path.startsWith compares whole path elements, not string prefixes.
        if (!filePath.startsWith(brandingDir)) {
            return ResponseEntity.badRequest().build();
        }
        // A missing file gives 404; an existing directory passes this check, then makes
        // readAllBytes throw, which gives 500.
        if (!Files.exists(filePath)) {
            return ResponseEntity.notFound().build();
        }

        try {
            String contentType = resolveContentType(fileName);
            byte[] content = Files.readAllBytes(filePath);

            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType))
                    .header("X-Content-Type-Options", "nosniff")
                    .header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; img-src 'self'")
                    .cacheControl(CacheControl.maxAge(Duration.ofDays(30)).cachePublic())
                    .body(content);
        } catch (IOException e) {
            return ResponseEntity.status(500).build();
        }
    }

    private static String resolveContentType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A name without a dot falls back to octet-stream. "logo.PNG" yields "png" and image/png,
        // while "a.tar.gz" yields "gz" and octet-stream.
        if (dot < 0) return MediaType.APPLICATION_OCTET_STREAM_VALUE;
        String ext = fileName.substring(dot + 1).toLowerCase();
        String safe = SAFE_CONTENT_TYPES.get(ext);
        return safe != null ? safe : MediaType.APPLICATION_OCTET_STREAM_VALUE;
    }
}
