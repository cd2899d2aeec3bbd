package com.eldanix.repository;

import com.eldanix.model.MeetingSpeakerBinding;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * countMeetingsByPerson returns no row for a person without matching bindings, so absence means
 * zero. Example: bindings with recording R1, recording R1, and no recording but attachment A2
 * count as 2 meetings.
 */
public interface MeetingSpeakerBindingRepository extends JpaRepository<MeetingSpeakerBinding, UUID> {

    /**
     * Bindings for one speaker key in one meeting, in any state; a list because several can exist.
     */
    List<MeetingSpeakerBinding> findBySourceAttachmentIdAndSpeakerKey(
            UUID sourceAttachmentId, String speakerKey);

    /**
     * Bindings of one meeting in one state, oldest first; retired bindings are included.
     */
    List<MeetingSpeakerBinding> findBySourceAttachmentIdAndStateOrderByCreatedAtAsc(
            UUID sourceAttachmentId, String state);

    List<MeetingSpeakerBinding> findBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Every binding of a person, in any state and including retired ones.
     */
    List<MeetingSpeakerBinding> findByPersonId(UUID personId);

    /**
     * Bindings of many persons in one state in one query; retired bindings are included, unlike
     * the video lookup below.
     */
    List<MeetingSpeakerBinding> findByPersonIdInAndState(Collection<UUID> personIds, String state);

    /** Non-retired speaker bindings for a video in the given state. */
    List<MeetingSpeakerBinding> findByVideoIdAndStateAndRetiredAtIsNull(UUID videoId, String state);

    /** Distinct meetings (sourceAttachmentIds) in a workspace that have
     *  speaker bindings. */
    @org.springframework.data.jpa.repository.Query(
        "select distinct b.sourceAttachmentId from MeetingSpeakerBinding b "
      + "where b.workspaceId = :workspaceId and b.sourceAttachmentId is not null")
    List<UUID> findMeetingsWithBindings(
            @org.springframework.data.repository.query.Param("workspaceId") UUID workspaceId);

    /** Distinct meetings per person in one query. A meeting is keyed by the
     *  binding's recording id, or its source attachment id when there is no
     *  recording id; only non-retired bindings in the given state count, and
     *  bindings with neither id are excluded. Returns
     *  [personId, meetingCount] pairs. */
    @org.springframework.data.jpa.repository.Query(
        "select b.personId, count(distinct coalesce(b.recordingId, b.sourceAttachmentId)) "
      + "from MeetingSpeakerBinding b "
      + "where b.personId in :personIds and b.state = :state and b.retiredAt is null "
      + "and coalesce(b.recordingId, b.sourceAttachmentId) is not null "
      + "group by b.personId")
    List<Object[]> countMeetingsByPerson(
            @org.springframework.data.repository.query.Param("personIds") Collection<UUID> personIds,
            @org.springframework.data.repository.query.Param("state") String state);
}
