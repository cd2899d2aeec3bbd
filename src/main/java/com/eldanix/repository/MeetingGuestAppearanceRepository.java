package com.eldanix.repository;

import com.eldanix.model.MeetingGuestAppearance;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Appearances of meeting guests. sourceAttachmentId may be null. */
public interface MeetingGuestAppearanceRepository
        extends JpaRepository<MeetingGuestAppearance, UUID> {

    /**
     * All appearances of one guest, oldest first; the list is empty when the guest has none.
     */
    List<MeetingGuestAppearance> findByGuestIdOrderByCreatedAtAsc(UUID guestId);

    /** Bulk lookup of appearances for several guests in one query. */
    List<MeetingGuestAppearance> findByGuestIdIn(Collection<UUID> guestIds);

    /**
     * Appearances of one speaker key within one meeting; the key is matched exactly and only means
     * something together with the meeting id.
     */
    List<MeetingGuestAppearance> findBySourceAttachmentIdAndSpeakerKey(
            UUID sourceAttachmentId, String speakerKey);

    /**
     * A null argument here becomes an IS NULL test in the derived query, so it returns appearances
     * with no meeting.
     */
    List<MeetingGuestAppearance> findBySourceAttachmentId(UUID sourceAttachmentId);

    /** Distinct meetings (sourceAttachmentIds) in a workspace that have
     *  guest appearances. */
    @org.springframework.data.jpa.repository.Query(
        "select distinct a.sourceAttachmentId from MeetingGuestAppearance a "
      + "where a.workspaceId = :workspaceId and a.sourceAttachmentId is not null")
    List<UUID> findMeetingsWithGuests(
            @org.springframework.data.repository.query.Param("workspaceId") UUID workspaceId);
}
