/*
 * Looks up a user's saved viewing progress for one video.
 */
package com.eldanix.repository;

import com.eldanix.model.VideoViewProgress;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VideoViewProgressRepository extends JpaRepository<VideoViewProgress, UUID> {

    /**
     * Derived Optional lookup; Spring Data raises an error if several rows match the pair.
     */
    Optional<VideoViewProgress> findByVideoIdAndUserId(UUID videoId, UUID userId);

}
