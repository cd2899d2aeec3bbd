/*
 * Maps a table row that records one attachment waiting to be uploaded to one server, identified by
 * the pair of server URL and attachment id. The row holds status, attempt count, timestamps and
 * last error, and the repository's queries select rows by server, status and next attempt time.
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
import org.hibernate.type.SqlTypes;

/**
 * The unique constraint allows at most one row per server and attachment. The index follows the
 * column order that the repository's due-row queries filter on.
 */
@Entity
@Table(
        name = "pending_attachment_uploads",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_pending_upload_server_attachment",
                        columnNames = {"server_url", "attachment_id"})
        },
        indexes = {
                @Index(name = "idx_pau_server_status_next",
                        columnList = "server_url,status,next_attempt_at")
        }
)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PendingAttachmentUpload {

    public enum Status {
        PENDING, IN_PROGRESS, FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Stored as 36-character text rather than as a binary UUID column.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    @Builder.Default
    private Status status = Status.PENDING;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    @Column(name = "updated_at")
    private Instant updatedAt;

    @Column(name = "last_attempt_at")
    private Instant lastAttemptAt;

    // A null value counts as due at once in findDue and countDue.
    @Column(name = "next_attempt_at")
    private Instant nextAttemptAt;

    // Both the builder and the column default start the count at zero.
    @Column(name = "attempts", nullable = false)
    @Builder.Default
    @ColumnDefault("0")
    private int attempts = 0;

    @Column(name = "last_error", length = 2048)
    private String lastError;
}
