/*
 * Immutable record of one task's reminder settings, including whether it inherits the feed policy.
 */
package com.eldanix.dto.calendar;

import java.util.Date;
import java.util.UUID;

public record TaskCalendarReminderResponse(
        UUID taskId,
        boolean inheritsFeedPolicy,
        boolean reminderEnabled,
        int reminderMinutesBefore,
        int reminderLocalTimeMinutes,
        String timeZone,
        Date updatedAt) {
}
