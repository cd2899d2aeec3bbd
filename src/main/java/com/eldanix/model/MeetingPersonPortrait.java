/*
 * Maps one portrait row to the meeting_person_portraits table: a person, the attachment holding
 * the image and the attachment it came from, plus optional recording, speaker and capture-position
 * data. Only the ids, workspace, source and timestamps are non-null columns. The position fields
 * use boxed types, so an absent value stays null instead of reading as zero. A new instance gets a
 * random id, MEETING_RECORDING as its source, and timestamps taken at construction.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Portrait of a MeetingPerson, stored as a reference to an attachment.
 */
@Entity
@Table(name = "meeting_person_portraits", indexes = {
    @Index(name = "idx_meeting_portrait_meeting", columnList = "source_attachment_id,person_id"),
    @Index(name = "idx_meeting_portrait_person", columnList = "person_id"),
    @Index(name = "idx_meeting_portrait_recording", columnList = "recording_id")
})
@Getter
@Setter
public class MeetingPersonPortrait {

  // This is both the default and the only declared value for source; it has the same text as
  // MeetingPerson.PHOTO_SOURCE_RECORDING.
  public static final String SOURCE_RECORDING = "MEETING_RECORDING";

  // The id is assigned at construction with no generator, so each new portrait has its key before
  // it is persisted.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID workspaceId;

  /** Attachment that produced this portrait. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID sourceAttachmentId;

  /** Recording the portrait was captured from. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "recording_id", columnDefinition = "CHAR(36)")
  private UUID recordingId;

  /** Person the portrait belongs to. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "person_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID personId;

  /** Attachment holding the portrait. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID attachmentId;

  @Column(name = "source", length = 32, nullable = false)
  private String source = SOURCE_RECORDING;

  @Column(name = "speaker_key", length = 255)
  private String speakerKey;

  // Declared as a Double rather than a double, so an unknown capture second is stored as NULL
  // instead of 0.
  @Column(name = "captured_at_second")
  private Double capturedAtSecond;

  @Column(name = "tile_index")
  private Integer tileIndex;

  // Like tileIndex, these are boxed Integers, so they stay NULL when not set rather than
  // defaulting to 0.
  @Column(name = "grid_rows")
  private Integer gridRows;

  @Column(name = "grid_cols")
  private Integer gridCols;

  @Column(name = "face_cx")
  private Double faceCx;

  @Column(name = "face_cy")
  private Double faceCy;

  @Column(name = "captured_at")
  private Date capturedAt;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  @Column(name = "updated_at", nullable = false)
  private Date updatedAt = new Date();
}
