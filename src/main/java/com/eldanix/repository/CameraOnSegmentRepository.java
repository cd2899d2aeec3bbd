package com.eldanix.repository;

import com.eldanix.model.CameraOnSegment;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Open segments have a null endMs. If a track has several open segments, the lookup returns only
 * the latest-started one and leaves older open rows untouched; findByRecordingIdAndEndMsIsNull
 * returns all of them.
 */
public interface CameraOnSegmentRepository extends JpaRepository<CameraOnSegment, UUID> {

    /** All "camera was on" intervals for a recording, in startMs order. */
    List<CameraOnSegment> findByRecordingIdOrderByStartMsAsc(UUID recordingId);

    /** The latest-started open segment (no endMs) for one track of a recording. */
    Optional<CameraOnSegment> findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(
            UUID recordingId, String trackSid);

    /** All still-open segments for a recording. */
    List<CameraOnSegment> findByRecordingIdAndEndMsIsNull(UUID recordingId);
}
