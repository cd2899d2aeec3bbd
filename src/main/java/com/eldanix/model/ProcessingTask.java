package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One conversion job for an attachment (preview, storyboard, proxy, HLS ladder), picked up by the
 * video worker. One row per attachment and type.
 */
@Getter
@Setter
@Entity
@Table(name = "processing_task")
public class ProcessingTask {
    /** No generator: the caller assigns the id before saving. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    @Enumerated(EnumType.STRING)
    private TaskTypeAtt type;

    @Enumerated(EnumType.STRING)
    private TaskStatusAtt status;

    @Column(columnDefinition = "TEXT")
    private String errorMessage;

    /** Attempts made by the worker so far; with nextAttemptAt set a retry is scheduled. */
    private Integer attempts;
    private Date nextAttemptAt;

    private Date createdAt;
    private Date updatedAt;
}
