package com.eldanix.network.users;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The savable extras of a Network-Users DM, keyed by the message's {@code message_id}.
 * A row with all other columns null means that message has no extras yet.
 */
@Entity
@Table(name = "network_dm_message_ext")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetworkDmMessageExt {

  /**
   * The UUID's 36-character text form; one row per message.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
  private UUID messageId;

  /** When the message was edited; null if never edited. */
  @Column(name = "edited_at")
  private Date editedAt;

  /** When the message was deleted; null if not deleted. */
  @Column(name = "deleted_at")
  private Date deletedAt;

  /**
   * Up to 255 characters.
   */
  @Column(name = "forwarded_from", length = 255)
  private String forwardedFrom;

  @Column(name = "links_json", columnDefinition = "TEXT")
  private String linksJson;

  /**
   * Row change time, kept apart from editedAt and deletedAt.
   */
  @Column(name = "updated_at")
  private Date updatedAt;
}
