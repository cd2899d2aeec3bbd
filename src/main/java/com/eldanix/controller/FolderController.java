/*
 * Serves the folder REST API under /v1/folders: create, read, partial update, delete,
 * workspace-wide disk search, paged contents listing, ZIP download, duplication and a raw view for
 * desktop sync. Handlers check or delegate access, pass the real work to FolderService,
 * DuplicateService or EntityManager, and turn the exceptions those calls throw into HTTP statuses
 * with error codes. The create and update endpoints first run the requested name and systemType
 * through a shared validator. Mention recording, recent-item tracking and the overlay of local
 * items onto remote listings are side steps that log their own failures and leave the main
 * response unchanged. The two read endpoints first try an optional desktop remote-first service
 * and use the local service only when it is absent or returns nothing.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.audit.AuditService;
import com.eldanix.desktop.sync.DesktopRemoteFirstFolderReadService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Folder;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.request.UpdateFolderRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.payload.response.FolderResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.DuplicateService;
import com.eldanix.service.FolderService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/folders")
@Tag(name = "Folders", description = "Endpoints for folder management (similar to directories in Google Drive)")
public class FolderController {

    /**
     * Set by field injection rather than through the constructor. It is used only inside
     * tryUpsertMentionsForItem, where each mention notification is sent through this service
     * together with notificationSseService_notif.
     */
    @Autowired
    private NotificationService notificationService_notif;

    @Autowired
    private NotificationSseService notificationSseService_notif;

    private final FolderService folderService;
    private final LoggingService loggingService;
    private final AuditService auditService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final DuplicateService duplicateService;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Looked up on every call through getIfAvailable, which returns null when no such bean exists.
     * In that case getFolderById and getFolderContents go straight to the local FolderService and
     * no remote-first response is attempted.
     */
    private final org.springframework.beans.factory.ObjectProvider<DesktopRemoteFirstFolderReadService>
            desktopFolderReadProvider;
    /**
     * Called only from trackRecentFolderOpen, after a folder read has succeeded.
     */
    private final com.eldanix.service.RecentItemsService recentItemsService;

    /** Max folder name length. */
    static final int MAX_FOLDER_NAME_LENGTH = 255;

    /**
     * Compared against the trimmed name, so leading spaces do not get around it: "  _app.cache"
     * trims to "_app.cache" and is rejected with ERR_SYSTEM_FOLDER_FORBIDDEN.
     */
    private static final String APP_PREFIX = "_app.";

    /**
     * The two notification fields are not among these parameters; Spring fills them in by field
     * injection after construction.
     */
    public FolderController(FolderService folderService,
                            LoggingService loggingService,
                            AuditService auditService,
                            AccessManager accessManager,
                            EntityManager entityManager,
                            DuplicateService duplicateService,
                            AttentionFactUpsertService attentionFactUpsertService,
                            DeviceIdResolver deviceIdResolver,
                            org.springframework.beans.factory.ObjectProvider<DesktopRemoteFirstFolderReadService> desktopFolderReadProvider,
                            com.eldanix.service.RecentItemsService recentItemsService) {
        this.recentItemsService = recentItemsService;
        this.folderService = folderService;
        this.loggingService = loggingService;
        this.auditService = auditService;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.duplicateService = duplicateService;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.deviceIdResolver = deviceIdResolver;
        this.desktopFolderReadProvider = desktopFolderReadProvider;
    }

    /**
     * Every mutating endpoint and the raw view send the optional deviceId query parameter through
     * this one resolver. The mutating callers call toString() on the result and pass that string
     * to the services.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    /**
     * Creates a new folder.
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new folder")
    public ResponseEntity<Object> createFolder(@RequestBody @Valid CreateFolderRequest createReq,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // Validation runs before the device id is resolved or anything is written, so a
            // rejected name or systemType returns 400 without calling the service at all.
            ResponseEntity<Object> validation = validateSystemFolderMutation(createReq.getName(), createReq.getSystemType());
            if (validation != null) return validation;
            UUID devId = resolveDeviceId(deviceId);
            // The service gets the caller's user id and the device id as a string. The returned
            // FolderResponse supplies the new folder id and the stored name that the mention step
            // below uses.
            FolderResponse response = folderService.createFolder(
                    createReq,
                    currentUser.getId(),
                    devId.toString()
            );
            loggingService.logInfo("Folder created with ID " + response.getFolderId());
            // Mentions are recorded only after the folder exists, because they need its id.
            // safeUuid turns the response id into a UUID; if that gives null, the helper skips
            // every mention. Failures inside the helper are logged per mention and never change
            // the 200 response.
            tryUpsertMentionsForItem(
                    ParentType.FOLDER,
                    safeUuid(response.getFolderId()),
                    createReq.getMentions(),
                    currentUser.getId(),
                    response.getName()
            );
            return ResponseEntity.ok(response);
        } catch (FolderService.ParentInTrashException ex) {
            // A parent that is in the trash gets 409 with ERR_PARENT_IN_TRASH, so the client can
            // tell the user to restore the parent instead of showing a generic error.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false,
                            "Cannot create a folder inside a folder that is in the trash — restore it first",
                            "ERR_PARENT_IN_TRASH"));
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR88"));
        } catch (IllegalAccessException ex) {
            // Access denial is logged at info level with the parent id and type instead of as an
            // exception, and the client gets 403 with the service's message.
            loggingService.logInfo("No access to create folder in parent: parentId=" + createReq.getParentId() +
                    ", parentType=" + createReq.getParentType() + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            // Any other failure returns a fixed message; the exception detail goes only to the
            // log.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating folder", "ERR_FOLDER_CREATE"));
        }
    }

    /**
     * Retrieves folder details by its ID.
     */
    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get folder by ID")
    public ResponseEntity<Object> getFolderById(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @PathVariable UUID id,
                                               @RequestParam(name = "deletedFilter", required = false, defaultValue = "onlyActive") String deletedFilter,
                                               HttpServletRequest request) {
        try {
            // When the remote-first service returns a response, it goes back unchanged. The view
            // audit and recent tracking below are then skipped for this request.
            DesktopRemoteFirstFolderReadService desktopFolderRead = desktopFolderReadProvider.getIfAvailable();
            if (desktopFolderRead != null) {
                Optional<ResponseEntity<Object>> remoteFirst = desktopFolderRead.getFolderById(id, currentUser);
                if (remoteFirst.isPresent()) {
                    return remoteFirst.get();
                }
            }
            // deletedFilter defaults to "onlyActive" and is passed to the service unchanged.
            FolderResponse folderResponse = folderService.getFolderById(id, currentUser, deletedFilter);
            // Auditing and recent tracking run only after the service has returned the folder, so
            // requests for missing or denied folders are neither audited nor tracked.
            auditService.logView(currentUser.getId(), id, ParentType.FOLDER, null, request);
            trackRecentFolderOpen(currentUser, id);
            return ResponseEntity.ok(folderResponse);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            // Lack of access is answered with 404 and a fixed "Folder not found" message, the same
            // status as a missing folder, so the response does not show whether the folder exists.
            loggingService.logInfo("No access to folder: " + id + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Folder not found", "ERR_ITEM_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving folder", "ERR_FOLDER_GET"));
        }
    }

    /**
     * Partially updates folder fields.
     */
    @PatchMapping("/{folderId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update folder fields")
    public ResponseEntity<Object> updateFolder(@PathVariable UUID folderId,
                                               @RequestBody @Valid UpdateFolderRequest updateReq,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // In a partial update the name may be null. The validator then skips the emptiness,
            // length and prefix checks, but it still rejects any non-blank systemType.
            ResponseEntity<Object> validation = validateSystemFolderMutation(updateReq.getName(), updateReq.getSystemType());
            if (validation != null) return validation;
            UUID devId = resolveDeviceId(deviceId);
            // Unlike createFolder, nothing from the service is returned; the endpoint answers 204
            // with no body, so clients must fetch the folder again to see the stored state.
            folderService.updateFolder(
                    folderId,
                    updateReq,
                    currentUser.getId(),
                    devId.toString()
            );
            // The snippet is the name from the request. When the update leaves the name unchanged,
            // that value is null and clip puts in its fixed placeholder text instead.
            tryUpsertMentionsForItem(
                    ParentType.FOLDER,
                    folderId,
                    updateReq.getMentions(),
                    currentUser.getId(),
                    updateReq.getName()
            );
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Folder not found on update: " + folderId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to update folder: " + folderId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating folder", "ERR_FOLDER_UPDATE"));
        }
    }

    /**
     * Records each mention twice: as an attention fact and as a notification of type
     * MENTION_IN_PAGE, even though the object here is a folder. A missing object type, object id
     * or actor, or an empty list, returns at once with no effect. Entries that are null or have no
     * user id are skipped. Each entry runs in its own try block, so one failing mention is logged
     * and the rest are still processed.
     */
    private void tryUpsertMentionsForItem(ParentType objectType,
                                          UUID objectId,
                                          List<MentionRef> mentions,
                                          UUID actorUserId,
                                          String snippet) {
        if (objectType == null || objectId == null) return;
        if (mentions == null || mentions.isEmpty()) return;
        if (actorUserId == null) return;

        // Clipped once, outside the loop, so every mentioned user gets the same text of at most
        // 140 characters.
        String snip = clip(snippet, 140);

        for (MentionRef m : mentions) {
            if (m == null) continue;
            if (m.getUserId() == null) continue;
            try {
                // The anchor type is normalized and the anchor id parsed leniently, so a malformed
                // anchor id becomes null instead of throwing and skipping the whole entry.
                String anchorType = normalizeAnchorType(m.getAnchorType());
                UUID anchorId = safeUuid(m.getAnchorId());
                attentionFactUpsertService.upsertMention(m.getUserId(), objectType, objectId, anchorType, anchorId, actorUserId, snip);
                // Sent only after the attention fact was stored. If the upsert throws, that user
                // gets no notification. The message argument is an empty string.
                notificationService_notif.notifyMention(m.getUserId(), actorUserId, NotificationType.MENTION_IN_PAGE, objectId, "", null, notificationSseService_notif);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    /** Returns a 4xx response if name/systemType are reserved; otherwise null. */
    private ResponseEntity<Object> validateSystemFolderMutation(String name, String systemType) {
        // The name checks run in a fixed order on the trimmed name, and the first failure wins.
        // For example, "   " trims to "" and gives ERR_FOLDER_NAME_REQUIRED, a 256-character name
        // gives ERR_NAME_TOO_LONG, and "_app.x" gives ERR_SYSTEM_FOLDER_FORBIDDEN.
        if (name != null) {
            String trimmed = name.trim();
            if (trimmed.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Folder name must not be empty", "ERR_FOLDER_NAME_REQUIRED"));
            }
            if (trimmed.length() > MAX_FOLDER_NAME_LENGTH) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false,
                                "Folder name is longer than " + MAX_FOLDER_NAME_LENGTH + " characters", "ERR_NAME_TOO_LONG"));
            }
            if (trimmed.startsWith(APP_PREFIX)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Names starting with " + APP_PREFIX + " are reserved", "ERR_SYSTEM_FOLDER_FORBIDDEN"));
            }
        }
        // This check runs even when name is null, and in that case it passes null to
        // SystemDiskFolders.isSystemName. A match is rejected so that reserved system folder names
        // cannot be created or set by hand.
        if (SystemDiskFolders.isSystemName(name == null ? null : name.trim())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "System folders are created automatically", "ERR_SYSTEM_FOLDER_FORBIDDEN"));
        }
        // Any non-blank systemType is refused, so none of the three endpoints that call this
        // validator lets a client set it; a value of only whitespace counts as absent.
        if (systemType != null && !systemType.isBlank()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "systemType is reserved for system folders", "ERR_SYSTEM_FOLDER_FORBIDDEN"));
        }
        // Null means every check passed; callers continue only when they get null back.
        return null;
    }

    /**
     * Maps the common spellings of the three known anchor kinds to one canonical form and keeps
     * anything else. Examples: "block_id" becomes key "blockid" and returns "blockId";
     * "Comment-ID" becomes "commentid" and returns "commentId"; null or blank input returns null.
     */
    private static String normalizeAnchorType(Object raw) {
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        // Underscores and hyphens are removed and the text lowercased only to build the match key.
        // An unknown type comes back in its trimmed original spelling, so "Heading_2" stays
        // "Heading_2", not "heading2".
        String k = s.replace("_", "").replace("-", "").toLowerCase(java.util.Locale.ROOT);
        return switch (k) {
            case "block", "blockid" -> "blockId";
            case "field", "fieldid" -> "fieldId";
            case "comment", "commentid" -> "commentId";
            default -> s; // allow custom anchorType
        };
    }

    /**
     * Parses an id without throwing. A UUID instance is returned as is. Anything else is turned
     * into text with String.valueOf and trimmed before parsing. Null, blank text or text that is
     * not a UUID, such as "abc", all give null, and callers treat null as "no id".
     */
    private static UUID safeUuid(Object raw) {
        if (raw == null) return null;
        if (raw instanceof UUID u) return u;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns a fixed placeholder text for null or blank input; otherwise it returns the trimmed
     * text, shortened to exactly maxLen characters when longer. With maxLen 140, a 200-character
     * text keeps its first 137 characters plus "...", 140 in all. Math.max keeps the substring end
     * from going negative; with maxLen 2 the result is just "...".
     */
    private static String clip(String raw, int maxLen) {
        if (raw == null) return "Упоминание";
        String s = raw.trim();
        if (s.isEmpty()) return "Упоминание";
        if (s.length() <= maxLen) return s;
        return s.substring(0, Math.max(0, maxLen - 3)) + "...";
    }

    /**
     * Deletes a folder by its ID.
     */
    @DeleteMapping("/{folderId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete a folder by ID")
    @Parameter(name = "recursive", description = "If true — deleted recursively", example = "true")
    public ResponseEntity<Object> deleteFolder(@PathVariable UUID folderId,
                                              @RequestParam(name = "recursive", defaultValue = "false") boolean recursive,
                                              @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                              @RequestParam(value = "deviceId", required = false) String deviceId) {
        // This endpoint has no @Transactional at controller level. The recursive flag defaults to
        // false and is passed to the service unchanged; how a non-empty folder is handled is up to
        // the service.
        try {
            UUID devId = resolveDeviceId(deviceId);
            folderService.deleteFolder(
                    folderId,
                    currentUser.getId(),
                    devId.toString(),
                    recursive
            );
            loggingService.logInfo("Folder deleted successfully: " + folderId);
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Folder not found on delete: " + folderId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_NOT_FOUND"));
        } catch (IllegalArgumentException ex) {
            // Every IllegalArgumentException from the service is reported as 400 with the
            // system-folder error code.
            loggingService.logInfo("System folder delete blocked: " + folderId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_SYSTEM_FOLDER_FORBIDDEN"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to delete folder: " + folderId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error deleting folder", "ERR_FOLDER_DELETE"));
        }
    }

    /**
     * Searches disk files across a whole workspace rather than inside one folder. The caller's
     * access is checked on the workspace before the service runs.
     */
    @GetMapping("/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Search all disk files of a workspace")
    public ResponseEntity<Object> searchDiskFiles(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(name = "workspaceId") UUID workspaceId,
                                                  @RequestParam(name = "query", required = false) String query,
                                                  @RequestParam(name = "search", required = false) String search,
                                                  @RequestParam(name = "kinds", required = false) String kinds,
                                                  @RequestParam(name = "sortBy", required = false) String sortBy,
                                                  @RequestParam(name = "order", required = false, defaultValue = "asc") String order,
                                                  @RequestParam(name = "page", required = false, defaultValue = "1") int page,
                                                  @RequestParam(name = "limit", required = false, defaultValue = "40") int limit,
                                                  @RequestParam(name = "withTotal", required = false, defaultValue = "false") boolean withTotal) {
        try {
            // Unlike the folder reads, a failed check here returns 403 instead of 404.
            if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), workspaceId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access", "ERR403"));
            }
            // search wins over query whenever search is non-blank. For example, search="" with
            // query="plan" uses "plan", and when both have text search is used. When both are
            // missing the needle is null and the service gets no text filter.
            String needle = search != null && !search.isBlank() ? search : query;
            // page counts from 1 and limit defaults to 40; both go to the service unchanged, as do
            // kinds, sortBy and order.
            FolderContentsResponse response = folderService.searchDiskFiles(
                    workspaceId, currentUser, needle, kinds, sortBy, order, page, limit, withTotal);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Any failure, including one from the access check, becomes 500 with ERR_DISK_SEARCH;
            // the detail goes only to the log.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error searching disk files", "ERR_DISK_SEARCH"));
        }
    }

    @GetMapping("/{folderId}/contents")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get folder contents (subfolders & attachments) by folder ID")
    public ResponseEntity<Object> getFolderContents(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                   @PathVariable("folderId") UUID folderId,
                                                   @RequestParam(name = "type", required = false, defaultValue = "all") String filterType,
                                                   @RequestParam(name = "viewType", required = false, defaultValue = "all") String viewType,
                                                   @RequestParam(name = "deletedFilter", required = false, defaultValue = "onlyActive") String deletedFilter,
                                                   @RequestParam(name = "sortBy", required = false, defaultValue = "name") String sortBy,
                                                   @RequestParam(name = "order", required = false, defaultValue = "asc") String order,
                                                   @RequestParam(name = "page", required = false, defaultValue = "1") int page,
                                                   @RequestParam(name = "limit", required = false, defaultValue = "100") int limit,
                                                   @RequestParam(name = "cursor", required = false) String cursor,
                                                   @RequestParam(name = "withTotal", required = false, defaultValue = "false") boolean withTotal,
                                                   @RequestParam(name = "search", required = false) String search,
                                                   @RequestParam(name = "kinds", required = false) String kinds,
                                                   @RequestParam(name = "ownerIds", required = false) String ownerIds,
                                                   @RequestParam(name = "createdFrom", required = false) String createdFrom,
                                                   @RequestParam(name = "createdTo", required = false) String createdTo) {
        // Error bodies here are plain maps with "error" and "statusCode", not ApiErrorResponse as
        // in the other endpoints, so clients must handle both shapes.
        try {
            DesktopRemoteFirstFolderReadService desktopFolderRead = desktopFolderReadProvider.getIfAvailable();
            if (desktopFolderRead != null) {
                // The remote call gets no cursor, withTotal, ownerIds or creation-date arguments;
                // those filters take effect only on the local path below.
                Optional<ResponseEntity<Object>> remoteFirst = desktopFolderRead.getFolderContents(
                        folderId, filterType, viewType, deletedFilter, sortBy, order, page, limit, search, kinds, currentUser);
                if (remoteFirst.isPresent()) {
                    ResponseEntity<Object> remote = remoteFirst.get();
                    // Only the first page gets the local overlay, and page values of 0 or below
                    // also count as first. Later pages go back unchanged, so recently changed
                    // local items show up only at the top of the first page.
                    Object mergedBody = page <= 1
                            ? mergeDesktopRecentLocalFolderContents(
                            remote.getBody(), folderId, currentUser, filterType, viewType, deletedFilter, sortBy, order, limit)
                            : remote.getBody();
                    // A new response is built with the remote headers and status; only the body
                    // may differ.
                    return new ResponseEntity<>(mergedBody, remote.getHeaders(), remote.getStatusCode());
                }
            }
            FolderContentsResponse responseDto = folderService.getFolderContents(
                    folderId, currentUser, filterType, viewType, deletedFilter,
                    sortBy, order, page, limit, search, kinds, ownerIds, createdFrom, createdTo, cursor, withTotal);
            // Recent tracking runs only for the first page, so paging through a folder is not
            // recorded as repeated opens. The remote-first path above never records an open.
            if (page <= 1) {
                trackRecentFolderOpen(currentUser, folderId);
            }
            return ResponseEntity.ok(responseDto);
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Folder not found: " + folderId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("error", "Folder not found", "statusCode", 404));
        } catch (FolderService.InvalidCursorException ex) {
            // A cursor the service rejects gives 400 with ERR_INVALID_CURSOR and the service's
            // message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(Map.of("error", ex.getMessage(), "code", "ERR_INVALID_CURSOR", "statusCode", 400));
        } catch (IllegalAccessException ex) {
            // As in getFolderById, missing access and a missing folder return the same 404 body.
            loggingService.logInfo("No access to folder: " + folderId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("error", "Folder not found", "statusCode", 404));
        } catch (Exception e) {
            loggingService.logException(e);
            // Unlike most handlers here, the 500 body carries the exception's own message when it
            // has one.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", e.getMessage() != null ? e.getMessage() : "Error retrieving folder contents", "statusCode", 500));
        }
    }

    /**
     * Adds recently changed local items to a remote listing. The remote body is returned unchanged
     * unless it is a Map whose "contents" is a List and the local first page holds items that are
     * not in the remote list, not deleted and updated in the last half hour. Any exception also
     * falls back to the remote body and is logged at info level with only the exception class
     * name.
     */
    @SuppressWarnings("unchecked")
    private Object mergeDesktopRecentLocalFolderContents(Object remoteBody,
                                                        UUID folderId,
                                                        UserPrincipal currentUser,
                                                        String filterType,
                                                        String viewType,
                                                        String deletedFilter,
                                                        String sortBy,
                                                        String order,
                                                        int limit) {
        if (!(remoteBody instanceof Map<?, ?> remoteMapRaw)) {
            return remoteBody;
        }
        Object contentsObj = remoteMapRaw.get("contents");
        if (!(contentsObj instanceof List<?> remoteContents)) {
            return remoteBody;
        }
        try {
            // The local listing is always page 1, with a limit of at least 100: a requested limit
            // of 40 becomes 100, while 250 stays 250. This call has no search, kinds, cursor or
            // date filters.
            FolderContentsResponse local = folderService.getFolderContents(
                    folderId, currentUser, filterType, viewType, deletedFilter,
                    sortBy, order, 1, Math.max(limit, 100));
            if (local.getContents() == null || local.getContents().isEmpty()) {
                return remoteBody;
            }
            // Remote ids are collected as strings through itemId, with blank ones left out. Local
            // items are then matched against them by exact string equality of getId().
            Set<String> remoteIds = new HashSet<>();
            for (Object remoteItem : remoteContents) {
                String id = itemId(remoteItem);
                if (id != null && !id.isBlank()) {
                    remoteIds.add(id);
                }
            }
            // Local items updated within the last 30 minutes are overlaid on the remote listing.
            long recentCutoffMs = System.currentTimeMillis() - 1800000L;
            // Worked example: an item updated 10 minutes ago is at or after the cutoff and kept;
            // one updated 45 minutes ago, or with no updatedAt, is skipped.
            List<Map<String, Object>> recentLocalItems = new ArrayList<>();
            for (FolderContentsResponse.ItemContent localItem : local.getContents()) {
                // Skips null items, items without an id, items the remote list already has, and
                // deleted items, so the overlay never duplicates a remote entry or brings back
                // something removed.
                if (localItem == null || localItem.getId() == null || remoteIds.contains(localItem.getId()) || localItem.isDeleted()) {
                    continue;
                }
                Date updatedAt = localItem.getUpdatedAt();
                if (updatedAt == null || updatedAt.getTime() < recentCutoffMs) {
                    continue;
                }
                recentLocalItems.add(toFolderContentMap(localItem));
            }
            if (recentLocalItems.isEmpty()) {
                return remoteBody;
            }
            // Local items go ahead of the remote ones, so the merged list can be longer than the
            // requested limit. Any paging or count fields in the remote body are copied unchanged
            // and do not count the added items.
            List<Object> mergedContents = new ArrayList<>();
            mergedContents.addAll(recentLocalItems);
            mergedContents.addAll(remoteContents);
            // Copying into a LinkedHashMap keeps the remote key order and leaves the original
            // remote map untouched; only "contents" is replaced.
            Map<Object, Object> mergedBody = new LinkedHashMap<>(remoteMapRaw);
            mergedBody.put("contents", mergedContents);
            return mergedBody;
        } catch (Exception e) {
            loggingService.logInfo("Desktop recent local folder overlay skipped: folderId=" + folderId
                    + " cause=" + e.getClass().getSimpleName());
            return remoteBody;
        }
    }

    /**
     * Reads an item id from either a JSON-style map (remote entries) or a DTO (local entries). Any
     * other object gives null, and such items are left out of the id set.
     */
    private static String itemId(Object item) {
        if (item instanceof Map<?, ?> map) {
            Object id = map.get("id");
            return id != null ? id.toString() : null;
        }
        if (item instanceof FolderContentsResponse.ItemContent content) {
            return content.getId();
        }
        return null;
    }

    /**
     * Marks a folder as recently opened for the caller. A missing user, user id or folder id does
     * nothing. The workspace id is the item's root id, or null when the folder cannot be found.
     * Any failure is logged with only its class name and swallowed, so tracking never fails the
     * read that called it.
     */
    private void trackRecentFolderOpen(UserPrincipal currentUser, UUID folderId) {
        if (currentUser == null || currentUser.getId() == null || folderId == null) {
            return;
        }
        try {
            java.util.UUID workspaceId = entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER)
                    .map(WorkspaceItem::getRootId)
                    .orElse(null);
            recentItemsService.touch(currentUser.getId(), folderId, ParentType.FOLDER, workspaceId);
        } catch (Exception e) {
            loggingService.logInfo("Recent tracking skipped for folder " + folderId
                    + ": " + e.getClass().getSimpleName());
        }
    }

    /**
     * Turns a local DTO into a plain insertion-ordered map so it can share one List<Object> with
     * the remote map entries, and itemId can later read its "id" key. Keys with null values are
     * still put in the map.
     */
    private static Map<String, Object> toFolderContentMap(FolderContentsResponse.ItemContent item) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", item.getId());
        out.put("title", item.getTitle());
        out.put("type", item.getType());
        out.put("createdAt", item.getCreatedAt());
        out.put("updatedAt", item.getUpdatedAt());
        out.put("parentId", item.getParentId());
        out.put("parentType", item.getParentType());
        out.put("deleted", item.isDeleted());
        out.put("deletedAt", item.getDeletedAt());
        out.put("author", toAuthorMap(item.getAuthor()));
        out.put("fileName", item.getFileName());
        out.put("contentType", item.getContentType());
        out.put("fileSize", item.getFileSize());
        out.put("roleType", item.getRoleType());
        out.put("isPublic", item.isPublic());
        out.put("favoriteId", item.getFavoriteId());
        out.put("shared", item.isShared());
        out.put("color", item.getColor());
        out.put("icon", item.getIcon());
        return out;
    }

    /**
     * A null author gives a null "author" value instead of an empty map.
     */
    private static Map<String, Object> toAuthorMap(FolderContentsResponse.AuthorInfo author) {
        if (author == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", author.getId());
        out.put("name", author.getName());
        out.put("email", author.getEmail());
        out.put("avatar", author.getAvatar());
        return out;
    }


    /**
     * Streams the folder contents as a ZIP archive.
     */
    @GetMapping("/{folderId}/download/zip")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Download folder contents as ZIP archive")
    public ResponseEntity<Object> downloadFolderAsZip(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                     @PathVariable("folderId") UUID folderId) {
        try {
            // Pre-flight: access check, archive name, early NoSuchElement (404 before any bytes streamed).
            Folder folder = folderService.getFolderForZipDownload(folderId, currentUser);
            // Building the filename with UTF-8 makes Spring's ContentDisposition add an encoded
            // filename* parameter, so folder names with non-ASCII characters survive in the
            // download name.
            String archiveFileName = folderService.buildZipArchiveName(folder);
            var disposition = ContentDisposition.attachment()
                    .filename(archiveFileName, StandardCharsets.UTF_8)
                    .build();

            // The pipe buffer holds 64 KiB (65,536 bytes). When it is full the writer thread
            // blocks until the response copies bytes out, so memory use stays bounded whatever the
            // folder size.
            PipedInputStream zipInput = new PipedInputStream(64 * 1024);
            PipedOutputStream zipOutput = new PipedOutputStream(zipInput);
            // The user id is copied into a local variable before the thread starts, because the
            // lambda runs on another thread and the request-bound principal should not be read
            // there.
            java.util.UUID userId = currentUser.getId();
            // Runs the archive writer on its own thread while the request thread returns a body
            // that reads the other end of the pipe. try-with-resources closes the output, so the
            // reader sees end of stream after the last entry. An IOException, such as the pipe
            // breaking when the reading side stops, is logged as aborted; other failures are
            // logged with their stack trace. The 200 status is already committed by then, so a
            // failure can only cut the archive short.
            Thread writer = new Thread(() -> {
                try (PipedOutputStream out = zipOutput) {
                    folderService.streamFolderZip(folder, userId, out);
                } catch (java.io.IOException ioe) {
                    loggingService.logInfo("folder-zip-stream aborted: folderId=" + folderId
                            + " userId=" + userId
                            + " cause=" + ioe.getClass().getSimpleName()
                            + " msg=" + ioe.getMessage());
                } catch (Exception ex) {
                    loggingService.logInfo("folder-zip-stream FAILED: folderId=" + folderId
                            + " userId=" + userId
                            + " cause=" + ex.getClass().getSimpleName());
                    loggingService.logException(ex);
                }
            }, "folder-zip-stream-" + folderId);
            // Daemon status keeps a writer blocked on a stalled pipe from holding up JVM shutdown.
            writer.setDaemon(true);
            writer.start();

            // InputStreamResource can be read only once. AbstractResource's default contentLength
            // works by reading the stream, so returning -1 reports the length as unknown and the
            // body is sent without a Content-Length. getFilename gives the same archive name as
            // the header.
            InputStreamResource o = new InputStreamResource(zipInput) {
                @Override
                public String getFilename() {
                    return archiveFileName;
                }

                @Override
                public long contentLength() {
                    return -1;
                }
            };
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .body(o);
        } catch (NoSuchElementException ex) {
            // Errors caught here all come from the pre-flight steps, before any bytes are written.
            // A missing folder and a lack of access both give 404, and an IllegalArgumentException
            // gives 400 with its message.
            loggingService.logInfo("Folder not found: " + folderId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Folder not found", "ERR_FOLDER_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to folder zip: " + folderId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Folder not found", "ERR_ITEM_NOT_FOUND"));
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error downloading folder zip", "ERR_FOLDER_DOWNLOAD_ZIP"));
        }
    }


    /**
     * Copies a folder, with its children by default, into a target parent. On success it returns
     * 201 with the new id, and a partial flag when some items were skipped. The three specific
     * failures get their own status codes, and only the generic catch marks the transaction for
     * rollback.
     */
    @PostMapping("/{id}/duplicate")
    @PreAuthorize("isAuthenticated()")
    @org.springframework.transaction.annotation.Transactional(noRollbackFor = {
            DuplicateService.CopyIntoItselfException.class,
            DuplicateService.CopyTooLargeException.class,
            com.eldanix.exception.StorageLimitExceededException.class
    })
    @Operation(summary = "Duplicate folder by ID")
    public ResponseEntity<Object> duplicateFolder(@PathVariable UUID id,
                                                  @RequestParam(value = "replicateChildren", defaultValue = "true") boolean replicateChildren,
                                                  @RequestParam(value = "parentId", required = false) String parentIdStr,
                                                  @RequestParam(value = "parentType", required = false) String parentTypeStr,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            UUID devId = resolveDeviceId(deviceId);

            // Source folder + source-folder VIEW (403 if no access).
            Folder original = (Folder) entityManager.findWorkspaceItemById(id, ParentType.FOLDER)
                    .orElseThrow(() -> new NoSuchElementException("Folder not found"));
            // Only VIEW is needed on the source. Unlike the read endpoints, denial here gives 403,
            // not 404.
            if (!accessManager.hasPermission(currentUser.getId().toString(), original.getId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access to source folder", "ERR403"));
            }

            // Resolve target parent: explicit query param overrides source location; both null → back to source parent.
            UUID targetParentId;
            ParentType targetParentType;
            // Three cases: with neither parameter, the copy goes into the source's own parent.
            // With parentId alone, the type is detected from the id. With both, parentType is
            // parsed without regard to case, so "folder" means FOLDER. parentType without parentId
            // gives 400 "parentId is required".
            if (parentIdStr == null && parentTypeStr == null) {
                targetParentId = original.getParentId();
                targetParentType = original.getParentType();
            } else {
                if (parentIdStr == null || parentIdStr.isBlank()) {
                    return ResponseEntity.badRequest()
                            .body(new ApiErrorResponse(false, "parentId is required", "ERR43"));
                }
                targetParentId = UUID.fromString(parentIdStr);

                if (parentTypeStr != null && !parentTypeStr.isBlank()) {
                    try {
                        targetParentType = ParentType.valueOf(parentTypeStr.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        return ResponseEntity.badRequest()
                                .body(new ApiErrorResponse(false, "Invalid parentType", "ERR43"));
                    }
                } else {
                    // An id whose type cannot be detected, or is detected as NONE, is treated as a
                    // missing parent and gets 404.
                    targetParentType = entityManager.detectParentType(targetParentId);
                    if (targetParentType == null || targetParentType == ParentType.NONE) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                .body(new ApiErrorResponse(false, "Parent not found", "ERR42"));
                    }
                }
                // Even with an explicit type, the parent must exist under that type. An existing
                // id paired with the wrong type therefore also gives 404.
                if (targetParentId != null && entityManager.findWorkspaceItemById(targetParentId, targetParentType).isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Parent not found", "ERR42"));
                }
            }

            // EDIT-on-target-parent is required for ALL target types (workspace UUID, folder, USER root).
            if (targetParentId != null) {
                // Skipped only when the target parent id is null, which can happen only on the
                // default path when the source itself has no parent id.
                if (!accessManager.hasPermission(currentUser.getId().toString(), targetParentId, AccessRight.EDIT)) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No EDIT on target parent", "ERR403"));
                }
            }

            // The limit is raised to 6000 only after every check has passed, so rejected requests
            // never get the higher limit; it must come before duplicateWithReport so the copy runs
            // under it.
            com.eldanix.metrics.db.DbRequestSqlBudgetContext.raiseLimitForExpensiveOperation(6000);
            var result = duplicateService.duplicateWithReport(
                    original, targetParentId, targetParentType, replicateChildren,
                    currentUser.getId(), devId.toString());

            // The body always has the new id as a string. "skippedItems" and "partial": true are
            // added only when the report lists skipped items; the status is 201 either way.
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("id", result.copy().getId().toString());
            if (!result.skippedItems().isEmpty()) {
                body.put("skippedItems", result.skippedItems());
                body.put("partial", true);
            }
            return ResponseEntity.status(HttpStatus.CREATED).body(body);
        } catch (DuplicateService.CopyIntoItselfException ex) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_COPY_INTO_ITSELF"));
        } catch (com.eldanix.exception.StorageLimitExceededException ex) {
            // Storage limit failures give 507 Insufficient Storage, with the error code chosen by
            // ErrorCodes.forStorageLimit from the exception.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, ex.getMessage(), com.eldanix.config.ErrorCodes.forStorageLimit(ex)));
        } catch (DuplicateService.CopyTooLargeException ex) {
            // Answered with 409 and a map rather than ApiErrorResponse, so that itemCount and
            // limit from the exception can go back to the client.
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("success", false);
            body.put("message", ex.getMessage());
            body.put("code", "ERR_FOLDER_TOO_LARGE_TO_COPY");
            body.put("itemCount", ex.itemCount());
            body.put("limit", ex.limit());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Folder not found: " + id);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Folder not found", "ERR_FOLDER_NOT_FOUND"));
        } catch (Exception ex) {
            loggingService.logException(ex);
            // The exception is swallowed here, so the transactional proxy sees a normal return.
            // Without this explicit rollback-only mark, a half-finished copy would be committed.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error duplicating folder", "ERR_FOLDER_DUPLICATE"));
        }
    }


    /**
     * Creates a new folder inside the specified parent (UI v2 behavior: always append to end).
     */
    @PostMapping("/ui")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new folder (UI v2: append to end)")
    public ResponseEntity<Object> createFolderUi(@RequestBody @Valid CreateFolderRequest createReq,
                                                 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                 @RequestParam(value = "deviceId", required = false) String deviceId) {
        // Applies the same name and systemType validation as createFolder but records no mentions,
        // and a missing parent is reported as ERR_FOLDER_PARENT_NOT_FOUND. It has no separate
        // branch for a parent in the trash.
        try {
            ResponseEntity<Object> validation = validateSystemFolderMutation(createReq.getName(), createReq.getSystemType());
            if (validation != null) return validation;
            UUID devId = resolveDeviceId(deviceId);
            FolderResponse resp = folderService.createFolderUi(createReq, currentUser.getId(), devId.toString());
            return ResponseEntity.ok(resp);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_PARENT_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to create folder in parent: parentId=" + createReq.getParentId() +
                    ", parentType=" + createReq.getParentType() + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating folder", "ERR_FOLDER_CREATE"));
        }
    }


    /**
     * Compatibility endpoint: folder raw view for desktop sync.
     */
    @GetMapping("/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get folder raw (for desktop sync)")
    public ResponseEntity<Object> getFolderRaw(@PathVariable UUID id,
                                               @RequestParam(value = "deviceId", required = false) String deviceId,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // 'deviceId' is optional; it is resolved but not otherwise used here.
            resolveDeviceId(deviceId);

            // Loads the item directly and casts it to Folder. A missing id gives 404 through the
            // NoSuchElementException branch, and missing VIEW access gives 403 rather than hiding
            // the folder.
            Folder folder = (Folder) entityManager.findWorkspaceItemById(id, ParentType.FOLDER)
                    .orElseThrow(() -> new NoSuchElementException("Folder not found: " + id));
            if (!accessManager.hasPermission(currentUser.getId().toString(), folder.getId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access to folder", "ERR403"));
            }

            // Keys come out in a fixed insertion order, and "type" is always "FOLDER".
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("id", folder.getId());
            out.put("type", "FOLDER");
            out.put("name", folder.getName());
            out.put("icon", folder.getIcon());
            out.put("color", folder.getColor());
            out.put("parentId", folder.getParentId());
            // Проверяем parentType (может быть null)
            try {
                ParentType pt = folder.getParentType();
                // A null parent type, or a getter that throws, is written as the value of
                // ParentType.NONE, so the key is never missing or null.
                out.put("parentType", pt != null ? pt.getValue() : ParentType.NONE.getValue());
            } catch (Exception ignore) {
                out.put("parentType", ParentType.NONE.getValue());
            }
            out.put("sortOrder", folder.getSortOrder());
            out.put("lastOpened", folder.getLastOpened());
            out.put("size", folder.getSize());
            out.put("description", folder.getDescription());
            out.put("systemType", folder.getSystemType());
            out.put("createdAt", folder.getCreatedAt());
            out.put("updatedAt", folder.getUpdatedAt());
            // A null version is sent as 0 so the client always gets a number.
            out.put("version", folder.getVersion() != null ? folder.getVersion().longValue() : 0L);
            out.put("deleted", folder.isDeleted());
            out.put("deletedAt", folder.getDeletedAt());
            // optional fields; a failing getter just leaves the key out
            try { out.put("pinned", folder.isPinned()); } catch (Exception ignore) {}
            try { out.put("archived", folder.isArchived()); } catch (Exception ignore) {}
            try { out.put("shared", folder.isShared()); } catch (Exception ignore) {}
            try { out.put("inheritRoles", folder.isInheritRoles()); } catch (Exception ignore) {}
            try { out.put("inheritAccess", folder.isInheritAccess()); } catch (Exception ignore) {}
            try { out.put("rootId", folder.getRootId()); } catch (Exception ignore) {}
            try { out.put("publicRootId", folder.getPublicRootId()); } catch (Exception ignore) {}
            try { out.put("createdBy", folder.getCreatedBy()); } catch (Exception ignore) {}
            try { out.put("updatedBy", folder.getUpdatedBy()); } catch (Exception ignore) {}

            // Unlike getFolderById, this read makes no audit entry and records no recent open.
            return ResponseEntity.ok(out);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FOLDER_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving folder raw", "ERR_FOLDER_RAW"));
        }
    }
}
