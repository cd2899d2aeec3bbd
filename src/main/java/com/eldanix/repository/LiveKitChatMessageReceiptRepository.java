/*
 * JPA repository for per-user receipts on chat messages, looked up by message and user, singly or
 * in batches.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitChatMessageReceipt;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LiveKitChatMessageReceiptRepository extends JpaRepository<LiveKitChatMessageReceipt, UUID> {

    Optional<LiveKitChatMessageReceipt> findByMessageIdAndUserId(UUID messageId, UUID userId);

    /**
     * True only if the user's receipt exists and has readAt set; an unread receipt gives false.
     */
    boolean existsByMessageIdAndUserIdAndReadAtIsNotNull(UUID messageId, UUID userId);

    List<LiveKitChatMessageReceipt> findByMessageIdIn(Collection<UUID> messageIds);

    /**
     * One user's receipts across many messages.
     */
    List<LiveKitChatMessageReceipt> findByMessageIdInAndUserId(Collection<UUID> messageIds, UUID userId);
}
