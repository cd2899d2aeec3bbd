/*
 * Maps calendar_events rows to one entity used both for a series and for an overridden occurrence.
 * It holds scheduling times, time zone, a reminder offset, recurrence data, calendarUid and
 * calendarSequence, and cancellation and deletion timestamps. Lombok generates accessors,
 * constructors and a builder that keeps the random id.
 */
package com.eldanix.model.calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A scheduled calendar event, tied to a LiveKit room; a recurring series or one overridden occurrence of it.
 */
@Entity
@Table(name = "calendar_events")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarEvent {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "title", length = 512)
    private String title;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "agenda", columnDefinition = "TEXT")
    private String agenda;

    @Column(name = "color", length = 32)
    private String color;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * scheduledBy and createdOnBehalfBy are separate nullable ids, and the entity does not relate
     * them.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "scheduled_by", columnDefinition = "CHAR(36)")
    private UUID scheduledBy;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_on_behalf_by", columnDefinition = "CHAR(36)")
    private UUID createdOnBehalfBy;

    /**
     * startAt and endAt are nullable, and they are not checked against each other here.
     */
    @Column(name = "start_at")
    private Date startAt;

    @Column(name = "end_at")
    private Date endAt;

    /**
     * A primitive boolean on a non-null column, so it reads false unless set.
     */
    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "time_zone", length = 64)
    private String timeZone;

    @Column(name = "reminder_minutes")
    private Integer reminderMinutes;

    /**
     * Unbounded TEXT mapped as LONGVARCHAR; the entity stores the rule string without parsing it.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "recurrence_rule", columnDefinition = "TEXT")
    private String recurrenceRule;

    /**
     * seriesId and recurrenceId are both nullable, and together they are the only fields here that
     * tie one row to another.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "series_id", columnDefinition = "CHAR(36)")
    private UUID seriesId;

    @Column(name = "recurrence_id")
    private Date recurrenceId;

    @Column(name = "calendar_uid", length = 255)
    private String calendarUid;

    @Column(name = "calendar_sequence")
    private Integer calendarSequence;

    @Column(name = "reminder_push_for_start_at")
    private Date reminderPushForStartAt;

    @Column(name = "started_push_for_start_at")
    private Date startedPushForStartAt;

    @Column(name = "cancelled_at")
    private Date cancelledAt;

    @Column(name = "cancel_reason_code", length = 64)
    private String cancelReasonCode;

    /**
     * A nullable timestamp, unlike User and TaskLink, which store the epoch in a non-null column,
     * so null needs no sentinel here.
     */
    @Column(name = "deleted_at")
    private Date deletedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
