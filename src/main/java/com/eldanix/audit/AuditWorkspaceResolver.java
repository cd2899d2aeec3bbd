/*
 * Maps an audit target to the workspace it belongs to, and to the user who created it. A workspace
 * resolves to itself. Attachments and comments are loaded from their repositories and resolved
 * through their stored parent type and id by calling resolveWorkspaceId again. Any other item is
 * looked up through EntityManager and its rootId is returned. Missing records, null fields and
 * unknown parent types give null or empty.
 */
package com.eldanix.audit;

import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class AuditWorkspaceResolver {

    private final EntityManager entityManager;
    private final AttachmentRepository attachmentRepository;
    private final CommentRepository commentRepository;

    public AuditWorkspaceResolver(EntityManager entityManager,
                                 AttachmentRepository attachmentRepository,
                                 CommentRepository commentRepository) {
        this.entityManager = entityManager;
        this.attachmentRepository = attachmentRepository;
        this.commentRepository = commentRepository;
    }
    /**
     * Resolve the *creator* (owner) of a workspace item.
     * Empty for workspaces, attachments and comments.
     */
    public Optional<UUID> findItemCreator(ParentType itemType, UUID itemId) {
        if (itemType == null || itemId == null) return Optional.empty();
        if (itemType == ParentType.WORKSPACE) return Optional.empty();
        if (itemType == ParentType.ATTACHMENT || itemType == ParentType.COMMENT) return Optional.empty();
        // Also empty when no item of that type has this id, or when the item has no creator
        // recorded.
        return entityManager.findWorkspaceItemById(itemId, itemType).map(wi -> wi.getCreatedBy());
    }



    /**
     * Resolve the "workspace rootId" a given audit target belongs to.
     * Returns null if workspace cannot be resolved.
     */
    public UUID resolveWorkspaceId(ParentType itemType, UUID itemId) {
        // Returns null if either argument is null; a non-null result is always a workspace id,
        // never an intermediate parent's id.
        if (itemType == null || itemId == null) return null;

        // If itemType == WORKSPACE, item is the workspace root itself
        if (itemType == ParentType.WORKSPACE) return itemId;

        // Attachment: resolve via parentId/parentType
        if (itemType == ParentType.ATTACHMENT) {
            // An attachment whose parent is a comment takes two hops: attachment to comment, then
            // comment to its parent item, then that item's rootId.
            return resolveWorkspaceForAttachment(itemId);
        }

        // Comment: resolve via parentId/parentType
        if (itemType == ParentType.COMMENT) {
            return resolveWorkspaceForComment(itemId);
        }


        // Other workspace items carry the workspace root as rootId
        Optional<? extends WorkspaceItem> wiOpt = entityManager.findWorkspaceItemById(itemId, itemType);
        // An item without a rootId gives null, the same result as an item that does not exist.
        if (wiOpt.isPresent()) {
            WorkspaceItem wi = wiOpt.get();
            if (wi.getRootId() != null) return wi.getRootId();
        }

        return null;
    }

    private UUID resolveWorkspaceForAttachment(UUID attachmentId) {
        Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
        if (a == null) return null;
        if (a.getParentId() == null || a.getParentType() == null) return null;

        // The parent type is stored as a string, so it is normalised first; an unrecognised value
        // ends resolution with null.
        ParentType parentType = parseParentType(a.getParentType());
        if (parentType == null) return null;

        return resolveWorkspaceId(parentType, a.getParentId());
    }

    private UUID resolveWorkspaceForComment(UUID commentId) {
        Comment c = commentRepository.findById(commentId).orElse(null);
        if (c == null) return null;
        if (c.getParentId() == null || c.getParentType() == null) return null;

        ParentType parentType = parseParentType(c.getParentType());
        if (parentType == null) return null;

        return resolveWorkspaceId(parentType, c.getParentId());
    }


    /**
     * Case-insensitive and tolerant of surrounding whitespace: " page " gives PAGE, "task" gives
     * PROJECTTASK, and blank or unknown names give null.
     */
    private ParentType parseParentType(String raw) {
        if (raw == null) return null;
        String t = raw.trim().toUpperCase(Locale.ROOT);
        if (t.isEmpty()) return null;

        // TASK is an alias for PROJECTTASK
        if ("TASK".equals(t)) t = "PROJECTTASK";

        try {
            return ParentType.valueOf(t);
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

}
