package com.eldanix.repository;

import com.eldanix.model.VideoWaveform;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Several waveforms can exist per video or attachment. The finders below pick the newest one by
 * createdAt.
 */
public interface VideoWaveformRepository extends JpaRepository<VideoWaveform, UUID> {
    /**
     * Empty when the video has no waveform. Equal createdAt values have no tie-break, so either
     * row may be returned.
     */
    Optional<VideoWaveform> findFirstByVideoIdOrderByCreatedAtDesc(UUID videoId);

    /**
     * Latest waveform for a source attachment, regardless of which video record
     * backs it.
     */
    Optional<VideoWaveform> findFirstBySourceAttachmentIdOrderByCreatedAtDesc(UUID sourceAttachmentId);

    /**
     * Duration for many source attachments in ONE query. Returns raw rows of
     * {@code [sourceAttachmentId, durationMs]} with {@code durationMs > 0},
     * newest waveform first, so a first-seen-per-attachment pass picks the
     * latest duration per attachment.
     */
    @Query("SELECT w.sourceAttachmentId, w.durationMs FROM VideoWaveform w "
            + "WHERE w.sourceAttachmentId IN :attachmentIds AND w.durationMs > 0 "
            + "ORDER BY w.createdAt DESC")
    List<Object[]> findDurationsByAttachmentIds(@Param("attachmentIds") Collection<UUID> attachmentIds);
}
