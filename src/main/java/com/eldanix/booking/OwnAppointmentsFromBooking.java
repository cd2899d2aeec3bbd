/*
 * Lists a staff member's appointments in a time window for the calendar side, joining each
 * appointment row with its customer's name and phone and its offering's name. mine runs in one
 * read-only transaction: it fetches the rows ordered by start, drops expired holds, and then looks
 * up the customer and the offering one row at a time, so each kept appointment can cost up to two
 * extra queries.
 */
package com.eldanix.booking;

import com.eldanix.calendar.OwnAppointments;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OwnAppointmentsFromBooking — поставщик {@link OwnAppointments} из Записей: записи сотрудника
 * за промежуток времени, без истёкших удержаний.
 */
@Service
@Profile("server")
public class OwnAppointmentsFromBooking implements OwnAppointments {

    private final AppointmentRepository appointments;
    private final CustomerRepository customers;
    private final ServiceOfferingRepository offerings;

    public OwnAppointmentsFromBooking(AppointmentRepository appointments, CustomerRepository customers,
                                      ServiceOfferingRepository offerings) {
        this.appointments = appointments;
        this.customers = customers;
        this.offerings = offerings;
    }

    @Override
    @Transactional(readOnly = true)
    public List<OwnAppointments.Entry> mine(UUID staffUserId, Instant from, Instant to) {
        // An empty or reversed window, such as from equal to to, returns an empty list without
        // querying the repository.
        if (staffUserId == null || from == null || to == null || !to.isAfter(from)) {
            return List.of();
        }
        List<Appointment> rows = appointments
                .findByStaffUserIdAndStartAtBetweenOrderByStartAtAsc(staffUserId, Date.from(from), Date.from(to));
        if (rows.isEmpty()) {
            return List.of();
        }
        // One clock reading serves the whole loop, so every hold is judged against the same
        // moment.
        Date now = new Date();
        List<OwnAppointments.Entry> result = new ArrayList<>(rows.size());
        for (Appointment appointment : rows) {
            AppointmentStatus status = appointment.status();
            // Истёкшее удержание — живое или уже отменённое по истечении — не показывается.
            if ((status == AppointmentStatus.HELD && appointment.holdExpired(now))
                    || (status == AppointmentStatus.CANCELLED
                    && "HOLD_EXPIRED".equals(appointment.getCancelReason()))) {
                continue;
            }
            // A null customer id or an unknown customer leaves name and phone null instead of
            // failing the listing.
            Optional<Customer> customer = appointment.getCustomerId() == null
                    ? Optional.empty() : customers.findById(appointment.getCustomerId());
            // A missing offering gives a null name rather than an error.
            String offeringName = offerings.findById(appointment.getOfferingId())
                    .map(ServiceOffering::getName).orElse(null);
            // The last flag marks cancelled entries, which stay in the list unless they were
            // cancelled by hold expiry.
            result.add(new OwnAppointments.Entry(
                    appointment.getId(), offeringName,
                    customer.map(Customer::getName).orElse(null),
                    customer.map(Customer::getPhone).orElse(null),
                    appointment.getStartAt().toInstant(), appointment.getEndAt().toInstant(),
                    status.name(), status == AppointmentStatus.CANCELLED));
        }
        return result;
    }
}
