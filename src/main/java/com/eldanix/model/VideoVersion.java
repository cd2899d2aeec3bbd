/*
 * Maps one revision of a video to the video_version table, tying a video id to an attachment id
 * and keeping its upload byte counts, pipeline mode, state, error fields and timestamps. Every
 * UUID is stored as 36-character text.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "video_version")
public class VideoVersion {

    /**
     * No generator is declared, so the id must be assigned before the entity is persisted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    /**
     * revisionNumber, active and cancelled use wrapper types but their columns are NOT NULL, so
     * each must be set before a row is inserted.
     */
    @Column(nullable = false)
    private Long revisionNumber;

    @Column(nullable = false)
    private Boolean active;

    @Column(nullable = false)
    private Boolean cancelled;

    private String originalFileName;

    private String contentType;

    private String ext;

    private Long bytesTotal;

    private Long bytesReceived;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadStartedAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadUpdatedAt;

    /**
     * Enums are stored by constant name, so renaming a constant leaves rows holding the old name
     * unmappable.
     */
    @Enumerated(EnumType.STRING)
    private VideoPipelineMode pipelineMode;

    @Enumerated(EnumType.STRING)
    private VideoState state;

    private String errorCode;

    private String errorMessage;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date activatedAt;
}
