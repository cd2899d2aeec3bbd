package com.eldanix.booking;

import com.eldanix.calendar.freebusy.BookedTime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Занятое время сотрудников по записям.
 *
 * Учитываются только записи, которые сейчас занимают время, — по тому же
 * правилу, что и в {@link AppointmentSlotService}.
 */
@Service
@Profile("server")
public class BookedTimeFromAppointments implements BookedTime {

    private final AppointmentRepository appointments;

    public BookedTimeFromAppointments(AppointmentRepository appointments) {
        this.appointments = appointments;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Slot> lookup(List<UUID> userIds, Instant from, Instant to) {
        if (userIds == null || userIds.isEmpty() || from == null || to == null) return List.of();
        if (!to.isAfter(from)) return List.of();

        // One moment for the whole call, so every appointment is judged against the same now.
        Date now = new Date();
        List<Slot> busy = new ArrayList<>();
        // The query may return appointments that no longer hold time; occupiesTime(now) below
        // decides.
        for (Appointment a : appointments.findOccupying(userIds, Date.from(from), Date.from(to))) {
            // То же правило, что у подбора слотов: запись, которая время
            // не занимает, пропускаем.
            if (!a.occupiesTime(now)) continue;
            busy.add(new Slot(a.getStaffUserId(),
                    a.getStartAt().toInstant(), a.getEndAt().toInstant()));
        }
        return busy;
    }
}
