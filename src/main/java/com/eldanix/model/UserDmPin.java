/*
 * Stores a user's pinned rooms in user_dm_pins, one row per user and room with an integer ordering
 * slot. Lombok supplies accessors, a builder and both constructors.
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The unique pair constraint makes a second pin of the same room for one user fail at insert, and
 * the user_id index serves per-user lookups.
 */
@Getter
@Setter
@Entity
@Table(
    name = "user_dm_pins",
    uniqueConstraints = @UniqueConstraint(name = "ux_user_dm_pins_pair", columnNames = {"user_id", "room_id"}),
    indexes = {
        @Index(name = "idx_user_dm_pins_user", columnList = "user_id")
    }
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class UserDmPin {

    // Builder.Default keeps the random UUID for builder-built pins; without it the builder would
    // leave id null.
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    // Being a primitive int, an unset position is saved as 0.
    @Column(name = "position", nullable = false)
    private int position;

    // Required but not stamped automatically, so callers must set createdAt before saving.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
