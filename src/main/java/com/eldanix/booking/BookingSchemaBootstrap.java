/*
 * Creates the booking tables' indexes at startup of the server profile. Each statement goes
 * through JdbcTemplate, and a failure is logged so the rest still run. The unique indexes allow
 * one appointment per slot key and per manage token, one customer per phone within a workspace,
 * one staff link per offering and user, and one reminder log row per appointment, lead hours and
 * channel.
 */
package com.eldanix.booking;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Индексы под инварианты и поиск модуля записи. Создаются идемпотентно
 * ({@code IF NOT EXISTS}); сбой одного индекса не роняет модуль — он только пишется в журнал.
 */
@Component
@Profile("server")
public class BookingSchemaBootstrap {

    private static final Logger log = LoggerFactory.getLogger(BookingSchemaBootstrap.class);
    private final JdbcTemplate jdbc;

    public BookingSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Runs once after construction; IF NOT EXISTS turns repeated startups into no-ops.
     */
    @PostConstruct
    public void ensureBookingIndexes() {
        apply("CREATE UNIQUE INDEX IF NOT EXISTS idx_booking_appointments_slot ON booking_appointments (slot_key)");
        apply("CREATE UNIQUE INDEX IF NOT EXISTS idx_booking_appointments_manage ON booking_appointments (manage_token)");
        apply("CREATE INDEX IF NOT EXISTS idx_booking_appointments_staff ON booking_appointments (staff_user_id, start_at)");
        apply("CREATE INDEX IF NOT EXISTS idx_booking_appointments_workspace ON booking_appointments (workspace_id, start_at)");
        apply("CREATE INDEX IF NOT EXISTS idx_booking_appointments_hold ON booking_appointments (status, hold_expires_at)");
        apply("CREATE UNIQUE INDEX IF NOT EXISTS idx_booking_customers_phone ON booking_customers (workspace_id, phone)");
        apply("CREATE UNIQUE INDEX IF NOT EXISTS idx_booking_offering_staff_unique ON booking_offering_staff (offering_id, user_id)");
        apply("CREATE UNIQUE INDEX IF NOT EXISTS idx_booking_reminder_log_once ON booking_reminder_log (appointment_id, lead_hours, channel)");
    }

    private void apply(String sql) {
        try {
            jdbc.execute(sql);
        } catch (Exception e) {
            // Logs at most the first 70 characters of the statement, so a shorter statement
            // appears whole, plus only the exception's class name.
            log.warn("Индекс записи не создан: {}. Причина={}", sql.substring(0, Math.min(70, sql.length())),
                    e.getClass().getSimpleName());
        }
    }
}
