/*
 * Serves two authenticated HTTP endpoints over the version history of workspace items: a paged
 * list of versions and a restore of one version onto the live item. Both endpoints resolve the
 * item through the entity manager first, then check access rights before they touch snapshot data.
 * The list endpoint turns every stored snapshot into a JSON object, filling in defaults for each
 * type, so clients always get parseable text even when the large-object read fails. The restore
 * endpoint can hand off to an optional desktop restore service, and otherwise rebuilds the item
 * from its snapshot and saves it. Failures are sorted by walking exception cause chains for known
 * message fragments.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.desktop.sync.DesktopRemoteFirstVersionRestoreService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbQueryBudgetExceededException;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.VersionHistory;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.VersionHistoryListProjection;
import com.eldanix.repository.VersionHistoryRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ExternalLargeTextStorageService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/versions")
public class VersionController {

    /**
     * Last-resort list snapshot, returned only when even the generated fallback object cannot be
     * built or serialized.
     */
    private static final String VERSION_HISTORY_SNAPSHOT_PLACEHOLDER_JSON = "{}";
    /**
     * Shared, default-configured mapper used only by the list path to parse, normalize and
     * re-serialize snapshots; restore builds its own lenient mapper instead.
     */
    private static final ObjectMapper SNAPSHOT_JSON_MAPPER = new ObjectMapper();

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final ExternalLargeTextStorageService externalLargeTextStorageService;
    private final VersionHistoryRepository versionHistoryRepository;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Held as a provider so the controller works whether or not a desktop restore bean exists; it
     * is looked up on each restore call.
     */
    private final ObjectProvider<DesktopRemoteFirstVersionRestoreService> desktopVersionRestoreProvider;

    public VersionController(EntityManager entityManager,
                             AccessManager accessManager,
                             ExternalLargeTextStorageService externalLargeTextStorageService,
                             VersionHistoryRepository versionHistoryRepository,
                             LoggingService loggingService,
                             DeviceIdResolver deviceIdResolver,
                             ObjectProvider<DesktopRemoteFirstVersionRestoreService> desktopVersionRestoreProvider) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.externalLargeTextStorageService = externalLargeTextStorageService;
        this.versionHistoryRepository = versionHistoryRepository;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.desktopVersionRestoreProvider = desktopVersionRestoreProvider;
    }

    /**
     * Thin wrapper kept so restore does not depend on the resolver directly; what a null candidate
     * resolves to is decided by the resolver.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    /**
     * Universal method to get paginated version history for any entity type.
     *
     * GET /{entityType}/{entityId}?page=...&limit=...
     *
     * Returns versions in descending order (newest first).
     * If entity not found or no VIEW access -> 404 or 403.
     * JSON structure:
     * {
     *   "content": [ {...versionHistory...} ],
     *   "totalElements": 5,
     *   "totalPages": 1,
     *   "page": 1,
     *   "limit": 10
     * }
     */
    @GetMapping("/{entityType}/{entityId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get paginated version history for any entity type, with newest versions first.")
    public ResponseEntity<Object> getEntityVersions(
            @PathVariable String entityType,
            @PathVariable UUID entityId,
            @RequestParam(name = "page", defaultValue = "1") int page,
            @RequestParam(name = "limit", defaultValue = "10") int limit,
            @CurrentUser UserPrincipal currentUser
    ) {
        // An unknown entityType throws IllegalArgumentException from the mapper and ends up in the
        // generic catch below, so it yields 500 ERR_VERSIONS rather than 400.
        try {
            ParentType pt;
            pt = tryMapEntityTypeToParentType(entityType);

            // Verify entity
            Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(entityId, pt);
            if (itemOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Item not found for type=" + entityType + " id=" + entityId,
                                "ERR_ITEM_NOT_FOUND"));
            }

            WorkspaceItem item = itemOpt.get();
            // Check VIEW
            if (!accessManager.hasPermission(currentUser.getId().toString(), item.getId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW access", "ERR403"));
            }

            // Build pageable. Spring's page numbering is 0-based, so we do page-1
            int pageIndex = (page < 1) ? 0 : (page - 1);
            // Clamps paging before the query: page=0 or page=-2 becomes index 0, page=3 becomes
            // index 2; limit=0 becomes 10 and limit=500 becomes 100.
            if (limit < 1) limit = 10;
            if (limit > 100) limit = 100;
            Pageable pageable = PageRequest.of(pageIndex, limit);

            // Fetch from the repository; fall back to a metadata-only query if the LOB snapshots cannot be read
            Map<String, Object> response = new HashMap<>();
            boolean metadataOnlyFallback = false;
            Page<VersionHistoryListProjection> listResult;
            try {
                // The repository is queried with the upper-cased request type and the resolved
                // item id. The ordering (newest first) comes from this repository query, not from
                // this method.
                listResult = versionHistoryRepository.findHistoryListByEntityTypeAndEntityId(
                        entityType.toUpperCase(),
                        item.getId(),
                        pageable
                );
            } catch (Exception versionReadFailure) {
                // Only large-object read failures trigger the degraded path; anything else is
                // rethrown to the outer handlers.
                if (!isLobHistoryReadFailure(versionReadFailure)) {
                    throw versionReadFailure;
                }
                loggingService.logInfo("Version history degraded list (LOB missing/corrupt) for entityId="
                        + item.getId() + ", entityType=" + entityType + " -> fallback metadata-only query");
                metadataOnlyFallback = true;
                // The degraded query returns the same projection shape, and each row's snapshot is
                // then fetched one by one below, so one corrupt row does not blank the whole page.
                listResult = versionHistoryRepository.findHistoryListMetadataByEntityTypeAndEntityId(
                        entityType.toUpperCase(),
                        item.getId(),
                        pageable
                );
            }
            // Copied into a separate variable because metadataOnlyFallback is reassigned above, so
            // the lambda cannot capture it.
            boolean shouldHydrateSnapshotPerRow = metadataOnlyFallback;

            // Подготавливаем список
            List<com.eldanix.model.VersionHistory> responseContent = listResult.getContent().stream()
                    .map(row -> {
                        String rawSnapshotJson = row.getSnapshotJson();
                        if (shouldHydrateSnapshotPerRow) {
                            // orElse keeps the projection's own value when the per-row load finds
                            // nothing or fails, and safeListSnapshotJson then substitutes a
                            // default object if that value is empty too.
                            rawSnapshotJson = loadSnapshotJsonByVersionId(row.getId()).orElse(rawSnapshotJson);
                        }
                        // VersionHistory entities are built only as response objects here and are
                        // never saved; every snapshot goes through safeListSnapshotJson, so each
                        // row carries a JSON object string.
                        return com.eldanix.model.VersionHistory.builder()
                            .id(row.getId())
                            .entityType(row.getEntityType())
                            .entityId(row.getEntityId())
                            .versionNumber(row.getVersionNumber())
                            .changedBy(row.getChangedBy())
                            .deviceId(row.getDeviceId())
                            .changedAt(row.getChangedAt())
                            .origin(row.getOrigin())
                            .snapshotJson(safeListSnapshotJson(
                                rawSnapshotJson,
                                row.getEntityType(),
                                row.getEntityId()
                            ))
                            .build();
                    })
                    .toList();

            response.put("content", responseContent);
            response.put("totalElements", listResult.getTotalElements());
            response.put("totalPages", listResult.getTotalPages());
            // Converted back to 1-based and taken from the page result, so the response shows the
            // clamped values, e.g. a request with limit=500 reports limit 100.
            response.put("page", listResult.getNumber() + 1);
            response.put("limit", listResult.getSize());

            return ResponseEntity.ok(response);

        } catch (DbQueryBudgetExceededException e) {
            // Query-budget exhaustion is reported as 429 so callers can retry later instead of
            // treating it as a server fault.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false,
                            "Request was limited to protect database stability", "ERR888"));
        } catch (UnexpectedRollbackException e) {
            // A rollback-only read is answered with an empty 200 page rather than an error. It
            // passes the raw request values, which emptyVersionsPage clamps itself.
            if (isRollbackReadFailure(e)) {
                loggingService.logInfo("Version history degraded list (rollback-only read) for entityId="
                        + entityId + ", entityType=" + entityType);
                return ResponseEntity.ok(emptyVersionsPage(page, limit));
            }
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving versions", "ERR_VERSIONS"));
        } catch (Exception e) {
            // Besides rollback failures caught without the specific type, this also gets the
            // rethrown non-LOB repository errors and unknown entity types; those end as 500.
            if (isRollbackReadFailure(e)) {
                loggingService.logInfo("Version history degraded list (rollback-only read) for entityId="
                        + entityId + ", entityType=" + entityType);
                return ResponseEntity.ok(emptyVersionsPage(page, limit));
            }
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving versions", "ERR_VERSIONS"));
        }
    }

    /**
     * Loads one full version record to recover its snapshot for the degraded list path. It returns
     * empty for a null id, a missing record or any read failure, so the caller never sees an
     * exception from here.
     */
    private Optional<String> loadSnapshotJsonByVersionId(UUID versionId) {
        if (versionId == null) {
            return Optional.empty();
        }
        try {
            return versionHistoryRepository.findById(versionId).map(VersionHistory::getSnapshotJson);
        } catch (Exception e) {
            // Expected LOB and rollback failures are logged at info level; anything unexpected
            // goes through logException.
            if (isLobHistoryReadFailure(e) || isRollbackReadFailure(e)) {
                loggingService.logInfo("Version history degraded snapshot (LOB missing/corrupt) for versionId=" + versionId);
            } else {
                loggingService.logException(e);
            }
            return Optional.empty();
        }
    }

    /**
     * Restores the specified version as the current state of the entity,
     * without creating a new version in history.
     */
    @PostMapping("/{versionId}/restore")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Restores the specified version as the current state of the entity, without creating a new version in history.")
    public ResponseEntity<?> restoreVersion(
            @PathVariable UUID versionId,
            @RequestParam(required = false) UUID entityId,
            @RequestParam(required = false) String entityType,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Desktop (remote) restore, if that service is available.
            DesktopRemoteFirstVersionRestoreService desktopRestore = desktopVersionRestoreProvider.getIfAvailable();
            if (desktopRestore != null) {
                Optional<ResponseEntity<Object>> remote = desktopRestore.restoreVersion(versionId, entityId, entityType);
                if (remote.isPresent()) {
                    return remote.get();
                }
            }

            // 1) Load version history
            Optional<VersionHistory> vhOpt = versionHistoryRepository.findById(versionId);
            if (vhOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Version not found: " + versionId, "ERR_VERSION_NOT_FOUND"));
            }

            VersionHistory versionRecord = vhOpt.get();

            // 2) Check the current state of the entity (to determine its class and verify access)
            ParentType pt = tryMapEntityTypeToParentType(versionRecord.getEntityType());
            Optional<WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(versionRecord.getEntityId(), pt);
            if (itemOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Entity not found for version=" + versionId, "ERR_ENTITY_NOT_FOUND"));
            }

            WorkspaceItem currentItem = itemOpt.get();

            // 3) Access check: only with EDIT access can restore
            if (!accessManager.hasPermission(currentUser.getId().toString(), currentItem.getId(), AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No permission to restore version", "ERR403"));
            }

            // 4) Deserialize snapshot
            String snapshotJson = externalLargeTextStorageService.resolveIfExternal(versionRecord.getSnapshotJson());
            if (snapshotJson == null || snapshotJson.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ApiErrorResponse(false,
                                "Snapshot JSON is empty for version=" + versionId, "ERR_NO_SNAPSHOT"));
            }

            // Determine the entity class directly from the current object
            @SuppressWarnings("unchecked")
            Class<? extends WorkspaceItem> clazz = (Class<? extends WorkspaceItem>) currentItem.getClass();

            // Convert the snapshot into a new object
            ObjectMapper objectMapper = new ObjectMapper()
                    .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            WorkspaceItem oldState = objectMapper.readValue(snapshotJson, clazz);

            // Set the id of the current object in the restored one
            // We do this to ensure this old state is applied to that exact object
            oldState.setId(currentItem.getId());

            // 5) Replace the current object with the restored one (no new version in history)
            UUID deviceId = resolveDeviceId(null);
            // The rebuilt object replaces the live item through the sync update path with the
            // caller's id and the resolved device id, and the saved result is the response body.
            WorkspaceItem restoredItem = entityManager.updateWorkspaceItemForSync(oldState, currentUser.getId(), deviceId);

            return ResponseEntity.ok(restoredItem);

        } catch (Exception e) {
            // Broken-snapshot symptoms map to 422 ERR_VERSION_SNAPSHOT_CORRUPTED. Other failures,
            // including JSON parse errors whose messages lack those fragments, map to 500
            // ERR_RESTORE.
            if (isLobHistoryReadFailure(e) || isRollbackReadFailure(e)) {
                loggingService.logInfo("Version restore failed due to broken snapshot for versionId=" + versionId);
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                        .body(new ApiErrorResponse(false,
                                "Snapshot for this version is unavailable or corrupted",
                                "ERR_VERSION_SNAPSHOT_CORRUPTED"));
            }
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error restoring version", "ERR_RESTORE"));
        }
    }

    /**
     * Maps the entityType string (e.g. "FOLDER", "PAGE") to the ParentType enum.
     * Throws IllegalArgumentException for unknown types.
     */
    private ParentType tryMapEntityTypeToParentType(String entityType) {
        // Locale.ROOT keeps the case folding independent of the server's locale. "TASK" is
        // accepted as an alias for PROJECTTASK, and a null entityType throws NullPointerException
        // here.
        return switch (entityType.toUpperCase(java.util.Locale.ROOT)) {
            case "WORKSPACE" -> ParentType.WORKSPACE;
            case "FOLDER" -> ParentType.FOLDER;
            case "PAGE" -> ParentType.PAGE;
            case "PROJECT" -> ParentType.PROJECT;
            case "SPRINT" -> ParentType.SPRINT;
            case "FORM" -> ParentType.FORM;
            case "FLOW" -> ParentType.FLOW;
            case "PROJECTTASK", "TASK" -> ParentType.PROJECTTASK;

            default -> throw new IllegalArgumentException("Unknown entityType: " + entityType);
        };
    }

    /**
     * Always returns the text of a JSON object and never throws. An absent, unparseable or
     * non-object snapshot (e.g. "[1,2]" or "42") is replaced by the type's default object, and a
     * valid object is filled in with defaults and re-serialized.
     */
    private String safeListSnapshotJson(String raw, String entityType, UUID entityId) {
        String candidate = resolveSnapshotCandidate(raw);
        if (candidate == null) {
            return fallbackSnapshotJson(entityType, entityId);
        }
        try {
            JsonNode parsed = SNAPSHOT_JSON_MAPPER.readTree(candidate);
            if (parsed == null || !parsed.isObject()) {
                return fallbackSnapshotJson(entityType, entityId);
            }
            ObjectNode normalized = ((ObjectNode) parsed).deepCopy();
            normalizeSnapshotInPlace(normalized, entityType, entityId);
            return SNAPSHOT_JSON_MAPPER.writeValueAsString(normalized);
        } catch (Exception ignored) {
            return fallbackSnapshotJson(entityType, entityId);
        }
    }

    /**
     * Null, whitespace-only and the literal text "null" (in any case) count as absent, both before
     * and after external resolution. A failure during resolution also yields null, so the caller
     * takes the fallback.
     */
    private String resolveSnapshotCandidate(String raw) {
        if (raw == null || raw.trim().isEmpty() ||
                "null".equalsIgnoreCase(raw.trim())) {
            return null;
        }
        try {
            String resolved = externalLargeTextStorageService.resolveIfExternal(raw);
            if (resolved == null || resolved.trim().isEmpty() ||
                    "null".equalsIgnoreCase(resolved.trim())) {
                return null;
            }
            return resolved;
        } catch (Exception deferenceFailure) {
            return null;
        }
    }

    /**
     * Builds the default object for a type from an empty node. For PAGE this is a full default
     * page carrying the entity id, and for an unlisted type it is just {"id": "<entityId>"}. If
     * entityId is null, toString throws and the "{}" placeholder is returned.
     */
    private String fallbackSnapshotJson(String entityType, UUID entityId) {
        try {
            ObjectNode fallback = SNAPSHOT_JSON_MAPPER.createObjectNode();
            normalizeSnapshotInPlace(fallback, entityType, entityId);
            return SNAPSHOT_JSON_MAPPER.writeValueAsString(fallback);
        } catch (Exception ignored) {
            // Final defensive fallback.
            return VERSION_HISTORY_SNAPSHOT_PLACEHOLDER_JSON;
        }
    }

    /**
     * A null type becomes "" and takes the default branch. There, and in every type branch, id is
     * also overwritten when it is present but blank or not text, e.g. "id": "" or "id": 7.
     */
    private void normalizeSnapshotInPlace(ObjectNode snapshot, String entityType, UUID entityId) {
        String normalizedType = entityType == null ? "" : entityType.toUpperCase(java.util.Locale.ROOT);
        switch (normalizedType) {
            case "PAGE" -> normalizePageSnapshot(snapshot, entityId);
            case "FLOW" -> normalizeFlowSnapshot(snapshot, entityId);
            case "FORM" -> normalizeFormSnapshot(snapshot, entityId);
            default -> {
                if (!hasNonBlankText(snapshot, "id")) {
                    snapshot.put("id", entityId.toString());
                }
            }
        }
    }

    /**
     * Most keys are added only when absent, so an explicit null stays null. Only id and font are
     * also replaced when blank or not text. Content is defaulted first so contentText and
     * draftContent can copy it: {"content":"x"} gains contentText "x" and draftContent "x".
     */
    private void normalizePageSnapshot(ObjectNode snapshot, UUID entityId) {
        if (!hasNonBlankText(snapshot, "id")) {
            snapshot.put("id", entityId.toString());
        }
        if (!snapshot.has("title")) {
            snapshot.put("title", "");
        }
        if (!snapshot.has("icon")) {
            snapshot.putNull("icon");
        }
        if (!snapshot.has("coverPictureUrl")) {
            snapshot.putNull("coverPictureUrl");
        }
        if (!snapshot.has("content")) {
            snapshot.put("content", "");
        }
        if (!snapshot.has("contentText")) {
            snapshot.put("contentText", snapshot.path("content").asText(""));
        }
        if (!snapshot.has("draftContent")) {
            snapshot.put("draftContent", snapshot.path("content").asText(""));
        }
        if (!snapshot.has("plainText")) {
            snapshot.put("plainText", "");
        }
        if (!hasNonBlankText(snapshot, "font")) {
            snapshot.put("font", "system");
        }
        if (!snapshot.has("smallText")) {
            snapshot.put("smallText", false);
        }
        if (!snapshot.has("fullWidth")) {
            snapshot.put("fullWidth", false);
        }
        if (!snapshot.has("lock")) {
            snapshot.put("lock", false);
        }
        if (!snapshot.has("parentId")) {
            snapshot.putNull("parentId");
        }
        if (!snapshot.has("parentType")) {
            snapshot.put("parentType", 0);
        }
        if (!snapshot.has("workspaceId")) {
            snapshot.put("workspaceId", "");
        }
        // Unlike the other keys, publicAccess is rebuilt whole when it exists but is not an
        // object, e.g. "publicAccess": null becomes the four true flags.
        if (!snapshot.has("publicAccess") || !snapshot.get("publicAccess").isObject()) {
            ObjectNode publicAccess = snapshot.putObject("publicAccess");
            publicAccess.put("canCopySelection", true);
            publicAccess.put("canDuplicate", true);
            publicAccess.put("showHeader", true);
            publicAccess.put("showSidebar", true);
        }
    }

    /**
     * Flow snapshots keep nodes and edges as JSON-encoded strings; other keys are added only when
     * missing.
     */
    private void normalizeFlowSnapshot(ObjectNode snapshot, UUID entityId) {
        if (!hasNonBlankText(snapshot, "id")) {
            snapshot.put("id", entityId.toString());
        }
        if (!snapshot.has("name")) {
            snapshot.put("name", "");
        }
        if (!snapshot.has("icon")) {
            snapshot.putNull("icon");
        }
        if (!snapshot.has("parentId")) {
            snapshot.putNull("parentId");
        }
        ensureJsonStringField(snapshot, "nodes", "[]");
        ensureJsonStringField(snapshot, "edges", "[]");
    }

    /**
     * userId, workspaceId, createdAt and updatedAt are replaced when blank or not text, while the
     * other keys are filled only when absent. Both "public" and "isPublic" are defaulted
     * separately, so either spelling is present in the result.
     */
    private void normalizeFormSnapshot(ObjectNode snapshot, UUID entityId) {
        if (!hasNonBlankText(snapshot, "id")) {
            snapshot.put("id", entityId.toString());
        }
        if (!snapshot.has("name")) {
            snapshot.put("name", "");
        }
        if (!snapshot.has("icon")) {
            snapshot.putNull("icon");
        }
        if (!hasNonBlankText(snapshot, "userId")) {
            snapshot.put("userId", "");
        }
        if (!hasNonBlankText(snapshot, "workspaceId")) {
            snapshot.put("workspaceId", "");
        }
        if (!snapshot.has("parentId")) {
            snapshot.putNull("parentId");
        }
        if (!snapshot.has("order")) {
            snapshot.put("order", 0);
        }
        if (!snapshot.has("submitCount")) {
            snapshot.put("submitCount", 0);
        }
        if (!snapshot.has("public")) {
            snapshot.put("public", false);
        }
        if (!snapshot.has("shared")) {
            snapshot.put("shared", false);
        }
        if (!snapshot.has("isPublic")) {
            snapshot.put("isPublic", false);
        }
        if (!snapshot.has("deleted")) {
            snapshot.put("deleted", false);
        }
        if (!hasNonBlankText(snapshot, "createdAt")) {
            snapshot.put("createdAt", "");
        }
        if (!hasNonBlankText(snapshot, "updatedAt")) {
            snapshot.put("updatedAt", "");
        }
        ensureJsonStringField(snapshot, "editorConfig", "{}");
        ensureJsonStringField(snapshot, "uiConfig", "{}");
        ensureJsonStringField(snapshot, "publicConfig", "{}");
    }

    /**
     * Makes the field hold JSON as a string. A missing or null value, or blank text, gets the
     * fallback. Non-blank text is kept without checking that it parses. Any other node is
     * serialized, e.g. "nodes": [{"a":1}] becomes "nodes": "[{\"a\":1}]".
     */
    private void ensureJsonStringField(ObjectNode node, String field, String fallbackJson) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            node.put(field, fallbackJson);
            return;
        }
        if (value.isTextual()) {
            String raw = value.asText();
            if (raw == null || raw.trim().isEmpty()) {
                node.put(field, fallbackJson);
            }
            return;
        }
        try {
            node.put(field, SNAPSHOT_JSON_MAPPER.writeValueAsString(value));
        } catch (Exception ignored) {
            node.put(field, fallbackJson);
        }
    }

    private boolean hasNonBlankText(ObjectNode node, String field) {
        JsonNode value = node.get(field);
        // Blank means empty or only whitespace; a number or boolean value counts as not text, so
        // callers replace it.
        return value != null && value.isTextual() && !value.asText().isBlank();
    }

    /**
     * Walks the whole cause chain and matches message fragments case-insensitively, so a LOB error
     * wrapped by Spring or JPA exceptions is still recognized. Links with a null message are
     * skipped rather than ending the walk.
     */
    private boolean isLobHistoryReadFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String m = current.getMessage();
            if (m == null) continue;
            String lower = m.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("large object")
                    || lower.contains("lob stream")
                    || lower.contains("could not extract")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recognizes rollback by type anywhere in the cause chain, or by message fragments when the
     * rollback surfaces under another exception type.
     */
    private boolean isRollbackReadFailure(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof org.springframework.transaction.UnexpectedRollbackException) {
                return true;
            }
            String m = current.getMessage();
            if (m == null) continue;
            String lower = m.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("rollback-only")
                    || lower.contains("transaction silently rolled back")
                    || lower.contains("marked as rollback")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps on its own, slightly differently from the main path: page=0 reports page 1, limit=0
     * reports 1 (not 10) and limit=500 reports 100.
     */
    private Map<String, Object> emptyVersionsPage(int page, int limit) {
        int safePage = Math.max(1, page);
        int safeLimit = Math.max(1, Math.min(100, limit));
        Map<String, Object> response = new HashMap<>();
        response.put("content", Collections.emptyList());
        response.put("totalElements", 0L);
        response.put("totalPages", 0);
        response.put("page", safePage);
        response.put("limit", safeLimit);
        return response;
    }

}
