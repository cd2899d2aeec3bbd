/*
 * Spring Data JPA repository for MeetingPortraitRecut rows, looked up per meeting.
 */
package com.eldanix.repository;

import com.eldanix.model.poster.MeetingPortraitRecut;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingPortraitRecutRepository extends JpaRepository<MeetingPortraitRecut, UUID> {

    /**
     * Returns every generation, whereas the generation-filtered query keeps only rows at or above
     * a threshold.
     */
    List<MeetingPortraitRecut> findBySourceAttachmentId(UUID sourceAttachmentId);

    /** Recuts for a meeting at or above the given generation. */
    List<MeetingPortraitRecut> findBySourceAttachmentIdAndGenerationGreaterThanEqual(
            UUID sourceAttachmentId, Integer generation);
}
