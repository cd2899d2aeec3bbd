/*
 * Maps one row of the meeting_rooms table as a JPA entity. Lombok generates the accessors, equals
 * and hashCode, both constructors and a builder. UUID keys are stored as 36-character text.
 */
package com.eldanix.calendar.rooms;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * Table {@code meeting_rooms}. A room belongs to a workspace and carries an {@code archived}
 * flag for retired rooms.
 */
@Entity
@Table(name = "meeting_rooms")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MeetingRoom {

    /**
     * JdbcTypeCode CHAR stores the UUID as its 36-character text form, which matches the CHAR(36)
     * column.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    /** Free-form text, stored as entered. */
    @Column(name = "location", length = 512)
    private String location;

    /**
     * The Integer type lets a room with no recorded capacity stay null instead of 0.
     */
    @Column(name = "capacity")
    private Integer capacity;

    /** Free-form list, as with {@link #location} ("projector, whiteboard, phone"). */
    @Column(name = "equipment", length = 512)
    private String equipment;

    /**
     * Builder.Default makes rooms built with the builder start unarchived, the same as rooms made
     * with the no-argument constructor.
     */
    @Builder.Default
    @Column(name = "archived", nullable = false)
    private boolean archived = false;

    /**
     * The column is not null and the entity fills in no value, so callers must set it before the
     * first save.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
