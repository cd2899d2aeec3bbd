package com.eldanix.calendar.subscriptions;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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

/** A user's subscription to an external ICS feed, with the outcome of its last fetch. */
@Entity
@Table(name = "calendar_subscription",
        indexes = @Index(name = "idx_calendar_subscription_user", columnList = "user_id"))
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarSubscription {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /** Owner. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    /** The normalized feed URL. */
    @Column(name = "url", nullable = false, length = 2048)
    private String url;

    /** CSS colour token of the calendar chip; nullable. */
    @Column(name = "color", length = 32)
    private String color;

    /** OK, NOT_ICS or a fetch failure code; null before the first fetch. */
    @Column(name = "last_status", length = 32)
    private String lastStatus;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_fetched_at")
    private Date lastFetchedAt;

    /** Events stored from the last clean fetch. */
    @Column(name = "event_count", nullable = false)
    private int eventCount;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
