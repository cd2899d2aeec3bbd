package com.eldanix.mailhosting;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Ящик {nick}@domain на домене узла: адрес (уникален — на нём ловится гонка двух регистраций),
 * шаги выдачи (алиас в Mailu, мост IMAP/SMTP) и запасная почта для восстановления. Хранятся
 * только хэши кода и ссылки подтверждения, пароль ящика не хранится вовсе.
 */
@Entity
@Table(name = "hosted_mailboxes", uniqueConstraints = {
        @UniqueConstraint(name = "uq_hosted_mailbox_address", columnNames = "address")
}, indexes = {
        @Index(name = "idx_hosted_mailbox_user", columnList = "user_id"),
        @Index(name = "idx_hosted_mailbox_recovery", columnList = "recovery_email"),
        @Index(name = "idx_hosted_mailbox_link", columnList = "recovery_link_hash")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostedMailbox {

    /** Откуда пришёл ящик: регистрация по нику или создание из настроек. */
    public enum Origin { SIGNUP, SETTINGS }

    /** PENDING — ник занят строкой; CREATED — алиас в Mailu есть; READY — мост подключён; FAILED — шаг не прошёл. */
    public enum Status { PENDING, CREATED, READY, FAILED }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /** Null until the account behind a signup exists. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(nullable = false, length = 320)
    private String address;

    @Column(nullable = false, length = 64)
    private String nick;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Origin origin;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Status status;

    @Column(name = "mailu_created", nullable = false)
    private boolean mailuCreated;

    /** The IMAP/SMTP bridge account (MailboxAccount) once attached. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "mailbox_account_id", columnDefinition = "CHAR(36)")
    private UUID mailboxAccountId;

    /** Provisioning runs, successful or not. */
    @Column(nullable = false)
    private int attempts;

    @Column(name = "last_error", length = 96)
    private String lastError;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ready_at")
    private Date readyAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "welcome_sent_at")
    private Date welcomeSentAt;

    @Column(name = "recovery_email", length = 320)
    private String recoveryEmail;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recovery_email_confirmed_at")
    private Date recoveryEmailConfirmedAt;

    @Column(name = "recovery_code_hash", length = 64)
    private String recoveryCodeHash;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recovery_code_expires_at")
    private Date recoveryCodeExpiresAt;

    @Column(name = "recovery_code_attempts", nullable = false)
    private int recoveryCodeAttempts;

    /** When the last recovery letter went out; drives the resend cooldown and bounce matching. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recovery_code_sent_at")
    private Date recoveryCodeSentAt;

    @Column(name = "recovery_link_hash", length = 64)
    private String recoveryLinkHash;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recovery_link_expires_at")
    private Date recoveryLinkExpiresAt;

    /** The recovery address the current link was mailed to. */
    @Column(name = "recovery_link_email", length = 320)
    private String recoveryLinkEmail;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recovery_bounced_at")
    private Date recoveryBouncedAt;

    @Column(name = "recovery_bounce_status", length = 16)
    private String recoveryBounceStatus;

    @Column(name = "support_phone", length = 16)
    private String supportPhone;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
