package com.eldanix.model.calendar;

/** Response state of a calendar invitee. Distinct from {@link CalendarInviteeRole}. */
public enum CalendarInviteeResponse {
    /**
     * Renaming or reordering constants changes name() and ordinal() values that callers may rely
     * on.
     */
    NEEDS_ACTION,
    ACCEPTED,
    DECLINED,
    TENTATIVE
}
