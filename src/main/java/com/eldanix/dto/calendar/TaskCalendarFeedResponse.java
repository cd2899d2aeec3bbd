/*
 * Immutable record carrying a calendar feed's settings, subscription and CalDAV URLs, account
 * credentials and timestamps; the record supplies its constructor, accessors, equals, hashCode and
 * toString.
 */
package com.eldanix.dto.calendar;

import java.util.Date;

/**
 * Flags and reminder numbers are primitives here, so they can never be null.
 */
public record TaskCalendarFeedResponse(
        String scope,
        String calendarName,
        String preferredMode,
        boolean includeMeetings,
        boolean reminderEnabled,
        int reminderMinutesBefore,
        int reminderLocalTimeMinutes,
        String timeZone,
        String eventSubscriptionUrl,
        String eventWebcalUrl,
        String googleSubscriptionUrl,
        String googleWebcalUrl,
        String todoSubscriptionUrl,
        String todoWebcalUrl,
        String caldavUrl,
        String caldavEventsUrl,
        String caldavTodosUrl,
        String caldavAccountUrl,
        String caldavAccountUsername,
        String caldavAppPassword,
        Date createdAt,
        Date updatedAt,
        Date lastUsedAt,
        boolean active) {
}
