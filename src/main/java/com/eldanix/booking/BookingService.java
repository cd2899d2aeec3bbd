/*
 * Manages an appointment's lifecycle. A slot is first held for fifteen minutes, then confirmed
 * with customer details, and may later be rescheduled, cancelled, marked paid, done or no-show.
 * Hold and reschedule guard against double booking in two steps: a free-slot check through
 * AppointmentSlotService, then a slot key written with saveAndFlush, where a constraint violation
 * becomes SlotTakenException. Hold only records a free room on the appointment;
 * AppointmentRoomBooking marks the room occupied on confirm and reschedule, and releases it on
 * cancel. Refusals with a named reason carry a machine code in BookingRefusedException, while lost
 * or expired time is reported as SlotTakenException.
 */
package com.eldanix.booking;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class BookingService {

    private static final Logger log = LoggerFactory.getLogger(BookingService.class);

    /** Сколько держится удержание слота. */
    private static final Duration HOLD = Duration.ofMinutes(15);

    /**
     * Сколько удержаний одновременно может держать один источник
     */
    private static final int MAX_HOLDS_PER_SOURCE = 3;

    /**
     * One strong random source, shared by every call to newManageToken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AppointmentRepository appointments;
    private final ServiceCatalog catalog;
    private final CustomerService customers;
    private final AppointmentSlotService slots;
    private final AppointmentRoomBooking rooms;
    private final BookingPaymentService payments;

    /**
     * Publishes {@link AppointmentBooked} once a booking is confirmed
     */
    @Autowired(required = false)
    private ApplicationEventPublisher events;

    public BookingService(AppointmentRepository appointments,
                          ServiceCatalog catalog,
                          CustomerService customers,
                          AppointmentSlotService slots,
                          AppointmentRoomBooking rooms,
                          BookingPaymentService payments) {
        this.appointments = appointments;
        this.catalog = catalog;
        this.customers = customers;
        this.slots = slots;
        this.rooms = rooms;
        this.payments = payments;
    }

    /**
     * Отказ в записи с машинным кодом причины
     */
    public static class BookingRefusedException extends RuntimeException {
        /**
         * A machine-readable reason such as OFFERING_UNKNOWN or TOO_MANY_HOLDS, kept apart from
         * the message so callers can branch on it without parsing text.
         */
        private final String code;

        public BookingRefusedException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {return code;}
    }

    /**
     * Удержание слота
     */
    @Transactional
    public Appointment hold(UUID offeringId, UUID requestedStaffId, Instant startAt,
                            String source, String holdSource) {
        // These checks run before anything is written: unknown offering, then archived offering,
        // then missing time, each refused with its own code.
        ServiceOffering offering = catalog.find(offeringId)
                .orElseThrow(() -> new BookingRefusedException("OFFERING_UNKNOWN", "Услуга не найдена"));
        if (!offering.isActive()) {
            throw new BookingRefusedException("OFFERING_ARCHIVED", "На эту услугу сейчас не записывают");
        }
        if (startAt == null) {
            throw new BookingRefusedException("TIME_REQUIRED", "Не выбрано время");
        }

        // The same instant is passed to both the release and the count below, so both judge expiry
        // against one moment.
        Date releaseAt = new Date();
        // Expired holds are released before any free time is judged. With no requested staff
        // member this covers every performer of the offering; otherwise it covers only the
        // requested one.
        for (UUID performer : requestedStaffId == null
                ? catalog.performersOf(offeringId) : List.of(requestedStaffId)) {
            appointments.releaseExpiredHoldsOf(performer, releaseAt);
        }
        // лимит одновременных удержаний с одного источника: при достижении лимита отказываем
        if (holdSource != null && !holdSource.isBlank()) {
            // Counts holds from this source that are still live at releaseAt. With a limit of 3, a
            // source already holding 3 is refused on its fourth attempt. A null or blank
            // holdSource skips the limit entirely.
            long active = appointments.countActiveHoldsOf(holdSource, releaseAt);
            if (active >= MAX_HOLDS_PER_SOURCE) {
                log.info("Отказ: слишком много одновременных удержаний с одного источника. держит={}", active);
                throw new BookingRefusedException("TOO_MANY_HOLDS",
                        "Слишком много выбранных времён сразу. Завершите или отмените одно");
            }
        }

        // исполнитель: выбранный сотрудник или первый свободный из тех, кто умеет услугу
        UUID staffId = chooseStaff(offering, requestedStaffId, startAt);
        // The end is the start plus the offering's duration; for example, a 10:00 start with 45
        // minutes gives 10:45. Both the room search and the stored endAt use this value.
        Instant endAt = startAt.plus(Duration.ofMinutes(offering.getDurationMinutes()));

        // кабинет нужен только если услуга это требует; иначе фиксируем слот без него
        UUID roomId = null;
        if (offering.isRequiresRoom()) {
            // The room is only chosen here and stored on the hold. AppointmentRoomBooking.occupy
            // is called only when the booking is confirmed or rescheduled.
            roomId = slots.anyFreeRoom(offering.getWorkspaceId(), startAt, endAt)
                    .orElseThrow(() -> new BookingRefusedException("NO_FREE_ROOM",
                            "На это время нет свободного кабинета"));
        }

        Date now = new Date();
        // The hold expires fifteen minutes from now, not from startAt. Each hold gets a fresh
        // manage token and a slot key built from the staff member and the start time, and price
        // and currency are copied from the offering at hold time.
        Appointment appointment = Appointment.builder()
                .id(UUID.randomUUID())
                .workspaceId(offering.getWorkspaceId())
                .offeringId(offeringId)
                .staffUserId(staffId)
                .roomId(roomId)
                .startAt(Date.from(startAt))
                .endAt(Date.from(endAt))
                .status(AppointmentStatus.HELD.name())
                .slotKey(Appointment.slotKeyOf(staffId, Date.from(startAt)))
                .holdExpiresAt(Date.from(Instant.now().plus(HOLD)))
                .manageToken(newManageToken())
                .priceMinor(offering.getPriceMinor())
                .currency(offering.getCurrency())
                .source(source)
                .holdSource(holdSource)
                .createdAt(now)
                .updatedAt(now)
                .build();

        try {
            // saveAndFlush forces the insert inside the try, so a slot-key clash surfaces here as
            // DataIntegrityViolationException instead of at commit, and is turned into
            // SlotTakenException.
            return appointments.saveAndFlush(appointment);
        } catch (DataIntegrityViolationException raceLost) {
            // два удержания одного мастера сошлись: слот уже занят уникальным ключом
            log.info("Время занято, пока удерживали. offeringId={} staffId={} время={}",
                    offeringId, staffId, startAt);
            throw new SlotTakenException();
        }
    }

    /** Выбранное время уже занято. */
    public static class SlotTakenException extends RuntimeException {
        /**
         * This exception carries no code. It is thrown for a taken slot, a hold that has expired
         * by confirm time, and a lost insert or update race.
         */
        public SlotTakenException() {super("Это время уже занято");}
    }

    // === Жизненный цикл ===================================================

    private UUID chooseStaff(ServiceOffering offering, UUID requestedStaffId, Instant startAt) {
        if (requestedStaffId != null) {
            if (!catalog.performersOf(offering.getId()).contains(requestedStaffId)) {
                throw new BookingRefusedException("STAFF_DOES_NOT_PERFORM", "Этот сотрудник такую услугу не выполняет");
            }
            if (!slots.isFree(offering, requestedStaffId, startAt)) throw new SlotTakenException();
            return requestedStaffId;
        }
        // мастер не выбран: назначаем первого свободного на это время
        List<AppointmentSlotService.Slot> free = slots.slots(offering.getId(), null, startAt, startAt.plusSeconds(1));
        // With no staff requested, slots are asked for in the one-second window from startAt
        // across all staff, and only those starting exactly at startAt are kept. The first in the
        // slot service's order wins; for example, two staff both free at 10:00 yield whichever is
        // listed first.
        return free.stream().filter(slot -> slot.startAt().equals(startAt))
                .map(AppointmentSlotService.Slot::staffUserId)
                .findFirst()
                .orElseThrow(SlotTakenException::new);
    }

    /**
     * Подтверждение
     */
    @Transactional
    public Appointment confirm(UUID appointmentId, String name, String phone, String email, UUID submissionId) {
        Appointment appointment = appointments.findById(appointmentId)
                .orElseThrow(() -> new BookingRefusedException("NOT_FOUND", "Запись не найдена"));
        Date now = new Date();
        // Status is checked before expiry, so a cancelled or already confirmed record reports
        // NOT_HELD even if its old hold time has passed. Only a HELD record past its expiry gets
        // SlotTakenException.
        if (appointment.status() != AppointmentStatus.HELD) {
            throw new BookingRefusedException("NOT_HELD", "Эту запись уже нельзя подтвердить");
        }
        if (appointment.holdExpired(now)) {
            // удержание истекло: время могли уже отдать другому
            throw new SlotTakenException();
        }

        // The customer card is found or created in the appointment's workspace from the submitted
        // contact details; CustomerService.findOrCreate decides how phone and e-mail match an
        // existing card.
        Customer customer = customers.findOrCreate(appointment.getWorkspaceId(), name, phone, email);
        appointment.setCustomerId(customer.getId());
        appointment.setSubmissionId(submissionId);
        appointment.setStatus(AppointmentStatus.CONFIRMED.name());
        // A confirmed booking no longer expires, so the hold deadline is dropped.
        appointment.setHoldExpiresAt(null);
        appointment.setUpdatedAt(now);
        Appointment saved = appointments.save(appointment);
        // the booking is confirmed — only now is the room actually occupied
        rooms.occupy(saved);
        // Publish only for bookings not entered by staff.
        if (events != null && !"STAFF".equals(saved.getSource())) {
            events.publishEvent(new AppointmentBooked(saved.getId()));
        }
        return saved;
    }

    /**
     * Отписка от напоминаний по manage-ссылке. Идемпотентна: повторное нажатие не
     * трогает метку. Возвращает запись или empty, если ссылка не ведёт на запись.
     */
    @Transactional
    public Optional<Appointment> unsubscribe(String manageToken) {
        var found = byManageToken(manageToken);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        Appointment appointment = found.get();
        // Only the first call stamps the time and saves, so the stored time is always that of the
        // first unsubscribe.
        if (appointment.getBookingUnsubscribedAt() == null) {
            appointment.setBookingUnsubscribedAt(new Date());
            appointment.setUpdatedAt(new Date());
            appointments.save(appointment);
        }
        return Optional.of(appointment);
    }

    /**
     * Попросить оплату брони, если услуга с предоплатой
     */
    public Appointment requestPaymentIfNeeded(UUID appointmentId, String baseUrl) {
        // This method runs without its own transaction. An unknown id returns null rather than
        // throwing, unlike the other lookups in this class.
        Appointment appointment = appointments.findById(appointmentId).orElse(null);
        if (appointment == null) return null;
        ServiceOffering offering = catalog.find(appointment.getOfferingId()).orElse(null);
        if (!payments.prepays(offering)) return appointment;
        payments.requestPayment(appointmentId, baseUrl);
        // Reloads after the payment request so the caller sees what the payment service stored,
        // falling back to the already loaded instance if the reload finds nothing.
        return appointments.findById(appointmentId).orElse(appointment);
    }

    /**
     * Отмена
     */
    @Transactional
    public Appointment cancel(UUID appointmentId, String reason, UUID byUserId) {
        Appointment appointment = appointments.findById(appointmentId)
                .orElseThrow(() -> new BookingRefusedException("NOT_FOUND", "Запись не найдена"));
        // A closed record is returned unchanged, so repeated cancels keep the first reason, time
        // and author.
        if (!appointment.status().isOpen()) {
            return appointment; // отменять уже нечего
        }
        Date now = new Date();
        appointment.setStatus(AppointmentStatus.CANCELLED.name());
        appointment.setSlotKey(null); // освобождаем ключ слота, чтобы время можно было занять снова
        appointment.setHoldExpiresAt(null);
        appointment.setCancelledAt(now);
        appointment.setCancelReason(reason);
        appointment.setCancelledBy(byUserId);
        appointment.setUpdatedAt(now);
        // The release runs before the save, on the instance already marked cancelled.
        rooms.release(appointment); // the room is freed for another booking
        return appointments.save(appointment);
    }

    @Transactional
    public Appointment reschedule(UUID appointmentId, Instant newStartAt, UUID byUserId) {
        Appointment appointment = appointments.findById(appointmentId)
                .orElseThrow(() -> new BookingRefusedException("NOT_FOUND", "Запись не найдена"));
        // Unlike cancel, a closed record is refused here with NOT_OPEN.
        if (!appointment.status().isOpen()) {
            throw new BookingRefusedException("NOT_OPEN", "Эту запись уже нельзя перенести");
        }
        ServiceOffering offering = catalog.find(appointment.getOfferingId())
                .orElseThrow(() -> new BookingRefusedException("OFFERING_UNKNOWN", "Услуга не найдена"));

        // тот же мастер, новое время
        appointments.releaseExpiredHoldsOf(appointment.getStaffUserId(), new Date());
        // The staff member stays the same; only the time moves. Expired holds of that staff member
        // are released just before the new start is checked.
        if (!slots.isFree(offering, appointment.getStaffUserId(), newStartAt)) {
            throw new SlotTakenException();
        }
        Date now = new Date();
        Date oldStart = appointment.getStartAt();
        Instant newEnd = newStartAt.plus(Duration.ofMinutes(offering.getDurationMinutes()));

        // Only one earlier start is remembered, so a second reschedule overwrites the first one.
        appointment.setRescheduledFrom(oldStart);
        appointment.setStartAt(Date.from(newStartAt));
        appointment.setEndAt(Date.from(newEnd));
        // The slot key moves to the new start; for example, staff S moved from 10:00 to 11:00 now
        // claims the 11:00 key. The flush below makes a clash with another booking fail inside the
        // try.
        appointment.setSlotKey(Appointment.slotKeyOf(appointment.getStaffUserId(), Date.from(newStartAt)));
        appointment.setUpdatedAt(now);
        Appointment saved;
        try {
            saved = appointments.saveAndFlush(appointment);
        } catch (DataIntegrityViolationException raceLost) {
            log.info("Время заняли, пока переносили. appointmentId={}", appointmentId);
            throw new SlotTakenException();
        }
        // the room follows the new time
        rooms.occupy(saved);
        return saved;
    }

    @Transactional
    public Appointment markPaid(UUID appointmentId, Long paidMinor, UUID byUserId) {
        Appointment appointment = appointments.findById(appointmentId)
                .orElseThrow(() -> new BookingRefusedException("NOT_FOUND", "Запись не найдена"));
        Date now = new Date();
        // A null amount records full payment at the stored price; for example, priceMinor 250000
        // becomes paidMinor 250000. An explicit amount is stored as given.
        appointment.setPaidMinor(paidMinor != null ? paidMinor : appointment.getPriceMinor());
        appointment.setPaidAt(now);
        appointment.setPaidBy(byUserId);
        appointment.setUpdatedAt(now);
        return appointments.save(appointment);
    }

    @Transactional
    public Appointment markDone(UUID appointmentId) {
        return transition(appointmentId, AppointmentStatus.DONE);
    }

    @Transactional
    public Appointment markNoShow(UUID appointmentId) {
        return transition(appointmentId, AppointmentStatus.NO_SHOW);
    }

    private Appointment transition(UUID appointmentId, AppointmentStatus target) {
        Appointment appointment = appointments.findById(appointmentId)
                .orElseThrow(() -> new BookingRefusedException("NOT_FOUND", "Запись не найдена"));
        // Sets the target status whatever the current one is, and drops any hold deadline.
        appointment.setStatus(target.name());
        appointment.setHoldExpiresAt(null);
        appointment.setUpdatedAt(new Date());
        return appointments.save(appointment);
    }

    /**
     * Язык переписки клиента — запомнить из Accept-Language
     */
    @Transactional
    public void rememberCustomerLang(Appointment appointment, String acceptLanguage) {
        // A customer is attached only at confirm, so for a bare hold this does nothing.
        if (appointment != null && appointment.getCustomerId() != null) {
            try {
                customers.rememberLang(appointment.getCustomerId(), acceptLanguage);
            } catch (RuntimeException ignored) {
                // язык не критичен: ошибку не пробрасываем
            }
        }
    }

    // === поиск ===================================================

    /**
     * Запись по manage-ссылке
     */
    public Optional<Appointment> byManageToken(String token) {
        // Null or blank tokens return empty without a query. Surrounding whitespace is trimmed
        // before lookup, so a token with spaces around it still matches.
        if (token == null || token.isBlank()) return Optional.empty();
        return appointments.findByManageToken(token.trim());
    }

    private static String newManageToken() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, so the
        // token can go into a link without escaping.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
