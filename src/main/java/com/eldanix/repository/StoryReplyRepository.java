/*
 * Finds a reply by story, item, viewer and the reply id the client supplied.
 */
package com.eldanix.repository;

import com.eldanix.model.StoryReply;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoryReplyRepository extends JpaRepository<StoryReply, UUID> {

    /**
     * All four values must match; the result is empty if any one differs.
     */
    Optional<StoryReply> findByStoryIdAndItemIdAndViewerUserIdAndClientReplyId(
            UUID storyId,
            UUID itemId,
            UUID viewerUserId,
            String clientReplyId);
}
