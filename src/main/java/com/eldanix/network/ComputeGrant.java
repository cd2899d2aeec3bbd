/*
 * JPA entity for one row of the compute_grant table: a grant of compute to a grantee node, with a
 * token hash, daily and concurrency limits, a lifecycle status and usage counters. Lombok
 * generates the accessors, equals/hashCode, both constructors and the builder. The helper methods
 * read nullable columns with defaults: status falls back to ACTIVE and the usage counters fall
 * back to zero. The indexes support lookups by token hash, by status ordered by issue time, and by
 * grantee node with status.
 */
package com.eldanix.network;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(
        name = "compute_grant",
        indexes = {
                @Index(name = "idx_compute_grant_token", columnList = "token_hash"),
                @Index(name = "idx_compute_grant_status", columnList = "status, issued_at"),
                @Index(name = "idx_compute_grant_node", columnList = "grantee_node_id, status")
        }
)
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class ComputeGrant {

    // The UUID is stored as its 36-character text form through the CHAR type code, not as binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "request_id", columnDefinition = "CHAR(36)")
    private UUID requestId;

    @Column(name = "grantee_node_id", length = 64)
    private String granteeNodeId;

    @Column(name = "grantee_name", length = 255)
    private String granteeName;

    @Column(name = "grantee_public_key", length = 512)
    private String granteePublicKey;

    @Column(name = "allowed", length = 255)
    private String allowed;

    @Column(name = "token_hash", length = 64)
    private String tokenHash;

    @Column(name = "token_fingerprint", length = 32)
    private String tokenFingerprint;

    @Column(name = "max_jobs_per_day")
    private Integer maxJobsPerDay;

    @Column(name = "max_minutes_per_day")
    private Long maxMinutesPerDay;

    @Column(name = "max_concurrent_jobs")
    private Integer maxConcurrentJobs;

    @Column(name = "issued_at")
    private Date issuedAt;

    @Column(name = "issued_by", length = 255)
    private String issuedBy;

    @Column(name = "expires_at")
    private Date expiresAt;

    // Kept as a plain string rather than an enum column, so any text can be stored here; read it
    // through statusOrActive.
    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "revoked_at")
    private Date revokedAt;

    @Column(name = "revoked_by", length = 255)
    private String revokedBy;

    @Column(name = "revoke_reason", length = 1000)
    private String revokeReason;

    @Column(name = "used_jobs_total")
    private Long usedJobsTotal;

    @Column(name = "used_seconds_total")
    private Long usedSecondsTotal;

    @Column(name = "usage_day")
    private LocalDate usageDay;

    @Column(name = "used_jobs_today")
    private Long usedJobsToday;

    @Column(name = "used_seconds_today")
    private Long usedSecondsToday;

    @Column(name = "last_used_at")
    private Date lastUsedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Null, or any string that is not exactly an enum name, yields ACTIVE. valueOf is
    // case-sensitive, so a stored "revoked" or "" counts as ACTIVE, not REVOKED.
    public Status statusOrActive() {
        if (status == null) {
            return Status.ACTIVE;
        }
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException ignored) {
            return Status.ACTIVE;
        }
    }

    // The counter columns are boxed and may be null. Unboxing null would throw
    // NullPointerException, so these helpers return 0 instead.
    public long usedJobsTotalOrZero() {
        return usedJobsTotal == null ? 0L : usedJobsTotal;
    }

    public long usedSecondsTotalOrZero() {
        return usedSecondsTotal == null ? 0L : usedSecondsTotal;
    }

    public long usedJobsTodayOrZero() {
        return usedJobsToday == null ? 0L : usedJobsToday;
    }

    public long usedSecondsTodayOrZero() {
        return usedSecondsToday == null ? 0L : usedSecondsToday;
    }

    // Constant names must match the stored status strings exactly, or statusOrActive treats the
    // row as ACTIVE.
    public enum Status {
        ACTIVE,
        REVOKED,
        EXPIRED
    }
}
