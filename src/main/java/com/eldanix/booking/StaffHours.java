/*
 * Persisted weekly working interval of one staff member in one workspace. The repository reads a
 * member's rows sorted by day and start, and replaces them wholesale by deleting the member's rows
 * in a workspace before saving the new list. For example, Monday 9:00–17:30 is dayOfWeek 1,
 * startMinute 540, endMinute 1050.
 */
package com.eldanix.booking;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * Рабочий интервал сотрудника для страницы записи: день недели (1 — понедельник … 7 — воскресенье)
 * и минуты от полуночи, {@code [startMinute, endMinute)}.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "booking_staff_hours")
public class StaffHours {

    /**
     * There is no generation annotation, so the caller must assign the id before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * The same user can have intervals in several workspaces, and the repository's lookup by user
     * returns all of them together.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /** Сотрудник. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    /** День недели, 1–7 (ISO). */
    @Column(name = "day_of_week", nullable = false)
    private Integer dayOfWeek;

    /** Начало, минуты от полуночи. */
    @Column(name = "start_minute", nullable = false)
    private Integer startMinute;

    /** Конец, минуты от полуночи (до 1440). */
    @Column(name = "end_minute", nullable = false)
    private Integer endMinute;

    /**
     * Required column that nothing in this class fills, so it must be set before saving.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * Required like createdAt and likewise set by the caller.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
