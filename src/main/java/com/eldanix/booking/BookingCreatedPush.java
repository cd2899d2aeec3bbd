/*
 * Sends a mobile push to the assigned performer after the transaction that published a booking
 * event has committed. It reloads the appointment, its offering and the customer name to build a
 * short text. It does nothing when no MobilePushService bean exists, when the appointment is gone
 * or has no performer, or when the appointment is not CONFIRMED. Runtime failures are caught and
 * logged as warnings. The text joins whichever parts are present and shows the start time in the
 * offering's time zone, falling back to UTC.
 */
package com.eldanix.booking;

import com.eldanix.mobilepush.MobilePushService;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Пуш на телефон исполнителю о новой подтверждённой записи. Работает, только
 * если доступен {@code MobilePushService}.
 */
@Component
@Profile("server")
public class BookingCreatedPush {

    private static final Logger log = LoggerFactory.getLogger(BookingCreatedPush.class);

    /** Вида 17.06 11:00. */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    private final AppointmentRepository appointments;
    private final ServiceCatalog catalog;
    private final CustomerRepository customers;
    /**
     * ObjectProvider lets this component start even without a push service; getIfAvailable then
     * returns null.
     */
    private final ObjectProvider<MobilePushService> push;

    public BookingCreatedPush(AppointmentRepository appointments, ServiceCatalog catalog,
                              CustomerRepository customers,
                              ObjectProvider<MobilePushService> push) {
        this.appointments = appointments;
        this.catalog = catalog;
        this.customers = customers;
        this.push = push;
    }

    /**
     * После коммита записи: запись уже в таблице.
     * <p>
     * fallbackExecution — чтобы уведомление ушло и без транзакции у публикующего.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void afterBooked(AppointmentBooked booked) {
        try {
            // The push service is resolved for each event, so when it is absent every event
            // becomes a no-op.
            MobilePushService mobile = push.getIfAvailable();
            if (mobile == null || booked == null || booked.appointmentId() == null) return;
            // Reloads the appointment by id instead of using event data. Because the listener runs
            // after commit, the committed row is visible.
            Appointment appointment = appointments.findById(booked.appointmentId()).orElse(null);
            if (appointment == null || appointment.getStaffUserId() == null) return;
            // Только о подтверждённых записях.
            if (appointment.status() != AppointmentStatus.CONFIRMED) return;

            ServiceOffering offering = catalog.find(appointment.getOfferingId()).orElse(null);
            // The customer is optional. A missing id or a missing record leaves the name null, and
            // the text then omits it.
            String customerName = appointment.getCustomerId() == null ? null
                    : customers.findById(appointment.getCustomerId()).map(Customer::getName).orElse(null);

            // The start time is sent twice: as an Instant and inside the formatted text.
            mobile.pushBookingCreated(
                    appointment.getStaffUserId(), appointment.getWorkspaceId(),
                    appointment.getId(),
                    appointment.getStartAt() == null ? null : appointment.getStartAt().toInstant(),
                    body(customerName, offering == null ? null : offering.getName(),
                            appointment.getStartAt() == null ? null : appointment.getStartAt().toInstant(),
                            offering == null ? null : offering.getTimeZone()));
        } catch (RuntimeException failed) {
            // Only RuntimeException is caught, and the log records the failure's toString rather
            // than a stack trace.
            log.warn("Толчок о записи {} не ушёл: {}", booked.appointmentId(), failed.toString());
        }
    }

    /**
     * Текст уведомления: клиент · услуга · время; пустые части пропускаются.
     */
    static String body(String customerName, String offeringName, Instant startAt, String timeZone) {
        // Parts are trimmed and kept in the order customer, offering, time, and blank ones are
        // skipped, so with all three missing the result is an empty string. For example, a blank
        // customer, the offering "Стрижка" and a start at 08:00 UTC in zone Europe/Moscow give
        // "Стрижка · " followed by the day and 11:00.
        List<String> parts = new ArrayList<>(3);
        if (customerName != null && !customerName.isBlank()) parts.add(customerName.trim());
        if (offeringName != null && !offeringName.isBlank()) parts.add(offeringName.trim());
        if (startAt != null) parts.add(WHEN.format(startAt.atZone(zone(timeZone))));
        return String.join(" · ", parts);
    }

    private static ZoneId zone(String timeZone) {
        // A null or blank zone means UTC. The id is trimmed before ZoneId.of, so " Europe/Moscow "
        // still resolves.
        if (timeZone == null || timeZone.isBlank()) return ZoneOffset.UTC;
        try {
            return ZoneId.of(timeZone.trim());
        } catch (DateTimeException invalid) {
            // Плохой пояс в настройках услуги не должен ронять уведомление о записи.
            return ZoneOffset.UTC;
        }
    }
}
