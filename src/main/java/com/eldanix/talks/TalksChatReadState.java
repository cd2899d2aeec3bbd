package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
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
 * Talks: per-member read state for a LiveKit chat room.
 *
 * <p>One row per (room, user), keyed by {@link Key}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
    name = "talks_chat_read_state",
    indexes = {@Index(name = "idx_talks_chat_read_state_user", columnList = "user_id")})
@IdClass(TalksChatReadState.Key.class)
public class TalksChatReadState {

  // roomId and userId together form the key, and both are stored as 36-character text, so each
  // column holds the hyphenated UUID string.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID userId;

  /** Time up to which the member has read the room. */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "read_up_to_at")
  private Date readUpToAt;

  /** Message up to which the member has read the room. */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "read_up_to_message_id", columnDefinition = "CHAR(36)")
  private UUID readUpToMessageId;

  /** Manual "Mark as Unread" flag. */
  @Column(name = "marked_unread", nullable = false)
  private boolean markedUnread;

  /** When the member last cleared the chat. */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "cleared_up_to_at")
  private Date clearedUpToAt;

  // Required on every row; fresh() sets it to the creation time.
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "updated_at", nullable = false)
  private Date updatedAt;

  /** An untouched row: nothing read, not marked unread, not cleared. */
  public static TalksChatReadState fresh(UUID roomId, UUID userId) {
    // Only the key and updatedAt are set: read time, read message and cleared time stay null, and
    // markedUnread stays false.
    TalksChatReadState state = new TalksChatReadState();
    state.setRoomId(roomId);
    state.setUserId(userId);
    state.setUpdatedAt(new Date());
    return state;
  }

  // Field names and types must match the two @Id fields for @IdClass to work, and the equals and
  // hashCode from @Data let two keys for the same pair match.
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Key implements Serializable {
    private UUID roomId;
    private UUID userId;
  }
}
