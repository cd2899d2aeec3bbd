/*
 * Fetches the moderation record of a single live story item.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryLiveModeration;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryLiveModerationRepository extends JpaRepository<StoryLiveModeration, UUID> {

    /**
     * If more than one row had this item id, Spring Data would throw.
     */
    Optional<StoryLiveModeration> findByItemId(UUID itemId);

}
