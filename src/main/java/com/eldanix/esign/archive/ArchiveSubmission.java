/*
 * JPA entity for one row of attachment_archive_submissions, with Lombok generating its accessors,
 * constructors and builder. Builder defaults fill the id and submission time. The indexes on
 * attachment_id and container_id back the repository's two lookups. The status column keeps the
 * archive's raw integer code, which ArchiveStatus.of resolves, giving UNKNOWN for a null or
 * unrecognised code.
 */
package com.eldanix.esign.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One handover of an attachment to the remote Archive. An attachment can have
 * several submissions, each with its own container.
 */
@Entity
@Table(name = "attachment_archive_submissions", indexes = {
        @Index(name = "idx_archive_submissions_attachment",
                columnList = "attachment_id"),
        @Index(name = "idx_archive_submissions_container",
                columnList = "container_id")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArchiveSubmission {

    // A random UUID is assigned both by the field initializer and by the builder default, so new
    // rows never need an explicit id. It is stored as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    // Many rows may share this value, so the repository returns at most the 20 newest submissions
    // by submittedAt.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    // No unique constraint is declared here, so the lookup by attachment and container returns the
    // first matching row.
    @Column(name = "container_id", length = 64, nullable = false)
    private String containerId;

    @Column(name = "container_name", length = 255)
    private String containerName;

    @Column(name = "storage_id")
    private Integer storageId;

    @Column(name = "is_thumbprint", length = 64)
    private String isThumbprint;

    @Column(name = "signature_ids", length = 1024)
    private String signatureIds;

    // Sized for hex text: a 32-byte SHA-256 digest takes 64 hex characters.
    @Column(name = "file_sha256", length = 64)
    private String fileSha256;

    @Column(name = "file_size")
    private Long fileSize;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    // Taken from the JVM clock when the object is built, not from the database.
    @Builder.Default
    @Column(name = "submitted_at", nullable = false)
    private Instant submittedAt = Instant.now();

    /** Latest business status (see {@link ArchiveStatus}). */
    @Column(name = "status")
    private Integer status;

    /** When {@link #status} was last read. */
    @Column(name = "status_checked_at")
    private Instant statusCheckedAt;

    // Kept as text of up to 40 characters and not parsed in this entity.
    @Column(name = "signature_update_date", length = 40)
    private String signatureUpdateDate;

    /** The archive's stated retention deadline. */
    @Column(name = "archive_until_date", length = 40)
    private String archiveUntilDate;

    @Column(name = "save_type", length = 16)
    private String saveType;
}
