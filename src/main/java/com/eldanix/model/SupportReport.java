/*
 * Maps one user-submitted support report row, linking a required user and optional workspace, page
 * and video ids to a category, severity, status, message and client context such as device,
 * session and correlation ids. UUIDs are stored as 36-character text. The JPA lifecycle callbacks
 * fill in the id and the millisecond timestamps, so callers only set the content fields before
 * persisting.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "support_report")
public class SupportReport {

  /**
   * The database does not generate this key: onCreate assigns a random UUID on first persist
   * unless the caller has already set one.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID userId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
  private UUID workspaceId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "page_id", columnDefinition = "CHAR(36)")
  private UUID pageId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "video_id", columnDefinition = "CHAR(36)")
  private UUID videoId;

  @Column(name = "category", nullable = false, length = 64)
  private String category;

  @Column(name = "severity", nullable = false, length = 32)
  private String severity;

  @Column(name = "status", nullable = false, length = 32)
  private String status;

  @Column(name = "message", nullable = false, length = 4000)
  private String message;

  @Column(name = "page_url", length = 1024)
  private String pageUrl;

  @Column(name = "app_version", length = 128)
  private String appVersion;

  @Column(name = "device_id", length = 128)
  private String deviceId;

  @Column(name = "session_id", length = 128)
  private String sessionId;

  @Column(name = "correlation_id", length = 128)
  private String correlationId;

  /**
   * Free-form text with no length cap, unlike message, which is limited to 4000 characters.
   */
  @Column(name = "bundle_json", columnDefinition = "TEXT")
  private String bundleJson;

  @Column(name = "created_at_ms", nullable = false)
  private Long createdAtMs;

  @Column(name = "updated_at_ms", nullable = false)
  private Long updatedAtMs;

  @PrePersist
  void onCreate() {
    long now = System.currentTimeMillis();
    if (id == null) {
      id = UUID.randomUUID();
    }
    // A createdAtMs set by the caller is kept, but updatedAtMs is overwritten either way, so on a
    // fresh insert the two match unless a creation time was supplied.
    if (createdAtMs == null) {
      createdAtMs = now;
    }
    updatedAtMs = now;
  }

  @PreUpdate
  void onUpdate() {
    updatedAtMs = System.currentTimeMillis();
  }
}
