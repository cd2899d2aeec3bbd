/*
 * Maps a group in groups with its name, icon and creator, a member set stored in group_user_ids,
 * plain version and timestamp columns, and soft-delete columns.
 */
package com.eldanix.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A workspace group of users. Members are kept as user id strings; User.groupIds is kept apart
 * and callers update both sides.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "groups")
public class Group {

    /**
     * There is no builder here, so new objects take the field initializers: a random id and the
     * not-deleted defaults.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    private String name;

    private String icon;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID createdBy;

    /**
     * Loaded eagerly with every group; ids are 36-character strings, not UUIDs, and the Set drops
     * a repeated id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "group_user_ids", joinColumns = @JoinColumn(name = "group_id"))
    @Column(name = "user_id", length = 36)
    private Set<String> userIds = new HashSet<>();

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    /**
     * ColumnDefault gives the generated schema a FALSE default; the field itself starts false.
     */
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    // Epoch marks "not deleted" since the column is non-nullable
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);
}
