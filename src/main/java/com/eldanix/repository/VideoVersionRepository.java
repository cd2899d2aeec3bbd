package com.eldanix.repository;

import com.eldanix.model.VideoVersion;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD repository for {@link VideoVersion}.
 */
public interface VideoVersionRepository extends JpaRepository<VideoVersion, UUID> {

    /** Full history of a video, ordered newest -> oldest by {@code revisionNumber}. */
    List<VideoVersion> findByVideoIdOrderByRevisionNumberDesc(UUID videoId);

    /** The currently active revision for a video (empty when there is none). */
    Optional<VideoVersion> findByVideoIdAndActiveTrue(UUID videoId);

    /**
     * Most recent live (non-cancelled) revision with {@code active=false}.
     */
    Optional<VideoVersion> findFirstByVideoIdAndActiveFalseAndCancelledFalseOrderByRevisionNumberDesc(UUID videoId);

    /**
     * Most recently activated, non-cancelled revision other than {@code currentRevisionId}.
     */
    Optional<VideoVersion> findFirstByVideoIdAndIdNotAndActivatedAtNotNullAndCancelledFalseOrderByActivatedAtDesc(
            UUID videoId,
            UUID currentRevisionId);
}
