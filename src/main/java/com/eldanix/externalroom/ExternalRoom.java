/*
 * Persists one external room as a single row holding the shared file and its owner, the guest's
 * contact and allowed permission, the room status and whose turn it is, the invitation state, both
 * sides' agreement flags, the frozen package with its hash, and each side's signature with a
 * verified flag. A new room starts OPEN and VIEW-only, with the owner's turn, no agreement and no
 * verified signatures. The indexes allow lookup by owner, by invite token hash and by guest
 * session hash.
 */
package com.eldanix.externalroom;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * A room where the owner of a Drive file works on it with one external guest: an invitation
 * (link plus emailed code), turns for tracked editing, agreement by both sides, the frozen
 * agreed package and both sides' signatures over it. Tokens and codes are kept only as hashes.
 */
@Entity
@Table(name = "external_rooms", indexes = {
        @Index(name = "idx_external_rooms_owner", columnList = "owner_user_id"),
        @Index(name = "idx_external_rooms_invite", columnList = "invite_token_hash"),
        @Index(name = "idx_external_rooms_session", columnList = "guest_session_hash")
})
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalRoom {

    /** What the guest may do with the document. */
    public enum Permission { VIEW, COMMENT, TRACKED_EDIT }

    // Lifecycle state, stored as the constant's name.
    public enum Status { OPEN, FROZEN, CLOSED, REVOKED }

    /** The two parties of a room. */
    public enum Side { OWNER, GUEST }

    // Generated when the object is built and stored as a 36-character text UUID.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerUserId;

    @Column(name = "owner_organization", length = 255, nullable = false)
    private String ownerOrganization;

    // Nullable, unlike the guest organization, which is required.
    @Column(name = "guest_email", length = 320)
    private String guestEmail;

    @Column(name = "guest_organization", length = 255, nullable = false)
    private String guestOrganization;

    @Enumerated(EnumType.STRING)
    @Column(name = "permission", length = 32, nullable = false)
    @Builder.Default
    private Permission permission = Permission.VIEW;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 32, nullable = false)
    @Builder.Default
    private Status status = Status.OPEN;

    // Whose turn it is, stored as the side's name; the owner has the first turn.
    @Enumerated(EnumType.STRING)
    @Column(name = "active_turn", length = 16, nullable = false)
    @Builder.Default
    private Side activeTurn = Side.OWNER;

    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;

    // Indexed, so a room can be looked up by the hash of its invitation token.
    @Column(name = "invite_token_hash", length = 64)
    private String inviteTokenHash;

    // Salt stored alongside inviteCodeHash for the emailed code; the code's expiry is kept
    // separately.
    @Column(name = "invite_code_salt", length = 64)
    private String inviteCodeSalt;

    @Column(name = "invite_code_hash", length = 128)
    private String inviteCodeHash;

    @Column(name = "invite_code_expires_at")
    private Instant inviteCodeExpiresAt;

    // Counter of invitation code attempts, zero for a new room.
    @Column(name = "invite_attempts", nullable = false)
    @Builder.Default
    private int inviteAttempts = 0;

    // Null until the invitation link has been consumed.
    @Column(name = "link_consumed_at")
    private Instant linkConsumedAt;

    // Indexed, so a room can be looked up by the hash of the guest's session.
    @Column(name = "guest_session_hash", length = 64)
    private String guestSessionHash;

    @Column(name = "guest_browser_hash", length = 64)
    private String guestBrowserHash;

    // Both agreement flags start false.
    @Column(name = "owner_agreed", nullable = false)
    @Builder.Default
    private boolean ownerAgreed = false;

    @Column(name = "guest_agreed", nullable = false)
    @Builder.Default
    private boolean guestAgreed = false;

    // The agreed package as a long binary column; frozenSha256 and frozenAt sit beside it.
    @JdbcTypeCode(SqlTypes.LONGVARBINARY)
    @Column(name = "frozen_package")
    private byte[] frozenPackage;

    @Column(name = "frozen_sha256", length = 64)
    private String frozenSha256;

    @Column(name = "frozen_at")
    private Instant frozenAt;

    @JdbcTypeCode(SqlTypes.LONGVARBINARY)
    @Column(name = "owner_signature")
    private byte[] ownerSignature;

    // Signature bytes and their verified flags are separate columns, so a stored signature can
    // still be unverified; both flags start false.
    @Column(name = "owner_signature_verified", nullable = false)
    @Builder.Default
    private boolean ownerSignatureVerified = false;

    @JdbcTypeCode(SqlTypes.LONGVARBINARY)
    @Column(name = "guest_signature")
    private byte[] guestSignature;

    @Column(name = "guest_signature_verified", nullable = false)
    @Builder.Default
    private boolean guestSignatureVerified = false;

    // Both timestamps default to the moment the object is built.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    @Column(name = "updated_at", nullable = false)
    @Builder.Default
    private Instant updatedAt = Instant.now();
}
