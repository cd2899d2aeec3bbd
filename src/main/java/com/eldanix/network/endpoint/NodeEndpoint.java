package com.eldanix.network.endpoint;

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
 * One door of a node ({@code network_node_endpoint}).
 *
 * <p>A reachability HINT, not a name for the machine. A node may answer somewhere else
 * tomorrow; this row records where it answers now.
 */
@Entity
@Table(name = "network_node_endpoint",
        indexes = @Index(name = "idx_network_node_endpoint_node", columnList = "node_id, priority"))
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodeEndpoint {

    /** What kind of door this is. */
    public enum EndpointKind {
        HTTPS, WS, LIVEKIT, RELAY, DIRECT, LAN;

        /**
         * This never throws. Null, blank or unrecognised text returns the fallback. Matching
         * ignores case and surrounding spaces, so " https " gives HTTPS.
         */
        public static EndpointKind parse(String raw, EndpointKind fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (EndpointKind value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }

    /** Latest observed reachability. */
    public enum EndpointStatus {
        ONLINE, DEGRADED, OFFLINE, UNKNOWN;

        /**
         * The rules are the same as for EndpointKind.parse: it never throws, and null, blank or
         * unknown text gives the fallback.
         */
        public static EndpointStatus parse(String raw, EndpointStatus fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (EndpointStatus value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }

    /**
     * The UUID is stored as text in its canonical 36-character form, which is 32 hex digits plus 4
     * hyphens.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /**
     * Together with priority this forms the index that serves the repository's live-doors query
     * ordered by priority.
     */
    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** One of {@link EndpointKind}, stored as text. */
    @Column(name = "endpoint_kind", length = 32)
    private String endpointKind;

    @Column(name = "url", length = 512)
    private String url;

    @Column(name = "host", length = 255)
    private String host;

    @Column(name = "ip_hint", length = 64)
    private String ipHint;

    /**
     * Lower values come first in the live-door listing.
     */
    @Column(name = "priority")
    private Integer priority;

    /** One of {@link EndpointStatus}, stored as text. */
    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "last_successful_probe_at")
    private Date lastSuccessfulProbeAt;

    @Column(name = "last_failed_probe_at")
    private Date lastFailedProbeAt;

    @Column(name = "failure_reason", length = 500)
    private String failureReason;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /** Set when the door is retired; null = live. */
    @Column(name = "retired_at")
    private Date retiredAt;

    /**
     * A missing or unrecognised stored status reads as UNKNOWN instead of failing.
     */
    public EndpointStatus statusOrUnknown() {
        return EndpointStatus.parse(status, EndpointStatus.UNKNOWN);
    }
}
