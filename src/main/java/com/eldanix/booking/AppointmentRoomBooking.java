package com.eldanix.booking;

import com.eldanix.calendar.rooms.MeetingRoomBookingService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Занимает и освобождает кабинет под запись через общий сервис бронирования
 * кабинетов. Каждая операция идёт в отдельной транзакции, так что сбой с
 * кабинетом не откатывает саму запись.
 */
@Service
@Profile("server")
public class AppointmentRoomBooking {

    private static final Logger log = LoggerFactory.getLogger(AppointmentRoomBooking.class);

    private final MeetingRoomBookingService roomBookings;

    public AppointmentRoomBooking(MeetingRoomBookingService roomBookings) {
        this.roomBookings = roomBookings;
    }

    /**
     * true — кабинет занят этой записью или записи кабинет не нужен (roomId пуст).
     *
     * false — занять кабинет не удалось; запись при этом остаётся.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean occupy(Appointment appointment) {
        // No room means nothing to hold. The call succeeds without touching the room service.
        if (appointment.getRoomId() == null) return true;
        try {
            // Any exception counts as failure, whatever its cause. The separate transaction keeps
            // the appointment itself out of the room outcome.
            roomBookings.book(appointment.getId(), List.of(appointment.getRoomId()),
                    appointment.getStartAt(), appointment.getEndAt(), appointment.getStaffUserId());
            return true;
        } catch (Exception roomTaken) {
            log.warn("🔴 Кабинет под запись занять не удалось, сама запись цела."
                            + " appointmentId={} roomId={} причина={}",
                    appointment.getId(), appointment.getRoomId(), roomTaken.getClass().getSimpleName());
            return false;
        }
    }

    /** Освобождает кабинет записи; ошибка только логируется. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void release(Appointment appointment) {
        try {
            // Called without checking roomId. Errors are logged so that cancelling the appointment
            // still completes.
            roomBookings.release(appointment.getId());
        } catch (Exception releaseFailed) {
            log.warn("Кабинет не освобождён при отмене записи. appointmentId={} причина={}",
                    appointment.getId(), releaseFailed.getClass().getSimpleName());
        }
    }
}
