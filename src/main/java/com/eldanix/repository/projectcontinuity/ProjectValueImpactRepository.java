/*
 * Derived queries listing the value impacts of a project, either in no stated order or newest
 * first by creation time.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectValueImpact;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectValueImpactRepository extends JpaRepository<ProjectValueImpact, UUID> {
    List<ProjectValueImpact> findByProjectId(UUID projectId);
    List<ProjectValueImpact> findByProjectIdOrderByCreatedAtDesc(UUID projectId);
}
