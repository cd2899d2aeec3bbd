/*
 * Defines a JPA entity with one row per mail-hosting registration attempt: client IP, requested
 * nick, optional account id, outcome, reason and user agent. The (client_ip, created_at) index
 * serves the repository's per-IP count of outcomes since a time. The created_at index serves the
 * newest-first listing. Lombok generates accessors, a builder and both constructors.
 */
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

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Журнал регистраций почтового хостинга — попытка регистрации с IP, ником и исходом.
 */
@Entity
@Table(name = "mail_hosting_registration_log", indexes = {
        @Index(name = "idx_mail_hosting_log_ip_time", columnList = "client_ip,created_at"),
        @Index(name = "idx_mail_hosting_log_time", columnList = "created_at")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailHostingRegistrationLog {

    // Stored as 36-character text. `@Builder.Default` keeps the random UUID for builder-made rows
    // as well as for the no-arg constructor.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    // Has no default and is not nullable, so every row must have `createdAt` set before it is
    // saved.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /** IP клиента. */
    @Column(name = "client_ip", length = 64)
    private String clientIp;

    /** Ник из запроса. */
    @Column(length = 64)
    private String nick;

    /** Id учётки; может быть null. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    // Stored by constant name, so renaming a constant breaks existing rows while reordering does
    // not. The longest name, SETTINGS_FAILED, is 15 characters and fits in 24.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 24)
    private Outcome outcome;

    /** Код причины или заметка. */
    @Column(length = 96)
    private String reason;

    @Column(name = "user_agent", length = 255)
    private String userAgent;

    // The repository's rate count filters on a collection of these values, so which outcomes are
    // counted is chosen there, not here.
    public enum Outcome {
        OK,
        MAILBOX_FAILED,
        RETRY_OK,
        RETRY_FAILED,
        SETTINGS_OK,
        SETTINGS_FAILED,
        RATE_LIMITED,
        CAPTCHA_FAILED,
        HONEYPOT,
        NICK_REJECTED,
        REJECTED,
        ERROR
    }
}
