/*
 * Maps meeting_guests, a guest record scoped by workspace_id. Each guest has a display name and a
 * separate lookup key, plus optional links to a recording, an invitation (email and id), a
 * resolved user and a person. Usage figures and the lastSeenAt, resolvedAt and retiredAt
 * timestamps are all nullable. A new instance carries a fresh random id and its creation time
 * before it is ever persisted.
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
 * Workspace-stable meeting guest identity. A guest may later represent a real workspace user after
 * an invitation is accepted.
 */
@Entity
@Table(name = "meeting_guests", indexes = {
  @Index(name = "idx_meeting_guest_workspace", columnList = "workspace_id"),
  @Index(name = "idx_meeting_guest_name", columnList = "workspace_id,name_key"),
  @Index(name = "idx_meeting_guest_email", columnList = "invited_email"),
  @Index(name = "idx_meeting_guest_recording", columnList = "recording_id")
})
@Getter
@Setter
public class MeetingGuest {

  // Allowed origin values; origin is nullable and unrestricted free text.
  public static final String ORIGIN_ASSIGNEE = "ASSIGNEE";
  public static final String ORIGIN_SPEAKER = "SPEAKER";

  // Assigned at construction, so the id is usable before persist; when a row is loaded, the stored
  // value replaces it.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID workspaceId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "recording_id", columnDefinition = "CHAR(36)")
  private UUID recordingId;

  @Column(name = "display_name", length = 255, nullable = false)
  private String displayName;

  // Required and indexed with workspace_id but not unique; the entity does not derive it from
  // displayName, so the caller must fill both.
  @Column(name = "name_key", length = 255, nullable = false)
  private String nameKey;

  // Indexed alone, not with workspace_id, so a lookup by email spans all workspaces.
  @Column(name = "invited_email", length = 255)
  private String invitedEmail;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "invitation_id", columnDefinition = "CHAR(36)")
  private UUID invitationId;

  // resolvedUserId and resolvedAt are separate setters; nothing here keeps them consistent.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "resolved_user_id", columnDefinition = "CHAR(36)")
  private UUID resolvedUserId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "person_id", columnDefinition = "CHAR(36)")
  private UUID personId;

  @Column(name = "origin", length = 32)
  private String origin;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
  private UUID sourceAttachmentId;

  @Column(name = "speaker_key", length = 255)
  private String speakerKey;

  // Boxed types, so these counters can be null, unlike the primitive counters in
  // MeetingGuestAppearance.
  @Column(name = "spoken_ms")
  private Long spokenMs;

  @Column(name = "segment_count")
  private Integer segmentCount;

  @Column(name = "meeting_count")
  private Integer meetingCount;

  // Defaults to the construction time; a loaded row overwrites it with the stored value.
  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  @Column(name = "last_seen_at")
  private Date lastSeenAt;

  @Column(name = "resolved_at")
  private Date resolvedAt;

  @Column(name = "retired_at")
  private Date retiredAt;
}
