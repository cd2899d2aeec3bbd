/*
 * Reports customer counts for a workspace over a time window to the flow-object counter interface,
 * under the kind CUSTOMER and in two states, NEW and RETURNING. Each count comes from one
 * AppointmentRepository query chosen by the state.
 */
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
 * Counts customers of a workspace within a time window, split into NEW and RETURNING.
 */
@Service
@Profile("server")
public class CustomerFlowCounter implements FlowObjectCounter {

    private static final String RETURNING = "RETURNING";
    private static final String NEW = "NEW";

    private final AppointmentRepository appointments;

    public CustomerFlowCounter(AppointmentRepository appointments) {
        this.appointments = appointments;
    }

    @Override
    public String kind() {
        return "CUSTOMER";
    }

    @Override
    public List<String> states() {
        return List.of(NEW, RETURNING);
    }

    @Override
    @Transactional(readOnly = true)
    public long count(UUID workspaceId, String state, Instant from, Instant to) {
        // Any null argument yields 0 rather than an error.
        if (workspaceId == null || state == null || from == null || to == null) return 0;
        // State matching ignores case and surrounding spaces; for example, " returning " selects
        // RETURNING. Any other state counts 0.
        String wanted = state.trim().toUpperCase(Locale.ROOT);
        if (RETURNING.equals(wanted)) {
            return appointments.countReturningCustomers(workspaceId, Date.from(from), Date.from(to));
        }
        if (NEW.equals(wanted)) {
            return appointments.countNewCustomers(workspaceId, Date.from(from), Date.from(to));
        }
        return 0;
    }
}
