/*
 * Enumerates the three roles an invitee can hold in a calendar event.
 */
package com.eldanix.model.calendar;

public enum CalendarInviteeRole {
    ORGANIZER,
    REQUIRED,
    OPTIONAL
}
