/*
 * Spring Data repository of portfolio snapshots, read as the latest one per workspace.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.PortfolioSnapshot;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortfolioSnapshotRepository extends JpaRepository<PortfolioSnapshot, UUID> {

    /**
     * Newest by createdAt; empty when the workspace has none.
     */
    Optional<PortfolioSnapshot> findFirstByWorkspaceIdOrderByCreatedAtDesc(UUID workspaceId);
}
