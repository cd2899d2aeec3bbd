/*
 * JPA entity for one user's reaction to a comment, stored in comment_reactions. It is linked by
 * commentId and userId, both required, and also carries a type-and-id parent reference. It
 * soft-deletes through isDeleted plus a non-null deletedAt, which the builder defaults to the
 * epoch.
 */
package com.eldanix.model;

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
@Table(name = "comment_reactions")
public class CommentReaction {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID commentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(nullable = false)
    private String reaction;

    @Column(nullable = false)
    private Date createdAt;

    /**
     * No builder default, so a built reaction gets the primitive default, false, unless set.
     */
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean isDeleted;

    @Builder.Default
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);

    @Builder.Default
    @Column(name = "version", nullable = false)
    private Long version = 0L;

    private String parentType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;
}
