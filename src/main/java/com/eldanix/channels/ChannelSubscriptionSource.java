/*
 * Records, for each channel and subscriber, the source, referral value and landing path seen at
 * first subscription, together with when the row was written. The channel and user pair is the
 * whole primary key, so a second row for the same pair cannot be inserted.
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

/**
 * Where a subscriber first came from: one row per channel and user, kept across rejoins.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_subscription_source")
@IdClass(ChannelSubscriptionSource.Key.class)
public class ChannelSubscriptionSource {

  /**
   * First half of the composite key; the name and type must match roomId in Key for the identity
   * class to map.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  /**
   * Each of source, ref and landingPath may be null.
   */
  @Column(name = "source", length = 32)
  private String source;

  @Column(name = "ref", length = 128)
  private String ref;

  @Column(name = "landing_path", length = 512)
  private String landingPath;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_at", nullable = false)
  private Date createdAt;

  /**
   * Identity class for lookups by channel and user; Lombok's equals and hashCode compare both
   * fields, which key matching needs.
   */
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Key implements Serializable {
    private UUID roomId;
    private UUID userId;
  }
}
