/*
 * Reads moderation entries for the viewers of a live story item, for one viewer, a set of viewers
 * or all of them.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryLiveViewerModeration;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryLiveViewerModerationRepository extends JpaRepository<StoryLiveViewerModeration, UUID> {

    /**
     * Returns a single result per item and user, so duplicates would make Spring Data throw.
     */
    Optional<StoryLiveViewerModeration> findByItemIdAndUserId(UUID itemId, UUID userId);

    /**
     * Viewers without an entry are simply absent from the list.
     */
    List<StoryLiveViewerModeration> findByItemIdAndUserIdIn(UUID itemId, Collection<UUID> userIds);

    List<StoryLiveViewerModeration> findByItemId(UUID itemId);

}
