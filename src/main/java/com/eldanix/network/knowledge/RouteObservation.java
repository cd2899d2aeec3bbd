/*
 * JPA entity for one row of the network_route_observation table: a report of how a target node
 * looked from an observer, with its status, latency, expiry, confidence and signature. Status and
 * source kind are stored as free text and read back through lenient enum parsers that fall back to
 * a caller-supplied default. isLive decides expiry against a caller-supplied clock, and the
 * composite target and expiry index matches the repository query that filters by target node and
 * expiry time.
 */
package com.eldanix.network.knowledge;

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
 * One reported reachability observation of a target node. Multiple observations
 * per target are normal.
 */
@Entity
@Table(name = "network_route_observation",
        indexes = {
                @Index(name = "idx_network_route_observation_wire", columnList = "observation_id", unique = true),
                @Index(name = "idx_network_route_observation_target", columnList = "target_node_id, expires_at")
        })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class RouteObservation {

    // No generator annotation is present, so the id must be assigned before persisting; it is
    // stored as 36-character text rather than binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // Backed by a unique index, so a second row with the same value is rejected by the database.
    @Column(name = "observation_id", length = 200)
    private String observationId;

    @Column(name = "observer_node_id", length = 64)
    private String observerNodeId;

    @Column(name = "target_node_id", length = 64)
    private String targetNodeId;

    @Column(name = "target_endpoint", length = 512)
    private String targetEndpoint;

    // Kept as raw text; read it through statusOrUnknown so unexpected or differently cased values
    // do not fail.
    @Column(name = "observed_status", length = 32)
    private String observedStatus;

    @Column(name = "latency_ms")
    private Long latencyMs;

    @Column(name = "failure_reason", length = 500)
    private String failureReason;

    @Column(name = "observed_at")
    private Date observedAt;

    // Null means the observation never expires; see isLive.
    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "confidence")
    private Integer confidence;

    @Column(name = "signature", length = 1024)
    private String signature;

    // Raw text; SourceKind.parse maps it to the enum with a fallback.
    @Column(name = "source_kind", length = 32)
    private String sourceKind;

    @Column(name = "source_snapshot_id", length = 128)
    private String sourceSnapshotId;

    @Column(name = "created_at")
    private Date createdAt;

    // Expiry is strict: with expiresAt at 10:00 and now at 10:00 the observation is not live,
    // while at 09:59 it is.
    public boolean isLive(java.util.Date now) {
        return expiresAt == null || expiresAt.after(now);
    }

    // Never returns null, because UNKNOWN is the fallback for null, blank or unrecognised text.
    public ObservedStatus statusOrUnknown() {
        return ObservedStatus.parse(observedStatus, ObservedStatus.UNKNOWN);
    }

    public enum ObservedStatus {
        ONLINE, DEGRADED, OFFLINE, UNKNOWN;

        /**
         * Input is trimmed and compared case-insensitively, so " online " gives ONLINE. Anything
         * unmatched returns the fallback, which may itself be null if the caller passes null.
         */
        public static ObservedStatus parse(String raw, ObservedStatus fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (ObservedStatus value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }

    public enum SourceKind {
        SNAPSHOT, CARD, DIRECT;

        /**
         * Same matching rules as ObservedStatus.parse: trimmed and case-insensitive, with the
         * fallback for anything else.
         */
        public static SourceKind parse(String raw, SourceKind fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (SourceKind value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
