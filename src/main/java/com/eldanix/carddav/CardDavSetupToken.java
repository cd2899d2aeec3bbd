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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A pending one-time Apple configuration profile.
 *
 * <p>The {@code .mobileconfig} carries a live password. The first download
 * burns the row and drops the profile in the same statement ({@code usedAt}
 * set, {@code profile} nulled).
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "carddav_setup_tokens",
        indexes = @Index(name = "ix_carddav_setup_tokens_expiry", columnList = "expires_at"))
public class CardDavSetupToken {

    /**
     * Holds the URL token itself; the service issues 43-character tokens.
     */
    @Id
    @Column(name = "token", length = 64, nullable = false)
    private String token;

    /**
     * The UUIDs are stored in their 36-character text form.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID accountId;

    /** The ready-to-serve plist; holds the account password, hence nulled on use. */
    @Column(name = "profile", columnDefinition = "TEXT")
    private String profile;

    /**
     * Same instant the expiry is computed from at issue.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * Indexed, as the table annotation declares; consume compares it strictly, so a row can no
     * longer be consumed from this instant on.
     */
    @Column(name = "expires_at", nullable = false)
    private Date expiresAt;

    /** Null until the link was opened once. */
    @Column(name = "used_at")
    private Date usedAt;
}
