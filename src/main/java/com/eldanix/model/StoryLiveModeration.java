/*
 * Maps the moderation switches of one live story item, whether chat and reactions are on, together
 * with the story, room and host it belongs to. Builders turn both switches on and stamp createdAt
 * and updatedAt when build runs, so a row built from defaults starts with chat and reactions
 * allowed and both times set.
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
 * Room-wide moderation switches of a live story item.
 */
@Entity
@Table(name = "story_live_moderation")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryLiveModeration {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", columnDefinition = "CHAR(36)")
    private UUID storyId;

    /**
     * The only required link; story, room and host may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "host_user_id", columnDefinition = "CHAR(36)")
    private UUID hostUserId;

    /**
     * Builder default true, so a switch that is never set leaves chat on.
     */
    @Column(name = "chat_enabled", nullable = false)
    @Builder.Default
    private boolean chatEnabled = true;

    @Column(name = "reactions_enabled", nullable = false)
    @Builder.Default
    private boolean reactionsEnabled = true;

    /**
     * The default is taken when the object is built, not when it is saved, so a delay between the
     * two shows in the stored time.
     */
    @Column(name = "created_at")
    @Builder.Default
    private Date createdAt = new Date();

    // Set at construction, so a default row built in memory already reports a time.
    @Column(name = "updated_at")
    @Builder.Default
    private Date updatedAt = new Date();
}
