package com.eldanix.loopmail;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Per-user watermark for the mention digest: the newest notification id already covered and
 * when the last digest run handled the user.
 */
@Entity
@Table(name = "mention_mail_digest")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MentionMailDigest {

  /**
   * The user's UUID, stored as its 36-character text form. There is one row per user.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  /**
   * A primitive long, never null. The service treats a missing row as watermark 0.
   */
  @Column(name = "last_notification_id", nullable = false)
  private long lastNotificationId;

  /**
   * Set on every run that handles the user, whether or not an email was queued.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "last_sent_at", nullable = false)
  private Date lastSentAt;
}
