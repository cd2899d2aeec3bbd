/*
 * JPA entity for one answer option of a poll, stored in talks_poll_option with a CHAR(36) UUID id
 * and linked to its poll through messageId. The unique constraint on message_id plus norm_text
 * lets the database reject a second option in the same poll with equal normalized text.
 */
package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "talks_poll_option", uniqueConstraints = {@UniqueConstraint(
    name = "uq_talks_poll_option_norm",
    columnNames = {"message_id", "norm_text"}
)})
public class TalksPollOption {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "message_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID messageId;

  // Order of the option within its poll; the repository queries and the service DTOs return
  // options sorted by ascending position.
  @Column(name = "position", nullable = false)
  private int position;

  @Column(name = "text", nullable = false, length = 100)
  private String text;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "author_id", columnDefinition = "CHAR(36)")
  private UUID authorId;

  @Column(name = "norm_text", nullable = false, length = 100)
  private String normText;
}
