/*
 * JPA entity holding one username change per row: the user, the name before and after, and when it
 * happened. Rows live in username_change. UUIDs are stored as 36-character text rather than a
 * native UUID column.
 */
package com.eldanix.username;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Журнал смен юзернейма: по строке на каждую смену. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
    name = "username_change",
    indexes = {
      @Index(name = "idx_username_change_user", columnList = "user_id,changed_at"),
      @Index(name = "idx_username_change_name", columnList = "new_username")
    })
public class UsernameChange {

  // Builder.Default makes the builder keep this random UUID unless a caller supplies one.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  @Builder.Default
  private UUID id = UUID.randomUUID();

  // The (user_id, changed_at) index matches the repository queries, which filter by user and by
  // changed_at greater than or equal to a given instant.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  // Both name columns are nullable and capped at 64 characters.
  @Column(name = "old_username", length = 64)
  private String oldUsername;

  @Column(name = "new_username", length = 64)
  private String newUsername;

  // Defaults to the moment the builder runs; findSince and countSince include rows exactly at
  // their since instant.
  @Column(name = "changed_at", nullable = false)
  @Builder.Default
  private Instant changedAt = Instant.now();
}
