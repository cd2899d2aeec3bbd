/*
 * Persists each story reply as a row in story_replies. A row links the viewer, the story and its
 * author to roomId and messageId columns, together with the reply text and a JSON context string.
 * Lombok supplies accessors, constructors and a builder that keeps the random id.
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
 * A viewer's reply to a story item, delivered as a chat message to the author.
 */
@Entity
@Table(name = "story_replies")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryReply {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID storyId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_author_id", columnDefinition = "CHAR(36)")
    private UUID storyAuthorId;

    /**
     * viewerUserId and storyId are the only required references; the item, author, room and
     * message ids are nullable.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "viewer_user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID viewerUserId;

    /**
     * A text identifier of up to 128 characters; no unique constraint is declared on it here.
     */
    @Column(name = "client_reply_id", length = 128)
    private String clientReplyId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)")
    private UUID messageId;

    /**
     * message and contextJson are unbounded TEXT columns mapped as LONGVARCHAR, so no length check
     * happens at the JPA level.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "message", columnDefinition = "TEXT")
    private String message;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "context_json", columnDefinition = "TEXT")
    private String contextJson;

    @Column(name = "created_at")
    private Date createdAt;
}
