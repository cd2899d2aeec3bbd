/*
 * Maps a row of recent_items recording that a user opened an item, with the item's ParentType and
 * an optional workspace. The unique constraint on user_id and item_id allows one row per user and
 * item, so a second insert for the same pair violates it. The feed index covers lookups by user
 * and workspace ordered by opened_at.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "recent_items",
        uniqueConstraints = {
                @UniqueConstraint(
                        name = "idx_recent_items_user_item",
                        columnNames = {"user_id", "item_id"}
                )
        },
        indexes = {
                @Index(
                        name = "idx_recent_items_feed",
                        columnList = "user_id, workspace_id, opened_at"
                )
        })
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecentItem {

    // Defaults to a random UUID created in Java when the object is built, not by the database.
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    @JdbcTypeCode(Types.CHAR)
    private UUID userId;

    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID workspaceId;

    @Column(name = "item_id", columnDefinition = "CHAR(36)", nullable = false)
    @JdbcTypeCode(Types.CHAR)
    private UUID itemId;

    // Stored as the enum constant's name in up to 32 characters, unlike PublicAlias, which stores
    // an integer code; renaming a ParentType constant leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "item_type", length = 32, nullable = false)
    private ParentType itemType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "opened_at", nullable = false)
    private Date openedAt;

    // No callback or generator sets createdAt or updatedAt here, so both stay null unless the
    // caller fills them; both columns allow null.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;
}
