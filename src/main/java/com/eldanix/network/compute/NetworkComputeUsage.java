package com.eldanix.network.compute;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Daily usage counters for work this installation did for a neighbouring
 * node, per kind of work.
 */
@Getter
@Setter
@Entity
@Table(name = "network_compute_usage", indexes = {
        @Index(name = "idx_ncu_node_day", columnList = "node_id, usage_day"),
        @Index(name = "idx_ncu_day", columnList = "usage_day"),
        @Index(name = "idx_ncu_slot", columnList = "node_id, kind, usage_day")
})
public class NetworkComputeUsage {

    // Each row is one slot: one node, one kind of work, one day. Counters for a slot are found
    // with findFirstByNodeIdAndKindAndUsageDayOrderByCreatedAtAsc, which the idx_ncu_slot index
    // serves.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "node_name", length = 255)
    private String nodeName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "grant_id", columnDefinition = "CHAR(36)")
    private UUID grantId;

    /** The kind of work counted in this row. */
    @Column(name = "kind", length = 32)
    private String kind;

    @Column(name = "usage_day")
    private LocalDate usageDay;

    // The counters are nullable. Read them through the OrZero accessors so a missing count is
    // treated as 0.
    @Column(name = "jobs_succeeded")
    private Long jobsSucceeded;

    @Column(name = "jobs_failed")
    private Long jobsFailed;

    @Column(name = "audio_seconds")
    private Long audioSeconds;

    @Column(name = "media_bytes")
    private Long mediaBytes;

    // firstAt and lastAt are timestamps within the row's usage day, while usageDay is a date
    // without time.
    @Column(name = "first_at")
    private Date firstAt;

    @Column(name = "last_at")
    private Date lastAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    public long jobsSucceededOrZero() {
        return jobsSucceeded == null ? 0L : jobsSucceeded;
    }

    public long jobsFailedOrZero() {
        return jobsFailed == null ? 0L : jobsFailed;
    }

    public long audioSecondsOrZero() {
        return audioSeconds == null ? 0L : audioSeconds;
    }

    public long mediaBytesOrZero() {
        return mediaBytes == null ? 0L : mediaBytes;
    }
}
