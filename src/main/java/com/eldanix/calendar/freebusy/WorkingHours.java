package com.eldanix.calendar.freebusy;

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

/** A person's weekly availability. Absent row = Mon-Fri 09:00-18:00 defaults apply. */
@Entity
@Table(name = "user_working_hours")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WorkingHours {

    /**
     * Keyed by user id, so each user has at most one row of working hours.
     */
    @Id
    @Column(name = "user_id")
    private UUID userId;

    /** Comma-separated {@code DayOfWeek} names, e.g. MONDAY,TUESDAY,... */
    @Column(name = "working_days", length = 200)
    private String workingDays;

    /** Minutes after local midnight, e.g. 540 = 09:00. */
    @Column(name = "start_minute")
    private Integer startMinute;

    /**
     * Minutes after local midnight, on the same scale as startMinute; it is rendered as HH:mm,
     * clamped to 00:00-24:00.
     */
    @Column(name = "end_minute")
    private Integer endMinute;

    @Column(name = "updated_at")
    private Date updatedAt;
}
