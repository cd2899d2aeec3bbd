/*
 * Spring Data repository of meeting summary overrides, read per video or per video and section.
 */
package com.eldanix.repository.meetingsummary;

import com.eldanix.model.meetingsummary.MeetingSummaryOverride;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Section overrides of the meeting summary.
 */
public interface MeetingSummaryOverrideRepository extends JpaRepository<MeetingSummaryOverride, UUID> {

    List<MeetingSummaryOverride> findByVideoId(UUID videoId);

    /**
     * Empty if the section has no override; duplicates throw.
     */
    Optional<MeetingSummaryOverride> findByVideoIdAndSection(UUID videoId, String section);
}
