/*
 * Tracks numbered transcript revisions per source attachment and per recording. It finds the
 * latest or latest active revision and the highest revision number, and a bulk update clears the
 * active flag.
 */
package com.eldanix.repository;

import com.eldanix.model.TranscriptRevision;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TranscriptRevisionRepository extends JpaRepository<TranscriptRevision, UUID> {
    List<TranscriptRevision> findByRecordingId(UUID recordingId);

    void deleteByRecordingId(UUID recordingId);

    Optional<TranscriptRevision> findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(UUID sourceAttachmentId);

    Optional<TranscriptRevision> findFirstBySourceAttachmentIdOrderByRevisionDesc(UUID sourceAttachmentId);

    long countBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Returns 0 rather than null when the attachment has no revisions yet.
     */
    @Query("select coalesce(max(r.revision), 0) from TranscriptRevision r where r.sourceAttachmentId = :sourceAttachmentId")
    int findMaxRevision(@Param("sourceAttachmentId") UUID sourceAttachmentId);

    /**
     * Bulk update that bypasses the persistence context, so entities already loaded keep their old
     * active value; it needs a surrounding transaction and returns the number of rows changed.
     */
    @Modifying
    @Query("update TranscriptRevision r set r.active = false, r.updatedAt = :updatedAt where r.sourceAttachmentId = :sourceAttachmentId and r.active = true")
    int deactivateActive(@Param("sourceAttachmentId") UUID sourceAttachmentId, @Param("updatedAt") Instant updatedAt);
}
