/*
 * Spring Data repository for project success criteria, with one derived query listing the criteria
 * of a project that have an exact status string.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectSuccessCriterion;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectSuccessCriterionRepository extends JpaRepository<ProjectSuccessCriterion, UUID> {
    List<ProjectSuccessCriterion> findByProjectIdAndStatus(UUID projectId, String status);
}
