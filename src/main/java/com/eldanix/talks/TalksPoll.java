package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Poll metadata for a talks message, keyed by that message's id. Holds the question, the poll
 * flags, the optional quiz answer and explanation, and the optional timed close.
 *
 * <p>UUIDs are stored as {@code CHAR(36)} and timestamps as {@link Date Dates}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
    name = "talks_poll",
    indexes = @Index(name = "idx_talks_poll_room", columnList = "room_id"))
public class TalksPoll {

  /**
   * The message id is the primary key, so each message holds at most one poll.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID messageId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID roomId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "author_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID authorId;

  @Column(name = "question", length = 255, nullable = false)
  private String question;

  @Column(name = "anonymous", nullable = false)
  private boolean anonymous;

  @Column(name = "multiple", nullable = false)
  private boolean multiple;

  /**
   * Nullable, unlike the poll flags, so a poll can exist without a quiz answer.
   */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "quiz_correct_option_id", columnDefinition = "CHAR(36)")
  private UUID quizCorrectOptionId;

  @Column(name = "quiz_explanation", length = 200)
  private String quizExplanation;

  @Column(name = "add_options", nullable = false)
  private boolean addOptions;

  @Column(name = "revote", nullable = false)
  private boolean revote;

  @Column(name = "shuffle", nullable = false)
  private boolean shuffle;

  @Column(name = "hide_results", nullable = false)
  private boolean hideResults;

  /**
   * Nullable scheduled deadline, as distinct from closedAt, which records an actual close.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "closes_at")
  private Date closesAt;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "closed_at")
  private Date closedAt;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_at", nullable = false)
  private Date createdAt;

  /** True once the poll has been closed or its {@code closesAt} has passed at {@code now}. */
  public boolean isClosedAt(long now) {
    // Either field closes the poll: a set closedAt wins regardless of closesAt. The deadline is
    // inclusive and compared in epoch milliseconds, so closesAt at 1000 ms is already closed when
    // now is 1000.
    return closedAt != null || (closesAt != null && closesAt.getTime() <= now);
  }
}
