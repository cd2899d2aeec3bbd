/*
 * Spring Data repository of meeting communication frames, read as the latest one per video.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.MeetingCommunicationFrame;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MeetingCommunicationFrameRepository extends JpaRepository<MeetingCommunicationFrame, UUID> {

    /**
     * Newest by createdAt; empty when the video has none.
     */
    Optional<MeetingCommunicationFrame> findFirstByVideoIdOrderByCreatedAtDesc(UUID videoId);
}
