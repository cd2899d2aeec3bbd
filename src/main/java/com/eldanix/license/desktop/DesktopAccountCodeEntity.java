/*
 * JPA entity for the desktop_account_codes table, one row per mailed sign-in code. A code is found
 * by hash and checked against its expiry, its attempt count and its consumption time. The
 * composite index on email and created_at serves lookups of an address's codes by time.
 */
package com.eldanix.license.desktop;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A one-time sign-in code mailed for a desktop account: only the hash of address:code is kept,
 * with its failed attempts and the time it was used.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "desktop_account_codes",
        indexes = @Index(name = "idx_desktop_account_codes_email_created", columnList = "email, created_at"))
public class DesktopAccountCodeEntity {

    /**
     * Assigned a random UUID as soon as the object is built, so the key exists before persist; it
     * is stored as a 36-character text column.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @Column(nullable = false, length = 320)
    private String email;

    /**
     * Holds the hash only, so a code can be checked by hashing again but never read back.
     */
    @Column(name = "code_hash", nullable = false, length = 128)
    private String codeHash;

    @Column(length = 64)
    private String product;

    @Column(name = "device_json", columnDefinition = "TEXT")
    private String deviceJson;

    /**
     * A primitive int, so a new row starts at 0.
     */
    @Column(nullable = false)
    private int attempts;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;

    /**
     * Null while the code is unused; being set marks the code as spent.
     */
    @Column(name = "consumed_at")
    private Instant consumedAt;
}
