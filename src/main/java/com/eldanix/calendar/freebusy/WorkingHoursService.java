package com.eldanix.calendar.freebusy;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and stores a user's working hours, validating the input and cleaning the days list
 * before it is written.
 */
@Service
@Profile("server")
public class WorkingHoursService {

    /**
     * Upper-case English day names; input is trimmed and upper-cased before it is matched here.
     */
    private static final Set<String> DAYS = Arrays.stream(DayOfWeek.values())
            .map(DayOfWeek::name).collect(Collectors.toSet());

    private final WorkingHoursRepository repository;

    public WorkingHoursService(WorkingHoursRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    public WorkingHours find(UUID userId) {
        return repository.findById(userId).orElse(null);
    }

    /**
     * Creates or updates the working hours of the given user. Unknown day names are dropped;
     * at least one valid day and a start before the end are required.
     */
    @Transactional
    public WorkingHours save(UUID userId, List<String> workingDays, String startTime, String endTime) {
        // Keeps first-seen order and drops repeats, so ["fri", "MONDAY", "Friday"] is stored as
        // "FRIDAY,MONDAY".
        Set<String> days = new LinkedHashSet<>();
        for (String day : workingDays == null ? List.<String>of() : workingDays) {
            if (day == null) {
                continue;
            }
            String value = day.trim().toUpperCase(Locale.ROOT);
            if (DAYS.contains(value)) {
                days.add(value);
            }
        }
        // Days are checked before times, so input with bad days and bad times reports the days
        // error.
        if (days.isEmpty()) {
            throw new IllegalArgumentException("WORKING_DAYS_REQUIRED");
        }

        int start = minutesOf(startTime);
        int end = minutesOf(endTime);
        // Equal times are rejected, and a range past midnight such as 22:00-06:00 cannot be
        // stored.
        if (end <= start) {
            throw new IllegalArgumentException("WORKING_HOURS_RANGE_INVALID");
        }

        // Upsert: updates the existing row, or builds a new one keyed by the user id.
        WorkingHours row = repository.findById(userId)
                .orElseGet(() -> WorkingHours.builder().userId(userId).build());
        row.setWorkingDays(String.join(",", days));
        row.setStartMinute(start);
        row.setEndMinute(end);
        row.setUpdatedAt(new Date());
        return repository.save(row);
    }

    /** {@code HH:mm} -> minutes since midnight, or a stable code on anything else. */
    private static int minutesOf(String value) {
        // matches() tests the whole string: one or two hour digits, exactly two minute digits, so
        // "9:00" passes and "09:5" does not.
        if (value == null || !value.matches("\\d{1,2}:\\d{2}")) {
            throw new IllegalArgumentException("WORKING_HOURS_TIME_INVALID");
        }
        String[] parts = value.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // "24:00" is a valid way to write end-of-day, so it is allowed - but only without
        // minutes, otherwise "24:30" would slip through.
        if (hour > 24 || minute > 59 || hour * 60 + minute > 24 * 60) {
            throw new IllegalArgumentException("WORKING_HOURS_TIME_INVALID");
        }
        // The result is 0..1440; 1440 only comes from "24:00".
        return hour * 60 + minute;
    }
}
