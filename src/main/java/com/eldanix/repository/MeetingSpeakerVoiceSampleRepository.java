package com.eldanix.repository;

import com.eldanix.model.MeetingSpeakerVoiceSample;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingSpeakerVoiceSampleRepository extends JpaRepository<MeetingSpeakerVoiceSample, UUID> {

    /**
     * Samples for one speaker key in one meeting; erased ones are included.
     */
    List<MeetingSpeakerVoiceSample> findBySourceAttachmentIdAndSpeakerKey(
            UUID sourceAttachmentId, String speakerKey);

    /**
     * Every sample in a meeting, erased and expired ones included, unlike the recording lookup
     * below.
     */
    List<MeetingSpeakerVoiceSample> findBySourceAttachmentId(UUID sourceAttachmentId);

    /** Non-erased voice samples for a recording. */
    List<MeetingSpeakerVoiceSample> findByRecordingIdAndErasedAtIsNull(UUID recordingId);

    /** Non-erased voice samples that carry the user as their known user. */
    List<MeetingSpeakerVoiceSample> findByKnownUserIdAndErasedAtIsNull(UUID knownUserId);

    /** Non-erased voice samples that expired before the cutoff, one page at a time. */
    List<MeetingSpeakerVoiceSample> findByExpiresAtBeforeAndErasedAtIsNull(
            java.util.Date cutoff, org.springframework.data.domain.Pageable pageable);
}
