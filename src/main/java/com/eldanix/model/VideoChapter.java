/*
 * Stores one chapter marker for a video's source attachment in video_chapter, with its position,
 * start time in seconds, title and a short source label.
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
@Table(name = "video_chapter")
public class VideoChapter {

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

    /**
     * The mapping does not make idx unique per sourceAttachmentId, so chapter order rests on the
     * values written.
     */
    @Column(nullable = false)
    @Getter
    @Setter
    private int idx;

    @Column(nullable = false)
    @Getter
    @Setter
    private double startSec;

    /**
     * Titles longer than 256 characters do not fit this non-null column.
     */
    @Column(length = 256, nullable = false)
    @Getter
    @Setter
    private String title;

    @Column(length = 16)
    @Getter
    @Setter
    private String source;

    @Getter
    @Setter
    private Date createdAt;

    @Getter
    @Setter
    private Date updatedAt;
}
