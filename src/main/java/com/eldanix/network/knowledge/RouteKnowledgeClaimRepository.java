/*
 * Spring Data JPA access to stored route-knowledge claims keyed by UUID, looked up by wire claim
 * id or listed newest-first by createdAt.
 */
package com.eldanix.network.knowledge;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RouteKnowledgeClaimRepository extends JpaRepository<RouteKnowledgeClaim, UUID> {

    Optional<RouteKnowledgeClaim> findByClaimId(String claimId);

    List<RouteKnowledgeClaim> findByOrderByCreatedAtDesc(Pageable pageable);
}
