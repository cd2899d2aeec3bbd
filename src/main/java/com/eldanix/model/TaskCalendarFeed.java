/*
 * Maps calendar feeds in task_calendar_feeds, each reached through a unique token. A feed carries
 * reminder and meeting settings plus creation, update, last-use and revocation timestamps.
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
@Table(name = "task_calendar_feeds")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaskCalendarFeed {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Unique, so each user has at most one feed row, whether or not revokedAt is set.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID userId;

    @Column(nullable = false, unique = true)
    private String token;

    private String preferredMode;

    private String timeZone;

    @Builder.Default
    private boolean reminderEnabled = false;

    private int reminderMinutesBefore;

    private int reminderLocalTimeMinutes;

    @Builder.Default
    private boolean includeMeetings = false;

    private Date createdAt;

    private Date updatedAt;

    private Date lastUsedAt;

    private Date revokedAt;
}
