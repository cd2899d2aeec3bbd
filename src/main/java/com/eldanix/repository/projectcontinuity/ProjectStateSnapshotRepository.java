/*
 * Derived queries that each return at most one snapshot of a project, the newest by creation time
 * or by version number, and are empty when none exist.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateSnapshot;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateSnapshotRepository extends JpaRepository<ProjectStateSnapshot, UUID> {
    Optional<ProjectStateSnapshot> findFirstByProjectIdOrderByCreatedAtDesc(UUID projectId);
    Optional<ProjectStateSnapshot> findFirstByProjectIdOrderByVersionNoDesc(UUID projectId);
}
