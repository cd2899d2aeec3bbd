/*
 * Maps livekit_chat_message_receipts: a message, its room, the user and an optional device, and
 * when the message was delivered and read.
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
 * Delivery and read receipt of a chat message for one user.
 */
@Entity
@Table(name = "livekit_chat_message_receipts")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitChatMessageReceipt {

    /**
     * A random UUID by default, kept by the builder too.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * The message and user are required; the room and device ids may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID messageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "device_id", columnDefinition = "CHAR(36)")
    private UUID deviceId;

    /**
     * Nullable, so a receipt may record delivery without a read, or neither yet.
     */
    @Column(name = "delivered_at")
    private Date deliveredAt;

    @Column(name = "read_at")
    private Date readAt;

    /**
     * Not managed by JPA, so it holds whatever value is set.
     */
    @Column(name = "updated_at")
    private Date updatedAt;
}
