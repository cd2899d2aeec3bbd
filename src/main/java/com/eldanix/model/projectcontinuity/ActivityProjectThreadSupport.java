/*
 * Maps one row of activity_project_thread_support, an entry attached to a thread id. It holds a
 * support type, up to four optional references (video, finding, frame, item), a quoted excerpt, a
 * note and a source label. Unlike the other entities in this package, it keeps only a creation
 * time and no update time.
 */
package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "activity_project_thread_support")
public class ActivityProjectThreadSupport {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "thread_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID threadId;

    @Column(name = "support_type", nullable = false, length = 32)
    private String supportType;

    /**
     * All four reference columns are nullable and the mapping does not tie them to supportType, so
     * a row may carry any combination of them, including none.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", columnDefinition = "CHAR(36)")
    private UUID findingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "frame_id", columnDefinition = "CHAR(36)")
    private UUID frameId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "quote", columnDefinition = "TEXT")
    private String quote;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    @Column(name = "source_label", nullable = false, length = 32)
    private String sourceLabel;

    /**
     * Required, and not set by this class, so it must be assigned before persisting.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
