/*
 * Reads records of who viewed which story items, with lookups and viewer counts.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryView;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryViewRepository extends JpaRepository<StoryView, UUID> {

    Optional<StoryView> findByStoryIdAndItemIdAndViewerId(UUID storyId, UUID itemId, UUID viewerId);

    /**
     * Returns all view rows of the story, newest first.
     */
    List<StoryView> findByStoryIdOrderByCreatedAtDesc(UUID storyId);

    /**
     * Returns the itemIds, among those listed, that this viewer has a view row for. There is no
     * distinct, so an item with several such rows appears more than once.
     */
    @Query("""
                select v.itemId from StoryView v
                 where v.viewerId = :viewerId
                   and v.itemId in :itemIds
            """)
    List<UUID> findViewedItemIds(
            @Param("viewerId") UUID viewerId,
            @Param("itemIds") Collection<UUID> itemIds);

    /**
     * A viewer who saw three items of the story counts once.
     */
    @Query("select count(distinct v.viewerId) from StoryView v where v.storyId = :storyId")
    long countDistinctViewersByStoryId(@Param("storyId") UUID storyId);

    /**
     * Counts distinct viewers across the whole set, so a viewer of two of these stories still
     * counts once.
     */
    @Query("select count(distinct v.viewerId) from StoryView v where v.storyId in :storyIds")
    long countDistinctViewersByStoryIdIn(@Param("storyIds") Collection<UUID> storyIds);
}
