/*
 * Persists one blocked sender per mailbox account, with the owning user kept alongside the
 * account; lookups by account and address go through the composite index on account_id and email.
 */
package com.eldanix.mailbox.blocked;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A sender whose mail is blocked for one mailbox account. The service stores the address trimmed
 * and lower case.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_blocked_senders", indexes = {
        @Index(name = "idx_mail_blocked_account_email", columnList = "account_id, email")
})
public class MailBlockedSender {

    // The id is generated when the object is built, so a new row has its key before it is saved;
    // the CHAR type code stores the UUID as text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    @Column(name = "email", nullable = false, length = 320)
    private String email;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
