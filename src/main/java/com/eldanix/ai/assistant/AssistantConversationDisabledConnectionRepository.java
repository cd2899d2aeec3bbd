/*
 * Spring Data repository for per-conversation disable edges, read and removed by conversation
 * through the key's conversationId.
 */
package com.eldanix.ai.assistant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AssistantConversationDisabledConnectionRepository
        extends JpaRepository<AssistantConversationDisabledConnection, AssistantConversationDisabledConnection.Key> {

    /**
     * IdConversationId walks id.conversationId; the result is empty when nothing is disabled.
     */
    List<AssistantConversationDisabledConnection> findByIdConversationId(UUID conversationId);

    /**
     * Derived deletes load matching rows and then remove them, so they need a transaction.
     */
    @Transactional
    void deleteByIdConversationId(UUID conversationId);
}
