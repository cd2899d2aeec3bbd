package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One refresh token of a user's device, kept as a hash. Rotation links the new session to the old
 * one through rotatedFromId; compromised marks a reused token.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "refresh_token_sessions")
public class RefreshTokenSession {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    private String deviceId;

    @Column(unique = true)
    private String tokenHash;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID rotatedFromId;

    private Date createdAt;

    private Date expiresAt;

    private Date lastUsedAt;

    private Date revokedAt;

    @Column(length = 1024)
    private String userAgent;

    private String ipAddress;

    private boolean compromised;
}
