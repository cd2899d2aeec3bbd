/*
 * Stores the latest rich-text content and plain text of a collab document as a single row per
 * document ID in yjs_collab_snapshots, replacing the row on each save. Both routes call
 * doSaveSnapshot, which checks EDIT permission and content size, then applies a per-document
 * 10-second in-memory throttle. It then upserts with SQL chosen by the dialect that docRepo
 * reports. The page or task entity, its version and the bootstrapped flag are not touched here.
 */
package com.eldanix.collab;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.eldanix.model.AccessRight;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Content snapshot endpoint for collab rich-text persistence.
 * Saves content + plainText as metadata.
 * Includes MAX_CONTENT_CHARS limit and rate limiting for payload-bearing path.
 * Exposed at /v1/collab/{docId}/snapshot and legacy alias /v1/pages/{docId}/collab-snapshot.
 */
@RestController
@Profile("server")
public class CollabSnapshotController {

    private final AccessManager accessManager;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Consulted only for its database type string, which selects the upsert syntax.
     */
    private final YjsDocRepository docRepo;

    // Rate limiting: docId -> last save timestamp (simple in-memory, best-effort)
    private final ConcurrentHashMap<String, Long> lastSnapshotTime = new ConcurrentHashMap<>();

    /**
     * A second save for the same document within 10,000 ms returns 429.
     */
    private static final long RATE_LIMIT_MS = 10_000;       // 10 seconds between saves
    private static final int MAX_CONTENT_BYTES = 2_000_000;   // checked against content length
    /**
     * Compared with String.length, so it counts UTF-16 chars. It is the same 50,000 figure the
     * flush endpoint enforces.
     */
    private static final int MAX_CONTENT_CHARS = 50_000;

    public CollabSnapshotController(AccessManager accessManager,
                                     JdbcTemplate jdbcTemplate,
                                     YjsDocRepository docRepo) {
        this.accessManager = accessManager;
        this.jdbcTemplate = jdbcTemplate;
        this.docRepo = docRepo;
    }

    /**
     * Legacy route with the same behaviour as /v1/collab/{docId}/snapshot.
     */
    @PostMapping("/v1/pages/{docId}/collab-snapshot")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> saveSnapshotLegacy(
            @PathVariable UUID docId,
            @RequestBody CollabSnapshotRequest body,
            @CurrentUser UserPrincipal currentUser) {
        return doSaveSnapshot(docId, body, currentUser);
    }

    @PostMapping("/v1/collab/{docId}/snapshot")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> saveSnapshot(
            @PathVariable UUID docId,
            @RequestBody CollabSnapshotRequest body,
            @CurrentUser UserPrincipal currentUser) {
        return doSaveSnapshot(docId, body, currentUser);
    }

    /**
     * Permission is checked before size and throttling, so a request without EDIT never starts a
     * rate-limit window.
     */
    private ResponseEntity<Object> doSaveSnapshot(
            UUID docId,
            CollabSnapshotRequest body,
            UserPrincipal currentUser) {

        // Require EDIT via the unified AccessManager.
        if (!accessManager.hasPermission(
                currentUser.getId().toString(), docId, AccessRight.EDIT)) {
            return ResponseEntity.status(403).body("No EDIT permission");
        }

        // Content limits
        if (body.content != null && body.content.length() > MAX_CONTENT_BYTES) {
            // A null content skips both size checks and is upserted as a null column value.
            return ResponseEntity.status(413).body("Payload too large");
        }
        if (body.content != null && body.content.length() > MAX_CONTENT_CHARS) {
            return ResponseEntity.status(413).body("Content exceeds 50,000 character limit");
        }

        // Rate limiting (10s between saves per docId)
        long now = System.currentTimeMillis();
        // Example: a save at t=1,000 followed by a request at t=9,000 gives 8,000 < 10,000, so the
        // request gets 429. A request at t=11,000 proceeds.
        Long last = lastSnapshotTime.get(docId.toString());
        if (last != null && (now - last) < RATE_LIMIT_MS) {
            return ResponseEntity.status(429).body("Rate limited");
        }
        // The timestamp is recorded before the insert runs, so a save whose insert throws still
        // starts the 10-second window. Entries live only in this instance's memory.
        lastSnapshotTime.put(docId.toString(), now);

        // UPSERT the snapshot for this docId, using the dialect of the configured database
        String dbType = docRepo.getDbType();
        // Only the exact string "postgres" selects ON CONFLICT. Any other value, including null,
        // uses the ON DUPLICATE KEY form.
        if ("postgres".equals(dbType)) {
            // ON CONFLICT (doc_id) needs a unique constraint on doc_id, and each update resets
            // created_at to the current time.
            jdbcTemplate.update(
                "INSERT INTO yjs_collab_snapshots (doc_id, content, plain_text, created_at) " +
                    "VALUES (?, ?, ?, CURRENT_TIMESTAMP) " +
                    "ON CONFLICT (doc_id) DO UPDATE SET " +
                    "content = EXCLUDED.content, " +
                    "plain_text = EXCLUDED.plain_text, " +
                    "created_at = CURRENT_TIMESTAMP",
                docId.toString(), body.content, body.plainText);
        } else {
            jdbcTemplate.update(
                "INSERT INTO yjs_collab_snapshots (doc_id, content, plain_text, created_at) " +
                    "VALUES (?, ?, ?, CURRENT_TIMESTAMP) " +
                    "ON DUPLICATE KEY UPDATE " +
                    "content = VALUES(content), " +
                    "plain_text = VALUES(plain_text), " +
                    "created_at = CURRENT_TIMESTAMP",
                docId.toString(), body.content, body.plainText);
        }

        // Unlike flush, the success body carries no version.
        return ResponseEntity.ok(Map.of("success", true));
    }

    /** Request DTO for collab content snapshot. */
    public static class CollabSnapshotRequest {
        public String content;
        public String plainText;

        public String getContent() {
            return content;
        }

        /**
         * The alias lets the JSON key "contentHtml" fill this field as well as "content".
         */
        @JsonAlias("contentHtml")
        public void setContent(String content) {
            this.content = content;
        }

        public String getPlainText() {
            return plainText;
        }

        public void setPlainText(String plainText) {
            this.plainText = plainText;
        }
    }
}
