package com.eldanix.repository;

import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.FileStorageType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Revision history of attachment bytes. */
public interface AttachmentVersionRepository extends JpaRepository<AttachmentVersion, UUID> {

    /** Newest revision first. */
    List<AttachmentVersion> findByAttachmentIdOrderByVersionNumberDesc(UUID attachmentId);

    /** All revisions of the given attachments. */
    List<AttachmentVersion> findByAttachmentIdIn(java.util.Collection<UUID> attachmentIds);

    /**
     * The Optional lookup fails if two revisions of the attachment share a number.
     */
    Optional<AttachmentVersion> findByAttachmentIdAndVersionNumber(UUID attachmentId, long versionNumber);

    /**
     * Searches across all attachments, taking the most recently scanned revision with the same
     * content hash.
     */
    Optional<AttachmentVersion> findFirstBySha256OrderByScannedAtDesc(String sha256);

    long countByAttachmentId(UUID attachmentId);

    /**
     * coalesce gives 0 when the attachment has no revisions, so maxVersion + 1 is 1 for the first
     * revision.
     */
    @Query("select coalesce(max(v.versionNumber), 0) from AttachmentVersion v where v.attachmentId=:id")
    long maxVersion(@Param("id") UUID attachmentId);

    /** Revisions of one attachment created before the given time, oldest first. */
    List<AttachmentVersion> findByAttachmentIdAndCreatedAtBeforeOrderByCreatedAtAsc(
            UUID attachmentId, Instant createdBefore);

    /** Up to 500 revisions created before the given time, oldest first. */
    List<AttachmentVersion> findTop500ByCreatedAtBeforeOrderByCreatedAtAsc(Instant createdBefore);

    /** Number of revision rows that reference a stored file. */
    long countByStorageTypeAndFileName(FileStorageType storageType, String fileName);

    /**
     * Counts only revisions of other attachments, so 0 means no other attachment's revision shares
     * this stored file.
     */
    long countByStorageTypeAndFileNameAndAttachmentIdNot(
            FileStorageType storageType, String fileName, UUID excludedAttachmentId);

    void deleteByAttachmentId(UUID attachmentId);
}
