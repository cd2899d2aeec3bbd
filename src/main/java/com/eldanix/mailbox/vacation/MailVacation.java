package com.eldanix.mailbox.vacation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** One account's vacation (out-of-office) auto-reply settings. Answers are sent through the
 *  normal send path. */
@Getter
@Setter
@Entity
@Table(name = "mail_vacation")
public class MailVacation {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "id", nullable = false, updatable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", nullable = false)
  private UUID userId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "account_id", nullable = false)
  private UUID accountId;

  @Column(name = "enabled", nullable = false)
  private boolean enabled = false;

  @Column(name = "subject", length = 998)
  private String subject;

  @Column(name = "body_text", columnDefinition = "TEXT")
  private String bodyText;

  @Column(name = "body_html", columnDefinition = "TEXT")
  private String bodyHtml;

  @Column(name = "starts_at")
  private Date startsAt;

  @Column(name = "ends_at")
  private Date endsAt;

  /** True answers only known senders; false answers everyone. */
  @Column(name = "known_only", nullable = false)
  private boolean knownOnly = false;

  @Column(name = "created_at", nullable = false)
  private Date createdAt = new Date();

  @Column(name = "updated_at", nullable = false)
  private Date updatedAt = new Date();
}
