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
 * The peer's "read up to" instant in a Network-Users DM room — i.e. the timestamp up to which the
 * peer has read my outgoing messages.
 */
@Entity
@Table(name = "network_dm_read_watermark")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetworkDmReadWatermark {

  /**
   * One row per room, so saving again for the same room overwrites the watermark.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
  private UUID roomId;

  /** The peer has read my outgoing DMs up to this instant. */
  @Column(name = "peer_read_at", nullable = false)
  private Date peerReadAt;

  /**
   * Both instants are non-null columns and must be set before saving.
   */
  @Column(name = "updated_at", nullable = false)
  private Date updatedAt;
}
