/*
 * Maps one row of livekit_participant_events to an object through JPA, with Lombok generating the
 * accessors, the builder and both constructors. Each UUID is written as 36-character text through
 * the CHAR JDBC type code. metadata is an unbounded TEXT column.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A participant joining or leaving a LiveKit room, as reported by the LiveKit webhook.
 */
@Entity
@Table(name = "livekit_participant_events")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitParticipantEvent {

    /**
     * The builder puts a random UUID here, so the id is known in memory before the row is saved
     * instead of coming from the database.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "identity", length = 255)
    private String identity;

    @Column(name = "display_name", length = 255)
    private String displayName;

    /**
     * The column holds free text of at most 32 characters.
     */
    @Column(name = "event_type", length = 32)
    private String eventType;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    /**
     * This is the only required column besides id, and the builder gives it no default, so the
     * caller must set it before saving.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
