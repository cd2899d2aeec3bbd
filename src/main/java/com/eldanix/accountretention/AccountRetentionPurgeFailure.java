/*
 * JPA entity holding one retry record per user for failed account purges: the number of attempts,
 * when to try next and the last error text.
 */
package com.eldanix.accountretention;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "account_retention_purge_failure")
public class AccountRetentionPurgeFailure {
  /**
   * The user id is the primary key, stored in its 36-character text form.
   */
  @Id @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)")
  private UUID userId;
  @Column(nullable = false) private int attempts;
  @Column(name = "next_attempt_at", nullable = false) private Date nextAttemptAt;
  @Column(name = "last_error", length = 1000) private String lastError;
  @Column(name = "updated_at", nullable = false) private Date updatedAt;
}
