package com.eldanix.ai.assistant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One message in an assistant conversation.
 *
 * <p>Messages form a linear dialog (ordered by {@code createdAt}). Rows are
 * appended and never edited.
 *
 * <p>{@code text} is the plain text of the message. {@code payload} optionally
 * keeps structured data of the message.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "assistant_messages",
        indexes = @Index(
                name = "idx_assistant_messages_conversation",
                columnList = "conversation_id,created_at"
        )
)
public class AssistantMessage {

    /** Author marker: a message sent by the user. */
    public static final String ROLE_USER = "user";
    /** Author marker: a reply produced by the assistant. */
    public static final String ROLE_ASSISTANT = "assistant";

    /**
     * The id is assigned when the object is constructed, so it is known before the row is
     * persisted. It is stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "conversation_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID conversationId;

    /**
     * Holds ROLE_USER or ROLE_ASSISTANT, at most 16 characters.
     */
    @Column(name = "role", length = 16, nullable = false, updatable = false)
    private String role;

    /**
     * Every column is updatable = false, so changes to a loaded message are never written back.
     */
    @Column(name = "text", columnDefinition = "TEXT", nullable = false, updatable = false)
    private String text;

    @Column(name = "payload", columnDefinition = "TEXT", updatable = false)
    private String payload;

    /**
     * Defaults to construction time. History order and the polling cursor depend on it.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();
}
