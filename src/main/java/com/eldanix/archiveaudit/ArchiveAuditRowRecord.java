/*
 * JPA entity for one audited file of an archive audit job, stored in archive_audit_rows; a job's
 * rows share jobId and are ordered by rowIndex, UUIDs are kept as 36-character text, and
 * list-valued fields are held as single TEXT strings.
 */
package com.eldanix.archiveaudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One persisted row of an archive audit job. List-valued fields
 * (categories, transitionWarnings) are stored as serialised TEXT.
 */
@Entity
@Table(name = "archive_audit_rows")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ArchiveAuditRowRecord {

    /**
     * Builder.Default keeps this random UUID for builder-made rows, which would otherwise get a
     * null id; the no-argument constructor also applies the initializer.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "job_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID jobId;

    /**
     * Position of the row within its job; reads sort on it ascending.
     */
    @Column(name = "row_index", nullable = false)
    private int rowIndex;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    @Column(name = "file_name", columnDefinition = "TEXT")
    private String fileName;

    @Column(name = "link", columnDefinition = "TEXT")
    private String link;

    /**
     * Required and capped at 16 characters, so longer level names will not fit.
     */
    @Column(name = "risk_level", length = 16, nullable = false)
    private String riskLevel;

    /**
     * Holds the whole category list as one string, not as a List.
     */
    @Column(name = "categories", columnDefinition = "TEXT")
    private String categories;

    @Column(name = "antivirus_verdict", length = 32)
    private String antivirusVerdict;

    @Column(name = "antivirus_engine", length = 255)
    private String antivirusEngine;

    @Column(name = "transition_warnings", columnDefinition = "TEXT")
    private String transitionWarnings;
}
