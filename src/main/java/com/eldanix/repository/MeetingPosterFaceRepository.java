/*
 * Spring Data JPA repository for MeetingPosterFace rows, fetched per poster or per meeting.
 */
package com.eldanix.repository;

import com.eldanix.model.poster.MeetingPosterFace;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingPosterFaceRepository extends JpaRepository<MeetingPosterFace, UUID> {

    /**
     * Faces come back in slot order.
     */
    List<MeetingPosterFace> findByPosterIdOrderBySlotAsc(UUID posterId);

    List<MeetingPosterFace> findBySourceAttachmentId(UUID sourceAttachmentId);
}
