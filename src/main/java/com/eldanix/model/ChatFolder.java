/*
 * Maps a user's named chat folder to chat_folders. A folder has a title, an optional emoji,
 * include and exclude type lists kept as strings, and a position. Explicit per-room membership is
 * held by ChatFolderRoom rows that reference this folder's id.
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
 * A user's folder of chat rooms.
 */
@Entity
@Table(name = "chat_folders")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChatFolder {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * The owner; a required column holding a raw UUID.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "title", length = 255)
    private String title;

    @Column(name = "emoji", length = 32)
    private String emoji;

    /**
     * includeTypes and excludeTypes are single strings of up to 512 characters; this class does
     * not parse them.
     */
    @Column(name = "include_types", length = 512)
    private String includeTypes;

    @Column(name = "exclude_types", length = 512)
    private String excludeTypes;

    /**
     * A primitive int, so it is 0 when unset and is never null.
     */
    @Column(name = "position", nullable = false)
    private int position;

    /**
     * createdAt and updatedAt are nullable and have no builder default.
     */
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
