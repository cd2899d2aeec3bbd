/*
 * Persists one queued attachment download per server and attachment ID, tracking its status, byte
 * progress, retry timing, approval flags and resume data. The table enforces the one-row-per-pair
 * rule with a unique constraint and indexes the columns the queue filters and sorts on. Lombok
 * generates the accessors, constructors and builder, and the builder keeps the field defaults
 * shown here.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * The composite index leads with server_url, status and priority, then next_attempt_at, so
 * per-server lookups by state and priority can use it before applying the retry-time check.
 */
@Entity
@Table(
        name = "pending_attachment_downloads",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_pending_download_server_attachment", columnNames = {"server_url", "attachment_id"})
        },
        indexes = {
                @Index(name = "idx_pad_server_state_prio_next", columnList = "server_url,status,priority,next_attempt_at")
        }
)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PendingAttachmentDownload {

    // Stored by name rather than ordinal, so reordering these constants does not change what
    // existing rows mean, but renaming one does.
    public enum Status {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        COMPLETE,
        ERROR,
        CANCELED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The UUID is written as its 36-character text form in a fixed CHAR column rather than as
    // binary.
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    @Column(name = "file_name", length = 512)
    private String fileName;

    @Column(name = "target_path", length = 2048)
    private String targetPath;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    @Builder.Default
    private Status status = Status.QUEUED;

    @Column(name = "expected_bytes")
    private Long expectedBytes;

    // The Java initializer and the column default both start progress at zero, so rows made by the
    // builder and rows inserted without this column agree.
    @Column(name = "downloaded_bytes", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private long downloadedBytes = 0L;

    // Unless the builder is given a value, this is stamped when the object is created, not when
    // the row is saved.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    @Column(name = "updated_at")
    private Instant updatedAt;

    @Column(name = "last_attempt_at")
    private Instant lastAttemptAt;

    // A null value makes the row due at once in the repository's due query, and a future value
    // holds it back until that instant.
    @Column(name = "next_attempt_at")
    private Instant nextAttemptAt;

    @Column(name = "attempts", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private int attempts = 0;

    @Column(name = "last_error", length = 2048)
    private String lastError;

    @Column(name = "reason_code", length = 64)
    private String reasonCode;

    @Column(name = "pause_reason", length = 64)
    private String pauseReason;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "content_type", length = 128)
    private String contentType;

    @Column(name = "version_key", length = 64)
    private String versionKey;

    // Lower numbers are served first because the due query sorts priority ascending, so 0 runs
    // before 5.
    @Column(name = "priority", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private int priority = 0;

    @Column(name = "requires_approval", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean requiresApproval = false;

    @Column(name = "approval_reason", length = 2048)
    private String approvalReason;

    @Column(name = "resume_etag", length = 256)
    private String resumeEtag;
}
