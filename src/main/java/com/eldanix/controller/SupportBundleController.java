/*
 * Exports an item's audit trail as a downloadable ZIP. The item type is parsed into ParentType,
 * the caller's audit-read permission is checked, the row limit is clamped, and the bundle service
 * writes the ZIP to a temporary file. Bundle codes for a concurrent export or an open database
 * circuit become 429 or 503 with a Retry-After header. Otherwise the file is streamed through a
 * resource that deletes it when the response stream closes. The legal variant adds a SHA-256 hex
 * digest of the file and an export-mode header.
 */
package com.eldanix.controller;

import com.eldanix.audit.AuditAuthorizationService;
import com.eldanix.audit.AuditConfig;
import com.eldanix.audit.AuditDbCircuitBreaker;
import com.eldanix.audit.AuditSupportBundleService;
import com.eldanix.model.ParentType;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.io.AbstractResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Support bundle export endpoint.
 */
@RestController
@RequestMapping("/v1/support/bundle")
@CrossOrigin(originPatterns = "*")
public class SupportBundleController {

    /**
     * Compared with the bundle's code after export; any other code, including null, takes the 200
     * download path.
     */
    private static final String CODE_CONCURRENT_EXPORT = "CONCURRENT_EXPORT";
    private static final String CODE_CIRCUIT_OPEN = "CIRCUIT_OPEN";

    private final AuditAuthorizationService auditAuth;
    private final AuditSupportBundleService bundleService;
    private final AuditConfig auditConfig;
    private final AuditDbCircuitBreaker dbCircuitBreaker;

    public SupportBundleController(AuditAuthorizationService auditAuth,
                                   AuditSupportBundleService bundleService,
                                   AuditConfig auditConfig,
                                   AuditDbCircuitBreaker dbCircuitBreaker) {
        this.auditAuth = auditAuth;
        this.bundleService = bundleService;
        this.auditConfig = auditConfig;
        this.dbCircuitBreaker = dbCircuitBreaker;
    }

    /**
     * When the limit parameter is omitted it defaults to 2000, the same value normalizeLimit
     * substitutes for non-positive input.
     */
    @GetMapping("/audit/items/{itemType}/{itemId}")
    public ResponseEntity<?> exportAuditBundleForItem(
            @CurrentUser UserPrincipal user,
            @PathVariable("itemType") String itemType,
            @PathVariable("itemId") UUID itemId,
            @RequestParam(name = "limit", defaultValue = "2000") int limit
    ) {
        return exportAuditBundleInternal(user, itemType, itemId, limit, false);
    }

    /**
     * Legal export (tamper-evident).
     *
     * <p>Returns the same support bundle ZIP bytes, plus an SHA-256 digest header for integrity checks.
     */
    @GetMapping("/legal/audit/items/{itemType}/{itemId}")
    public ResponseEntity<?> exportAuditLegalBundleForItem(
            @CurrentUser UserPrincipal user,
            @PathVariable("itemType") String itemType,
            @PathVariable("itemId") UUID itemId,
            @RequestParam(name = "limit", defaultValue = "2000") int limit
    ) {
        return exportAuditBundleInternal(user, itemType, itemId, limit, true);
    }

    private ResponseEntity<?> exportAuditBundleInternal(
            UserPrincipal user,
            String itemType,
            UUID itemId,
            int limit,
            boolean legalExport
    ) {
        // Unknown or blank types are rejected with 400 before any permission check or export work.
        ParentType parentType = parseParentType(itemType);
        if (parentType == null) {
            return badRequest("UNKNOWN_ITEM_TYPE", "Unknown itemType: " + itemType);
        }

        // Denial returns a bare 403 with no body, unlike the JSON bodies of the other failures.
        if (!auditAuth.canReadAudit(user.getId(), parentType, itemId)) {
            return ResponseEntity.status(403).build();
        }

        int normalizedLimit = normalizeLimit(limit);
        AuditSupportBundleService.ExportedBundle bundle = bundleService.buildAuditBundleToTempFile(user.getId(), parentType, itemId, normalizedLimit);
        String code = bundle.getCode();
        int status = HttpStatus.OK.value();
        long retryAfterSeconds = 0L;

        if (CODE_CONCURRENT_EXPORT.equals(code)) {
            status = HttpStatus.TOO_MANY_REQUESTS.value();
            // Math.max forces at least one second even if configuration yields zero or less, so
            // both failure branches always send Retry-After and include retryAfterSeconds in the
            // body.
            retryAfterSeconds = Math.max(1L, auditConfig.getExportConcurrencyRetryAfterSeconds());
        } else if (CODE_CIRCUIT_OPEN.equals(code)) {
            status = HttpStatus.SERVICE_UNAVAILABLE.value();
            retryAfterSeconds = Math.max(1L, dbCircuitBreaker.retryAfterSeconds());
        }

        if (status != HttpStatus.OK.value()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", false);
            body.put("code", code);
            if (retryAfterSeconds > 0L) body.put("retryAfterSeconds", retryAfterSeconds);
            return withRetryAfter(ResponseEntity.status(status), retryAfterSeconds).body(body);
        }

        Path path = bundle.getPath();
        // A negative size from the service is clamped to 0 before it is used as Content-Length.
        long sizeBytes = Math.max(0L, bundle.getSizeBytes());

        // Colons from the ISO-8601 instant are replaced with hyphens so the timestamp can appear
        // in a filename.
        String ts = Instant.now().toString().replace(':', '-');
        String filename = safeFilename("support_bundle_audit_" + parentType.name().toLowerCase() + "_" + itemId + "_" + ts + ".zip");

        // The temporary file's lifetime now belongs to this resource; it is removed when the
        // stream opened from it is closed.
        DeletingPathResource resource = new DeletingPathResource(path, sizeBytes);
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .contentLength(sizeBytes)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .header(HttpHeaders.CACHE_CONTROL, "no-store");

        if (legalExport) {
            // The digest reads the whole file before the body is streamed. If hashing fails it
            // returns null and the digest header is omitted, but the LEGAL mode header is still
            // sent.
            String digest = sha256Hex(path);
            if (digest != null && !digest.isBlank()) {
                builder.header("X-Audit-Bundle-Sha256", digest);
            }
            builder.header("X-Audit-Export-Mode", "LEGAL");
        }

        return builder.body(resource);
    }

    /**
     * Examples: 0 or -5 gives 2000, 500 stays 500, 50000 is capped to 20000.
     */
    private int normalizeLimit(int limit) {
        int defaultLimit = 2000;
        int maxLimit = 20_000;
        if (limit <= 0) return defaultLimit;
        return Math.min(limit, maxLimit);
    }

    private ResponseEntity<?> badRequest(String code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", false);
        body.put("code", code);
        body.put("message", message);
        return ResponseEntity.badRequest().body(body);
    }

    private ResponseEntity.BodyBuilder withRetryAfter(ResponseEntity.BodyBuilder builder, long retryAfterSeconds) {
        if (retryAfterSeconds > 0L) {
            builder.header(HttpHeaders.RETRY_AFTER, String.valueOf(retryAfterSeconds));
        }
        return builder;
    }

    /**
     * Trimming and upper-casing make the match against enum constant names case-insensitive;
     * valueOf throws IllegalArgumentException when nothing matches, which is mapped to null.
     */
    private ParentType parseParentType(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return ParentType.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * The name sits inside a quoted Content-Disposition value, so CR/LF are stripped to keep the
     * header on one line and both slash kinds become underscores, e.g. "a/b\c" becomes "a_b_c".
     */
    private String safeFilename(String filename) {
        if (filename == null) return "support_bundle.zip";
        return filename.replace("\r", "").replace("\n", "").replace("/", "_").replace("\\", "_");
    }

    /**
     * Reads in 8 KB chunks and renders each hash byte as two lowercase hex digits, so the 32-byte
     * SHA-256 result becomes a 64-character string. A missing file or any error yields null.
     */
    private String sha256Hex(Path path) {
        if (path == null || !Files.exists(path)) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Deletes the underlying path when the response stream is closed.
     * Avoids storing large ZIPs in memory.
     */
    private static final class DeletingPathResource extends AbstractResource {
        private final Path path;
        private final long contentLength;

        private DeletingPathResource(Path path, long contentLength) {
            this.path = path;
            // Clamped again so the resource never reports a negative length, independent of the
            // caller.
            this.contentLength = Math.max(0L, contentLength);
        }

        @Override
        public String getDescription() {
            return "DeletingPathResource(" + path + ")";
        }

        @Override
        public String getFilename() {
            // getFileName returns null for a root path, in which case no filename is reported.
            Path fileName = path.getFileName();
            return fileName != null ? fileName.toString() : null;
        }

        @Override
        public long contentLength() {
            return contentLength;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a fresh stream, and deletion happens on its close.
            InputStream in = Files.newInputStream(path);
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    try {
                        // The underlying stream is closed first so the file handle is released
                        // before deletion is attempted; the finally block runs the delete even if
                        // closing throws.
                        super.close();
                    } finally {
                        try {
                            // Delete failures are swallowed so they cannot turn a completed
                            // download into an error.
                            Files.deleteIfExists(path);
                        } catch (Exception ignore) {}
                    }
                }
            };
        }
    }
}
