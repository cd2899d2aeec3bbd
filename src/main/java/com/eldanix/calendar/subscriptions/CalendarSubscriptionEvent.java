/*
 * Persists one occurrence read from a subscribed ICS feed, keyed by its own UUID and tied to its
 * subscription by subscriptionId. The composite index on subscription and start time matches
 * queries that filter on one subscription and range over start_at.
 */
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

/** One occurrence read from a subscribed feed; the rows are replaced on each clean refresh. */
@Entity
@Table(name = "calendar_subscription_event",
        indexes = @Index(name = "idx_calendar_subscription_event_window",
                columnList = "subscription_id, start_at"))
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarSubscriptionEvent {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * A plain UUID column rather than an entity relation; it must be set before saving because the
     * column is not nullable.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "subscription_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID subscriptionId;

    /** The feed's UID of the event; nullable. */
    @Column(name = "uid", length = 512)
    private String uid;

    @Column(name = "title", length = 512)
    private String title;

    @Column(name = "location", length = 512)
    private String location;

    /**
     * Both bounds are required columns, so an occurrence without start and end times cannot be
     * stored.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_at", nullable = false)
    private Date startAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_at", nullable = false)
    private Date endAt;

    /**
     * The all-day flag is stored beside the timestamps rather than worked out from them.
     */
    @Column(name = "all_day", nullable = false)
    private boolean allDay;
}
