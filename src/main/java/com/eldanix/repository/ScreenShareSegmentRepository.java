/*
 * Reads the screen-share segments of a recording; a segment with a null endMs is still open.
 */
package com.eldanix.repository;

import com.eldanix.model.ScreenShareSegment;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScreenShareSegmentRepository extends JpaRepository<ScreenShareSegment, UUID> {

    List<ScreenShareSegment> findByRecordingIdOrderByStartMsAsc(UUID recordingId);

    /**
     * When a track has several open segments, the one with the latest startMs is returned.
     */
    Optional<ScreenShareSegment> findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(UUID recordingId, String trackSid);

    /**
     * Returns every open segment of the recording, across all tracks.
     */
    List<ScreenShareSegment> findByRecordingIdAndEndMsIsNull(UUID recordingId);

}
