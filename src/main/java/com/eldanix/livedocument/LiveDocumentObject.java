/*
 * JPA entity for one live object: its owner, optional document, type and source, the per-type
 * payload (online flag, slots, amount with currency, target url), and lifecycle timestamps with
 * open and action counters. UUIDs are stored as 36-character text.
 */
package com.eldanix.livedocument;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "live_document_object")
@Getter
@Setter
@NoArgsConstructor
public class LiveDocumentObject {
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID id;
    /**
     * Lookups by code go through this hash, and the unique constraint keeps one object per code.
     */
    @Column(name = "code_hash", nullable = false, unique = true, length = 64)
    private String codeHash;
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID ownerUserId;
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "document_id", columnDefinition = "CHAR(36)")
    private UUID documentId;
    @Column(name = "object_type", nullable = false, length = 16)
    private String objectType;
    @Column(nullable = false, length = 16)
    private String source;
    @Column(nullable = false)
    private boolean enabled;
    private Boolean online;
    /**
     * Slots are kept as JSON text, while requests and public state carry them as a list.
     */
    @Column(name = "slots_json", columnDefinition = "TEXT")
    private String slotsJson;
    private BigDecimal amount;
    @Column(length = 8)
    private String currency;
    @Column(name = "target_url", columnDefinition = "TEXT")
    private String targetUrl;
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
    @Column(name = "rendered_at")
    private Instant renderedAt;
    @Column(name = "opened_at")
    private Instant openedAt;
    /**
     * Counters are primitive and not nullable, so a new object starts at zero.
     */
    @Column(name = "opened_count", nullable = false)
    private long openedCount;
    @Column(name = "action_count", nullable = false)
    private long actionCount;
    @Column(name = "disabled_at")
    private Instant disabledAt;
}
