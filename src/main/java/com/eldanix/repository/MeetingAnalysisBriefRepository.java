/*
 * Spring Data JPA repository for meeting analysis briefs, found per video newest first, by video
 * and status, or by analysis run.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingAnalysisBrief;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingAnalysisBriefRepository extends JpaRepository<MeetingAnalysisBrief, UUID> {
    Optional<MeetingAnalysisBrief> findFirstByVideoIdAndStatusOrderByCreatedAtDesc(UUID videoId, String status);
    List<MeetingAnalysisBrief> findByVideoIdOrderByCreatedAtDesc(UUID videoId);
    List<MeetingAnalysisBrief> findByAnalysisRunId(UUID analysisRunId);
}
