/*
 * Exposes REST endpoints for authenticated users to create, read, update, delete and duplicate
 * flows. Most endpoints resolve an optional deviceId to a UUID and delegate the work to
 * FlowService or DuplicateService, passing the caller's id and that device id as a string.
 * Expected failures become 404 or 403 where caught, and any other exception becomes a 500 with an
 * ApiErrorResponse. Create and update then record mentions through the attention-fact service and
 * send mention notifications. The raw-read and duplicate endpoints check permissions here through
 * can, which picks a fast or regular AccessManager check from per-type feature flags.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.audit.AuditService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Flow;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFlowRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.request.UpdateFlowRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FlowResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.DuplicateService;
import com.eldanix.service.FlowService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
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
@RequestMapping("/v1/flow")
@Tag(name = "Flow", description = "Endpoints for flow management")
public class FlowController {

    /**
     * These two are field-injected, unlike the constructor-injected dependencies below, so they
     * are set only after construction. They are used only to send mention notifications.
     */
    @Autowired
    private NotificationService notificationService_notif;
    @Autowired
    private NotificationSseService notificationSseService_notif;
    private final FlowService flowService;
    private final LoggingService loggingService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final DuplicateService duplicateService;
    private final AuditService auditService;
    private final DtoMapper dtoMapper;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Feature flags, each off unless configured, that send permission checks for projects, sprints
     * and flows to AccessManager's fast path. They are read only by can.
     */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;
    @Value("${features.fast-permissions.flows:false}")
    private boolean fastFlowsEnabled;

    public FlowController(
            FlowService flowService,
            LoggingService loggingService,
            AccessManager accessManager,
            EntityManager entityManager,
            DuplicateService duplicateService,
            AuditService auditService,
            DtoMapper dtoMapper,
            AttentionFactUpsertService attentionFactUpsertService,
            DeviceIdResolver deviceIdResolver
    ) {
        this.flowService = flowService;
        this.loggingService = loggingService;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.duplicateService = duplicateService;
        this.auditService = auditService;
        this.dtoMapper = dtoMapper;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.deviceIdResolver = deviceIdResolver;
    }
    /**
     * Endpoints call toString on the result, so a null from the resolver would surface as a
     * NullPointerException and be answered as 500.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    /**
     * Looks up what kind of item the id names, then uses hasPermissionFast only when the flag for
     * that kind is on. With only the flows flag set, a FLOW id goes to the fast check and a
     * PROJECT id goes to hasPermission. An id of any other type always takes the regular check.
     */
    private boolean can(String userId, UUID itemId, AccessRight right) {
        ParentType pt = entityManager.detectParentType(itemId);
        boolean useFast =
                (fastProjectsEnabled && pt == ParentType.PROJECT) ||
                        (fastSprintsEnabled  && pt == ParentType.SPRINT)   ||
                        (fastFlowsEnabled    && pt == ParentType.FLOW);
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new flow")
    public ResponseEntity<Object> createFlow(
            @RequestBody @Valid CreateFlowRequest createReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            FlowResponse resp = flowService.createFlow(createReq, currentUser.getId(), devId.toString());
            // Mentions are recorded after the flow exists because they need its generated id; the
            // flow name serves as the context snippet.
            tryUpsertMentionsForItem(ParentType.FLOW, resp.getId(), createReq.getMentions(), currentUser.getId(), resp.getName());
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating flow", "ERR_FLOW_CREATE"));
        }
    }

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get flow by ID")
    public ResponseEntity<Object> getFlowById(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request
    ) {
        try {
            FlowResponse resp = flowService.getFlowById(id, currentUser);
            // The view is audited only after the lookup succeeds, so not-found and forbidden
            // requests are not logged as views.
            auditService.logView(currentUser.getId(), id, ParentType.FLOW, null, request);
            return ResponseEntity.ok(resp);
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FLOW_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving flow", "ERR_FLOW_GET"));
        }
    }

    @PatchMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update flow fields")
    public ResponseEntity<Object> updateFlow(
            @PathVariable UUID id,
            @RequestBody @Valid UpdateFlowRequest updateReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            flowService.updateFlow(id, updateReq, currentUser.getId(), devId.toString());
            // mentions
            tryUpsertMentionsForItem(ParentType.FLOW, id, updateReq.getMentions(), currentUser.getId(), updateReq.getName());
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FLOW_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating flow", "ERR_FLOW_UPDATE"));
        }
    }

    /**
     * Records each mention as an attention fact and notifies the mentioned user. It returns
     * silently when the service, the target, the mention list or the actor is missing. Each
     * mention is handled in its own try, so one failure is logged and the remaining mentions still
     * proceed.
     */
    private void tryUpsertMentionsForItem(
            ParentType objectType,
            UUID objectId,
            List<MentionRef> mentions,
            UUID actorUserId,
            String snippet
    ) {
        if (attentionFactUpsertService == null) return;
        if (objectType == null || objectId == null) return;
        if (mentions == null || mentions.isEmpty()) return;
        if (actorUserId == null) return;

        // Clipped once, since every mention of this item shares the same snippet.
        String snip = clip(snippet, 140);
        for (MentionRef m : mentions) {
            // A mention without a target user cannot be stored or notified, so it is skipped
            // rather than failing the batch.
            if (m == null || m.getUserId() == null) continue;
            try {
                String anchorType = normalizeAnchorType(m.getAnchorType());
                UUID anchorId = safeUuid(m.getAnchorId());
                attentionFactUpsertService.upsertMention(
                        m.getUserId(),                 // mentionedUserId
                        objectType,                    // objectType
                        objectId,                      // objectId
                        anchorType,                    // anchorType
                        anchorId,                      // anchorId
                        actorUserId,                   // actorUserId
                        snip                           // contextSnippet
                );
                // The notification follows the upsert, so if the upsert throws, no notification is
                // sent for that mention.
                notificationService_notif.notifyMention(
                        m.getUserId(),
                        actorUserId,
                        NotificationType.MENTION_IN_PAGE,
                        objectId,
                        "",
                        null,
                        notificationSseService_notif
                );
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }
    /**
     * Drops underscores and hyphens and lowercases the text to match known keys: "Block_ID"
     * becomes "blockid" and returns "blockId". An unknown value comes back trimmed but otherwise
     * unchanged, so " Paragraph " gives "Paragraph". Null or blank input gives null.
     */
    private static String normalizeAnchorType(Object raw) {
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        String k = s.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        return switch (k) {
            case "blockid", "block" -> "blockId";
            case "fieldid", "field" -> "fieldId";
            case "commentid", "comment" -> "commentId";
            default -> s;
        };
    }
    /**
     * Accepts a UUID as is or parses its string form. A blank or malformed value gives null
     * instead of throwing, so a bad anchor id does not stop the mention from being recorded.
     */
    private static UUID safeUuid(Object raw) {
        if (raw == null) return null;
        if (raw instanceof UUID u) return u;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignore) { return null; }
    }
    /**
     * Trims the text and caps it at maxLen characters, counting a trailing ellipsis. With maxLen
     * 140, a 200-character name keeps its first 137 characters plus "...". Null or blank text
     * gives a fixed placeholder. Math.max keeps the substring end at 0 when maxLen is below 3.
     */
    private static String clip(String raw, int maxLen) {
        if (raw == null) return "Упоминание";
        String s = raw.trim();
        if (s.isEmpty()) return "Упоминание";
        if (s.length() <= maxLen) return s;
        return s.substring(0, Math.max(0, maxLen - 3)) + "...";
    }
    @PatchMapping("/{id}/graph")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update only nodes & edges of the flow")
    public ResponseEntity<Object> updateGraph(
            @PathVariable UUID id,
            @RequestBody Map<String, String> payload,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // Nodes and edges arrive as raw strings from the map, and an absent key passes null to
            // the service.
            flowService.updateFlowGraph(
                    id,
                    payload.get("nodes"),
                    payload.get("edges"),
                    currentUser.getId(),
                    devId.toString()
            );
            // Success returns a small JSON object {"success": true} rather than an empty 204.
            return ResponseEntity.ok(Map.of("success", true));
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FLOW_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating graph", "ERR_FLOW_GRAPH"));
        }
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete flow by ID (logical)")
    public ResponseEntity<Object> deleteFlow(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // No access check is made in this method; a 403 is returned only when the service
            // throws IllegalAccessException.
            flowService.deleteFlow(id, currentUser.getId(), devId.toString());
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FLOW_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error deleting flow", "ERR_FLOW_DELETE"));
        }
    }
    @GetMapping("/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    @Operation(summary = "Get raw flow by ID")
    public ResponseEntity<Object> getRawFlowById(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // The read-only transaction spans both the lookup and the DTO mapping, so data loaded
            // with the flow stays reachable while it is converted.
            Flow flow = flowService.findFlowWithPayloadOrThrow(id);
            // can takes the user id as a string and checks it against the loaded flow's own id.
            if (!can(currentUser.getId().toString(), flow.getId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access", "ERR403"));
            }
            WorkspaceItemDTO dto = dtoMapper.convertToWorkspaceItemDTO(flow);
            return ResponseEntity.ok(dto);
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Flow not found", "ERR_FLOW_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving flow raw", "ERR_FLOW_GET_RAW"));
        }
    }

    @PostMapping("/{id}/duplicate")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<Object> duplicateFlow(
            @PathVariable UUID id,
            @RequestParam(value = "replicateChildren", defaultValue = "false") boolean replicateChildren,
            @RequestParam(value = "parentId", required = false) String parentIdStr,
            @RequestParam(value = "parentType", required = false) String parentTypeStr,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // A missing item throws NoSuchElementException, which the handler below answers with
            // 404.
            Flow original = (Flow) entityManager.findWorkspaceItemById(id, ParentType.FLOW)
                    .orElseThrow(() -> new NoSuchElementException("Flow not found"));
            // Reading the source is enough to copy it; writing is checked separately on the target
            // parent.
            if (!can(currentUser.getId().toString(), original.getId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access to source flow", "ERR403"));
            }
            ParentType targetParentType;
            UUID targetParentId;

            // Neither parameter keeps the original's parent, and only one of them is a 400.
            // Otherwise parentType is matched case-insensitively against ParentType, so "sprint"
            // maps to SPRINT and an unknown name gives 400.
            if (parentIdStr == null && parentTypeStr == null) {
                targetParentId = original.getParentId();
                targetParentType = original.getParentType();
            } else {
                if (parentIdStr == null || parentTypeStr == null) {
                    return ResponseEntity.badRequest()
                            .body(new ApiErrorResponse(false, "Both parentId & parentType required", "ERR43"));
                }
                try {
                    targetParentType = ParentType.valueOf(parentTypeStr.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    return ResponseEntity.badRequest()
                            .body(new ApiErrorResponse(false, "Invalid parentType", "ERR43"));
                }
                // A blank parentId means no parent, so the existence and EDIT checks are skipped.
                // A malformed id throws IllegalArgumentException and ends in the 500 branch.
                targetParentId = parentIdStr.isBlank() ? null : UUID.fromString(parentIdStr);
                if (targetParentId != null) {
                    if (entityManager.findWorkspaceItemById(targetParentId, targetParentType).isEmpty()) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                .body(new ApiErrorResponse(false, "Parent not found", "ERR42"));
                    }
                }
            }
            // EDIT is required on whichever parent the copy will land in, including the original's
            // own parent when no target was given.
            if (targetParentId != null &&
                    !can(currentUser.getId().toString(), targetParentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT on target parent", "ERR403"));
            }
            // replicateChildren decides whether descendants are copied too, and the new item's id
            // is returned with 201.
            WorkspaceItem copy = duplicateService.duplicateRecursive(
                    original,
                    targetParentId,
                    targetParentType,
                    replicateChildren,
                    currentUser.getId(),
                    devId.toString()
            );
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(Map.of("id", copy.getId().toString()));

        } catch (NoSuchElementException ex) {
            // This also catches a NoSuchElementException thrown while copying, which is then
            // reported as the source flow being missing.
            loggingService.logInfo("Flow not found: " + id);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Flow not found", "ERR_FLOW_NOT_FOUND"));
        } catch (Exception ex) {
            loggingService.logException(ex);
            // The exception is handled here and never leaves the transactional method, so rollback
            // must be marked explicitly; otherwise partial copies would be committed.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error duplicating flow", "ERR_FLOW_DUPLICATE"));
        }
    }
    @PostMapping("/ui")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new flow (UI v2: append to end)")
    public ResponseEntity<Object> createFlowUi(
            @RequestBody @Valid CreateFlowRequest createReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // Unlike createFlow, this path records no mentions from the request. A denied parent
            // gets a 403, and the parent and user are logged.
            FlowResponse response = flowService.createFlowUi(createReq, currentUser.getId(), devId.toString());
            return ResponseEntity.ok(response);
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to create flow in parent: parentId="
                    + createReq.getParentId() + ", parentType="
                    + createReq.getParentType() + " for user "
                    + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating flow", "ERR_FLOW_CREATE"));
        }
    }

}
