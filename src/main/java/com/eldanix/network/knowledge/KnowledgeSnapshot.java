/*
 * Persists one received network knowledge snapshot as a JPA row, with the reference and
 * observation lists kept as text columns. Lombok generates accessors, equality, a builder and both
 * constructors from the fields. Reception status is stored as a plain string, and the nested enum
 * converts that string back into a typed value with a caller-chosen default.
 */
package com.eldanix.network.knowledge;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The unique index on snapshot_id makes the database reject a second row with the same
 * snapshot_id; the publisher index lists publisher_node_id first, then received_at.
 */
@Entity
@Table(
        name = "network_knowledge_snapshot",
        indexes = {
                @Index(name = "idx_network_knowledge_snapshot_wire", columnList = "snapshot_id", unique = true),
                @Index(name = "idx_network_knowledge_snapshot_publisher", columnList = "publisher_node_id, received_at")
        }
)
@lombok.Data
@lombok.Builder
@lombok.NoArgsConstructor
@lombok.AllArgsConstructor
public class KnowledgeSnapshot {
    // The UUID is written as 36-character text in a CHAR column rather than as binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "snapshot_id", length = 128)
    private String snapshotId;

    @Column(name = "publisher_node_id", length = 64)
    private String publisherNodeId;

    @Column(name = "network_scope", length = 128)
    private String networkScope;

    @Column(name = "epoch")
    private Long epoch;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "valid_until")
    private Date validUntil;

    @Column(name = "observed_until")
    private Date observedUntil;

    @Column(name = "summary_hash", length = 64)
    private String summaryHash;

    @Column(name = "signature", length = 1024)
    private String signature;

    // These TEXT columns hold whatever string the caller sets; nothing in this entity parses or
    // checks their structure.
    @Column(name = "node_card_refs", columnDefinition = "TEXT")
    private String nodeCardRefs;

    @Column(name = "presence_card_refs", columnDefinition = "TEXT")
    private String presenceCardRefs;

    @Column(name = "endpoint_observations", columnDefinition = "TEXT")
    private String endpointObservations;

    @Column(name = "helper_host_observations", columnDefinition = "TEXT")
    private String helperHostObservations;

    @Column(name = "relocation_notice_refs", columnDefinition = "TEXT")
    private String relocationNoticeRefs;

    @Column(name = "tombstone_notice_refs", columnDefinition = "TEXT")
    private String tombstoneNoticeRefs;

    @Column(name = "directory_host_refs", columnDefinition = "TEXT")
    private String directoryHostRefs;

    @Column(name = "source_summary", columnDefinition = "TEXT")
    private String sourceSummary;

    @Column(name = "freshness_score")
    private Integer freshnessScore;

    @Column(name = "received_at")
    private Date receivedAt;

    @Column(name = "publisher_trust", length = 32)
    private String publisherTrust;

    // Kept as a String, so any text can be stored here; read it through ReceptionStatus.parse to
    // get an enum value.
    @Column(name = "reception_status", length = 32)
    private String receptionStatus;

    @Column(name = "stale")
    private Boolean stale;

    public enum ReceptionStatus {
        ACCEPTED,
        STALE,
        REFUSED;

        /**
         * Null or blank input returns fallback; otherwise the trimmed text is compared
         * case-insensitively, so " stale " gives STALE and "pending" gives fallback.
         */
        public static ReceptionStatus parse(String raw, ReceptionStatus fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (ReceptionStatus value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
