/*
 * Empties a workspace's trash one page at a time: each call lists a page of deleted roots, oldest
 * deletion first, through the tree service, then hard-deletes each one. Attachments go through the
 * attachment service and every other item type through the workspace service. Per-item outcomes
 * are collected into done and failed lists rather than aborting the batch. The client drives the
 * loop by resending the returned nextOffset until hasMore is false, and must send confirmed=true
 * on every call.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.ItemTreeEnvelopeResponse;
import com.eldanix.payload.response.ItemTreeNodeResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ItemsTreeService;
import com.eldanix.service.WorkspaceService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Workspace-wide trash actions. Destructive actions run in bounded server-side batches.
 */
@RestController
@RequestMapping("/v1/workspaces/{workspaceId}/trash")
@RequiredArgsConstructor
public class WorkspaceTrashController {

    /**
     * Upper bound for batchSize; larger requested values are clamped down to it, so one call never
     * touches more than this many roots.
     */
    static final int MAX_BATCH = 100;

    private final ItemsTreeService itemsTreeService;
    private final WorkspaceService workspaceService;
    private final DeviceIdResolver deviceIdResolver;
    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private AttachmentRepository attachmentRepository;

    public record EmptyRequest(Boolean confirmed, Integer batchSize, Integer offset, String deviceId) {}

    public record FailedItem(String id, String type, String code) {}

    /**
     * nextOffset is the offset for the following call, and hasMore tells the client whether to
     * make one.
     */
    public record EmptyResult(List<String> done, List<FailedItem> failed, boolean hasMore, int nextOffset) {}

    /**
     * Permanently deletes one bounded batch of already-trashed roots in the workspace. Items that
     * cannot be deleted are reported as per-item failures.
     */
    @PostMapping("/empty")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Permanently delete one bounded batch from the workspace trash")
    public ResponseEntity<Object> empty(
        @PathVariable UUID workspaceId,
        @RequestBody EmptyRequest request,
        @CurrentUser UserPrincipal currentUser) throws Exception {
        // A missing body or any confirmed value other than TRUE, including null, is rejected
        // before anything is read or deleted.
        if (request == null || !Boolean.TRUE.equals(request.confirmed())) {
            return ResponseEntity.badRequest().body(
                new ApiErrorResponse(false, "Explicit confirmation is required before emptying trash", "ERR_CONFIRM_REQUIRED"));
        }
        // Clamp to 1..MAX_BATCH with a default of 50: null gives 50, 500 gives 100, and 0 or a
        // negative value gives 1.
        int batchSize = Math.max(1, Math.min(MAX_BATCH, request.batchSize() == null ? 50 : request.batchSize()));
        // Negative offsets are raised to 0; null also starts from the beginning.
        int offset = Math.max(0, request.offset() == null ? 0 : request.offset());
        // One page of trashed roots plus the total count.
        ItemTreeEnvelopeResponse tree = itemsTreeService.getTree(
            workspaceId, "WORKSPACE", null, "onlyDeleted", "all",
            batchSize, offset, 2, "deletedAt", "asc", null, null, currentUser);
        // A tree without a root or children is treated as an empty page, so the loop does nothing
        // and hasMore comes from the total alone.
        List<ItemTreeNodeResponse> nodes =
            (tree.getRoot() != null && tree.getRoot().getChildren() != null) ? tree.getRoot().getChildren() : List.of();
        UUID deviceId = deviceIdResolver.resolve(request.deviceId());
        List<String> done = new ArrayList<>();
        List<FailedItem> failed = new ArrayList<>();
        for (ItemTreeNodeResponse node : nodes) {
            ParentType type;
            UUID id;
            // Any RuntimeException from parsing, such as an unknown type or a null or malformed
            // id, records the node as ERR_BAD_REQUEST and moves on without touching storage.
            try {
                type = ParentType.fromJson(node.getType());
                id = UUID.fromString(node.getId());
            } catch (RuntimeException invalid) {
                failed.add(new FailedItem(node.getId(), node.getType(), "ERR_BAD_REQUEST"));
                continue;
            }
            // Attachments take a separate path that first checks the stored row is still trashed.
            if (type == ParentType.ATTACHMENT) {
                deleteTrashedFile(id, currentUser.getId(), deviceId, done, failed);
                continue;
            }
            ResponseEntity<Object> result = workspaceService.hardDeleteSingle(id, type, currentUser.getId(), deviceId, true);
            // A 404 counts as done because the item no longer exists; every other non-2xx status
            // becomes a failure carrying the body's error code.
            if (result.getStatusCode().is2xxSuccessful() || result.getStatusCode().value() == 404) {
                done.add(id.toString());
            } else {
                failed.add(new FailedItem(id.toString(), type.name(), codeOf(result)));
            }
        }
        // Deleted rows leave the page while failed ones stay, so the next offset skips only the failures.
        int total = tree.getPagination() == null ? nodes.size() : tree.getPagination().getTotal();
        // Worked example: total 120, offset 0 and 50 nodes give hasMore true; if 3 of them failed,
        // nextOffset is 3, because the 47 deleted rows drop out of the sorted list and the next
        // page starts after the 3 that remain.
        boolean hasMore = total > offset + nodes.size();
        return ResponseEntity.ok(new EmptyResult(done, failed, hasMore, offset + failed.size()));
    }

    /** Permanently deletes a trashed attachment; missing or not-trashed files count as done. */
    private void deleteTrashedFile(UUID id, UUID userId, UUID deviceId, List<String> done, List<FailedItem> failed) {
        // The row is read first so that a file that is absent or not marked deleted is never
        // permanently removed from here.
        Optional<Attachment> stored = attachmentRepository.findById(id);
        if (stored.isEmpty() || !stored.get().isDeleted()) {
            done.add(id.toString());
            return;
        }
        try {
            attachmentService.permanentlyDeleteAttachment(id, userId, deviceId);
            done.add(id.toString());
        } catch (NoSuchElementException gone) {
            done.add(id.toString());
        } catch (Exception refused) {
            failed.add(new FailedItem(id.toString(), ParentType.ATTACHMENT.name(),
                refused instanceof AccessDeniedException
                    || refused instanceof SecurityException
                    ? "ERR_NO_PERMISSION" : "ERR_DELETE_FAILED"));
        }
    }

    /**
     * Takes the code from an ApiErrorResponse body; any other body, or a null code, falls back to
     * ERR_NO_PERMISSION.
     */
    private static String codeOf(ResponseEntity<Object> response) {
        Object body = response.getBody();
        if (body instanceof ApiErrorResponse error && error.getCode() != null) {
            return error.getCode();
        }
        return "ERR_NO_PERMISSION";
    }
}
