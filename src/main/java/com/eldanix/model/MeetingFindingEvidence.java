/*
 * Maps evidence rows to a finding through findingId, a plain UUID column with no JPA association,
 * so the caller must load the finding and its evidence. A span can be given by
 * transcriptSegmentId, by a start and end segment and ordinal range, and by times and a quote, all
 * of them nullable. verificationStatus, similarity and rejectionReason store a check result for
 * the span.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Join rows binding a MeetingFinding to transcript evidence spans,
 * ordered by evidenceOrder.
 */
@Entity
@Table(name = "meeting_finding_evidence")
@Getter
@Setter
public class MeetingFindingEvidence {
    /**
     * Assigned by the caller, since no generator is declared.
     */
    @Id
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID id;

    @Column(name = "finding_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID findingId;

    @Column(name = "transcript_segment_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID transcriptSegmentId;

    /**
     * Primitive int, so an unset order reads 0 rather than null; this mapping does not make it
     * unique per finding.
     */
    @Column(name = "evidence_order", nullable = false)
    private int evidenceOrder;

    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @Column(length = 2000)
    private String quote;

    @Column(name = "start_segment_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID startSegmentId;

    @Column(name = "end_segment_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID endSegmentId;

    /**
     * Nullable ordinals that pair with startSegmentId and endSegmentId; nothing here requires
     * start to be at most end.
     */
    @Column(name = "start_ordinal")
    private Integer startOrdinal;

    @Column(name = "end_ordinal")
    private Integer endOrdinal;

    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    /**
     * Nullable score with no declared range.
     */
    private Double similarity;

    @Column(name = "rejection_reason", length = 128)
    private String rejectionReason;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
