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
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The space applied to a Talks chat, backed by the talks_chat_space table.
 */
@Entity
@Table(name = "talks_chat_space", indexes = {
        @Index(name = "idx_talks_chat_space_space", columnList = "space_id")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TalksChatSpace {

    /** The chat (room) the space is applied to. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /** The applied space id. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "space_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID spaceId;

    /** Who set it. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "set_by", columnDefinition = "CHAR(36)")
    private UUID setBy;

    // Required, unlike set_by, which may be null. With room_id as the id, a chat holds at most one
    // space, so setting one replaces the row and its set_at.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "set_at", nullable = false)
    private Date setAt;
}
