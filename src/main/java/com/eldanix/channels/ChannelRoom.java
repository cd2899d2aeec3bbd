package com.eldanix.channels;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A channel: the public face of a GROUP room. The row shares its id with the room; the name,
 * description and avatar stay on the room, the handle, audience and storefront look live here.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_room")
public class ChannelRoom {

  /** The id of the GROUP room behind the channel. */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  /** Lower-case public handle; unique, so two creates racing for one handle fail on insert. */
  @Column(name = "handle", length = 64, nullable = false, unique = true)
  private String handle;

  /** Only the owner/admin publishes root posts. */
  @Column(name = "broadcast", nullable = false)
  private boolean broadcast;

  /** Shown on the public page without sign-in. */
  @Column(name = "public_preview", nullable = false)
  private boolean publicPreview;

  /** ISO-2, upper case. */
  @Column(name = "country", length = 2)
  private String country;

  @Column(name = "lang", length = 35)
  private String lang;

  @Column(name = "topic", length = 64)
  private String topic;

  /** situation or dev. */
  @Column(name = "kind", length = 16, nullable = false)
  private String kind;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "created_by", columnDefinition = "CHAR(36)")
  private UUID createdBy;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_at", nullable = false)
  private Date createdAt;

  // --- storefront (ChannelBranding) ---

  @Column(name = "tagline", length = 80)
  private String tagline;

  @Column(name = "subtitle", length = 280)
  private String subtitle;

  /** {@code [{icon, title, text}]} as JSON. */
  @Column(name = "promises_json", columnDefinition = "TEXT")
  private String promisesJson;

  /** The uploaded original of the hero image. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "hero_asset_id", columnDefinition = "CHAR(36)")
  private UUID heroAssetId;

  @Column(name = "hero_url", length = 512)
  private String heroUrl;

  @Column(name = "hero_small_url", length = 512)
  private String heroSmallUrl;

  @Column(name = "hero_width")
  private Integer heroWidth;

  @Column(name = "hero_height")
  private Integer heroHeight;

  /** CSS object-position. */
  @Column(name = "hero_position", length = 64)
  private String heroPosition;

  @Column(name = "hero_version", length = 32)
  private String heroVersion;

  @Column(name = "hero_mobile_url", length = 512)
  private String heroMobileUrl;

  @Column(name = "hero_mobile_width")
  private Integer heroMobileWidth;

  @Column(name = "hero_mobile_height")
  private Integer heroMobileHeight;
}
