/*
 * Maps one calendar event invitee to a row of calendar_event_invitees. The row holds the event id
 * and who is invited, by user id, email and display name. Neither the user id nor the email column
 * is required. It also holds the invitee's role and response, an RSVP token with its expiry, reply
 * sequence data and reminder timestamps. Lombok generates accessors, a builder and both
 * constructors, and JPA persists instances as they are.
 */
package com.eldanix.model.calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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

/**
 * An invitee of a calendar event, with role, response and reminder bookkeeping.
 */
@Entity
@Table(name = "calendar_event_invitees")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarEventInvitee {

    /**
     * Builder-created instances get a fresh random UUID unless the caller sets one. The UUID is
     * stored as its 36-character text form rather than as binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "event_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID eventId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "email", length = 255)
    private String email;

    @Column(name = "display_name", length = 255)
    private String displayName;

    /**
     * Both enums are stored by constant name in 16-character columns. Renaming a constant breaks
     * reading existing rows, and a constant name longer than 16 characters will not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "role", length = 16)
    private CalendarInviteeRole role;

    @Enumerated(EnumType.STRING)
    @Column(name = "response", length = 16)
    private CalendarInviteeResponse response;

    @Column(name = "responded_at")
    private Date respondedAt;

    @Column(name = "rsvp_token", length = 128)
    private String rsvpToken;

    @Column(name = "rsvp_expires_at")
    private Date rsvpExpiresAt;

    @Column(name = "reply_sequence")
    private Integer replySequence;

    @Column(name = "reply_stamp_at")
    private Date replyStampAt;

    @Column(name = "reminder_for_start_at")
    private Date reminderForStartAt;

    /**
     * The email task is referenced by its numeric id only, with no JPA relation, so nothing here
     * loads or checks the task.
     */
    @Column(name = "reminder_email_task_id")
    private Long reminderEmailTaskId;

    @Column(name = "reminder_queued_at")
    private Date reminderQueuedAt;

    @Column(name = "reminder_sent_at")
    private Date reminderSentAt;

    @Column(name = "created_at")
    private Date createdAt;
}
