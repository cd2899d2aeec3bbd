/*
 * Creates, edits, soft-deletes, restores and resolves comments attached to a parent given by type
 * and id, and reads them as flat lists or as reply trees. Each user-driven mutation loads the
 * comment, raises its version by one, saves it, and then records the saved version through
 * ChangeLogService. saveOrUpdateComment instead writes a synced copy as given, with no change-log
 * entry. Every write path passes the text through CommentHtmlSanitizer.clean, and replies are
 * comments whose parent type is "COMMENT" and whose parent id is another comment's id.
 */
package com.eldanix.service;

import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.sync.CommentSyncDTO;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentResolution;
import com.eldanix.repository.CommentRepository;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CommentService {

    private final CommentRepository commentRepository;
    private final ChangeLogService changeLogService;
    private final DtoMapper dtoMapper;

    public Comment createComment(String text, String parentType, String parentId, UUID authorId, UUID deviceId, String commentType) {
        // UUID.fromString throws IllegalArgumentException for a malformed parentId before anything
        // is saved; deletedAt is set to the epoch rather than null to mark a live comment, the
        // same value restoreComment writes back.
        Comment comment = Comment.builder()
                .text(CommentHtmlSanitizer.clean(text))
                .version(0L)
                .parentType(parentType)
                .parentId(UUID.fromString(parentId))
                .authorId(authorId)
                .createdAt(new Date())
                .updatedAt(new Date())
                .deletedAt(new Date(0L))
                .deleted(false)
                .commentType(commentType)
                .build();

        Comment saved = commentRepository.save(comment);
        // Logging happens after the save so the entry carries the persisted entity and its
        // version, which is 0 for a new comment.
        changeLogService.logChange(saved, authorId, deviceId, "CREATE", saved.getVersion());
        return saved;
    }

    public Comment updateComment(UUID commentId, String newText, String newType, UUID userId, UUID deviceId) {
        Comment comment = commentRepository.findById(commentId)
                .orElseThrow(() -> new IllegalArgumentException("Comment not found: " + commentId));

        // A null version counts as 0, so such a row moves to version 1, while a row at 4 moves to
        // 5; every mutating method here uses the same increment.
        long nextVersion = (comment.getVersion() == null ? 0L : comment.getVersion()) + 1;
        comment.setVersion(nextVersion);

        // The text is replaced even when newText is null (clean returns null), whereas the type
        // changes only when one is given.
        comment.setText(CommentHtmlSanitizer.clean(newText));
        comment.setUpdatedAt(new Date());
        if (newType != null) {
            comment.setCommentType(newType);
        }

        Comment updated = commentRepository.save(comment);
        changeLogService.logChange(updated, userId, deviceId, "UPDATE", updated.getVersion());
        return updated;
    }

    public void deleteComment(UUID commentId, UUID userId, UUID deviceId) {
        Comment comment = commentRepository.findById(commentId)
                .orElseThrow(() -> new IllegalArgumentException("Comment not found: " + commentId));

        // Deleting an already-deleted comment returns before raising the version or logging, so
        // repeated calls leave a single DELETE entry.
        if (comment.isDeleted()) return;

        long nextVersion = (comment.getVersion() == null ? 0L : comment.getVersion()) + 1;

        comment.setDeleted(true);
        comment.setUpdatedAt(new Date());
        comment.setDeletedAt(new Date());
        comment.setVersion(nextVersion);
        Comment updated = commentRepository.save(comment);

        changeLogService.logChange(updated, userId, deviceId, "DELETE", updated.getVersion());
    }

    /** Restores a soft-deleted comment, mirroring {@link #deleteComment}. */
    public void restoreComment(UUID commentId, UUID userId, UUID deviceId) {
        Comment comment = commentRepository.findById(commentId)
                .orElseThrow(() -> new IllegalArgumentException("Comment not found: " + commentId));

        // Restore mirrors that guard: only a deleted comment gets a new version and the epoch
        // deletedAt marker, and the change is logged as UPDATE.
        if (!comment.isDeleted()) return;

        long nextVersion = (comment.getVersion() == null ? 0L : comment.getVersion()) + 1;

        comment.setDeleted(false);
        comment.setUpdatedAt(new Date());
        comment.setDeletedAt(new Date(0L));
        comment.setVersion(nextVersion);
        Comment updated = commentRepository.save(comment);

        changeLogService.logChange(updated, userId, deviceId, "UPDATE", updated.getVersion());
    }

    public List<Comment> getComments(String parentType, String parentId) {
        // parentId must be a UUID string; a malformed one throws IllegalArgumentException from
        // UUID.fromString.
        return commentRepository.findByParentTypeAndParentId(parentType, UUID.fromString(parentId));
    }

    public List<CommentDTO> getCommentsByParent(String parentType, String parentId) {
        List<Comment> comments = commentRepository.findByParentTypeAndParentId(parentType, UUID.fromString(parentId));
        return comments.stream()
                .map(dtoMapper::convertToCommentDTO)
                .toList();
    }

    public Comment saveOrUpdateComment(CommentSyncDTO syncDto) {
        // A null id means a brand-new comment with a random id; a given id that is not stored yet
        // still produces a new row under that id, because orElseGet supplies an empty Comment.
        boolean isNew = syncDto.getId() == null;
        Comment entity;

        if (isNew) {
            entity = new Comment();
            entity.setId(java.util.UUID.randomUUID());
        } else {
            entity = commentRepository.findById(syncDto.getId()).orElseGet(Comment::new);
            entity.setId(syncDto.getId());
        }

        entity.setText(CommentHtmlSanitizer.clean(syncDto.getText()));
        entity.setParentType(syncDto.getParentType());
        entity.setParentId(syncDto.getParentId());
        entity.setAuthorId( syncDto.getAuthorId());
        entity.setDeleted(syncDto.isDeleted());

        // Version, timestamps and the deleted flag are taken from the sync payload as sent, not
        // incremented, and this path writes no change-log entry.
        entity.setVersion(syncDto.getVersion() != null ? syncDto.getVersion().longValue() : 0L); // store as long
        entity.setCreatedAt(syncDto.getCreatedAt());
        entity.setUpdatedAt(syncDto.getUpdatedAt());
        entity.setDeletedAt(syncDto.getDeletedAt());
        entity.setDeletedAt(syncDto.getDeletedAt());

        if (syncDto.getResolution() != null) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException
            // otherwise; a missing resolution becomes NONE.
            entity.setResolution(CommentResolution.valueOf(syncDto.getResolution()));
        } else {
            entity.setResolution(CommentResolution.NONE);
        }
        entity.setResolvedByUserId(syncDto.getResolvedByUserId());
        entity.setCommentType(syncDto.getCommentType());
        entity.setResolvedAt(syncDto.getResolvedAt());
        entity.setEdited(syncDto.isEdited());

        return commentRepository.save(entity);
    }

    /**
     * Takes parentId before parentType, the reverse of the repository method it forwards to.
     */
    public List<Comment> findByParentTypeAndParentId(UUID parentId, String parentType) {
        return commentRepository.findByParentTypeAndParentId(parentType, parentId);
    }

    /**
     * Get all comments for a parent type and ID. For each of them it recursively retrieves
     * and attaches all of its replies (comments whose parent type is "COMMENT") as nested children.
     *
     * Structure being built:
     * Comment (Parent)
     *   └─ Reply (Child)
     *       ├─ Reply (Grandchild)
     *       └─ Reply (Grandchild)
     */
    public List<CommentDTO> getCommentsTree(String parentType, UUID parentId) {
        List<Comment> directComments = commentRepository.findByParentTypeAndParentId(parentType, parentId);
        return directComments.stream()
                .map(this::toCommentDtoWithChildren)
                .toList();
    }

    /**
     * Same as {@link #getCommentsTree(String, UUID)} but returns the union of the comments on an
     * item in any of the given parent types, sorted by creation time (missing times last).
     */
    public List<CommentDTO> getCommentsTree(Collection<String> parentTypes, UUID parentId) {
        // Null or empty inputs return an immutable empty list without querying the repository.
        if (parentTypes == null || parentTypes.isEmpty() || parentId == null) {
            return List.of();
        }
        // Blank types are skipped, and the comments of all remaining types are merged and sorted
        // by createdAt ascending: times 10:05, null, 09:30 come out as 09:30, 10:05 and then the
        // null one, before each is expanded into its reply tree.
        return parentTypes.stream()
                .filter(t -> t != null && !t.isBlank())
                .flatMap(t -> commentRepository.findByParentTypeAndParentId(t, parentId).stream())
                .sorted(java.util.Comparator.comparing(
                        Comment::getCreatedAt, java.util.Comparator.nullsLast(java.util.Date::compareTo)))
                .map(this::toCommentDtoWithChildren)
                .toList();
    }

    //  Turns one Comment (and all its replies) into a CommentDTO
    private CommentDTO toCommentDtoWithChildren(Comment comment) {
        // Each node costs one repository query for its children, so a thread of n comments issues
        // n child queries; recursion ends at comments with no replies.
        CommentDTO dto = dtoMapper.convertToCommentDTO(comment);

        // finds all comments (replies) whose parentType is "COMMENT" and parentId is this comment's ID
        List<Comment> childComments = commentRepository.findByParentTypeAndParentId("COMMENT", comment.getId());

        // call the method recursively
        List<CommentDTO> childDtoList = childComments.stream()
                .map(this::toCommentDtoWithChildren)
                .toList();

        dto.setChildren(childDtoList);

        return dto;
    }

    /**
     * Accept and reject differ only in the resolution value and the logged change type; both
     * overwrite any earlier resolution, resolver and resolution time without checking the current
     * state.
     */
    public Comment acceptComment(UUID commentId, UUID userId, UUID deviceId) {
        Comment comment = commentRepository.findById(commentId)
                .orElseThrow(() -> new IllegalArgumentException("Comment not found: " + commentId));

        long nextVersion = (comment.getVersion() == null ? 0L : comment.getVersion()) + 1;

        comment.setResolution(CommentResolution.ACCEPTED);
        comment.setResolvedByUserId(userId);
        comment.setResolvedAt(new Date());
        comment.setVersion(nextVersion);
        comment.setUpdatedAt(new Date());

        Comment saved = commentRepository.save(comment);
        changeLogService.logChange(saved, userId, deviceId, "ACCEPT", saved.getVersion());
        return saved;
    }

    public Comment rejectComment(UUID commentId, UUID userId, UUID deviceId) {
        Comment comment = commentRepository.findById(commentId)
                .orElseThrow(() -> new IllegalArgumentException("Comment not found: " + commentId));

        long nextVersion = (comment.getVersion() == null ? 0L : comment.getVersion()) + 1;

        comment.setResolution(CommentResolution.REJECTED);
        comment.setResolvedByUserId(userId);
        comment.setResolvedAt(new Date());
        comment.setVersion(nextVersion);
        comment.setUpdatedAt(new Date());

        Comment saved = commentRepository.save(comment);
        changeLogService.logChange(saved, userId, deviceId, "REJECT", saved.getVersion());
        return saved;
    }
}
