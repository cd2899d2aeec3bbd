/*
 * JPA entity for one attention item addressed to one user in a workspace, pointing at an object
 * and optionally at an anchor inside it. Enum fields are stored by constant name, so renaming a
 * constant or exceeding the column length breaks existing or new rows. The unique constraint on
 * for_user_id and dedupe_key rejects a second fact with the same key for the same user. Defaults
 * of MED priority, OPEN status, requiresAction true and UNKNOWN object type apply only when a
 * field is not set before persisting. A PrePersist hook fills cursorSeq just before insert.
 */
package com.eldanix.attention.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.UpdateTimestamp;
import org.hibernate.type.SqlTypes;

/**
 * Attention fact addressed to a single user.
 *
 * IMPORTANT:
 * - dedupeKey is REQUIRED by DB (NOT NULL). Producer must always send it.
 * - payloadJson holds optional structured context.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "attention_facts",
        uniqueConstraints = {
                // Prevents duplicates per user
                @UniqueConstraint(name = "uq_attention_fact_user_dedupe", columnNames = {"for_user_id", "dedupe_key"})
        },
        indexes = {
                // Lookup of a user's facts by status
                @Index(
                        name = "idx_attention_for_user_status",
                        columnList = "for_user_id,status,requires_action,priority,created_at"
                ),
                // Workspace scoping
                @Index(name = "idx_attention_workspace", columnList = "workspace_id,for_user_id"),
                // Dedupe helper
                @Index(name = "idx_attention_dedupe", columnList = "dedupe_key")
        }
)
public class AttentionFact {

    // UUID generated by Hibernate and stored as 36-character text.
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)")
    private UUID id;

    // Together with dedupeKey this forms the unique key; the same dedupe key may still appear for
    // different users.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "for_user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID forUserId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    // Stored by name in a 32-character column, so any constant added to AttentionReasonType must
    // fit that length.
    @Enumerated(EnumType.STRING)
    @Column(name = "reason_type", nullable = false, length = 32)
    private AttentionReasonType reasonType;

    // Verb constant names must fit the 16-character column.
    @Enumerated(EnumType.STRING)
    @Column(name = "verb", nullable = false, length = 16)
    private AttentionVerb verb;

    // Stored as text, so the priority column in the status index holds names rather than enum
    // order.
    @Enumerated(EnumType.STRING)
    @Column(name = "priority", nullable = false, length = 8)
    private AttentionPriority priority = AttentionPriority.MED;

    // Defaults to true; stored as a non-null column and included in the status lookup index.
    @Column(name = "requires_action", nullable = false)
    private boolean requiresAction = true;

    // New facts start OPEN unless set otherwise; status names must fit 16 characters.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private AttentionStatus status = AttentionStatus.OPEN;

    /**
     * REQUIRED by DB (NOT NULL).
     */
    @Column(name = "dedupe_key", nullable = false, length = 256)
    private String dedupeKey;

    // Defaults to UNKNOWN, but objectId below has no default and must be set before saving, or the
    // NOT NULL column rejects the insert.
    @Enumerated(EnumType.STRING)
    @Column(name = "object_type", nullable = false, length = 32)
    private AttentionObjectType objectType = AttentionObjectType.UNKNOWN;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "object_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID objectId;

    /**
     * Optional anchor type within the object, stored as a plain String.
     */
    @Column(name = "anchor_type", length = 32)
    private String anchorType;

    // Nullable, unlike objectId; used together with the free-text anchorType above.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "anchor_id", columnDefinition = "CHAR(36)")
    private UUID anchorId;

    // Nullable, so facts without an acting user can be stored.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_user_id", columnDefinition = "CHAR(36)")
    private UUID actorUserId;

    @Column(name = "snippet", columnDefinition = "TEXT")
    private String snippet;

    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;

    @Column(name = "link", length = 1024)
    private String link;

    // Nullable; this entity sets or checks no expiry logic of its own.
    @Column(name = "valid_until")
    private Instant validUntil;

    /**
     * Cursor sequence. Set to the current time in millis on persist if not provided.
     */
    @Column(name = "cursor_seq")
    private Long cursorSeq;

    // Set by Hibernate on insert and never updated afterwards.
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    // Runs once, just before the insert, after any value supplied by the caller.
    @PrePersist
    void prePersist() {
        // Only fills a missing value, e.g. a fact persisted at epoch millis 1000 with no cursorSeq
        // gets 1000; facts persisted in the same millisecond get equal values.
        if (cursorSeq == null) cursorSeq = System.currentTimeMillis();
    }
}
