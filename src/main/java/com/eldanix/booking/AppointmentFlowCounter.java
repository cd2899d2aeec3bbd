package com.eldanix.booking;

import com.eldanix.flow.objects.FlowObjectCounter;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Counts appointments of a workspace by state within a time window for flow automation.
 *
 * <p>Plain statuses are counted directly; "PAID" and "DONE_UNPAID" have their own repository queries
 * ({@code AppointmentRepository#countPaidInWindow}/{@code #countDoneUnpaidInWindow}). Unknown states and
 * missing arguments count as zero.
 */
@Service
@Profile("server")
public class AppointmentFlowCounter implements FlowObjectCounter {

    private static final String PAID = "PAID";
    private static final String DONE_UNPAID = "DONE_UNPAID";

    private final AppointmentRepository appointments;

    public AppointmentFlowCounter(AppointmentRepository appointments) {
        this.appointments = appointments;
    }

    @Override
    public String kind() {
        return "APPOINTMENT";
    }

    @Override
    public List<String> states() {
        return List.of("HELD", "CONFIRMED", "DONE", "CANCELLED", "NO_SHOW", PAID, DONE_UNPAID);
    }

    @Override
    @Transactional(readOnly = true)
    public long count(UUID workspaceId, String state, Instant from, Instant to) {
        if (workspaceId == null || state == null || from == null || to == null) return 0;
        // The state is trimmed and upper-cased with Locale.ROOT, so " paid " matches PAID under
        // any default locale; a state not in states() returns 0 before any query runs.
        String wanted = state.trim().toUpperCase(java.util.Locale.ROOT);
        if (!states().contains(wanted)) return 0;

        // PAID and DONE_UNPAID are handled before the plain status query because each has its own
        // repository query; every other listed state is passed on as the status itself.
        if (PAID.equals(wanted)) {
            // Date.from throws IllegalArgumentException for an instant outside the range Date can
            // hold.
            return appointments.countPaidInWindow(workspaceId, Date.from(from), Date.from(to));
        }
        if (DONE_UNPAID.equals(wanted)) {
            return appointments.countDoneUnpaidInWindow(workspaceId, Date.from(from), Date.from(to));
        }
        return appointments.countByStatusInWindow(workspaceId, wanted, Date.from(from), Date.from(to));
    }
}
