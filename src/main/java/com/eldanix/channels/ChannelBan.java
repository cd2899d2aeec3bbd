/*
 * Maps each row of the channel_ban table to one user's ban in one room; room and user ids together
 * form the primary key, which the nested Key class carries.
 */
package com.eldanix.channels;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_ban")
@IdClass(ChannelBan.Key.class)
public class ChannelBan {

  /**
   * UUIDs are stored as CHAR(36) text columns rather than binary.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "banned_by", columnDefinition = "CHAR(36)")
  private UUID bannedBy;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "banned_at", nullable = false)
  private Date bannedAt;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Key implements Serializable {
    private UUID roomId;
    private UUID userId;
  }
}
