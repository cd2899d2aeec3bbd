/*
 * Stores one subtitle track for a source attachment in video_subtitle_track with its language,
 * label, kind, format and full text payload, plus flags for default and disabled.
 */
package com.eldanix.model;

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

@Entity
@Table(name = "video_subtitle_track")
public class VideoSubtitleTrack {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Getter
    @Setter
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Getter
    @Setter
    private UUID sourceAttachmentId;

    @Column(length = 16)
    @Getter
    @Setter
    private String lang;

    @Column(length = 128)
    @Getter
    @Setter
    private String label;

    @Column(length = 32)
    @Getter
    @Setter
    private String kind;

    /**
     * For a boolean field named isDefault, Lombok generates isDefault() and setDefault(); the
     * primitive starts as false and the column is non-null.
     */
    @Getter
    @Setter
    @Column(name = "isdefault", nullable = false)
    private boolean isDefault;

    @Getter
    @Setter
    @Column(name = "is_disabled", nullable = false)
    private boolean isDisabled;

    @Column(length = 8)
    @Getter
    @Setter
    private String format;

    /**
     * Mapped as TEXT through LONGVARCHAR, so the whole track body is held in one column beyond
     * ordinary varchar lengths.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(columnDefinition = "TEXT")
    @Getter
    @Setter
    private String payload;

    @Getter
    @Setter
    private Date createdAt;

    @Getter
    @Setter
    private Date updatedAt;
}
