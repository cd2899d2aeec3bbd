/*
 * JPA entity recording that one skill is attached to one conversation, with no data beyond its
 * composite key. Pairing conversation id with skill id lets a skill be attached at most once per
 * conversation. Both ids are kept as 36-character text. The conversation_id index backs fetching a
 * conversation's skills.
 */
package com.eldanix.ai.assistant;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Per-conversation attach edge: a skill attached <em>in this conversation only</em>. The row's
 * presence is the attached state.
 *
 * @see AssistantConversationSkillRepository
 */
@Entity
@Table(
        name = "assistant_conversation_skills",
        indexes = {
            @Index(name = "idx_assistant_conversation_skills_conversation", columnList = "conversation_id")
        })
@Getter
@Setter
@NoArgsConstructor
public class AssistantConversationSkill {

    // Since this key is the only field, two rows are equal exactly when both key halves match.
    @EmbeddedId
    private Key id;

    // Lets callers create the edge directly from both ids; JPA uses the no-argument constructor.
    public AssistantConversationSkill(UUID conversationId, UUID skillId) {
        // The key must be set before saving, because an embedded id is never generated.
        this.id = new Key(conversationId, skillId);
    }

    /** Composite id: (conversation, skill). */
    @Embeddable
    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {

        /**
         * Types.CHAR maps the UUID to its text form to fit the CHAR(36) column.
         */
        @JdbcTypeCode(Types.CHAR)
        @Column(name = "conversation_id", columnDefinition = "CHAR(36)", nullable = false)
        private UUID conversationId;

        /**
         * Mapped the same way as conversationId.
         */
        @JdbcTypeCode(Types.CHAR)
        @Column(name = "skill_id", columnDefinition = "CHAR(36)", nullable = false)
        private UUID skillId;
    }
}
