/*
 * Finds video assets by source attachment and selects fully uploaded assets for two background
 * passes. The autogen query returns the lightweight VideoAiAutogenCandidate projection, smallest
 * first. A null pipelineMode turns off that filter, while a null state or null autogenDisabled
 * still counts as eligible. An asset is fully uploaded when bytesTotal > 0 and bytesReceived >=
 * bytesTotal, so 100 of 100 bytes qualifies and 99 of 100 does not.
 */
package com.eldanix.repository;

import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VideoAssetRepository extends JpaRepository<VideoAsset, UUID> {
    /**
     * findTop returns one match without error when several assets share the attachment; with no
     * order clause, which one comes back is not fixed.
     */
    Optional<VideoAsset> findTopBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Fully uploaded, non-failed videos updated since the given time that are candidates
     * for AI autogen, smallest first.
     */
    @Query("""
                select v.id as id,
                       v.ownerId as ownerId,
                       v.sourceAttachmentId as sourceAttachmentId,
                       v.bytesTotal as bytesTotal
                  from VideoAsset v
                 where v.updatedAt >= :since
                   and v.bytesTotal > 0
                   and v.bytesReceived >= v.bytesTotal
                   and (:pipelineMode is null or v.pipelineMode = :pipelineMode)
                   and (v.state is null or v.state <> :failedState)
                   and (v.autogenDisabled is null or v.autogenDisabled = false)
                 order by v.bytesTotal asc, v.updatedAt asc
                """)
    List<VideoAiAutogenCandidate> findRecentUploadedForAiAutogen(
            @Param("since") Date since,
            @Param("pipelineMode") VideoPipelineMode pipelineMode,
            @Param("failedState") VideoState failedState,
            Pageable pageable);

    /**
     * Fully uploaded videos in the given state, ordered oldest-updated first;
     * the caller paginates.
     */
    @Query("""
                select v
                  from VideoAsset v
                 where v.state = :state
                   and v.bytesTotal > 0
                   and v.bytesReceived >= v.bytesTotal
                 order by v.updatedAt asc
                """)
    List<VideoAsset> findUploadedByStateForReadyReconcile(@Param("state") VideoState state,
                                                          Pageable pageable);

    /**
     * Autogen candidate row, filled from the select aliases id, ownerId, sourceAttachmentId and
     * bytesTotal.
     */
    interface VideoAiAutogenCandidate {
        UUID getId();

        UUID getOwnerId();

        UUID getSourceAttachmentId();

        /**
         * Primitive long is safe here because the query only returns rows with bytesTotal > 0.
         */
        long getBytesTotal();
    }
}
