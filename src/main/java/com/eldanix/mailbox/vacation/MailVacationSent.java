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

/** The "already answered this sender today" memory of the auto-responder, one row per
 *  (account, recipient). Keeps only the last answer time. */
@Getter
@Setter
@Entity
@Table(name = "mail_vacation_sent")
public class MailVacationSent {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "id", nullable = false, updatable = false)
  private UUID id = UUID.randomUUID();

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "account_id", nullable = false)
  private UUID accountId;

  @Column(name = "to_email", nullable = false, length = 320)
  private String toEmail;

  @Column(name = "sent_at", nullable = false)
  private Date sentAt = new Date();
}
