/*
 * Maps one organization record of a workspace to the meeting_organizations table, with every UUID
 * stored as 36-character text. A new instance already has a random id, ACTIVE status, and
 * creation, update and first-seen times taken at construction, so a caller mainly sets workspaceId
 * before persisting. Lombok generates a getter and setter for each non-static field. The class
 * runs no logic of its own, so nothing here keeps mentionCount, lastSeenAt or updatedAt current.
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
 * Registry of organizations within a workspace.
 */
@Entity
@Table(name = "meeting_organizations", indexes = {
    @Index(name = "idx_meeting_org_workspace_status", columnList = "workspace_id,status"),
    @Index(name = "idx_meeting_org_name", columnList = "workspace_id,name_key"),
    @Index(name = "idx_meeting_org_merged", columnList = "merged_into_organization_id")
})
@Getter
@Setter
public class MeetingOrganization {

  // Status is a plain 32-character string column, so these constants are the intended values, but
  // the database accepts any text.
  public static final String STATUS_ACTIVE = "ACTIVE";
  public static final String STATUS_MERGED = "MERGED";
  public static final String STATUS_ARCHIVED = "ARCHIVED";

  // There is no generator annotation, so the id assigned at construction is the key that gets
  // inserted; a loaded entity carries its stored id instead.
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

  @Column(name = "description", columnDefinition = "TEXT")
  private String description;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "logo_attachment_id", columnDefinition = "CHAR(36)")
  private UUID logoAttachmentId;

  @Column(name = "website", length = 512)
  private String website;

  @Column(name = "registration_number", length = 128)
  private String registrationNumber;

  @Column(name = "first_seen_at", nullable = false)
  private Date firstSeenAt = new Date();

  @Column(name = "last_seen_at")
  private Date lastSeenAt;

  // The Java int already starts at 0; the ColumnDefault only shapes the default in schema that
  // Hibernate generates.
  @Column(name = "mention_count", nullable = false)
  @ColumnDefault("0")
  private int mentionCount;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "merged_into_organization_id", columnDefinition = "CHAR(36)")
  private UUID mergedIntoOrganizationId;

  @Column(name = "status", length = 32, nullable = false)
  private String status = STATUS_ACTIVE;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "created_by_user_id", columnDefinition = "CHAR(36)")
  private UUID createdByUserId;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  @Column(name = "updated_at", nullable = false)
  private Date updatedAt = new Date();
}
