/*
 * Reads and counts reactions on stories.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryReaction;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryReactionRepository extends JpaRepository<StoryReaction, UUID> {

    /**
     * Returns the reaction for this story, item and user, or empty when that user has not reacted
     * to the item.
     */
    Optional<StoryReaction> findByStoryIdAndItemIdAndUserId(UUID storyId, UUID itemId, UUID userId);

    List<StoryReaction> findByStoryId(UUID storyId);

    long countByStoryId(UUID storyId);

    /**
     * Returns one total for all the given stories, not a count per story.
     */
    long countByStoryIdIn(Collection<UUID> storyIds);

}
