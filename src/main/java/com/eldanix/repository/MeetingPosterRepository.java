/*
 * Spring Data JPA repository for MeetingPoster rows; a meeting, identified by source attachment
 * id, can have several posters.
 */
package com.eldanix.repository;

import com.eldanix.model.poster.MeetingPoster;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Lookup helpers for meeting posters. */
public interface MeetingPosterRepository extends JpaRepository<MeetingPoster, UUID> {

    /** Newest poster for a meeting. */
    Optional<MeetingPoster> findFirstBySourceAttachmentIdOrderByCreatedAtDesc(UUID sourceAttachmentId);

    /**
     * Returns every poster for the meeting in no set order.
     */
    List<MeetingPoster> findBySourceAttachmentId(UUID sourceAttachmentId);
}
