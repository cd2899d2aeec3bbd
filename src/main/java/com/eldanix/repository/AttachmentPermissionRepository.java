/*
 * Reads attachment permission rows by attachment, by a batch of attachments, by group, or as one
 * user's live rows, all through derived Spring Data queries.
 */
package com.eldanix.repository;

import com.eldanix.model.AttachmentPermission;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for AttachmentPermission operations.
 */
@Repository
public interface AttachmentPermissionRepository extends JpaRepository<AttachmentPermission, UUID> {

    /**
     * Unlike the per-user lookup, this and the batch and group lookups also return soft-deleted
     * rows.
     */
    List<AttachmentPermission> findByAttachmentId(UUID attachmentId);

    List<AttachmentPermission> findByAttachmentIdIn(List<UUID> attachmentIds);

    List<AttachmentPermission> findByUserIdAndDeletedFalse(UUID userId);

    /** Attachment permission rows granted to a group. */
    List<AttachmentPermission> findByGroupId(UUID groupId);
}
