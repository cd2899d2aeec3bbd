package com.eldanix.mailbox.security;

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

/**
 * Общий ключ шифрования паролей почтовых ящиков, хранимый в БД.
 *
 * <p>Значение — случайные 32 байта в base64.
 */
@Entity
@Table(name = "mailbox_master_key")
@Getter
@Setter
public class MailboxMasterKey {

  /**
   * The id is stored as the 36-character text form of the UUID, not as binary.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  /** 32 случайных байта, base64. */
  @Column(name = "key_base64", length = 128, nullable = false)
  private String keyBase64;

  /**
   * The key source uses the row with the oldest creation time, so this value decides which key is
   * active.
   */
  @Column(name = "created_at")
  private Date createdAt;
}
