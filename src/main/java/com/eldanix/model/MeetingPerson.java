/*
 * Maps a person record of a workspace to the meeting_persons table. It holds an optional link to a
 * user account, photo provenance, guest and invitation references, consent data and a merge
 * pointer. A new instance is ACTIVE and voice-enabled, uses WORKSPACE_POLICY as its consent basis,
 * has timestamps taken at construction and gets a random UUID id. Status, link origin, photo
 * source and consent basis are free strings whose expected values are the constants below.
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Registry of persons within a workspace, optionally linked to a user account.
 */
@Entity
@Table(name = "meeting_persons", indexes = {
    @Index(name = "idx_meeting_person_workspace_status", columnList = "workspace_id,status"),
    @Index(name = "idx_meeting_person_name", columnList = "workspace_id,name_key"),
    @Index(name = "idx_meeting_person_user", columnList = "linked_user_id"),
    @Index(name = "idx_meeting_person_merged", columnList = "merged_into_person_id")
})
@Getter
@Setter
public class MeetingPerson {

  // There are four status values here, one more than on organizations: ERASED exists only for
  // persons.
  public static final String STATUS_ACTIVE = "ACTIVE";
  public static final String STATUS_MERGED = "MERGED";
  public static final String STATUS_ERASED = "ERASED";
  public static final String STATUS_ARCHIVED = "ARCHIVED";

  // These are the values for linkOrigin; the link columns are independent and all of them may be
  // null.
  public static final String LINK_ORIGIN_MANUAL = "MANUAL";
  public static final String LINK_ORIGIN_REGISTRATION = "REGISTRATION";
  public static final String LINK_ORIGIN_PARTICIPANT = "PARTICIPANT";

  public static final String CONSENT_BASIS_WORKSPACE_POLICY = "WORKSPACE_POLICY";

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID workspaceId;

  @Column(name = "display_name", length = 255)
  private String displayName;

  @Column(name = "name_key", length = 255)
  private String nameKey;

  // The idx_meeting_person_user index covers this column alone, so a person can be looked up by
  // account without a workspace id.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "linked_user_id", columnDefinition = "CHAR(36)")
  private UUID linkedUserId;

  @Column(name = "linked_at")
  private Date linkedAt;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "linked_by_user_id", columnDefinition = "CHAR(36)")
  private UUID linkedByUserId;

  /** How the linked user was attached to this person. */
  @Column(name = "link_origin", length = 32)
  private String linkOrigin;

  /** Values for photoSource. */
  public static final String PHOTO_SOURCE_MANUAL = "MANUAL";
  // Holds the same text as MeetingPersonPortrait.SOURCE_RECORDING, so rows in both tables compare
  // equal on that value.
  public static final String PHOTO_SOURCE_RECORDING = "MEETING_RECORDING";

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "photo_attachment_id", columnDefinition = "CHAR(36)")
  private UUID photoAttachmentId;

  @Column(name = "photo_source", length = 32)
  private String photoSource;

  // Allows up to 1000 characters, which is wider than any other string column in this entity.
  @Column(name = "photo_source_url", length = 1000)
  private String photoSourceUrl;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "photo_recording_id", columnDefinition = "CHAR(36)")
  private UUID photoRecordingId;

  @Column(name = "photo_captured_at")
  private Date photoCapturedAt;

  /** Guest and invitation this person is associated with. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "guest_id", columnDefinition = "CHAR(36)")
  private UUID guestId;

  @Column(name = "invited_email", length = 255)
  private String invitedEmail;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "invitation_id", columnDefinition = "CHAR(36)")
  private UUID invitationId;

  @Column(name = "first_seen_at", nullable = false)
  private Date firstSeenAt = new Date();

  @Column(name = "last_seen_at")
  private Date lastSeenAt;

  // As a primitive int this starts at 0 and can never be null in Java; the ColumnDefault only
  // affects schema that Hibernate generates.
  @Column(name = "appearance_count", nullable = false)
  @ColumnDefault("0")
  private int appearanceCount;

  // The Java initializer and the DDL default both say true, so a new person has voice enabled
  // unless a setter turns it off.
  @Column(name = "voice_enabled", nullable = false)
  @ColumnDefault("true")
  private boolean voiceEnabled = true;

  // The DDL default is the quoted SQL literal of the same constant, so rows inserted without this
  // column match new Java instances.
  @Column(name = "consent_basis", length = 32)
  @ColumnDefault("'WORKSPACE_POLICY'")
  private String consentBasis = CONSENT_BASIS_WORKSPACE_POLICY;

  @Column(name = "consent_recorded_at")
  private Date consentRecordedAt;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "consent_by_user_id", columnDefinition = "CHAR(36)")
  private UUID consentByUserId;

  @Column(name = "retention_until")
  private Date retentionUntil;

  // Indexed so that the records merged into a given person can be found by that person's id.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "merged_into_person_id", columnDefinition = "CHAR(36)")
  private UUID mergedIntoPersonId;

  @Column(name = "status", length = 32, nullable = false)
  private String status = STATUS_ACTIVE;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  @Column(name = "updated_at", nullable = false)
  private Date updatedAt = new Date();
}
