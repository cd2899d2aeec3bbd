/*
 * Spring Data repository of portfolio intent hypotheses, read per workspace.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.PortfolioIntentHypothesis;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortfolioIntentHypothesisRepository extends JpaRepository<PortfolioIntentHypothesis, UUID> {

    /**
     * Newest first by createdAt, so the first element is the latest; empty list when none.
     */
    List<PortfolioIntentHypothesis> findByWorkspaceIdOrderByCreatedAtDesc(UUID workspaceId);
}
