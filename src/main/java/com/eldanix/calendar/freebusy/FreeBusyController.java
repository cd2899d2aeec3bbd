/*
 * Exposes three POST endpoints that turn the signed-in viewer's request into raw free/busy
 * answers, conflict warnings for a proposed time, or alternative meeting slots. Each handler
 * passes the authenticated user's id to FreeBusyService.lookup, so how much detail comes back
 * depends on who is asking. The conflict and suggestion handlers first merge explicit emails with
 * emails resolved from user ids, organizer included, through participantEmails. They then hand the
 * lookup results to MeetingConflicts.of or MeetingTimeSuggestions.find, which only compute over
 * the data they are given.
 */
package com.eldanix.calendar.freebusy;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Free/busy endpoints. Requests carry lists of emails in the body, and responses are
 * sent no-store.
 */
@RestController
@RequestMapping("/v1/calendar/free-busy")
@Profile("server")
public class FreeBusyController {

    private final FreeBusyService freeBusy;

    public FreeBusyController(FreeBusyService freeBusy) {
        this.freeBusy = freeBusy;
    }

    /**
     * Any field may be null; the service answers an empty email list, a missing bound, or a window
     * where to is not after from with an empty list.
     */
    public record Request(List<String> emails, Instant from, Instant to) {}

    @PostMapping
    public ResponseEntity<List<FreeBusyViews.PersonFreeBusy>> lookup(
            @CurrentUser UserPrincipal user, @RequestBody Request request) {
        // A null body becomes empty emails and null bounds, which the service turns into an empty
        // list rather than an error; the service also caps the window at 31 days past from.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(freeBusy.lookup(
                        user.getId(),
                        request == null ? List.of() : request.emails(),
                        request == null ? null : request.from(),
                        request == null ? null : request.to()));
    }

    /**
     * Conflict check for a PROPOSED time, by email OR by user id: the server resolves
     * ids to emails itself. The organizer is always included.
     */
    public record ConflictsRequest(
            List<String> emails, List<UUID> userIds, Instant from, Instant to) {}

    @PostMapping("/conflicts")
    public ResponseEntity<List<MeetingConflicts.Conflict>> conflicts(
            @CurrentUser UserPrincipal user, @RequestBody ConflictsRequest request) {
        // Missing bounds stop here before any lookup; an inverted window still reaches the lookup,
        // which returns nothing, so MeetingConflicts.of also yields nothing.
        if (request == null || request.from() == null || request.to() == null) {
            return ResponseEntity.ok(List.of());
        }
        // The organizer's own id always goes into the id list, so the organizer's calendar is
        // checked alongside the invitees'.
        List<String> all = participantEmails(
                user.getId(), request.emails(), request.userIds());
        // The lookup covers only the proposed window, so only blocks that could overlap it are
        // fetched.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(MeetingConflicts.of(
                        freeBusy.lookup(user.getId(), all, request.from(), request.to()),
                        request.from(), request.to()));
    }

    /** Meeting-time suggestions of the desired duration, searched up to searchUntil. */
    public record SuggestionsRequest(
            List<String> emails, List<UUID> userIds,
            Instant from, Instant to, Instant searchUntil) {}

    @PostMapping("/suggestions")
    public ResponseEntity<List<MeetingTimeSuggestions.Slot>> suggestions(
            @CurrentUser UserPrincipal user, @RequestBody SuggestionsRequest request) {
        if (request == null || request.from() == null || request.to() == null) {
            return ResponseEntity.ok(List.of());
        }
        // Clamp the search window: a pathological range must not turn one request into
        // thousands of free/busy probes.
        Instant maximum = request.from().plus(Duration.ofDays(7));
        // A null searchUntil, or one more than 7 days past from, becomes from plus 7 days; an
        // earlier value is kept as given.
        Instant searchUntil = request.searchUntil() == null
                || request.searchUntil().isAfter(maximum) ? maximum : request.searchUntil();
        List<String> all = participantEmails(
                user.getId(), request.emails(), request.userIds());
        // Availability is fetched from the desired start through searchUntil, not just to the
        // desired end, so every candidate slot the finder tries falls inside the fetched data.
        List<FreeBusyViews.PersonFreeBusy> people = freeBusy.lookup(
                user.getId(), all, request.from(), searchUntil);
        // find clamps the limit to 1..10 and tests candidates on a 15-minute grid; 5 asks for at
        // most five slots.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(MeetingTimeSuggestions.find(
                        people, request.from(), request.to(), searchUntil, 5));
    }

    /**
     * Keeps first-seen order: explicit emails, then the organizer's and other users' emails. Only
     * exact duplicates are removed here; case and whitespace variants, and null entries, pass
     * through until lookup normalises or drops them.
     */
    private List<String> participantEmails(
            UUID organizerId, List<String> emails, List<UUID> userIds) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        if (emails != null) {
            all.addAll(emails);
        }
        List<UUID> ids = new ArrayList<>();
        if (organizerId != null) {
            ids.add(organizerId);
        }
        if (userIds != null) {
            ids.addAll(userIds);
        }
        // Ids with no matching user, and users with blank emails, contribute nothing, so a stale
        // id does not fail the request.
        all.addAll(freeBusy.emailsOf(ids));
        return new ArrayList<>(all);
    }
}
