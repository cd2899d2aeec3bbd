/*
 * Derived queries for project state transitions: all of a project, all of one activity thread, and
 * those linking a given predecessor item to a given successor item, returned as a list since
 * several may match.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateTransition;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateTransitionRepository extends JpaRepository<ProjectStateTransition, UUID> {
    List<ProjectStateTransition> findByProjectId(UUID projectId);
    List<ProjectStateTransition> findByActivityThreadId(UUID activityThreadId);
    List<ProjectStateTransition> findByPredecessorItemIdAndSuccessorItemId(UUID predecessorItemId, UUID successorItemId);
}
