/*
 * Spring Data repository listing and clearing a conversation's attached skills by the key's
 * conversationId.
 */
package com.eldanix.ai.assistant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AssistantConversationSkillRepository
        extends JpaRepository<AssistantConversationSkill, AssistantConversationSkill.Key> {

    /**
     * Navigates id.conversationId and returns an empty list for a conversation with no skills.
     */
    List<AssistantConversationSkill> findByIdConversationId(UUID conversationId);

    /**
     * Derived deletes need a transaction, which this method supplies.
     */
    @Transactional
    void deleteByIdConversationId(UUID conversationId);
}
