package com.eldanix.calendar.freebusy;

/**
 * The vocabulary a person's calendar can answer with. UNKNOWN is not "free": it means
 * Layers has no visibility (an external provider declined, or the address is not on
 * Layers) and the UI must say so rather than treating silence as availability.
 */
public enum FreeBusyStatus {
    /**
     * No ranking is implied by this order; MeetingConflicts maps these statuses to its own
     * Severity.
     */
    FREE, BUSY, TENTATIVE, OUT_OF_OFFICE, UNKNOWN
}
