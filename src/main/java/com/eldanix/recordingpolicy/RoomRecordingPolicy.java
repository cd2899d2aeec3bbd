package com.eldanix.recordingpolicy;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Who may start a recording, chosen per room — see {@link RecordingPolicy}. Only rooms with an
 * explicit choice have a row, keyed by the room, so clearing the choice simply removes the row.
 */
@Entity
@Table(name = "livekit_room_recording_policy")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class RoomRecordingPolicy {

    /** The LiveKit room (the {@code LiveKitRoom} id) this policy is set on. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /**
     * Stored by constant name, so renaming a RecordingPolicy constant leaves existing rows
     * unreadable. The longest name must fit in 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "policy", length = 16, nullable = false)
    private RecordingPolicy policy;

    /** The user who last set the policy. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "set_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID setBy;

    /**
     * Set to the current time on every change made through RoomRecordingPolicyService.set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "set_at", nullable = false)
    private Date setAt;
}
