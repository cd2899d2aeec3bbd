package com.eldanix.repository;

import com.eldanix.model.MeetingToneSpan;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingToneSpanRepository extends JpaRepository<MeetingToneSpan, UUID> {
    /**
     * All spans for a video in every status, unordered; the status lookup below returns start-time
     * order.
     */
    List<MeetingToneSpan> findByVideoId(UUID videoId);
    /** Spans for a video in the given status, ordered by start time. */
    List<MeetingToneSpan> findByVideoIdAndStatusOrderByStartMsAsc(UUID videoId, String status);
}
