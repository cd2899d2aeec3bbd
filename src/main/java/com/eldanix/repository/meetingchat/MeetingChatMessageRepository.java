/*
 * Stores meeting chat messages, read and deleted per thread.
 */
package com.eldanix.repository.meetingchat;

import com.eldanix.model.meetingchat.MeetingChatMessage;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MeetingChatMessageRepository extends JpaRepository<MeetingChatMessage, UUID> {
    /**
     * Oldest message first.
     */
    List<MeetingChatMessage> findByThreadIdOrderByCreatedAtAsc(UUID threadId);

    /**
     * Derived deletes load each matching row before removing it, so they need this transaction.
     */
    @Transactional
    void deleteByThreadId(UUID threadId);
}
