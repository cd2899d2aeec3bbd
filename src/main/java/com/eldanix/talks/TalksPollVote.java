/*
 * JPA entity for one vote, stored in talks_poll_vote with a composite key of option plus user, so
 * a user holds at most one row per option and a multi-choice vote is several rows. The poll's
 * messageId is stored as well and indexed together with user_id, which serves the service's
 * per-poll aggregates and its lookup of one user's votes.
 */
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "talks_poll_vote", indexes = {
    @Index(name = "idx_talks_poll_vote_msg_user", columnList = "message_id, user_id")
})
@IdClass(TalksPollVote.Key.class)
public class TalksPollVote {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "option_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID optionId;

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID userId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID messageId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "at", nullable = false)
  private Date at;

  // Composite id class for @IdClass; its field names and types match the two @Id fields of the
  // entity.
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Key implements Serializable {
    private UUID optionId;
    private UUID userId;
  }
}
