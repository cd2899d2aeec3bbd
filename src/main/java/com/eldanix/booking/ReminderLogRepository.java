package com.eldanix.booking;

import java.util.Date;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The entity declares no unique constraint on appointment, lead hours and channel. The exists
 * query is how a caller can avoid a duplicate row.
 */
public interface ReminderLogRepository extends JpaRepository<ReminderLog, UUID> {

    /** Уже ли шло напоминание с этим упреждением по этой встрече на этом канале. */
    boolean existsByAppointmentIdAndLeadHoursAndChannel(UUID appointmentId, Integer leadHours, String channel);

    /**
     * Отправленные напоминания канала за [from; to): счётчик flow-объекта REMINDER. Напоминание
     * с sentAt ровно на границе считается один раз.
     */
    @Query("SELECT COUNT(r) FROM ReminderLog r WHERE r.workspaceId = :workspaceId AND r.channel = :channel"
            + " AND r.sentAt >= :from AND r.sentAt < :to")
    long countByChannelInWindow(@Param("workspaceId") UUID workspaceId,
                                @Param("channel") String channel,
                                @Param("from") Date from,
                                @Param("to") Date to);
}
