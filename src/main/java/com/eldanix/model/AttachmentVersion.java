/*
 * Maps one row of attachment_versions through JPA: a numbered version of an attachment with where
 * its bytes are stored, its name, size and SHA-256 digest, who created it and when, and the result
 * of scanning it. The attachment is referenced by a plain UUID column rather than a mapped
 * relation.
 */
package com.eldanix.model;

import com.eldanix.scan.AttachmentScanState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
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

@Entity
@Table(name = "attachment_versions")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AttachmentVersion {

    /**
     * The builder fills in a random UUID unless one is given, so a built version has an id before
     * it is persisted; like the other CHAR-typed UUID columns, it is stored as text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false)
    private UUID attachmentId;

    @Column(name = "version_number", nullable = false)
    private long versionNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "storage_type", nullable = false)
    private FileStorageType storageType;

    @Column(name = "storage_path", columnDefinition = "TEXT")
    private String storagePath;

    @Column(name = "file_name", nullable = false, columnDefinition = "TEXT")
    private String fileName;

    @Column(name = "file_size", nullable = false)
    private long fileSize;

    /**
     * Sixty-four characters fits a SHA-256 digest written in hex.
     */
    @Column(nullable = false, length = 64)
    private String sha256;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by")
    private UUID createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    // Scan result.
    @Enumerated(EnumType.STRING)
    @Column(name = "scan_state", nullable = false)
    private AttachmentScanState scanState;

    /**
     * Engine, threat and scan time are nullable, so a version can be saved with only its scan
     * state set; the state itself has no default and must be set before saving.
     */
    @Column(name = "scan_engine", columnDefinition = "TEXT")
    private String scanEngine;

    @Column(name = "scan_threat", columnDefinition = "TEXT")
    private String scanThreat;

    @Column(name = "scanned_at")
    private Instant scannedAt;
}
