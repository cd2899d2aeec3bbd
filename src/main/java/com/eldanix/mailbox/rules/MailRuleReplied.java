package com.eldanix.mailbox.rules;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Record of an auto-reply a {@link MailRule} already sent to a specific address, so it won't re-reply
 * to the same sender repeatedly.
 */
@Entity
@Table(name = "mail_rule_replied")
@Getter
@Setter
public class MailRuleReplied {

    /**
     * Generated at construction like MailRule's id, and stored as characters.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    /**
     * Replies are tracked per rule, so two rules may each reply to the same address.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "rule_id", nullable = false)
    private UUID ruleId;

    /**
     * Not part of the repository lookup, which keys on rule and address only.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    /** Sender address the rule already auto-replied to. */
    @Column(name = "to_email", nullable = false, length = 320)
    private String toEmail;

    /** When the auto-reply was sent. */
    @Column(name = "sent_at", nullable = false)
    private Date sentAt = new Date();
}
