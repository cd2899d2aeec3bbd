/*
 * JPA entity recording that one chat message is pinned in one room, by whom and when. The unique
 * constraint on room_id and message_id allows at most one row per message per room. The index on
 * room_id then pinned_at serves lookups of a room's pins in time order.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Builder
@Table(
  name = "chat_message_pins",
  indexes = {
    @Index(name = "idx_chat_message_pins_room", columnList = "room_id, pinned_at")
  },
  uniqueConstraints = {
    @UniqueConstraint(name = "ux_chat_message_pins_unique", columnNames = {"room_id", "message_id"})
  }
)
public class PinnedChatMessage {

	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(unique = true, columnDefinition = "CHAR(36)", nullable = false)
	@Builder.Default
	private UUID id = UUID.randomUUID();

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID roomId;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID messageId;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "pinned_by", columnDefinition = "CHAR(36)", nullable = false)
	private UUID pinnedBy;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "pinned_at", nullable = false)
	private Date pinnedAt;

}
