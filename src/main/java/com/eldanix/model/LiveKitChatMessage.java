/*
 * Maps livekit_chat_messages. A row holds the sender or guest, a client message id, the text and
 * its type, and attachments and mentions as text. It also holds optional page, call, reply and
 * forward links, edit and delete flags, and times.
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
 * A chat message in a LiveKit room; call-scoped when callSessionId is set, a thread reply when replyToId is set.
 */
@Entity
@Table(name = "livekit_chat_messages")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitChatMessage {

    /**
     * A random UUID by default, kept by the builder.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * senderId and guestId are both nullable, so a message can carry either kind of author id;
     * senderName holds a display name of up to 255 characters.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "sender_id", columnDefinition = "CHAR(36)")
    private UUID senderId;

    @Column(name = "sender_name", length = 255)
    private String senderName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "guest_id", columnDefinition = "CHAR(36)")
    private UUID guestId;

    /**
     * Up to 128 characters and not declared unique.
     */
    @Column(name = "client_message_id", length = 128)
    private String clientMessageId;

    @Column(name = "client_kind", length = 32)
    private String clientKind;

    /**
     * Mapped as LONGVARCHAR in a TEXT column for long message bodies.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "message", columnDefinition = "TEXT")
    private String message;

    @Column(name = "message_type", length = 32)
    private String messageType;

    @Column(name = "channel_action", length = 64)
    private String channelAction;

    /**
     * attachmentIds and mentions are single TEXT strings rather than collections, so any list they
     * hold is encoded by the code that writes them.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "attachment_ids", columnDefinition = "TEXT")
    private String attachmentIds;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "mentions", columnDefinition = "TEXT")
    private String mentions;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)")
    private UUID pageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "call_session_id", columnDefinition = "CHAR(36)")
    private UUID callSessionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reply_to_id", columnDefinition = "CHAR(36)")
    private UUID replyToId;

    /**
     * The forward source is kept as three nullable values: the message id, the room id and the
     * author name.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "forwarded_from_message_id", columnDefinition = "CHAR(36)")
    private UUID forwardedFromMessageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "forwarded_from_room_id", columnDefinition = "CHAR(36)")
    private UUID forwardedFromRoomId;

    @Column(name = "forwarded_from_author", length = 255)
    private String forwardedFromAuthor;

    /**
     * edited and deleted are primitive, so they are false unless set, matching their non-null
     * columns.
     */
    @Column(name = "edited", nullable = false)
    private boolean edited;

    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    /**
     * A non-null column with no default, so createdAt must be set before the message is saved.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
