/*
 * Maps one emoji reaction row through JPA, with Lombok supplying accessors, equality over all
 * fields, a builder and both constructors. The index lets reactions be loaded per message, and the
 * unique key keeps each user to one row per emoji on a message.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Emoji reaction by a user on a message. One row per (messageId, userId, emoji).
 */
@Entity
@Table(
    name = "message_reactions",
    indexes = {
        @Index(name = "idx_message_reactions_message", columnList = "message_id")
    },
    uniqueConstraints = {
        @UniqueConstraint(
            name = "ux_message_reactions_unique",
            columnNames = {"message_id", "user_id", "emoji"}
        )
    }
)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageReaction {
    // The builder assigns a random UUID when none is given, so built rows need no id from the
    // caller.
    @Id
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    private UUID messageId;

    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    private UUID userId;

    // Part of the unique key, so the same user adding the same emoji to the same message twice
    // fails at insert.
    @Column(name = "emoji", length = 64, nullable = false)
    private String emoji;

    @Column(name = "remote_ref", length = 255)
    private String remoteRef;

    @Column(name = "remote_org", length = 255)
    private String remoteOrg;

    // Required but given no default, so callers must set it before saving.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
