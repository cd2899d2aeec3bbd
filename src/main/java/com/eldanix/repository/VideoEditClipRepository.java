package com.eldanix.repository;

import com.eldanix.model.editlist.VideoEditClip;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD repository for {@link VideoEditClip}.
 */
public interface VideoEditClipRepository extends JpaRepository<VideoEditClip, UUID> {

    /**
     * Non-deleted clips for a video, in source-time order.
     */
    List<VideoEditClip> findByVideoIdAndDeletedFalseOrderByStartMsAsc(UUID videoId);

    /**
     * Returns empty when the row is either non-existent or already soft-deleted,
     * intentionally collapsing the two cases.
     */
    Optional<VideoEditClip> findByIdAndDeletedFalse(UUID id);
}
