package com.eldanix.carddav;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A device password that lets an external CardDAV client (a phone, a desktop
 * app) read the owner's address book. Only the hash of the secret is stored;
 * the plaintext is shown to the user exactly once, at creation.
 */
@Entity
@Table(
    name = "carddav_accounts",
    indexes = @Index(name = "ix_carddav_accounts_user", columnList = "user_id")
)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CardDavAccount {

    /**
     * Builder.Default keeps this random id for builder-built rows, so a new account has its id
     * before it is saved. Stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(name = "device_label", length = 120)
    private String deviceLabel;

    @Column(name = "token_hash", length = 255, nullable = false)
    private String tokenHash;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "last_used_at")
    private Date lastUsedAt;

    @Column(name = "revoked_at")
    private Date revokedAt;

    /**
     * Only revocation makes an account inactive. Revoked rows are kept rather than deleted, so
     * listings still show them.
     */
    public boolean isActive() {
        return revokedAt == null;
    }
}
