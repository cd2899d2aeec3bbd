/*
 * Maps meeting_object_aliases, an alternative name for a workspace object. The object is
 * referenced loosely by an objectType string plus an objectId, not through a JPA association.
 * alias and aliasKey are both required and set separately, and lookups go through the workspace
 * and aliasKey index. A second index finds every alias of one object, and new instances default to
 * kind SYNONYM and source MANUAL.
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

@Entity
@Table(name = "meeting_object_aliases", indexes = {
  @Index(name = "idx_meeting_alias_lookup", columnList = "workspace_id,alias_key"),
  @Index(name = "idx_meeting_alias_object", columnList = "object_type,object_id")
})
@Getter
@Setter
public class MeetingObjectAlias {

  // Allowed kind values; the column is free text, not an enum.
  public static final String KIND_SYNONYM = "SYNONYM";
  public static final String KIND_ABBREVIATION = "ABBREVIATION";
  public static final String KIND_FORMER_NAME = "FORMER_NAME";

  // Allowed source values, stored the same way.
  public static final String SOURCE_MANUAL = "MANUAL";
  public static final String SOURCE_MERGE = "MERGE";

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID workspaceId;

  // With no foreign key or association, the entity does no check that the referenced object
  // exists.
  @Column(name = "object_type", length = 32, nullable = false)
  private String objectType;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "object_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID objectId;

  @Column(name = "alias", length = 255, nullable = false)
  private String alias;

  // The index is not unique, so several objects in one workspace can share the same key.
  @Column(name = "alias_key", length = 255, nullable = false)
  private String aliasKey;

  @Column(name = "kind", length = 32, nullable = false)
  private String kind = KIND_SYNONYM;

  @Column(name = "source", length = 32, nullable = false)
  private String source = SOURCE_MANUAL;

  // Nullable, so an alias can exist without a recorded creating user.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "created_by_user_id", columnDefinition = "CHAR(36)")
  private UUID createdByUserId;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();
}
