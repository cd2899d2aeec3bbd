/*
 * JPA entity for one staged file deletion, holding the user it belongs to, its kind, where the
 * file is stored and how many attempts have been made. A row is pending while completedAt is null,
 * and nextAttemptAt decides when it becomes due again.
 */
package com.eldanix.accountretention;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A stored file deletion staged during a personal-data erase, retried until it is completed.
 */
@Entity
@Table(name = "account_retention_file_delete")
@Getter
@Setter
@NoArgsConstructor
public class AccountRetentionFileDelete {
  /**
   * The UUID is stored as 36-character text rather than as a binary type.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)")
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  @Column(nullable = false, length = 24)
  private String kind;

  @Column(name = "storage_type", nullable = false, length = 32)
  private String storageType;

  @Column(name = "storage_identifier", nullable = false, columnDefinition = "TEXT")
  private String storageIdentifier;

  @Column(nullable = false)
  private int attempts;

  /**
   * The repository queries treat null as due at once.
   */
  @Column(name = "next_attempt_at")
  private Instant nextAttemptAt;

  @Column(name = "completed_at")
  private Instant completedAt;

  @Column(name = "last_error", length = 1000)
  private String lastError;

  /**
   * Sets the queue order, oldest first.
   */
  @Column(name = "created_at", nullable = false)
  private Instant createdAt;
}
