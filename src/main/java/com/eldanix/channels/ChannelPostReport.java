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
 * A user's report on a channel post. One per user and post, checked before insert.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_post_report")
public class ChannelPostReport {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  /** The reported post (a chat message). */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID messageId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "reporter_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID reporterId;

  /** Up to 500 chars; may be absent. */
  @Column(name = "reason", length = 500)
  private String reason;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_at", nullable = false)
  private Date createdAt;
}
