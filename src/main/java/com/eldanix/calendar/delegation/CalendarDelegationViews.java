package com.eldanix.calendar.delegation;

import java.util.UUID;

/** JSON projections for calendar delegations. */
public final class CalendarDelegationViews {

    /**
     * Never instantiated; it only groups the response records.
     */
    private CalendarDelegationViews() {}

    /**
     * One grant, in the direction the client asked about — the granted list
     * carries the DELEGATE (whom I entrusted), the received list carries the
     * OWNER (whose calendar I may act on). {@code personId} is the counterpart's
     * account id.
     */
    public record Grant(UUID id, UUID personId, String email, String name, CalendarAccessLevel accessLevel) {}
}
