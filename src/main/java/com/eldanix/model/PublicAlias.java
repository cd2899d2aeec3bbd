/*
 * Maps a row of public_aliases: a unique alias string tied to a parent kind, which is stored as an
 * integer code, plus optional workspace and item ids. JPA lifecycle callbacks fill the timestamps,
 * and the version column gives optimistic locking. Deletion is recorded by a flag and a timestamp
 * on the row. Callers can work with ParentType through the transient accessors, which convert to
 * and from the stored integer.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "public_aliases")
@Getter
@Setter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class PublicAlias {

    /**
     * Defaults to a random UUID created in Java when the object is built, not by the database, and
     * is stored as 36-character text.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "alias_value", unique = true, nullable = false)
    private String aliasValue;

    /**
     * Integer code of the parent kind; getParentType and setParentType convert between this code
     * and ParentType through fromValue and getValue.
     */
    @Column(name = "parent_type_value", nullable = false)
    private Integer parentTypeValue;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)")
    private UUID itemId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    @CreationTimestamp
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * Optimistic-lock counter starting at 0; Hibernate bumps it on each update and rejects stale
     * writes.
     */
    @Version
    @Builder.Default
    private Long version = 0L;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column cannot be null, so a row that is not deleted carries new Date(0), the
     * zero-millisecond instant, instead of null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);

    /**
     * updatedAt has no generator, so without this an insert would leave the non-null column empty;
     * createdAt is filled only if still null.
     */
    @PrePersist
    public void onCreate() {
        if (createdAt == null) createdAt = new Date();
        if (updatedAt == null) updatedAt = new Date();
    }

    @PreUpdate
    public void onUpdate() {
        updatedAt = new Date();
    }

    @Transient
    public ParentType getParentType() {
        if (parentTypeValue == null) return null;
        return ParentType.fromValue(parentTypeValue);
    }

    public void setParentType(ParentType pt) {
        if (pt == null) {
            parentTypeValue = null;
        } else {
            parentTypeValue = pt.getValue();
        }
    }
}
