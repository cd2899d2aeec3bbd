/*
 * Manages embedding rows for transcript segments, each tagged with the model that produced it. It
 * counts rows by revision and model, counts rows made by any other model and pages through the
 * attachments holding them, and deletes every row of one attachment.
 */
package com.eldanix.repository;

import com.eldanix.model.TranscriptSegmentEmbedding;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface TranscriptSegmentEmbeddingRepository extends JpaRepository<TranscriptSegmentEmbedding, UUID> {
    List<TranscriptSegmentEmbedding> findBySourceAttachmentId(UUID sourceAttachmentId);

    long countByRevisionId(UUID revisionId);

    long countByRevisionIdAndModel(UUID revisionId, String model);

    long countByModelNot(String model);

    /**
     * Distinct attachment ids sorted by id, so successive pages stay consistent while the rows do
     * not change.
     */
    @Query("select distinct e.sourceAttachmentId from TranscriptSegmentEmbedding e where e.model <> :model order by e.sourceAttachmentId")
    List<UUID> findStaleSourceAttachmentIds(@Param("model") String model, Pageable pageable);

    List<TranscriptSegmentEmbedding> findByWorkspaceIdIn(Collection<UUID> workspaceIds);

    /**
     * Bulk delete in JPQL that runs in its own transaction; entities already loaded stay in the
     * persistence context.
     */
    @Modifying
    @Transactional
    @Query("delete from TranscriptSegmentEmbedding e where e.sourceAttachmentId = :sourceAttachmentId")
    void deleteBySourceAttachmentId(@Param("sourceAttachmentId") UUID sourceAttachmentId);
}
