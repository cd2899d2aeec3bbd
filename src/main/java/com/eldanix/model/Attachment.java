/*
 * Maps one stored file to the attachments table. It holds what was uploaded (name, content type,
 * size), where the bytes live (storage type, path, file names), a parent given as a kind plus an
 * id, the owner, and the fields of the latest scan. Rows are soft-deleted through the deleted flag
 * and deletedAt. Lombok generates accessors, both constructors and a builder; only the builder
 * applies the @Builder.Default values.
 */
package com.eldanix.model;

import com.eldanix.scan.AttachmentScanState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "attachments")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Attachment {

    /**
     * The UUID is stored as 36 characters of text rather than binary, because of the CHAR JDBC
     * type. The builder gives a fresh random id unless id(...) is called. The all-args constructor
     * stores whatever id it is passed.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(columnDefinition = "TEXT")
    private String originalFileName;

    private String contentType;

    /**
     * A primitive long, so the Java side can never hold null; an unset size is 0.
     */
    @Column(name = "file_size", nullable = false)
    private long fileSize;

    /**
     * Stored by constant name, so renaming a FileStorageType constant orphans existing rows, while
     * reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "storage_type")
    private FileStorageType storageType;

    @Column(columnDefinition = "TEXT")
    private String storagePath;

    @Column(name = "file_name", columnDefinition = "TEXT")
    private String fileName;

    @Column(columnDefinition = "TEXT")
    private String trashFileName;

    /**
     * Kind of the parent as a ParentType name, e.g. "FOLDER" or "CHATMESSAGE".
     */
    @Column(length = 32)
    private String parentType;

    /**
     * A plain id with no mapped relationship; which table it points into depends on parentType.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID ownerId;

    /**
     * Boxed, so null means no duration was set.
     */
    private Long durationMs;

    @Enumerated(EnumType.STRING)
    @Column(name = "scan_state")
    private AttachmentScanState scanState;

    @Column(name = "scan_engine", columnDefinition = "TEXT")
    private String scanEngine;

    @Column(name = "scan_threat", columnDefinition = "TEXT")
    private String scanThreat;

    /**
     * scannedAt and scanStartedAt are Instants, while createdAt and updatedAt use Date.
     */
    @Column(name = "scanned_at")
    private Instant scannedAt;

    @Column(name = "scan_started_at")
    private Instant scanStartedAt;

    /**
     * Hibernate leaves this column out of UPDATE statements, so changing createdAt after the
     * insert is never written.
     */
    @Column(updatable = false)
    private Date createdAt;

    private Date updatedAt;

    private Long version;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is non-null, so the epoch stands in while the row is not deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);
}
