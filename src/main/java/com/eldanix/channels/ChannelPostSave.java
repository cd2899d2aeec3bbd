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
 * A post saved into the saver's drive: one row per post, user and kind ({@code page} or
 * {@code doc}), pointing at the copy made for it.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_post_save")
@IdClass(ChannelPostSave.Key.class)
public class ChannelPostSave {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID messageId;

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  @Id
  @Column(name = "kind", length = 16, nullable = false)
  private String kind;

  /** The copied page or attachment. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "item_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID itemId;

  /** The drive folder the copy was put in. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "folder_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID folderId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_at", nullable = false)
  private Date createdAt;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Key implements Serializable {
    private UUID messageId;
    private UUID userId;
    private String kind;
  }
}
