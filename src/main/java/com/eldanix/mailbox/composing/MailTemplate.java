/*
 * Persists a reusable message template owned by a user and one mailbox account, holding a subject,
 * a plain text body, an HTML body and usage counters; the id and both timestamps are filled in
 * when the object is constructed.
 */
package com.eldanix.mailbox.composing;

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
 * 邮件模版(一个账号多条)，表 {@code mail_templates}。usedCount 决定列表顺序。
 */
@Getter
@Setter
@Entity
@Table(name = "mail_templates")
public class MailTemplate {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", updatable = false, nullable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    @Column(name = "name", nullable = false, length = 200)
    private String name;

    @Column(name = "subject", length = 1000)
    private String subject;

    @Column(name = "body_text", columnDefinition = "TEXT")
    private String bodyText;

    @Column(name = "body_html", columnDefinition = "TEXT")
    private String bodyHtml;

    @Column(name = "used_count", nullable = false)
    private int usedCount = 0;

    @Column(name = "last_used_at")
    private Date lastUsedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /**
     * Set only at construction; this class declares no update hook, so code that edits a template
     * must set it itself or it keeps the creation time.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
