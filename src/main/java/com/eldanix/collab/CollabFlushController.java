/*
 * Writes collab editor content back into the page or task that owns a document, when a client asks
 * for it explicitly. Both endpoints hand off to doFlush, which checks EDIT permission and size,
 * picks a strategy from the entity type detected for the ID, and rejects the write if the server
 * version is ahead of the client's. Unchanged content returns without a write. Otherwise the
 * content is applied, the version is raised by one, the entity is saved and the Yjs document is
 * marked bootstrapped, all within the request's transaction.
 */
package com.eldanix.collab;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;

import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Content flush endpoint for explicit collab content persistence.
 * Uses CollabContentStrategy for entity-agnostic operations.
 */
@RestController
@Profile("server")
public class CollabFlushController {

    /**
     * Answers the EDIT check that runs before anything else in doFlush.
     */
    private final AccessManager accessManager;
    private final YjsDocRepository yjsDocRepo;
    private final EntityManager entityManager;
    /**
     * Its get throws IllegalArgumentException for a type with no registered strategy, and doFlush
     * lets that exception propagate instead of turning it into a response.
     */
    private final CollabStrategyRegistry strategyRegistry;

    public CollabFlushController(
            AccessManager accessManager, 
            YjsDocRepository yjsDocRepo,
            EntityManager entityManager,
            CollabStrategyRegistry strategyRegistry) {
        this.accessManager = accessManager;
        this.yjsDocRepo = yjsDocRepo;
        this.entityManager = entityManager;
        this.strategyRegistry = strategyRegistry;
    }

    /**
     * Legacy route that behaves the same as /v1/collab/{docId}/flush.
     */
    @PostMapping("/v1/pages/{docId}/collab-flush")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<Object> flushCollabContentLegacy(
            @PathVariable UUID docId,
            @RequestBody CollabFlushRequest body,
            @CurrentUser UserPrincipal currentUser) {
        return doFlush(docId, body, currentUser);
    }

    @PostMapping("/v1/collab/{docId}/flush")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<Object> flushCollabContent(
            @PathVariable UUID docId,
            @RequestBody CollabFlushRequest body,
            @CurrentUser UserPrincipal currentUser) {
        return doFlush(docId, body, currentUser);
    }

    /**
     * The permission check comes first, so a caller without EDIT gets 403 even for oversized or
     * empty content.
     */
    private ResponseEntity<Object> doFlush(
            UUID docId,
            CollabFlushRequest body,
            UserPrincipal currentUser) {

        // Gate the explicit flush via the unified AccessManager: EDIT is required.
        if (!accessManager.hasPermission(
                currentUser.getId().toString(), docId, AccessRight.EDIT)) {
            return ResponseEntity.status(403).body("No EDIT permission");
        }
        String content = body.content;
        // Null or whitespace-only content skips loading and writing entirely and falls through to
        // the final success response with version 0.
        if (content != null && !content.trim().isEmpty()) {
            // The limit counts Java chars: 50,000 passes, while 50,001 returns 413 before the
            // entity is loaded.
            if (content.length() > 50000) {
                return ResponseEntity.status(413).body(Map.of(
                        "success", false,
                        "error", "CONTENT_TOO_LARGE",
                        "message", "Content exceeds 50,000 character limit",
                        "maxLength", 50000));
            }

            // Detect entity type and load via strategy
            ParentType type = entityManager.detectParentType(docId);
            // The strategy is used as a raw type so the entity can be handled as a plain Object,
            // whatever its concrete class.
            CollabContentStrategy strategy = strategyRegistry.get(type);
            
            Object entity = strategy.loadEntity(docId).orElse(null);
            if (entity == null) {
                return ResponseEntity.status(404).body("Entity not found");
            }

            Long currentVersion = strategy.getVersion(entity);
            // A flush is stale only if the server is strictly ahead. With server version 7,
            // expected 5 gives 409, while expected 7 or 9 passes. A null on either side skips the
            // check.
            if (body.expectedVersion != null && currentVersion != null
                    && currentVersion > body.expectedVersion) {
                return ResponseEntity.status(409).body(Map.of(
                        "success", false,
                        "error", "STALE_FLUSH",
                        "message", "Stale flush: server version " + currentVersion
                                + " > expected " + body.expectedVersion,
                        "currentVersion", currentVersion));
            }

            // Identical content returns the current version, or 0 when none is set, with no save,
            // no version bump and no change to the bootstrapped flag.
            if (content.equals(strategy.getContent(entity))) {
                return ResponseEntity.ok(Map.of(
                        "success", true,
                        "version", currentVersion != null ? currentVersion : 0));
            }

            // No-op writes must not mark bootstrapped.
            strategy.applyContent(entity, content, body.plainText);

            // A null version starts from 0, so the first write stores 1, and a version of 7
            // becomes 8.
            long newVersion = (currentVersion != null ? currentVersion : 0L) + 1;
            strategy.setVersion(entity, newVersion);
            strategy.save(entity);

            // Reached only after the entity save has been issued, and keyed by the document ID as
            // a string.
            yjsDocRepo.setBootstrapped(docId.toString(), true);

            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "version", newVersion));
        }

        // Empty / null content — no write, keep bootstrapped flag untouched.
        return ResponseEntity.ok(Map.of(
                "success", true,
                "version", 0));
    }

    /** Request DTO for collab content flush. */
    public static class CollabFlushRequest {
        /**
         * Its length is checked as chars, and it is compared with the stored content using equals.
         */
        public String content;
        public String plainText;
        /**
         * Optional. When null, the stale-flush check is skipped.
         */
        public Long expectedVersion;

        public String getContent() {
            return content;
        }

        /**
         * The alias lets the JSON key "contentText" fill this field as well as "content".
         */
        @JsonAlias("contentText")
        public void setContent(String content) {
            this.content = content;
        }

        public String getPlainText() {
            return plainText;
        }

        public void setPlainText(String plainText) {
            this.plainText = plainText;
        }

        public Long getExpectedVersion() {
            return expectedVersion;
        }

        public void setExpectedVersion(Long expectedVersion) {
            this.expectedVersion = expectedVersion;
        }
    }
}
