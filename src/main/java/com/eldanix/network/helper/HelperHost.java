package com.eldanix.network.helper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Helper Host: infrastructure the data plane may use for Layers in transit.
 *
 * <p>Capabilities, endpoint hints, content constraints and retention are stored as text columns.
 * {@link #trustLevel}, {@link #hostKind} and {@link #status} are plain strings; the nested enums
 * parse them.
 */
@Entity
@Table(
        name = "network_helper_host",
        indexes = {
            @Index(name = "idx_network_helper_host_kind", columnList = "host_kind, status"),
            @Index(name = "idx_network_helper_host_node", columnList = "node_id")
        })
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HelperHost {

    // The UUID is stored as its 36-character text form, which fits the CHAR(36) column.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "helper_host_id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID helperHostId;

    // Indexed by idx_network_helper_host_node for node lookups.
    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** See {@link HostKind}. Free string. */
    @Column(name = "host_kind", length = 32)
    private String hostKind;

    @Column(name = "capabilities", length = 255)
    private String capabilities;

    @Column(name = "endpoint_hints", columnDefinition = "TEXT")
    private String endpointHints;

    /** See {@link TrustLevel}. Free string. */
    @Column(name = "trust_level", length = 16)
    private String trustLevel;

    @Column(name = "allowed_content_types", length = 512)
    private String allowedContentTypes;

    @Column(name = "allowed_classifications", length = 512)
    private String allowedClassifications;

    @Column(name = "retention_policy", length = 255)
    private String retentionPolicy;

    // A nullable wrapper, with no default applied here.
    @Column(name = "priority")
    private Integer priority;

    /** See {@link Status}. Free string. */
    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "last_probe_at")
    private Date lastProbeAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Known helper trust levels. Rank follows declared order.
     * An unrecognized value parses to the given fallback.
     */
    public enum TrustLevel {
        OWNED,
        ORG_TRUSTED,
        USER_TRUSTED,
        PUBLIC,
        UNKNOWN;

        /** Declaration order of the level. */
        public int rank() {
            // Ranks shift if constants are reordered or inserted, so compared or stored ranks
            // follow the current order: OWNED is 0, UNKNOWN is 4.
            return ordinal();
        }

        public static TrustLevel parse(String raw, TrustLevel fallback) {
            if (raw == null) {
                return fallback;
            }
            try {
                // Trimming and upper-casing with Locale.ROOT make " org_trusted " parse as
                // ORG_TRUSTED under any default locale. Blank or unknown text throws and falls
                // back.
                return TrustLevel.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** Known helper-host states. */
    public enum Status {
        ACTIVE,
        PAUSED,
        DISABLED;

        public static Status parse(String raw, Status fallback) {
            if (raw == null) {
                return fallback;
            }
            try {
                // Same lenient parsing as TrustLevel, so "paused" yields PAUSED.
                return Status.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** Known helper-host kinds (the column is a free string). */
    public enum HostKind {
        SAAS,
        SELF_HOSTED,
        RELAY,
        MAILBOX,
        RENDEZVOUS,
        SIGNALING,
        DIRECTORY,
        MIRROR;

        /**
         * Unlike the other enums there is no fallback. Null or unrecognized text returns null, so
         * callers must check for it.
         */
        public static HostKind parse(String raw) {
            if (raw == null) {
                return null;
            }
            try {
                return HostKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
