/*
 * Maps a role grant on one workspace item to a user or a group, with soft deletion by a flag and
 * an epoch timestamp. There is no builder: the no-args constructor gives a random UUID id, deleted
 * false and deletedAt the epoch, and every other field starts null until a setter fills it.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A role given on one workspace item to either a user (userId) or a group (groupId).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "roles")
public class Role {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID workspaceItemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID groupId;

    /**
     * Stored by constant name such as mO in at most 16 characters, so a longer or renamed constant
     * would not fit existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private RoleType roleType;

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    /**
     * ColumnDefault only shapes generated DDL; inserts send the Java default false.
     */
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    // Epoch marks "not deleted" since the column is non-nullable
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);
}
