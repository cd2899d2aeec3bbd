/*
 * Reads and counts the overlays of live story items; a null deletedAt means the overlay is still
 * shown.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryLiveOverlay;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryLiveOverlayRepository extends JpaRepository<StoryLiveOverlay, UUID> {

    /**
     * Has no deletedAt filter, so it also finds a soft-deleted overlay with the same client id.
     */
    Optional<StoryLiveOverlay> findByItemIdAndAuthorIdAndClientOverlayId(
            UUID itemId,
            UUID authorId,
            String clientOverlayId);

    /**
     * Returns the lowest zIndex first, and for equal zIndex the older overlay first.
     */
    @Query("SELECT overlay FROM StoryLiveOverlay overlay WHERE overlay.itemId = :itemId AND overlay.deletedAt IS NULL ORDER BY overlay.zIndex ASC, overlay.createdAt ASC")
    List<StoryLiveOverlay> findActiveByItemIdOrdered(@Param("itemId") UUID itemId);

    /**
     * Returns the newest first across all given items, not grouped per item.
     */
    List<StoryLiveOverlay> findByItemIdInAndDeletedAtIsNullOrderByCreatedAtDesc(
            Collection<UUID> itemIds);

    long countByItemIdAndDeletedAtIsNull(UUID itemId);

    /**
     * Also counts deleted overlays, as long as they were updated strictly after the date.
     */
    long countByItemIdAndUpdatedAtAfter(UUID itemId, Date updatedAt);
}
