/*
 * Maps a story bundle: its author, the client's own story id, privacy and screenshot policy as
 * free text, and soft-deletion and expiry times. Builders default only the id. deleted is
 * primitive and so starts false, while createdAt and authorId are non-null columns that nothing
 * here fills, so the caller must set them.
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
 * A story published by an author; holds ordered story items until it expires.
 */
@Entity
@Table(name = "story_bundles")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryBundle {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "author_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID authorId;

    /**
     * Free text up to 128 characters, with no unique constraint in this mapping.
     */
    @Column(name = "client_story_id", length = 128)
    private String clientStoryId;

    @Column(name = "privacy", length = 32)
    private String privacy;

    @Column(name = "screenshot_policy", length = 32)
    private String screenshotPolicy;

    /**
     * Unlike the status tables, deletedAt is nullable here and has no epoch default.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @Column(name = "deleted_at")
    private Date deletedAt;

    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
