package com.eldanix.audit;

import com.eldanix.model.ParentType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Access audit event (views, downloads, denials, permission actions).
 *
 * Mapped to "access_event". Includes denormalized user fields.
 */
@Entity
@Table(name = "access_event", indexes = {
        @Index(name = "idx_access_event_item", columnList = "itemId"),
        @Index(name = "idx_access_event_user", columnList = "userId"),
        @Index(name = "idx_access_event_time", columnList = "eventTime"),
        @Index(name = "idx_access_event_workspace_time", columnList = "workspaceId,eventTime"),
        @Index(name = "idx_access_event_chain", columnList = "workspaceId,chain_seq")
})
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccessEvent {

    // Equality and hash use only the id, so an event saved without one changes its hash once
    // prePersist assigns an id.
    @Id
    @Column(nullable = false, updatable = false)
    @EqualsAndHashCode.Include
    private UUID id;

    // Target item this event is about
    @Column(nullable = false)
    private UUID itemId;

    // Nullable; events without a workspace form their own chain, read through the IsNull queries
    // in AccessEventRepo.
    @Column
    private UUID workspaceId;

    // Parent type (stored as ordinal)
    @Enumerated(EnumType.ORDINAL)
    @Column(nullable = false)
    private ParentType itemType;

    // Denormalized user fields
    @Column
    private UUID userId;

    @Column
    private UUID deviceId;

    @Column
    private UUID tenantId;

    @Column(nullable = false)
    private Instant eventTime;

    // Event verb (at most 16 chars)
    @Column(length = 16, nullable = false)
    private String action;

    // "ALLOW" or "DENY"
    @Column(length = 8)
    private String outcome;

    // Optional HTTP status (e.g., 200/206/403)
    @Column(name = "http_status")
    private Integer httpStatus;

    // Optional channel the access came through
    @Column(length = 16)
    private String via;

    // Optional compact diagnostic JSON (avoid storing PII)
    @Column(name = "details", columnDefinition = "TEXT")
    @ToString.Exclude
    private String details;

    // 64 characters holds a hex SHA-256 digest (32 bytes, two hex digits each), as do prev_hash
    // and event_hash.
    @Column(name = "details_hash", length = 64)
    private String detailsHash; // SHA-256(details) hex (optional)

    // 45 characters fits the longest textual IPv6 form, an IPv4-mapped address.
    @Column(name = "client_ip", length = 45)
    private String clientIp; // IPv4/IPv6

    // Optionally stamp a change sequence if this event pertains to an item change
    @Column(name = "change_seq")
    private Long changeSeq;

    /** Chain position per workspace */
    @Column(name = "chain_seq")
    private Long chainSeq;

    /** Hash of the previous event in the workspace chain */
    @Column(name = "prev_hash", length = 64)
    private String prevHash;

    /** Hash of this event in the workspace chain */
    @Column(name = "event_hash", length = 64)
    private String eventHash;

    /** Algorithm tag for the chain hashes */
    @Column(name = "hash_alg", length = 16)
    private String hashAlg;

    @PrePersist
    private void prePersist() {
        if (id == null)
            id = UUID.randomUUID();
        // Only filled when unset, so callers may supply their own event time.
        if (eventTime == null)
            eventTime = Instant.now();
        // A blank outcome counts as missing, so anything not explicitly set to DENY is stored as
        // ALLOW.
        if (outcome == null || outcome.isBlank())
            outcome = "ALLOW";
    }
}
