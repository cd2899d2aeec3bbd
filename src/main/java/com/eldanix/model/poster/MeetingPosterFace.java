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
 * Meeting Poster — one face slot on a generated poster, produced either
 * from a meeting recording portrait or from an account avatar.
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_poster_faces",
        indexes = {
                @Index(name = "idx_meeting_poster_face_poster", columnList = "poster_id"),
                @Index(name = "idx_meeting_poster_face_source", columnList = "source_attachment_id"),
                @Index(name = "idx_meeting_poster_face_person", columnList = "person_id")
        })
public class MeetingPosterFace {

    /** Face taken from a meeting recording portrait. */
    public static final String SOURCE_RECORDING_PORTRAIT = "MEETING_RECORDING";
    /** Face taken from an account avatar. */
    public static final String SOURCE_ACCOUNT_AVATAR = "ACCOUNT_AVATAR";

    // The stored face_source value for recording portraits is the string "MEETING_RECORDING", not
    // the constant's name. Queries must use the constant. The id is generated at construction.
    // Poster, source attachment and person are each indexed.
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /** The poster this face slot belongs to. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "poster_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID posterId;

    /** The attachment the face was taken from. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    /** The person the slot's face is bound to, if any. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "person_id", columnDefinition = "CHAR(36)")
    private UUID personId;

    // Both userId and personId are optional. No rule in this class ties either one to the face
    // source.
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    /** Producer kind — {@link #SOURCE_RECORDING_PORTRAIT} or {@link #SOURCE_ACCOUNT_AVATAR}. */
    @Column(name = "face_source", length = 32, nullable = false)
    private String faceSource = SOURCE_RECORDING_PORTRAIT;

    // Both attachment ids are required. The slot below is a primitive int, so a face whose slot is
    // never set is saved as 0 instead of failing the not-null check.
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    /** Position of the face slot on the poster. */
    @Column(name = "slot", nullable = false)
    private int slot;

    // Defaults to the construction time of the object.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
