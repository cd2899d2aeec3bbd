/*
 * Writes page create, update and delete changes straight into the local entity store, as if the
 * desktop user had made them, without going through a server. Each endpoint resolves the
 * authenticated user for the given serverUrl and the device id. It then builds an ordered JSON
 * payload of page fields and passes it to the matching EntityManager apply method with the
 * version. Any failure, including bad UUIDs or missing auth, is returned as a 500 ApiErrorResponse
 * with an endpoint-specific error code.
 */
package com.eldanix.desktop.testutils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/desktop/test-utils/local")
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopLocalActionsTestUtilsController {

    /**
     * Epoch timestamp written as deletedAt on pages that are not deleted, so the field always
     * holds a valid ISO value.
     */
    private static final String ZERO_ISO = "1970-01-01T00:00:00.000Z";

    private final AuthDataService authDataService;
    private final EntityManager entityManager;
    private final ObjectMapper objectMapper;
    private final DeviceIdResolver deviceIdResolver;

    @PostMapping("/page/create")
    public ResponseEntity<?> createLocalPage(@RequestBody LocalCreatePageRequest req) {
        try {
            String serverUrl = normalize(req.getServerUrl());
            AuthData auth = mustAuth(serverUrl);
            // A userId that is not a valid UUID throws here and ends up as a 500 from the catch
            // block.
            UUID userId = UUID.fromString(auth.getUserId());
            UUID deviceId = deviceIdResolver.resolve(null);

            // An absent or blank pageId in the request gets a fresh random UUID, and an absent
            // version is treated as 0.
            UUID pageId = (req.getPageId() != null) ? req.getPageId() : UUID.randomUUID();
            long version = (req.getVersion() != null) ? req.getVersion() : 0L;
            int parentTypeValue = toParentTypeValue(req.getParentType());

            String nowIso = Instant.now().toString();

            // UX local puro: rootId = workspaceId (si existe), si no parentId.
            String workspaceIdStr = req.getWorkspaceId();
            // A null or blank parentId falls back to workspaceId, so with workspaceId "W" and no
            // parentId both parentId and rootId become "W".
            String parentIdStr = (req.getParentId() != null && !req.getParentId().isBlank())
                    ? req.getParentId()
                    : workspaceIdStr;

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", pageId.toString());
            payload.put("type", "PAGE");

            // name falls back to "LocalPage <id>" when there is no title, while title itself may
            // be stored as null.
            payload.put("name", (req.getTitle() != null) ? req.getTitle() : "LocalPage " + pageId);
            payload.put("title", req.getTitle());
            payload.put("icon", "");

            payload.put("contentText", req.getContent());
            payload.put("plainText", req.getContent());

            payload.put("workspaceId", workspaceIdStr);
            payload.put("parentId", parentIdStr);
            payload.put("parentType", parentTypeValue);

            // rootId prefers a non-blank workspaceId and otherwise uses parentId. With workspaceId
            // null and parentId "P", rootId is "P".
            payload.put("rootId", (workspaceIdStr != null && !workspaceIdStr.isBlank()) ? workspaceIdStr : parentIdStr);
            payload.put("publicRootId", null);

            payload.put("deleted", false);
            payload.put("deletedAt", ZERO_ISO);

            payload.put("createdAt", nowIso);
            payload.put("updatedAt", nowIso);
            payload.put("createdBy", userId.toString());
            payload.put("updatedBy", userId.toString());

            payload.put("inheritRoles", true);
            payload.put("inheritAccess", true);
            payload.put("public", false);

            payload.put("font", "system");
            payload.put("fullWidth", false);
            payload.put("smallText", false);
            payload.put("lock", false);
            payload.put("showSidebar", false);
            payload.put("showHeader", false);
            payload.put("canDuplicate", false);
            payload.put("canCopySelection", false);

            payload.put("order", 0);
            payload.put("version", version);

            // The LinkedHashMap keeps insertion order, so the JSON fields come out in the order
            // they were put above.
            String json = objectMapper.writeValueAsString(payload);

            entityManager.applyCreateChange("PAGE", pageId, json, userId, deviceId, version);
            return ResponseEntity.ok(Map.of("id", pageId.toString(), "version", version));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "local create failed: " + e.getMessage(), "ERR_LOCAL_CREATE"));
        }
    }

    /**
     * Sends a partial payload. Title and name, and contentText and plainText, are included only
     * when the request supplies them, so omitted fields are not written as null.
     */
    @PostMapping("/page/update")
    public ResponseEntity<?> updateLocalPage(@RequestBody LocalUpdatePageRequest req) {
        try {
            String serverUrl = normalize(req.getServerUrl());
            AuthData auth = mustAuth(serverUrl);
            UUID userId = UUID.fromString(auth.getUserId());
            UUID deviceId = deviceIdResolver.resolve(null);

            // pageId is required here. A null or malformed value makes UUID.fromString throw, and
            // the request fails with a 500.
            UUID pageId = UUID.fromString(req.getPageId());
            long version = (req.getVersion() != null) ? req.getVersion() : 0L;

            String nowIso = Instant.now().toString();

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", pageId.toString());
            payload.put("type", "PAGE");
            if (req.getTitle() != null) {
                payload.put("title", req.getTitle());
                payload.put("name", req.getTitle());
            }
            if (req.getContent() != null) {
                payload.put("contentText", req.getContent());
                payload.put("plainText", req.getContent());
            }

            // Each update payload marks the page as not deleted and resets deletedAt to the epoch
            // value.
            payload.put("deleted", false);
            payload.put("deletedAt", ZERO_ISO);

            payload.put("updatedAt", nowIso);
            payload.put("updatedBy", userId.toString());

            payload.put("version", version);

            String json = objectMapper.writeValueAsString(payload);

            entityManager.applyUpdateChange("PAGE", pageId, json, userId, deviceId, version);
            return ResponseEntity.ok(Map.of("id", pageId.toString(), "version", version));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "local update failed: " + e.getMessage(), "ERR_LOCAL_UPDATE"));
        }
    }

    /**
     * Soft delete: the payload carries deleted=true with the current time as deletedAt, not a
     * removal of the page.
     */
    @PostMapping("/page/delete")
    public ResponseEntity<?> deleteLocalPage(@RequestBody LocalDeleteRequest req) {
        try {
            String serverUrl = normalize(req.getServerUrl());
            AuthData auth = mustAuth(serverUrl);
            UUID userId = UUID.fromString(auth.getUserId());
            UUID deviceId = deviceIdResolver.resolve(null);

            UUID pageId = UUID.fromString(req.getEntityId());
            long version = (req.getVersion() != null) ? req.getVersion() : 0L;

            String nowIso = Instant.now().toString();

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", pageId.toString());
            payload.put("type", "PAGE");
            payload.put("deleted", true);
            payload.put("deletedAt", nowIso);
            payload.put("updatedAt", nowIso);
            payload.put("updatedBy", userId.toString());
            payload.put("version", version);

            String json = objectMapper.writeValueAsString(payload);

            entityManager.applyDeleteChange("PAGE", pageId, json, userId, deviceId, version);
            return ResponseEntity.ok(Map.of("id", pageId.toString(), "version", version));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "local delete failed: " + e.getMessage(), "ERR_LOCAL_DELETE"));
        }
    }

    /**
     * Looks up auth data under the exact normalized key only. It requires the authenticated flag
     * and a non-blank userId, and otherwise throws IllegalStateException.
     */
    private AuthData mustAuth(String serverUrl) {
        Optional<AuthData> opt = authDataService.getAuthData(serverUrl);
        if (opt.isEmpty() || !opt.get().isAuthenticated() || opt.get().getUserId() == null || opt.get().getUserId().isBlank()) {
            throw new IllegalStateException("Desktop not authenticated for serverUrl=" + serverUrl);
        }
        return opt.get();
    }

    private String normalize(String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) throw new IllegalArgumentException("serverUrl is empty");
        return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    /**
     * Maps a case-insensitive enum name to its numeric value. A null, blank or unknown name falls
     * back to WORKSPACE, so " workspace " resolves normally and "nope" also yields WORKSPACE.
     */
    private int toParentTypeValue(String parentType) {
        if (parentType == null || parentType.isBlank()) return ParentType.WORKSPACE.getValue();
        try {
            return ParentType.valueOf(parentType.trim().toUpperCase(Locale.ROOT)).getValue();
        } catch (Exception ignore) {
            return ParentType.WORKSPACE.getValue();
        }
    }
}
