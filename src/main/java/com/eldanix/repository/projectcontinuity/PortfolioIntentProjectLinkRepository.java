/*
 * Spring Data repository of links from portfolio intent hypotheses to projects.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.PortfolioIntentProjectLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortfolioIntentProjectLinkRepository extends JpaRepository<PortfolioIntentProjectLink, UUID> {

    /**
     * All project links of one hypothesis; empty list when none.
     */
    List<PortfolioIntentProjectLink> findByHypothesisId(UUID hypothesisId);
}
