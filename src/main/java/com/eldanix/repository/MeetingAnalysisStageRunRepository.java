/*
 * Repository for per-stage analysis runs. The stage finder sorts by window index and then by
 * attempt, so the retries of one window sit together in order.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingAnalysisStageRun;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingAnalysisStageRunRepository extends JpaRepository<MeetingAnalysisStageRun, UUID> {
    List<MeetingAnalysisStageRun> findByAnalysisRunIdOrderByStartedAtAsc(UUID analysisRunId);
    List<MeetingAnalysisStageRun> findByAnalysisRunIdAndStageOrderByWindowIndexAscAttemptAsc(UUID analysisRunId, String stage);
    List<MeetingAnalysisStageRun> findByVideoIdOrderByStartedAtDesc(UUID videoId);
}
