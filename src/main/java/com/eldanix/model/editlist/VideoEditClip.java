/*
 * Maps one clip of a video's edit list to video_edit_clips. A clip is a millisecond range of the
 * video with a kind, a processing state and a title. It also records the attachment and file URL
 * of its output, a failure reason, a deleted flag and creator bookkeeping. Lombok generates
 * accessors, a builder and constructors.
 */
package com.eldanix.model.editlist;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A clip cut from a video in its edit list, rendered into its own file.
 */
@Entity
@Table(name = "video_edit_clips")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VideoEditClip {

    /**
     * Builder-created clips get a fresh random UUID unless one is set. It is stored as
     * 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @Enumerated(EnumType.STRING)
    @Column(name = "kind", length = 16)
    private VideoEditClipKind kind;

    @Enumerated(EnumType.STRING)
    @Column(name = "state", length = 16)
    private VideoEditClipState state;

    @Column(name = "title", length = 255)
    private String title;

    /**
     * Both offsets are primitive longs, so an unset value is 0, never null. The entity itself
     * enforces no ordering between start and end.
     */
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms", nullable = false)
    private long endMs;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Column(name = "file_url", length = 1024)
    private String fileUrl;

    /**
     * The failure reason is unbounded text, unlike the length-limited title and URL.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "failure_reason", columnDefinition = "TEXT")
    private String failureReason;

    /**
     * This flag is primitive, so a new instance starts as false and the column never holds null.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
