/*
 * JPA entity for table booking_reminder_log, with one row per sent reminder. The constants are the
 * values stored in channel, and UNREACHABLE marks a client that no channel could reach. UUID
 * columns are stored as 36-character text through CHAR(36) and SqlTypes.CHAR.
 */
package com.eldanix.booking;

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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Журнал отправленных напоминаний о записи. Одна строка = одно напоминание по одной встрече
 * на одном канале с заданным упреждением ({@code leadHours}).
 */
@Entity
@Getter @Setter @EqualsAndHashCode @ToString @AllArgsConstructor @NoArgsConstructor
@Table(name = "booking_reminder_log")
@Builder
public class ReminderLog {

    /** Каналы напоминаний. */
    public static final String IN_APP = "IN_APP";
    public static final String SMS = "SMS";
    public static final String EMAIL = "EMAIL";
    /** Псевдо-канал: клиент не достижим ни одним каналом. */
    public static final String UNREACHABLE = "UNREACHABLE";

    /**
     * The id has no generator, so the caller must set it before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "appointment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID appointmentId;

    @Column(name = "channel", nullable = false, length = 16)
    private String channel;

    /**
     * The advance in hours before the appointment; together with appointmentId and channel, it
     * identifies one reminder.
     */
    @Column(name = "lead_hours", nullable = false)
    private Integer leadHours;

    /**
     * Stored as a full timestamp; this is the column that windowed counts filter on.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "sent_at", nullable = false)
    private Date sentAt;
}
