/*
 * Spring Data repository of project continuity runs, read per video or per meeting analysis run.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectContinuityRun;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectContinuityRunRepository extends JpaRepository<ProjectContinuityRun, UUID> {

    /**
     * Newest start first, so index 0 is the latest run.
     */
    List<ProjectContinuityRun> findByVideoIdOrderByStartedAtDesc(UUID videoId);

    List<ProjectContinuityRun> findByMeetingAnalysisRunId(UUID meetingAnalysisRunId);
}
