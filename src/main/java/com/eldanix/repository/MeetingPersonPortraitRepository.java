package com.eldanix.repository;

import com.eldanix.model.MeetingPersonPortrait;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/** Lookup helpers for meeting person portraits. */
public interface MeetingPersonPortraitRepository extends JpaRepository<MeetingPersonPortrait, UUID> {

    /**
     * All portraits for one meeting, across persons and speaker keys.
     */
    List<MeetingPersonPortrait> findBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Portraits of one person within one meeting; a list, because several can exist per person.
     */
    List<MeetingPersonPortrait> findBySourceAttachmentIdAndPersonId(
            UUID sourceAttachmentId, UUID personId);

    /**
     * Portraits for one speaker key in one meeting; the key only has meaning within that meeting.
     */
    List<MeetingPersonPortrait> findBySourceAttachmentIdAndSpeakerKey(
            UUID sourceAttachmentId, String speakerKey);

    /** Portraits for a person across every meeting, newest capture first. */
    List<MeetingPersonPortrait> findByPersonIdOrderByCapturedAtDesc(UUID personId);

    /** Distinct meetings (sourceAttachmentIds) that have at least one portrait. */
    @org.springframework.data.jpa.repository.Query(
        "select distinct p.sourceAttachmentId from MeetingPersonPortrait p")
    List<UUID> findMeetingsWithPortraits();
}
