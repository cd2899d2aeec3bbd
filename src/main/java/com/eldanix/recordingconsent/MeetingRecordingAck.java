/*
 * One participant's acknowledgment of one recording, kept with the room, the participant's
 * identity, the client IP and user agent, and the time.
 */
package com.eldanix.recordingconsent;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

// Подтверждение конкретной записи конкретным участником. Привязано к ID записи,
// а не ко встрече вообще. Гость определяется по guest_key.
@Data
@NoArgsConstructor
@Entity
@Table(name = "meeting_recording_ack")
public class MeetingRecordingAck {

    /**
     * The id is generated when the object is built and stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * Null for guests, who are identified by guestKey instead; the organizer list reports such
     * rows as guest.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "guest_key", length = 64)
    private String guestKey;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Column(name = "ip_address", length = 64)
    private String ipAddress;

    @Column(name = "user_agent", length = 512)
    private String userAgent;

    /**
     * Defaults to the moment the object is created.
     */
    @Column(name = "acknowledged_at", nullable = false)
    private Date acknowledgedAt = new Date();
}
