/*
 * Maps one reaction row in story_reactions to a JPA entity built through Lombok. Each row ties a
 * user to a story, and optionally to one item, with a free-text reaction of up to 64 characters.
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
 * A user's reaction to a story item.
 */
@Entity
@Table(name = "story_reactions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryReaction {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID storyId;

    /**
     * Nullable, unlike storyId and userId, so a reaction row can exist without an item.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "reaction", length = 64)
    private String reaction;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
