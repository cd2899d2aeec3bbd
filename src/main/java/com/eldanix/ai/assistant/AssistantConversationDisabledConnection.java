/*
 * JPA entity for one disabled connection in one conversation, identified only by its composite
 * key. The key pairs a conversation id with a connection id, so a connection can be disabled at
 * most once per conversation. Both UUIDs are stored as 36-character text. The conversation_id
 * index serves lookups by conversation.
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
 * Per-conversation disable edge: a saved MCP {@link AssistantConnection} switched off <em>in this
 * conversation only</em>. The row's presence is the disabled state.
 *
 * @see AssistantConversationDisabledConnectionRepository
 */
@Entity
@Table(
        name = "assistant_conversation_disabled_connections",
        indexes = {
            @Index(name = "idx_assistant_conversation_disabled_conversation", columnList = "conversation_id")
        })
@Getter
@Setter
@NoArgsConstructor
public class AssistantConversationDisabledConnection {

    // The row carries no other columns, so row identity depends entirely on Key's Lombok-generated
    // equals and hashCode.
    @EmbeddedId
    private Key id;

    // Builds the key in one step; Lombok's no-argument constructor remains for JPA to instantiate
    // rows.
    public AssistantConversationDisabledConnection(UUID conversationId, UUID connectionId) {
        this.id = new Key(conversationId, connectionId);
    }

    /** Composite id: (conversation, connection). */
    @Embeddable
    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {

        /**
         * Types.CHAR makes Hibernate bind the UUID as text, matching the CHAR(36) column, rather
         * than as binary.
         */
        @JdbcTypeCode(Types.CHAR)
        @Column(name = "conversation_id", columnDefinition = "CHAR(36)", nullable = false)
        private UUID conversationId;

        /**
         * Uses the same text mapping as conversationId, so the two key halves are stored alike.
         */
        @JdbcTypeCode(Types.CHAR)
        @Column(name = "connection_id", columnDefinition = "CHAR(36)", nullable = false)
        private UUID connectionId;
    }
}
