/*
 * Spring Data JPA repository for MessageReaction rows: single reaction lookup by message, user and
 * emoji, per-message and per-user listings, batch fetch and bulk delete.
 */
package com.eldanix.repository;

import com.eldanix.model.MessageReaction;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MessageReactionRepository extends JpaRepository<MessageReaction, UUID> {

    /**
     * Returns empty when that user has not used that emoji on the message; Spring Data throws if
     * several rows match.
     */
    Optional<MessageReaction> findByMessageIdAndUserIdAndEmoji(UUID messageId, UUID userId, String emoji);

    List<MessageReaction> findByMessageIdAndUserId(UUID messageId, UUID userId);

    List<MessageReaction> findByMessageIdOrderByCreatedAtAsc(UUID messageId);

    List<MessageReaction> findByMessageIdIn(List<UUID> messageIds);

    /** Deletes every reaction on a message. No-op when there are none. */
    @org.springframework.transaction.annotation.Transactional
    void deleteByMessageId(UUID messageId);
}
