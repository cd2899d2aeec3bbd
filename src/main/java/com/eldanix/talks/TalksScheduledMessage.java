/*
 * Maps one deferred chat message and its sending progress to the talks_scheduled_message table,
 * storing UUIDs as 36-character text and state as a short string from the constants below. Lombok
 * supplies accessors, equals and hashCode, a builder and both constructors.
 */
package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Отложенное сообщение чата и состояние его отправки.
 */
@Entity @Table(name = "talks_scheduled_message",
        indexes = {
                @Index(name = "idx_talks_scheduled_state_send_at", columnList = "state, send_at"),
                @Index(name = "idx_talks_scheduled_author_room_state", columnList = "author_id, room_id, state")})
@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class TalksScheduledMessage {
    // Allowed values for state. The column is plain text, so the mapping itself rejects no other
    // string; the longest value, "cancelled", fits the 16-character limit.
    public static final String PENDING = "pending", SENDING = "sending", SENT = "sent",
            FAILED = "failed", CANCELLED = "cancelled";
    // Stored as CHAR(36), the hyphenated text form of the UUID, not as binary.
    @Id @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "author_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID authorId;
    // Nullable, unlike roomId and authorId; the same holds for replyToId.
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "thread_root_id", columnDefinition = "CHAR(36)")
    private UUID threadRootId;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "reply_to_id", columnDefinition = "CHAR(36)")
    private UUID replyToId;
    @Column(name = "attachment_ids", columnDefinition = "TEXT") private String attachmentIds;
    @Column(name = "body_json", nullable = false, columnDefinition = "TEXT") private String bodyJson;
    // Together with state, this forms the first index, which suits finding rows in one state
    // ordered or bounded by send time.
    @Temporal(TemporalType.TIMESTAMP) @Column(name = "send_at", nullable = false) private Date sendAt;
    @Column(name = "tz", length = 64) private String tz;
    @Column(name = "state", nullable = false, length = 16) private String state;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "sent_message_id", columnDefinition = "CHAR(36)")
    private UUID sentMessageId;
    @Column(name = "error_code", length = 64) private String errorCode;
    // Both timestamps are required columns, so a row with either left null cannot be saved.
    @Temporal(TemporalType.TIMESTAMP) @Column(name = "created_at", nullable = false) private Date createdAt;
    @Temporal(TemporalType.TIMESTAMP) @Column(name = "updated_at", nullable = false) private Date updatedAt;
}
