package com.eldanix.profile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One historical or current @username of a user.
 * When the user renames, the old name stays in this table; once it is given up
 * it gets a {@code released_at} timestamp. Not a second ownership: there is exactly one
 * current username on the profile, the aliases only remember what it was. The
 * checks "is the username busy" look at both the profile and the active aliases.
 */
@Entity
@Table(name = "user_username_alias", indexes = {
    @Index(name = "idx_username_alias_user", columnList = "user_id"),
    @Index(name = "idx_username_alias_name", columnList = "username")
})
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UsernameAlias {

    // The id is assigned when the object is built, so an entity has it before it is persisted;
    // Builder.Default keeps the builder from leaving it null.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /** The username that was current previously. */
    @Column(name = "username", nullable = false, length = 64)
    private String username;

    /** Its canonical form, for locating and checking against. */
    @Column(name = "canonical", nullable = false, length = 160)
    private String canonical;

    // This defaults to the moment of construction, through the builder too, unless it is set
    // explicitly.
    @Column(name = "claimed_at", nullable = false)
    @Builder.Default
    private Instant claimedAt = Instant.now();

    /** When the alias was released; null while the address is still held. */
    @Column(name = "released_at")
    private Instant releasedAt;

    @Column(name = "quarantine_until")
    private Instant quarantineUntil;

    /** Is the address still held (not yet released). */
    public boolean isActive() {
        // Only releasedAt decides this; quarantineUntil plays no part.
        return releasedAt == null;
    }
}
