/*
 * JPA entity for one row of mail_signatures. UUID fields are stored as CHAR text, and the id is
 * generated at construction, so a new object has its key before it is saved. New instances start
 * enabled, not default, not for replies, with both timestamps set to creation time. Selection
 * reads fromEmail, enabled, isDefault and onReply.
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
 * 邮箱签名(一个账号多条，按发件地址/回复策略挑选)，表 {@code mail_signatures}。
 *
 * <p>挑选规则见 {@link MailComposingService#pick}：先匹配发件地址的 enabled 签名，
 * 无命中时回退通用(fromEmail 为空)的 enabled 签名。
 */
@Getter
@Setter
@Entity
@Table(name = "mail_signatures")
public class MailSignature {

    /**
     * The id is random per instance and is never updated once written.
     */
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

    /** 适用的发件地址；为空 = “通用签名”(任何地址回落时用)。*/
    @Column(name = "from_email", length = 320)
    private String fromEmail;

    @Column(name = "name", nullable = false, length = 200)
    private String name;

    @Column(name = "body_text", columnDefinition = "TEXT")
    private String bodyText;

    /** 富文本签名 HTML。*/
    @Column(name = "body_html", columnDefinition = "TEXT")
    private String bodyHtml;

    /** 是否为该地址(或该组)的默认签名。每个 (accountId, fromEmail) 仅允许一个默认(业务层保证)。*/
    @Column(name = "is_default", nullable = false)
    private boolean isDefault = false;

    @Column(name = "enabled", nullable = false)
    private boolean enabled = true;

    /** 是否可用于回复。*/
    @Column(name = "on_reply", nullable = false)
    private boolean onReply = false;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
