/*
 * Records one uploaded video in video_asset: its source attachment, owner and parent, how many
 * bytes have arrived, its pipeline mode and state, an optional cover preview and error details.
 * Every field has a Lombok getter and setter, and JPA uses the implicit no-argument constructor.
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

@Entity
@Table(name = "video_asset")
public class VideoAsset {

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

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Getter
    @Setter
    private UUID ownerId;

    /**
     * parentType carries no constraint, so parentId alone does not tell which kind of record it
     * points to.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Getter
    @Setter
    private UUID parentId;

    @Getter
    @Setter
    private String parentType;

    @Getter
    @Setter
    private String originalFileName;

    @Getter
    @Setter
    private String contentType;

    @Getter
    @Setter
    private String ext;

    /**
     * Primitive longs start at 0, so a new asset reads as 0 of 0 bytes until both are set.
     */
    @Getter
    @Setter
    private long bytesTotal;

    @Getter
    @Setter
    private long bytesReceived;

    @Getter
    @Setter
    private Date uploadStartedAt;

    @Getter
    @Setter
    private Date uploadUpdatedAt;

    /**
     * Stored by constant name, so reordering enum constants is harmless but renaming one leaves
     * existing rows unreadable.
     */
    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private VideoPipelineMode pipelineMode;

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private VideoState state;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Getter
    @Setter
    private UUID coverPreviewId;

    /**
     * Boxed Booleans can be null as well as true or false, so callers must handle an unset flag.
     */
    @Getter
    @Setter
    private Boolean chaptersDisabled;

    @Getter
    @Setter
    private Boolean autogenDisabled;

    @Getter
    @Setter
    private String errorCode;

    @Getter
    @Setter
    @Column(length = 2048)
    private String errorMessage;

    @Getter
    @Setter
    private Date createdAt;

    @Getter
    @Setter
    private Date updatedAt;
}
