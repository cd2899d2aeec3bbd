/*
 * Serves the signed-in user's calendar over two GET endpoints. It parses ISO-8601 instant strings
 * from the query and passes them, with the user's id, to PersonalCalendarService. The read
 * endpoint needs both bounds, while search fills a missing or blank bound from an injected Clock.
 * Both mark responses no-store and turn parse failures into a 400 with code TIME_RANGE_INVALID.
 */
package com.eldanix.controller;

import com.eldanix.calendar.PersonalCalendarService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for the current user's personal calendar
 * (see {@link PersonalCalendarService}).
 */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/me/calendar")
public class PersonalCalendarController {

    private final PersonalCalendarService calendar;
    private final Clock clock;

    @Autowired
    public PersonalCalendarController(PersonalCalendarService calendar) {
        // Spring wiring uses the system UTC clock; the package-private constructor below accepts
        // any Clock, which makes the default search window predictable when a fixed clock is
        // given.
        this(calendar, Clock.systemUTC());
    }

    PersonalCalendarController(PersonalCalendarService calendar, Clock clock) {
        this.calendar = calendar;
        this.clock = clock;
    }

    @GetMapping
    public ResponseEntity<?> read(
            @CurrentUser UserPrincipal user,
            @RequestParam String from,
            @RequestParam String to) {
        try {
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(calendar.read(user.getId(), Instant.parse(from), Instant.parse(to)));
        } catch (DateTimeParseException | IllegalArgumentException invalid) {
            // IllegalArgumentException is caught together with parse errors, so such an exception
            // from the service's read also yields TIME_RANGE_INVALID.
            return ResponseEntity.badRequest().body(Map.of("code", "TIME_RANGE_INVALID"));
        }
    }

    @GetMapping("/search")
    public ResponseEntity<?> search(
            @CurrentUser UserPrincipal user,
            @RequestParam String q,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to,
            @RequestParam(required = false) Integer limit) {
        try {
            // Both defaults come from one clock reading, so an unbounded search spans 730 days
            // centred on now; with only from given, end is now plus 365 days.
            Instant now = clock.instant();
            Instant start = from != null && !from.isBlank()
                    ? Instant.parse(from)
                    : now.minus(Duration.ofDays(365));
            Instant end = to != null && !to.isBlank()
                    ? Instant.parse(to)
                    : now.plus(Duration.ofDays(365));
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(calendar.search(user.getId(), q, start, end, limit));
        } catch (DateTimeParseException invalid) {
            return ResponseEntity.badRequest().body(Map.of("code", "TIME_RANGE_INVALID"));
        } catch (IllegalArgumentException invalid) {
            // Unlike read, this returns the exception's message as the code, so whatever message
            // the service raises becomes the client-visible code.
            return ResponseEntity.badRequest().body(Map.of("code", invalid.getMessage()));
        }
    }
}
