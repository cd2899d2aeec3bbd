package com.eldanix.mailbox.model;

import com.eldanix.model.calendar.CalendarInviteeResponse;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A calendar invitation (iTIP REQUEST/CANCEL) received in a connected mailbox: one row per event UID
 * and account, holding the latest SEQUENCE seen and the user's answer.
 */
@Entity
@Table(name = "mailbox_calendar_invitations", uniqueConstraints = {
        @UniqueConstraint(name = "uq_mailbox_invitation_uid", columnNames = {"account_id", "calendar_uid"})
}, indexes = {
        @Index(name = "idx_mailbox_invitation_message", columnList = "message_id"),
        @Index(name = "idx_mailbox_invitation_user_start", columnList = "user_id, start_at")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxCalendarInvitation {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID accountId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)")
    private UUID messageId;

    @Column(name = "calendar_uid", nullable = false, length = 1000)
    private String calendarUid;

    @Column(name = "calendar_method", length = 32)
    private String calendarMethod;

    @Column(name = "calendar_sequence")
    private Integer calendarSequence;

    @Column(name = "title", length = 1000)
    private String title;

    @Column(name = "start_at")
    private Date startAt;

    @Column(name = "end_at")
    private Date endAt;

    @Column(name = "organizer_email", length = 320)
    private String organizerEmail;

    @Column(name = "organizer_name", length = 255)
    private String organizerName;

    @Column(name = "location", length = 1000)
    private String location;

    @Column(name = "raw_ics", columnDefinition = "TEXT")
    private String rawIcs;

    @Enumerated(EnumType.STRING)
    @Column(name = "response", length = 32)
    private CalendarInviteeResponse response;

    @Column(name = "cancelled_at")
    private Date cancelledAt;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    @Builder.Default
    private Date updatedAt = new Date();
}
