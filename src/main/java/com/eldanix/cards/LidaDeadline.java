/*
 * JPA entity for table card_lida_deadline, with one row per deadline a user has set. It holds the
 * case the deadline came from, its anchor, due and reminder dates, and timestamps marking which
 * reminders have fired. UUID columns are stored as 36-character text.
 */
package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** A remindable deadline. [taskId] links it to a task. */
@Getter
@Setter
@Entity
@Table(name = "card_lida_deadline")
public class LidaDeadline {

    /**
     * The id is generated when the object is built, so a new row already has its key before it is
     * saved.
     */
    @Id @JdbcTypeCode(SqlTypes.CHAR) @Column(columnDefinition = "CHAR(36)") private UUID id = UUID.randomUUID();
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false) private UUID userId;
    /** [LidaCases.Case#id]. */
    @Column(name = "case_id", nullable = false) private String caseId;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "task_id", columnDefinition = "CHAR(36)") private UUID taskId;

    @Column(name = "title", nullable = false) private String title;
    /** The date the deadline is counted from. */
    @Column(name = "anchor_on", nullable = false) private LocalDate anchorOn;
    @Column(name = "due_on", nullable = false) private LocalDate dueOn;
    /**
     * With remindedAt still null, a remindOn on or before today puts the row into the reminder
     * sweep query.
     */
    @Column(name = "remind_on", nullable = false) private LocalDate remindOn;
    @Column(name = "reminded_at") private Date remindedAt;
    @Column(name = "created_at", nullable = false) private Date createdAt;
    /** Set once the due-day reminder has gone out. */
    @Column(name = "due_reminded_at") private Date dueRemindedAt;
    @Column(name = "template") private String template;
    @Column(name = "from_tag") private String fromTag;
    /** Idempotency key for a handoff. */
    @Column(name = "handoff_hash", columnDefinition = "CHAR(64)") private String handoffHash;
    @JdbcTypeCode(SqlTypes.CHAR) @Column(name = "attachment_id", columnDefinition = "CHAR(36)") private UUID attachmentId;
}
