/*
 * Spring Data repository of project state deltas, read per video or per project.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateDelta;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateDeltaRepository extends JpaRepository<ProjectStateDelta, UUID> {

    List<ProjectStateDelta> findByVideoId(UUID videoId);

    /**
     * Newest first by createdAt; empty list when none.
     */
    List<ProjectStateDelta> findByProjectIdOrderByCreatedAtDesc(UUID projectId);
}
