/*
 * Maps a chat thread row that ties one user to one video. Messages point back to it through their
 * threadId, and both store UUIDs as 36-character text.
 */
package com.eldanix.model.meetingchat;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * "Deep analysis" chat thread of one user, bound to one meeting recording (video).
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_chat_thread")
public class MeetingChatThread {

    /**
     * Assigned a random UUID at construction, so the id is known and can be referenced before the
     * row is saved.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /**
     * Starts at construction time; nothing in this class refreshes it on later changes.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
