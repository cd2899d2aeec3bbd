/*
 * Maps the talks_message_quote table, where each row links one message in a room to the message
 * and room it quotes, with an optional excerpt and offset. The quoting message's id is the primary
 * key, so each message holds at most one quote. The room_id,message_id index backs lookups of
 * quotes for several messages in one room.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "talks_message_quote", indexes = @Index(name = "idx_talks_message_quote_room", columnList = "room_id,message_id"))
public class TalksMessageQuote {
    /**
     * UUIDs here and in the three id columns below are stored as 36-character text rather than
     * binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID messageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "quoted_message_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID quotedMessageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "quoted_room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID quotedRoomId;

    @Column(name = "quote_text", columnDefinition = "TEXT")
    private String quoteText;

    @Column(name = "quote_offset")
    private Integer quoteOffset;

    /**
     * Required column that neither the builder nor the entity fills, so the caller must set it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
