/*
 * Exposes REST endpoints under /v1/comments for adding, removing and paging reactions on comments,
 * handing the actual work to CommentReactionService. Each handler first resolves a device id,
 * which is used only in its info log line. Each then runs its service call inside a try block that
 * logs any exception and turns it into a 500 ApiErrorResponse. The add and remove endpoints check
 * the authenticated principal before reaching the service. A private helper builds a front-end
 * link for a comment, walking up reply chains through CommentRepository and resolving tasks
 * through EntityManager.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentReaction;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.CommentReactionRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.CommentReactionService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/comments")
@RequiredArgsConstructor
@Tag(name = "Comment Reactions", description = "Endpoints for managing comment reactions")
public class CommentReactionController {

    private final CommentReactionService reactionService;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private NotificationSseService notificationSseService;

    @Autowired
    private CommentRepository commentRepository;

    @Autowired
    private EntityManager entityManager;

    @Autowired
    private CommentReactionRepository reactionRepository;

    /**
     * Add a reaction to a comment
     */
    @PostMapping("/{parentId}/reactions")
    @Operation(summary = "Add a reaction to a comment")
    public ResponseEntity<Object> addReaction(
            @PathVariable UUID parentId,
            @RequestParam("parentType") String parentTypeStr,
            @RequestParam UUID userId,
            @RequestParam String reaction,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {

        UUID devId = resolveDeviceIdForThisRequest();
        // Callers may only react as themselves. A missing principal, or a userId query parameter
        // that differs from the principal's id, returns 403 before the service is called.
        if (currentUser == null || !userId.equals(currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission", "ERR_NO_PERMISSION"));
        }

        try {
            CommentReaction saved = reactionService.addReaction(parentId, parentTypeStr, userId, reaction);
            loggingService.logInfo("Reaction added. parentId=" + parentId
                    + ", parentType=" + parentTypeStr
                    + ", userId=" + userId
                    + ", reaction=" + reaction
                    + ", deviceId=" + devId);
            return ResponseEntity.ok(saved);

        } catch (Exception e) {
            // Any exception from the service ends here as a 500 with the generic
            // ERR_PUBLIC_INTERNAL code, whatever its cause. The details go only to the log.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Unexpected error in single public route",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }

    /**
     * Remove a reaction by ID
     */
    @DeleteMapping("/reactions/{reactionId}")
    @Operation(summary = "Remove a reaction by ID")
    public ResponseEntity<?> removeReaction(@PathVariable UUID reactionId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        UUID devId = resolveDeviceIdForThisRequest();
        // The filter keeps the reaction only when the caller is absent or is not its owner, so a
        // present result means 403. When no reaction has this id, the Optional is empty and the
        // request goes on to the service, which decides the outcome.
        if (reactionRepository.findById(reactionId)
                .filter(r -> currentUser == null || !currentUser.getId().equals(r.getUserId())).isPresent()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission", "ERR_NO_PERMISSION"));
        }

        try {
            reactionService.removeReaction(reactionId);
            loggingService.logInfo("Reaction removed. reactionId=" + reactionId
                    + ", deviceId=" + devId);
            // Success returns 204 with no body.
            return ResponseEntity.noContent().build();

        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Unexpected error in single public route",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }

    /**
     * Get reactions by parentId with pagination
     */
    @GetMapping("/{parentId}/reactions/paged")
    @Operation(summary = "Get reactions by parentId with pagination")
    public ResponseEntity<Object> getReactionsByParentId(
            @PathVariable UUID parentId,
            @RequestParam(name = "page", required = false) Integer page,
            @RequestParam(name = "size", required = false) Integer size) {

        UUID devId = resolveDeviceIdForThisRequest();

        try {
            // page and size are passed through as given, and are null when the client omits them.
            Page<CommentReaction> pageOfReactions = reactionService.getReactionsByParentId(parentId, page, size);
            // getTotalElements counts matches across all pages, so the logged number can be larger
            // than the number of reactions in this response.
            loggingService.logInfo(String.format(
                    "Fetched %d reactions by parentId=%s (page=%s, size=%s)%s%s",
                    pageOfReactions.getTotalElements(), parentId, page, size, ", deviceId=", devId));
            return ResponseEntity.ok(pageOfReactions);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Error fetching reactions by parentId",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }

    /**
     * Get reactions by commentId with pagination
     */
    @GetMapping("/{commentId}/reactions/byComment")
    @Operation(summary = "Get reactions by commentId with pagination")
    public ResponseEntity<Object> getReactionsByCommentId(
            @PathVariable UUID commentId,
            @RequestParam(name = "page", required = false) Integer page,
            @RequestParam(name = "size", required = false) Integer size) {

        UUID devId = resolveDeviceIdForThisRequest();

        try {
            // Follows the same flow as the parentId endpoint, but the service selects reactions by
            // comment id.
            Page<CommentReaction> pageOfReactions = reactionService.getReactionsByCommentId(commentId, page, size);
            loggingService.logInfo(String.format(
                    "Fetched %d reactions by commentId=%s (page=%s, size=%s)%s%s",
                    pageOfReactions.getTotalElements(), commentId, page, size, ", deviceId=", devId));
            return ResponseEntity.ok(pageOfReactions);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false,
                            "Error fetching reactions by commentId",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }

    /**
     * Passes null rather than a request object, so the result depends on how the resolver treats
     * null. Every caller uses the value only in a log line.
     */
    private UUID resolveDeviceIdForThisRequest() {
        return deviceIdResolver.resolve(null);
    }

    /**
     * Returns null whenever a step fails: a missing input, an unparsable parent id, a missing
     * comment or task, a task without a project id, or a final parent type that is neither page
     * nor task.
     */
    private String buildCommentDeepLink(UUID commentId, String parentType, String parentIdStr) {
        if (parentType == null || parentIdStr == null) return null;
        // Upper-casing makes the type match case-insensitive, so 'page' and 'PAGE' both take the
        // page branch.
        String pt = parentType.toUpperCase();
        UUID parentId;
        try { parentId = UUID.fromString(parentIdStr); } catch (Exception e) { return null; }
        // Limits the walk to five reply levels. If the type is still COMMENT after that, neither
        // branch below matches and null is returned.
        int safety = 5;
        // Walk up nested comment replies to the comment's root parent
        while ("COMMENT".equals(pt) && safety-- > 0) {
            Optional<Comment> parentOpt = commentRepository.findById(parentId);
            if (parentOpt.isEmpty()) return null;
            Comment parent = parentOpt.get();
            if (parent.getParentType() == null || parent.getParentId() == null) return null;
            pt = parent.getParentType().toUpperCase();
            parentId = parent.getParentId();
        }
        // Example: comment C sits under comment X, and X sits under PAGE P. The loop runs once,
        // leaving pt as PAGE and parentId as P, which gives /pages/P?comment=C.
        if ("PAGE".equals(pt)) return "/pages/" + parentId + "?comment=" + commentId;
        if ("PROJECTTASK".equals(pt) || "TASK".equals(pt)) {
            try {
                // The lookup always asks for PROJECTTASK. The cast to ProjectTask sits inside the
                // try, so an entity of another type returns null like any other failure.
                Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(parentId, ParentType.PROJECTTASK);
                if (taskOpt.isEmpty()) return null;
                ProjectTask task = (ProjectTask) taskOpt.get();
                if (task.getProjectId() == null) return null;
                // TASK and PROJECTTASK parents both produce this issues path under the task's
                // project.
                return "/projects/" + task.getProjectId() + "/issues/" + parentId + "?comment=" + commentId;
            } catch (Exception e) { return null; }
        }
        return null;
    }
}
