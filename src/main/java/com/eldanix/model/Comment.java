/*
 * JPA entity for the comments table: it holds comment text, a parent reference made of a type
 * string plus a UUID, the author, timestamps, a soft-delete flag and a resolution outcome. Lombok
 * generates the accessors, both constructors and a builder. The builder supplies a random id,
 * false flags and epoch dates, so a built instance already satisfies the non-null deleted_at and
 * resolved_at columns.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "comments")
public class Comment {

    /**
     * Stored as 36-character text rather than a binary UUID, so comparisons in SQL are string
     * comparisons.
     */
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @Column(columnDefinition = "TEXT")
    private String text;

    private String parentType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID authorId;

    /**
     * No default is given, so callers must set this before inserting; later updates leave the
     * stored value unchanged.
     */
    @Column(nullable = false, updatable = false)
    private Date createdAt;

    @Column(nullable = false)
    private Date updatedAt;

    private Long version;

    @Builder.Default
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    // Epoch marks "not deleted" since the column is non-nullable
    @Builder.Default
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);

    /**
     * Persisted by constant name, so renaming a CommentResolution constant breaks reading existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    private CommentResolution resolution;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID resolvedByUserId;

    /**
     * Like deletedAt, the builder fills this with the epoch because the column rejects null.
     */
    @Builder.Default
    @Column(name = "resolved_at", nullable = false)
    private Date resolvedAt = new Date(0);

    @Builder.Default
    @Column(name = "is_edited", nullable = false)
    private boolean edited = false;

    @Column(name = "comment_type", length = 50)
    private String commentType;
}
