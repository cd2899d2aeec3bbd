package com.eldanix.model.poster;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Meeting Poster — links a source portrait attachment of a meeting
 * recording to the generated poster attachment.
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_posters",
        indexes = {
                @Index(name = "idx_meeting_poster_source", columnList = "source_attachment_id"),
                @Index(name = "idx_meeting_poster_attachment", columnList = "attachment_id")
        })
public class MeetingPoster {

    // Both attachment columns are indexed, so a poster can be found from its source or its
    // generated attachment. The id is assigned at construction.
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /** The attachment the poster was generated from. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    // The only nullable link on a poster. Source and generated attachment ids are both required.
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    /** The generated poster attachment. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    /** Number of faces on the poster. */
    @Column(name = "face_count")
    private Integer faceCount;

    // Defaults to the construction time of the object, not the insert time.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
