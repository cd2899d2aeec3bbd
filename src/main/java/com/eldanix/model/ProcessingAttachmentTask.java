/*
 * A queued unit of work against one attachment, holding its task type, current status and any
 * error text. It has no lifecycle hooks or defaults, so whoever creates or updates a row must set
 * the id and both timestamps.
 */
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

@Getter
@Setter
@Entity
@Table(name = "processing_attachment_task")
public class ProcessingAttachmentTask {
    /**
     * No generator is declared, so the id must be assigned before persisting.
     */
    @Id
	@JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    /**
     * Type and status are stored by constant name, so renaming a constant orphans rows that hold
     * the old name.
     */
    @Enumerated(EnumType.STRING)
    private TaskTypeAtt type;

    @Enumerated(EnumType.STRING)
    private TaskStatusAtt status;

    private String errorMessage;

    private Date createdAt;
    private Date updatedAt;
}
