/*
 * Holds a reminder setting for one user and one task in task_calendar_reminder_overrides. It uses
 * the same enabled flag, minute fields and time zone as the reminder fields on TaskCalendarFeed.
 */
package com.eldanix.model;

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

@Entity
@Table(name = "task_calendar_reminder_overrides")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaskCalendarReminderOverride {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * userId and taskId carry no unique constraint here, so nothing in this mapping stops two rows
     * for the same pair.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "task_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID taskId;

    /**
     * false on both builder and no-argument construction; the int fields fall back to 0.
     */
    @Builder.Default
    private boolean reminderEnabled = false;

    private int reminderMinutesBefore;

    private int reminderLocalTimeMinutes;

    private String timeZone;

    private Date createdAt;

    private Date updatedAt;
}
