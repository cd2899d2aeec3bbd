/*
 * JPA entity holding one spam complaint about one message: who filed it, on which account, the
 * reason name and an optional comment. A new instance gets a random id and the current time on
 * construction, so callers set only the remaining columns.
 */
package com.eldanix.mailbox.spam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Причина, по которой пользователь отметил конкретное письмо как спам.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_spam_reason")
public class MailSpamReason {

    public enum Reason {
        UNWANTED,
        NOT_SUBSCRIBED,
        PHISHING,
        OTHER
    }

    @Id
    @Column(name = "id", nullable = false)
    private UUID id = UUID.randomUUID();

    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    @Column(name = "message_id", nullable = false)
    private UUID messageId;

    /**
     * Holds a Reason name as produced by Reason.name(); the 32-character limit fits every
     * constant.
     */
    @Column(name = "reason", nullable = false, length = 32)
    private String reason;

    /**
     * The service trims comments and rejects any over 1000 characters, which matches this column
     * length.
     */
    @Column(name = "comment", length = 1000)
    private String comment;

    /** Отчёт поддержки, созданный по жалобе. */
    @Column(name = "support_report_id")
    private UUID supportReportId;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
