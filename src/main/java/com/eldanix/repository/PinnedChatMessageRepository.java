/*
 * Keeps pinned chat messages per room: it lists them newest pinned first, finds one pin by room
 * and message, and batch-loads pins for several messages.
 */
package com.eldanix.repository;

import com.eldanix.model.PinnedChatMessage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PinnedChatMessageRepository extends JpaRepository<PinnedChatMessage, UUID> {
    List<PinnedChatMessage> findByRoomIdOrderByPinnedAtDesc(UUID roomId);
    Optional<PinnedChatMessage> findByRoomIdAndMessageId(UUID roomId, UUID messageId);
    List<PinnedChatMessage> findByMessageIdIn(List<UUID> messageIds);

    /**
     * Each derived delete opens its own transaction when the caller has none; deleteByMessageId
     * clears that message's pins in every room.
     */
    @Transactional
    void deleteByRoomIdAndMessageId(UUID roomId, UUID messageId);
    @Transactional
    void deleteByMessageId(UUID messageId);
    @Transactional
    void deleteByRoomId(UUID roomId);
}
