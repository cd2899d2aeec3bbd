/*
 * Maps one row of meeting_activity_project_link, which ties a video to a thread. Each row holds a
 * required relation label, an optional strength and score, supporting finding ids, and review
 * metadata, and it can also point to the video's recording, analysis run and continuity run. Every
 * reference is a bare UUID column rather than a JPA association, so loading a row fetches none of
 * the referenced records and nothing cascades. Lombok generates only getters and setters, so
 * callers fill every field directly.
 */
package com.eldanix.model.projectcontinuity;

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

@Entity
@Table(name = "meeting_activity_project_link")
@Getter
@Setter
public class MeetingActivityProjectLink {

    /**
     * No generator is declared, so the caller must assign the UUID before persisting; it is stored
     * as 36-character text rather than binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "thread_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID threadId;

    @Column(name = "thread_network_id", length = 255)
    private String threadNetworkId;

    @Column(name = "relation", length = 32, nullable = false)
    private String relation;

    @Column(name = "strength", length = 16)
    private String strength;

    @Column(name = "relevance_score")
    private Double relevanceScore;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    /**
     * Holds the finding ids as a raw JSON string; the entity neither parses nor validates it.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    @Column(name = "link_status", length = 32, nullable = false)
    private String linkStatus;

    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reviewed_by", columnDefinition = "CHAR(36)")
    private UUID reviewedBy;

    @Column(name = "reviewed_at")
    private Date reviewedAt;

    @Column(name = "fingerprint", length = 64, nullable = false)
    private String fingerprint;

    /**
     * Nothing in this class sets the timestamps, so whoever saves the row must fill both and
     * refresh updatedAt on each change.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
