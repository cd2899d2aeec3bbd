package com.eldanix.repository;

import com.eldanix.model.editlist.VideoVisibleRange;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD repository for {@link VideoVisibleRange}.
 */
public interface VideoVisibleRangeRepository extends JpaRepository<VideoVisibleRange, UUID> {

    /**
     * Latest range for a video, or empty when no explicit range has been set.
     */
    Optional<VideoVisibleRange> findFirstByVideoIdOrderByUpdatedAtDesc(UUID videoId);

    /** All ranges for a video. */
    List<VideoVisibleRange> findByVideoId(UUID videoId);
}
