/*
 * Reads the items a user opened recently, latest opening first.
 */
package com.eldanix.repository;

import com.eldanix.model.RecentItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecentItemRepository extends JpaRepository<RecentItem, UUID> {
    /**
     * Returns only the latest opening of this item by this user, and is empty if the user never
     * opened it.
     */
    Optional<RecentItem> findFirstByUserIdAndItemIdOrderByOpenedAtDesc(UUID userId, UUID itemId);
    /**
     * Returns every match with no limit.
     */
    List<RecentItem> findByUserIdAndWorkspaceIdOrderByOpenedAtDesc(UUID userId, UUID workspaceId);
    List<RecentItem> findByUserIdOrderByOpenedAtDesc(UUID userId);
}
