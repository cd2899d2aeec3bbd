/*
 * Maps meeting_guest_appearances, where each row ties one guest to one speaker key inside one
 * source attachment. It also holds optional recording, video and transcript revision ids and
 * per-speaker speaking statistics. The statistics use primitive fields, so a new instance starts
 * them at zero and they are never written as null. Indexes serve lookups by guest, by source
 * attachment and speaker key, and by workspace.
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
 * Stable persistent identity for one diarized speaker inside one transcript revision.
 */
@Entity
@Table(name = "meeting_guest_appearances", indexes = {
  @Index(name = "idx_meeting_guest_appearance_guest", columnList = "guest_id"),
  @Index(name = "idx_meeting_guest_appearance_speaker", columnList = "source_attachment_id,speaker_key"),
  @Index(name = "idx_meeting_guest_appearance_workspace", columnList = "workspace_id")
})
@Getter
@Setter
public class MeetingGuestAppearance {
  // Random id assigned at construction, so it exists before persist.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID workspaceId;

  // Required link to a MeetingGuest id, held as a bare UUID with no JPA association.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "guest_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID guestId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "recording_id", columnDefinition = "CHAR(36)")
  private UUID recordingId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "video_id", columnDefinition = "CHAR(36)")
  private UUID videoId;

  // Together with speakerKey this is the indexed key for finding the appearance of a diarized
  // speaker; it is not declared unique.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID sourceAttachmentId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
  private UUID transcriptRevisionId;

  @Column(name = "speaker_key", length = 255, nullable = false)
  private String speakerKey;

  @Column(name = "display_name", length = 255)
  private String displayName;

  // Primitive, so the value is 0 until set; a genuine zero and an unset value look the same.
  @Column(name = "spoken_ms", nullable = false)
  private long spokenMs;

  @Column(name = "segment_count", nullable = false)
  private int segmentCount;

  @Column(name = "turn_count", nullable = false)
  private int turnCount;

  // firstMs and lastMs also default to 0, and the entity does not check firstMs <= lastMs.
  @Column(name = "first_ms", nullable = false)
  private long firstMs;

  @Column(name = "last_ms", nullable = false)
  private long lastMs;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  // Set only at construction; nothing in the entity refreshes it when fields change.
  @Column(name = "updated_at", nullable = false)
  private Date updatedAt = new Date();

  // Null while the appearance is current.
  @Column(name = "retired_at")
  private Date retiredAt;
}
