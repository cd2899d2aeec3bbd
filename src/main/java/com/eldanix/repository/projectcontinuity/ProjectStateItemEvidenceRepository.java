/*
 * Spring Data derived queries that fetch evidence rows for one state item or, through
 * findByStateItemIdIn, for a batch of items in a single query.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateItemEvidence;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateItemEvidenceRepository extends JpaRepository<ProjectStateItemEvidence, UUID> {
    List<ProjectStateItemEvidence> findByStateItemId(UUID stateItemId);
    List<ProjectStateItemEvidence> findByStateItemIdIn(List<UUID> stateItemIds);
}
