package com.eldanix.repository;

import com.eldanix.model.speakeridentity.MeetingSpeakerRejoin;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Lookup helpers for meeting speaker rejoins. */
public interface MeetingSpeakerRejoinRepository
        extends JpaRepository<MeetingSpeakerRejoin, UUID> {

    /**
     * All rejoins for a meeting in any state; the variant below narrows by state.
     */
    List<MeetingSpeakerRejoin> findBySourceAttachmentId(UUID sourceAttachmentId);

    /** Rejoins for a meeting in the given state. */
    List<MeetingSpeakerRejoin> findBySourceAttachmentIdAndState(
            UUID sourceAttachmentId, String state);
}
