/*
 * JPA entity for one card_briefing_assignment row, keyed by the pair of briefing id and user id
 * through BriefingAssignmentId, whose field names match the two @Id fields here. It records the
 * deadline, completion time, test score, pass flag, signature reference and voice-check outcome.
 * Nullable wrapper types let these stay empty until they are filled.
 */
package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Назначение инструктажа исполнителю: результат теста и подпись. */
@Getter @Setter
@Entity
@Table(name = "card_briefing_assignment")
@IdClass(BriefingAssignmentId.class)
public class BriefingAssignment {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "briefing_id", columnDefinition = "CHAR(36)")
    private UUID briefingId;

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "due_at")
    private Date dueAt;

    @Column(name = "completed_at")
    private Date completedAt;

    /**
     * Wrapper types keep null distinct from a score of 0 or a false result.
     */
    private Integer score;
    private Boolean passed;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "signature_id", columnDefinition = "CHAR(36)")
    private UUID signatureId;

    @Column(name = "voice_checked_at")
    private Date voiceCheckedAt;

    @Column(name = "voice_check_question")
    private Integer voiceCheckQuestion;

    @Column(name = "voice_check_correct")
    private Boolean voiceCheckCorrect;
}
