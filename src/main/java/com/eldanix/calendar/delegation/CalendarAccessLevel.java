package com.eldanix.calendar.delegation;

/**
 * The ways one user can be entrusted with another's agenda — ordered from the
 * most guarded to the most permissive, because each level CONTAINS the ones
 * below it.
 *
 * FREE_BUSY lets a delegate see the owner's free/busy and working hours, never
 * titles, attendees or locations.
 */
public enum CalendarAccessLevel {
    /** See busy/free slots and working hours — no event details. */
    FREE_BUSY,
    /** See everything on the calendar. */
    DETAILS,
    /** Read, book and change, on behalf of the owner. */
    MANAGE;

    /**
     * True if holding this level is at least as good as needing {@code required}.
     * A null requirement is never covered.
     */
    public boolean covers(CalendarAccessLevel required) {
        // Compares declaration order, so reordering or inserting a level changes every check:
        // MANAGE (2) covers DETAILS (1), while FREE_BUSY (0) covers only itself.
        return required != null && ordinal() >= required.ordinal();
    }
}
