package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The outreach ledger for one {@code (user, channel)} pair — how many install mails have gone out and
 * when.
 */
@Getter
@Setter
@Entity
@Table(name = "card_install_mail")
@IdClass(CardInstallMailId.class)
public class CardInstallMail {

  /**
   * Stored as 36-character text rather than a binary UUID.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)")
  private UUID userId;

  @Id
  @Column(length = 32)
  private String channel;

  /**
   * 0 for a new row; after each mail it holds that mail's 1-based ordinal.
   */
  @Column(name = "sent_count", nullable = false)
  private int sentCount;

  /**
   * Null until the first mail, so the gap check is skipped for the first send.
   */
  @Column(name = "last_sent_at")
  private Date lastSentAt;
}
