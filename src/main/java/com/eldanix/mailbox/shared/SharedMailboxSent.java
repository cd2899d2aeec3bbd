/*
 * JPA entity for one message sent from a shared mailbox, recording the sending user, recipient,
 * subject, Message-ID and send time. UUIDs are stored as CHAR(36) text, and Lombok supplies
 * accessors and a builder.
 */
package com.eldanix.mailbox.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One entry in a shared mailbox's sent history.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "shared_mailbox_sent")
public class SharedMailboxSent {

    /**
     * Primary key of the history entry.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * The shared mailbox the message went out from.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "mailbox_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID mailboxId;

    /**
     * The member who sent the message.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    /**
     * Recipient address; 320 characters holds the longest address allowed by the mail standards,
     * and the column may be null.
     */
    @Column(name = "recipient", length = 320)
    private String recipient;

    /**
     * Subject text, which may be null.
     */
    @Column(name = "subject", length = 1000)
    private String subject;

    /** The sent message's Message-ID. */
    @Column(name = "message_id", length = 1000)
    private String messageId;

    /**
     * Send time, which orders history newest-first.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "sent_at", nullable = false)
    private Date sentAt;
}
