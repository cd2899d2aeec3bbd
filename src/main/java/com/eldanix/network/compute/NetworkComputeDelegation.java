/*
 * A JPA entity that records one piece of work this installation sends to a neighbour for one local
 * video, and follows that work from request to result. The service writes the state as an enum
 * name and reads it back through stateOrPending. nextAttemptAt and attempts control when the
 * scheduled sweep next picks the row up. The first index covers state and next_attempt_at, the two
 * columns the due-row query filters on.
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
 * One unit of work an installation has decided to borrow from a neighbour, keyed to the local
 * video it belongs to.
 */
@Entity
@Getter
@Setter
@Table(name = "network_compute_delegation",
       indexes = {
               @Index(name = "idx_ncd_state_next", columnList = "state, next_attempt_at"),
               @Index(name = "idx_ncd_video", columnList = "video_id"),
               @Index(name = "idx_ncd_source", columnList = "source_attachment_id")
       })
public class NetworkComputeDelegation {

    // Stored as 36-character text. The service also copies it into requestKey when it creates the
    // row.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    @Column(name = "kind", length = 32)
    private String kind;

    // Holds a NetworkComputeDelegationState name such as PENDING, SUBMITTED, APPLIED or FAILED,
    // written by the service; read it through stateOrPending rather than parsing it directly.
    @Column(name = "state", length = 32)
    private String state;

    @Column(name = "language", length = 16)
    private String language;

    // Set once from the row id at creation and sent with every submission of this row, so it stays
    // the same across retries.
    @Column(name = "request_key", length = 128)
    private String requestKey;

    // Null until the neighbour accepts a submission; advance submits while it is null and polls
    // once it is set.
    @Column(name = "remote_job_id", length = 64)
    private String remoteJobId;

    // Counts failed steps for the retry limit. A successful submission resets it to 0, so polling
    // gets its own budget.
    @Column(name = "attempts")
    private Integer attempts;

    // Null means the row is due at once while PENDING or SUBMITTED; terminal transitions clear it.
    @Column(name = "next_attempt_at")
    private Date nextAttemptAt;

    @Column(name = "last_error_code", length = 64)
    private String lastErrorCode;

    // The service truncates messages to 2000 characters before storing them, so they fit this 2048
    // column.
    @Column(name = "last_error_message", length = 2048)
    private String lastErrorMessage;

    @Column(name = "result_json", columnDefinition = "TEXT")
    private String resultJson;

    @Column(name = "segments_applied")
    private Integer segmentsApplied;

    @Column(name = "submitted_at")
    private Date submittedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "applied_at")
    private Date appliedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Null and unrecognised names both read as PENDING; for example a stored value of "DONE" makes
    // valueOf throw and yields PENDING.
    public NetworkComputeDelegationState stateOrPending() {
        if (state == null) return NetworkComputeDelegationState.PENDING;
        try {
            return NetworkComputeDelegationState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return NetworkComputeDelegationState.PENDING;
        }
    }

    // Null reads as 0, so the first failure in retryOrGiveUp becomes attempt 1.
    public int attemptsOrZero() {
        return attempts == null ? 0 : attempts;
    }
}
