/*
 * Maps one stored Web Push subscription per row: the push endpoint, the two keys used to encrypt
 * messages to it, its owner and its timestamps. Lombok generates the accessors and the no-argument
 * constructor JPA needs.
 */
package com.eldanix.webpush;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A browser's Web Push subscription. One row per endpoint (by its SHA-256 hash); an unsubscribed or
 * gone endpoint keeps its row with disabledAt set.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "web_push_subscriptions", indexes = {
        @Index(name = "uq_web_push_endpoint_hash", columnList = "endpoint_hash", unique = true),
        @Index(name = "idx_web_push_user", columnList = "user_id, disabled_at")
})
public class WebPushSubscription {

    // Assigned when the object is built, so a new row has its id before the first save; it is
    // stored as the 36-character text form of the UUID.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    // Together with disabled_at this column forms the second index, so a query on one user and on
    // whether rows are switched off can use a single index.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    // TEXT has no length bound, and uniqueness is kept on endpointHash, not on this column.
    @Column(name = "endpoint", columnDefinition = "TEXT", nullable = false)
    private String endpoint;

    // 64 characters fit a SHA-256 digest written as hex. Nothing here derives it from endpoint, so
    // callers must set it before saving; the unique index makes a second row for the same endpoint
    // fail.
    @Column(name = "endpoint_hash", length = 64, nullable = false)
    private String endpointHash;

    // The browser's P-256 public key from the subscription, one of the inputs to Web Push message
    // encryption.
    @Column(name = "p256dh", length = 255, nullable = false)
    private String p256dh;

    // The subscription's authentication secret, the other encryption input besides p256dh.
    @Column(name = "auth_secret", length = 255, nullable = false)
    private String authSecret;

    @Column(name = "workspace_ref", length = 128)
    private String workspaceRef;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expires_at")
    private Date expiresAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "disabled_at")
    private Date disabledAt;

    // Not null in the table but given no value here, so the caller must set this and updatedAt
    // before the first save or the insert fails.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
