/*
 * JPA entity for one compute job requested by another node: who asked for it, which media it
 * covers, its scheduling and claim fields, its result or error, and its lifecycle and purge
 * timestamps. The indexes pair state with next_attempt_at and with lease_until, and also cover
 * per-node history, grant, purge time and source attachment. Several counters and the state are
 * nullable columns, and the helper methods at the end read them with defaults.
 */
package com.eldanix.network.compute;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A compute job requested by another node.
 */
@Entity
@Table(name = "network_compute_job", indexes = {
        @Index(name = "idx_ncj_state_next", columnList = "state, next_attempt_at"),
        @Index(name = "idx_ncj_state_lease", columnList = "state, lease_until"),
        @Index(name = "idx_ncj_node", columnList = "node_id, created_at"),
        @Index(name = "idx_ncj_grant", columnList = "grant_id"),
        @Index(name = "idx_ncj_purge", columnList = "source_purge_at"),
        @Index(name = "idx_ncj_source", columnList = "source_attachment_id")
})
@Getter
@Setter
public class NetworkComputeJob {

    // Each UUID column here is stored as its 36-character text form through the CHAR JDBC type,
    // not as binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "grant_id", columnDefinition = "CHAR(36)")
    private UUID grantId;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "node_name", length = 255)
    private String nodeName;

    /** Fingerprint of the access token used. */
    @Column(name = "token_fingerprint", length = 32)
    private String tokenFingerprint;

    // A free string; the executor compares it with "DIARIZATION" and "MEETING_ANALYSIS", and any
    // other value is run as plain transcription.
    @Column(name = "kind", length = 32)
    private String kind;

    /** Name of a {@link NetworkComputeJobState}. */
    @Column(name = "state", length = 32)
    private String state;

    @Column(name = "language", length = 16)
    private String language;

    /** The requesting node's own key for this job. */
    @Column(name = "request_key", length = 128)
    private String requestKey;

    /** The attachment the request was made for, if any; portraits are built for it. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    /** The video row holding the stored media. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @Column(name = "media_file_name", length = 512)
    private String mediaFileName;

    @Column(name = "media_content_type", length = 255)
    private String mediaContentType;

    @Column(name = "media_bytes")
    private Long mediaBytes;

    // Nullable, so read it through attemptsOrZero.
    @Column(name = "attempts")
    private Integer attempts;

    @Column(name = "next_attempt_at")
    private Date nextAttemptAt;

    // Indexed together with state, matching the state and lease_until index declared on the table.
    @Column(name = "lease_until")
    private Date leaseUntil;

    @Column(name = "claim_token", length = 64)
    private String claimToken;

    /** The rendered meeting model. */
    @Column(name = "result_json", columnDefinition = "TEXT")
    private String resultJson;

    @Column(name = "audio_seconds")
    private Long audioSeconds;

    @Column(name = "error_code", length = 64)
    private String errorCode;

    @Column(name = "error_message", length = 2048)
    private String errorMessage;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "result_delivered_at")
    private Date resultDeliveredAt;

    @Column(name = "source_purge_at")
    private Date sourcePurgeAt;

    @Column(name = "source_purged_at")
    private Date sourcePurgedAt;

    @Column(name = "result_purge_at")
    private Date resultPurgeAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // A null state and a name that matches no constant both read as QUEUED; valueOf is
    // case-sensitive, so "queued" in lowercase also falls back to QUEUED.
    public NetworkComputeJobState stateOrQueued() {
        if (state == null) {
            return NetworkComputeJobState.QUEUED;
        }
        try {
            return NetworkComputeJobState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return NetworkComputeJobState.QUEUED;
        }
    }

    // These helpers map a null wrapper to 0, so arithmetic on them cannot fail with a
    // NullPointerException from unboxing.
    public int attemptsOrZero() {
        return attempts == null ? 0 : attempts;
    }

    public long audioSecondsOrZero() {
        return audioSeconds == null ? 0L : audioSeconds;
    }

    public long mediaBytesOrZero() {
        return mediaBytes == null ? 0L : mediaBytes;
    }
}
