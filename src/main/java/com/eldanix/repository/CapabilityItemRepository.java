/*
 * Spring Data JPA lookups for capability items, each filtered by profile or workspace and compared
 * as exact strings.
 */
package com.eldanix.repository;

import com.eldanix.model.CapabilityItem;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CapabilityItemRepository extends JpaRepository<CapabilityItem, UUID> {
    /**
     * Oldest first, so list order matches creation order.
     */
    List<CapabilityItem> findByProfileIdOrderByCreatedAtAsc(UUID profileId);
    List<CapabilityItem> findByProfileIdAndStatus(UUID profileId, String status);
    List<CapabilityItem> findByWorkspaceIdAndStatus(UUID workspaceId, String status);
    /**
     * Returns a list, so duplicate kind-and-label rows in one profile do not throw.
     */
    List<CapabilityItem> findByProfileIdAndKindAndNormalizedLabel(UUID profileId, String kind, String normalizedLabel);
}
