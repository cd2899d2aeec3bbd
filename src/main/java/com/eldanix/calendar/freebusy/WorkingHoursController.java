/*
 * Serves the signed-in user's working hours over GET and PUT, passing the user's id to
 * WorkingHoursService and turning what it returns into a View. When no usable row exists, the View
 * reports Monday to Friday, 09:00 to 18:00, with custom set to false. A PUT hands the raw fields
 * to the service, which validates them and throws IllegalArgumentException with a code. The local
 * handler turns that exception into a 400 response whose body holds the code.
 */
package com.eldanix.calendar.freebusy;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/me/working-hours")
@Profile("server")
public class WorkingHoursController {

    private final WorkingHoursService workingHours;

    public WorkingHoursController(WorkingHoursService workingHours) {
        this.workingHours = workingHours;
    }

    /**
     * Kept distinct from the persisted {@link WorkingHours} row: {@code custom} is false when
     * nothing has been configured and the default Monday-to-Friday 09:00-18:00 is reported.
     */
    public record View(List<String> workingDays, String startTime, String endTime, boolean custom) {
    }

    /**
     * {@code startTime}/{@code endTime} are {@code HH:mm} strings; the service rejects a missing
     * or malformed value with {@code WORKING_HOURS_TIME_INVALID}.
     */
    public record Save(List<String> workingDays, String startTime, String endTime) {
    }

    @GetMapping
    public ResponseEntity<View> read(@CurrentUser UserPrincipal user) {
        // no-store keeps browsers and proxies from holding a copy, so a read straight after a PUT
        // shows the new hours.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(view(workingHours.find(user.getId())));
    }

    @PutMapping
    public ResponseEntity<View> save(@CurrentUser UserPrincipal user, @RequestBody Save request) {
        // A missing body is sent as all nulls; the service then finds no valid day and throws
        // WORKING_DAYS_REQUIRED, which becomes a 400 instead of a NullPointerException here.
        var saved = workingHours.save(user.getId(),
                request == null ? null : request.workingDays(),
                request == null ? null : request.startTime(),
                request == null ? null : request.endTime());
        return ResponseEntity.ok(view(saved));
    }

    private static View view(WorkingHours stored) {
        // The end minute is not checked here; a null end is rendered by time() as "00:00".
        if (stored == null || stored.getWorkingDays() == null || stored.getStartMinute() == null) {
            return new View(List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"),
                    "09:00", "18:00", false);
        }
        // The service stores days comma-joined, so "MONDAY, ,FRIDAY" splits, trims and drops the
        // blank to give [MONDAY, FRIDAY].
        List<String> days = Arrays.stream(stored.getWorkingDays().split(","))
                .map(String::trim).filter(v -> !v.isEmpty()).toList();
        return new View(days, time(stored.getStartMinute()), time(stored.getEndMinute()), true);
    }

    private static String time(Integer minutes) {
        int value = minutes == null ? 0 : minutes;
        // Minutes since midnight to HH:mm, e.g. 540 gives "09:00" and 1440, the end-of-day the
        // service accepts, gives "24:00".
        return String.format("%02d:%02d", value / 60, value % 60);
    }

    /** The exception message is returned as the error code. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, String>> onInvalid(IllegalArgumentException failure) {
        // The body looks like {"code": "WORKING_HOURS_RANGE_INVALID"}, using the service's message
        // unchanged.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("code", failure.getMessage()));
    }
}
