/*
 * Maps the daily_digest_preferences table, keyed by the user's own id so each user has at most one
 * row; the id is not generated, so the caller assigns it before saving.
 */
package com.eldanix.model;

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

@Entity
@Table(name = "daily_digest_preferences")
@Getter
@Setter
public class DailyDigestPreference {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "local_time", length = 5)
    private String localTime;

    @Column(name = "zone_id", length = 64)
    private String zoneId;

    /**
     * A new instance starts enabled, with createdAt and updatedAt both set to the moment it was
     * constructed.
     */
    @Column(name = "enabled")
    private boolean enabled = true;

    @Column(name = "last_sent_on")
    private LocalDate lastSentOn;

    @Column(name = "created_at")
    private Date createdAt = new Date();

    @Column(name = "updated_at")
    private Date updatedAt = new Date();
}
