package com.eldanix.calendar;

/** State of an event as shown in the personal calendar. */
public enum CalendarEventStatus {
    UPCOMING,
    IN_PROGRESS,
    COMPLETED,
    CANCELLED,
    /** The event's room is missing or deleted and the event has not ended yet. */
    ROOM_UNAVAILABLE
}
