/*
 * JPA entity for one room held by one calendar event over a time window, stored in
 * meeting_room_bookings with every UUID kept in a 36-character text column. The booking service
 * builds these rows with the Lombok builder, one per distinct room of an event. The booking
 * repository finds rows whose window overlaps a requested window.
 */
package com.eldanix.calendar.rooms;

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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "meeting_room_bookings")
public class MeetingRoomBooking {

    /**
     * No generation strategy is declared, so the caller must set the key before saving; the
     * service assigns UUID.randomUUID().
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "event_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID eventId;

    /**
     * The overlap query treats the window as half-open, so a booking ending at 11:00 does not
     * clash with one starting at 11:00.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_at", nullable = false)
    private Date startAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_at", nullable = false)
    private Date endAt;

    /**
     * This is the only nullable column; the service stores whatever bookedBy it is given,
     * including null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "booked_by", columnDefinition = "CHAR(36)")
    private UUID bookedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
