/*
 * Reads story items by story, by attachment or by kind.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryItemRepository extends JpaRepository<StoryItem, UUID> {

    /**
     * Returns the items of one story in sortOrder.
     */
    List<StoryItem> findByStoryIdOrderBySortOrderAsc(UUID storyId);

    /**
     * Sorts by storyId, then sortOrder, so each story's items form one run, in order.
     */
    List<StoryItem> findByStoryIdInOrderByStoryIdAscSortOrderAsc(Collection<UUID> storyIds);

    /**
     * Returns only items whose expiresAt is strictly after the given date.
     */
    List<StoryItem> findByAttachmentIdAndExpiresAtAfter(UUID attachmentId, Date expiresAt);

    List<StoryItem> findByKindAndExpiresAtAfterOrderByCreatedAtDesc(String kind, Date expiresAt);

}
