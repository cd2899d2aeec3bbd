package com.eldanix.mailbox.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A message of a connected mailbox as cached locally: headers always, the body once fetched
 * ({@link MailboxBodyState}). Identified on the server by folder and remote id; remote_id_hash is the
 * SHA-256 hex of the remote id, which can be too long for an index.
 */
@Entity
@Table(name = "mailbox_messages", uniqueConstraints = {
        @UniqueConstraint(name = "uq_mailbox_message_remote", columnNames = {"account_id", "folder_name", "remote_id_hash"})
}, indexes = {
        @Index(name = "idx_mailbox_messages_user_account", columnList = "user_id, account_id"),
        @Index(name = "idx_mailbox_messages_internet_id", columnList = "account_id, internet_message_id")
})
@Getter
@Setter
public class MailboxMessage {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID accountId;

    @Column(name = "folder_name", nullable = false, length = 255)
    private String folderName;

    @Enumerated(EnumType.STRING)
    @Column(name = "folder_role", length = 16)
    private MailboxFolderRole folderRole;

    /** Where a message now in the trash came from, for restoring it. */
    @Column(name = "previous_folder_name", length = 255)
    private String previousFolderName;

    @Enumerated(EnumType.STRING)
    @Column(name = "previous_folder_role", length = 16)
    private MailboxFolderRole previousFolderRole;

    @Column(name = "remote_id", nullable = false, length = 1000)
    private String remoteId;

    @Column(name = "remote_id_hash", nullable = false, length = 64)
    private String remoteIdHash;

    @Column(name = "internet_message_id", length = 1000)
    private String internetMessageId;

    @Column(name = "in_reply_to", length = 1000)
    private String inReplyTo;

    @Column(name = "references_header", columnDefinition = "TEXT")
    private String referencesHeader;

    @Column(name = "subject", length = 1000)
    private String subject;

    @Column(name = "sender_json", columnDefinition = "TEXT")
    private String senderJson;

    @Column(name = "to_json", columnDefinition = "TEXT")
    private String toJson;

    @Column(name = "cc_json", columnDefinition = "TEXT")
    private String ccJson;

    /** To and Cc together, for search. */
    @Column(name = "recipients_json", columnDefinition = "TEXT")
    private String recipientsJson;

    @Column(name = "received_at")
    private Date receivedAt;

    @Column(name = "sent_at")
    private Date sentAt;

    @Column(name = "content_type", length = 255)
    private String contentType;

    @Column(name = "text_body", columnDefinition = "TEXT")
    private String textBody;

    @Column(name = "html_body", columnDefinition = "TEXT")
    private String htmlBody;

    @Column(name = "body_preview", length = 512)
    private String bodyPreview;

    @Enumerated(EnumType.STRING)
    @Column(name = "body_state", nullable = false, length = 16)
    private MailboxBodyState bodyState = MailboxBodyState.HEADERS;

    @Column(name = "seen")
    private Boolean seen;

    @Column(name = "flagged")
    private Boolean flagged;

    @Column(name = "answered")
    private Boolean answered;

    @Column(name = "has_attachments")
    private Boolean hasAttachments;

    @Column(name = "has_calendar")
    private Boolean hasCalendar;

    @Column(name = "calendar_payload", columnDefinition = "TEXT")
    private String calendarPayload;

    @Column(name = "calendar_method", length = 32)
    private String calendarMethod;

    @Column(name = "calendar_uid", length = 1000)
    private String calendarUid;

    @Column(name = "list_unsubscribe", length = 2000)
    private String listUnsubscribe;

    @Column(name = "list_unsubscribe_post", length = 255)
    private String listUnsubscribePost;

    /** Address a read receipt was asked for (Disposition-Notification-To). */
    @Column(name = "mdn_requested_to", length = 320)
    private String mdnRequestedTo;

    @Column(name = "mdn_sent_at")
    private Date mdnSentAt;

    @Column(name = "snoozed_until")
    private Date snoozedUntil;

    @Column(name = "snooze_resurfaced_at")
    private Date snoozeResurfacedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status", length = 16)
    private MailboxDeliveryStatus deliveryStatus;

    @Column(name = "delivery_host", length = 255)
    private String deliveryHost;

    @Column(name = "delivery_at")
    private Date deliveryAt;

    @Column(name = "delivery_detail", length = 1000)
    private String deliveryDetail;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
