/*
 * Stores each licence issued to a user as a row in user_licenses. A row holds its kind and status
 * as enum names, the issue and expiry instants, and the signed token text. Unlike the other
 * entities here, it uses Instant rather than Date.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A signed licence issued to a user: the JWS as received, with its key id (kid) and token id (jti).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "user_licenses")
public class UserLicenseEntity {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /**
     * kind and status are required and stored by constant name in up to 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private UserLicenseKind kind;

    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private UserLicenseStatus status;

    private Instant issuedAt;

    private Instant expiresAt;

    private String jti;

    private String kid;

    /**
     * A TEXT column, so the whole JWS fits regardless of its length.
     */
    @Column(columnDefinition = "TEXT")
    private String licenseJws;

    private String source;
}
