/*
 * Assembles one PersonFreeBusy per distinct normalised email over a window capped at 31 days past
 * from. Emails matching a directory user get busy blocks from their non-cancelled calendar events
 * plus any booked slots from the optional BookedTime bean, with titles only for the user
 * themselves or a DETAILS or MANAGE delegate, and working hours from their stored row or the
 * Mon-Fri 09:00-18:00 defaults. Emails with no matching user go in one batch to the optional
 * ExternalAvailability bean. Those it answers get its untitled blocks and working hours; the rest
 * come back UNKNOWN with the reason "UNAVAILABLE". Output order follows each email's first
 * appearance in the request.
 */
package com.eldanix.calendar.freebusy;

import com.eldanix.calendar.delegation.CalendarAccessLevel;
import com.eldanix.calendar.delegation.CalendarDelegationService;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.UserRepository;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds free/busy for a set of emails over a window. Composition, not invention:
 * Layers users come from the directory + the calendar table; external recipients are
 * delegated to the optional {@link ExternalAvailability} seam, and anyone missing from
 * both comes back explicitly {@code UNKNOWN} — never a fabricated FREE.
 */
@Service
@Profile("server")
public class FreeBusyService {

    /** Window ceiling so a pathological range cannot scan an unbounded span. */
    private static final long MAX_WINDOW_DAYS = 31;
    /** Workdays default (Mon-Fri 09:00-18:00) when a person has no stored hours. */
    private static final List<DayOfWeek> DEFAULT_DAYS = List.of(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);
    /**
     * Minutes after local midnight: 540 and 1080, which minutesToTime renders as 09:00 and 18:00.
     */
    private static final int DEFAULT_START_MINUTE = 9 * 60;
    private static final int DEFAULT_END_MINUTE = 18 * 60;

    private final CalendarEventRepository events;
    private final UserRepository users;
    private final WorkingHoursRepository workingHours;
    /**
     * Null when no bean of that type exists; every use checks for null first.
     */
    private final ExternalAvailability externalAvailability;
    private final BookedTime bookedTime;
    private final CalendarDelegationService delegations;

    public FreeBusyService(
            CalendarEventRepository events,
            UserRepository users,
            WorkingHoursRepository workingHours,
            CalendarDelegationService delegations,
            @Autowired(required = false)
            ExternalAvailability externalAvailability,
            @Autowired(required = false)
            BookedTime bookedTime) {
        this.events = events;
        this.users = users;
        this.workingHours = workingHours;
        this.delegations = delegations;
        this.externalAvailability = externalAvailability;
        this.bookedTime = bookedTime;
    }

    @Transactional(readOnly = true)
    public List<FreeBusyViews.PersonFreeBusy> lookup(
            UUID viewerId, List<String> emails, Instant from, Instant to) {
        // Invalid input yields an empty list instead of an exception, which both controller paths
        // rely on.
        if (emails == null || emails.isEmpty() || from == null || to == null || !to.isAfter(from)) {
            return List.of();
        }
        // Only the end is clamped: a window reaching 40 days past from is cut to 31 days, while a
        // 7-day window is unchanged. Event, booking and external lookups all use the clamped end.
        Instant bounded = from.plus(Duration.ofDays(MAX_WINDOW_DAYS));
        Instant end = to.isAfter(bounded) ? bounded : to;

        // Null and blank entries are dropped and the rest are trimmed and lowercased, so
        // mixed-case or padded repeats of one address collapse into a single entry at the first
        // one's position.
        List<String> wanted = emails.stream()
                .filter(e -> e != null && !e.isBlank())
                .map(e -> e.trim().toLowerCase(Locale.ROOT))
                .distinct()
                .toList();

        // Keys are lowercased again so they match the normalised request emails; if two users
        // share a lowercased email the first is kept, so toMap does not throw on the duplicate
        // key.
        Map<String, User> byEmail = users.findByEmailIn(wanted).stream()
                .collect(Collectors.toMap(
                        u -> u.getEmail().toLowerCase(Locale.ROOT), Function.identity(), (a, b) -> a,
                        LinkedHashMap::new));
        // The viewer's delegation level on each matched user; a user absent from the map means no
        // grant, which hides titles.
        Map<UUID, CalendarAccessLevel> trusted =
                delegations.levelsFor(viewerId, byEmail.values().stream().map(User::getId).toList());

        // No merge function is needed because userId is the entity's primary key, so each user has
        // at most one row.
        Map<UUID, WorkingHours> hours = workingHours
                .findByUserIdIn(byEmail.values().stream().map(User::getId).toList()).stream()
                .collect(Collectors.toMap(WorkingHours::getUserId, Function.identity()));

        // External recipients answered in one batched call; absence means "no answer".
        List<String> foreign = wanted.stream().filter(e -> !byEmail.containsKey(e)).toList();
        // Answer keys are lowercased to match the normalised emails; a later answer for the same
        // email replaces an earlier one, and answers for emails not in the request are never read.
        Map<String, ExternalAvailability.Answer> outside = new LinkedHashMap<>();
        // Skipped when there is no provider bean or every email matched a directory user;
        // unmatched emails then all end up UNKNOWN.
        if (externalAvailability != null && !foreign.isEmpty()) {
            for (ExternalAvailability.Answer a :
                    externalAvailability.lookup(viewerId, foreign, from, end)) {
                if (a != null && a.email() != null) {
                    outside.put(a.email().toLowerCase(Locale.ROOT), a);
                }
            }
        }

        List<FreeBusyViews.PersonFreeBusy> result = new ArrayList<>();
        for (String email : wanted) {
            User user = byEmail.get(email);
            ExternalAvailability.Answer answer = outside.get(email);

            // Provider slots keep their own status, but overall is BUSY whenever at least one slot
            // came back, whatever its status; an empty slot list gives FREE.
            if (user == null && answer != null) {
                // External provider answered: blocks only — no titles, ever.
                List<FreeBusyViews.Interval> intervals = answer.slots().stream()
                        .map(s -> new FreeBusyViews.Interval(
                                s.startAt(), s.endAt(), s.status(), null, null))
                        .toList();
                result.add(new FreeBusyViews.PersonFreeBusy(
                        email, null,
                        intervals.isEmpty() ? FreeBusyStatus.FREE : FreeBusyStatus.BUSY,
                        intervals, answer.workingHours(), null));
                continue;
            }
            // No user and no answer: UNKNOWN with no intervals and no working hours.
            // MeetingConflicts turns this into an UNKNOWN conflict, which also rules out every
            // suggested slot.
            if (user == null) {
                result.add(new FreeBusyViews.PersonFreeBusy(
                        email, null, FreeBusyStatus.UNKNOWN, List.of(), null, "UNAVAILABLE"));
                continue;
            }
            // Titles are disclosed only to the user themselves or a DETAILS+ grant.
            boolean detailsAllowed = user.getId().equals(viewerId)
                    || CalendarAccessLevel.DETAILS.equals(trusted.get(user.getId()))
                    || CalendarAccessLevel.MANAGE.equals(trusted.get(user.getId()));
            // Uses the clamped end, matching the window sent to the external provider.
            List<FreeBusyViews.Interval> intervals = intervalsOf(user.getId(), from, end, detailsAllowed);
            // Directory users always receive a working-hours view, defaulted when no row is
            // stored, so the off-hours check applies to them.
            result.add(new FreeBusyViews.PersonFreeBusy(
                    email,
                    user.getId(),
                    intervals.isEmpty() ? FreeBusyStatus.FREE : FreeBusyStatus.BUSY,
                    intervals,
                    workingHoursOf(user, hours.get(user.getId())),
                    null));
        }
        return result;
    }

    /**
     * User ids -> attendee emails for conflict resolution. Unknown ids are skipped —
     * callers pass organizer + internal picks, and a stale id must not fail the whole
     * conflict check.
     */
    @Transactional(readOnly = true)
    public List<String> emailsOf(List<UUID> userIds) {
        // Unknown ids are simply absent from findAllById's result, and users without a usable
        // email are filtered out below.
        if (userIds == null || userIds.isEmpty()) {
            return List.of();
        }
        return users.findAllById(userIds).stream()
                .map(User::getEmail)
                .filter(e -> e != null && !e.isBlank())
                .toList();
    }

    /**
     * Cancelled events and events lacking a start or end are skipped, and every kept event is
     * reported as BUSY. Booked slots are appended after the events without sorting or merging, so
     * intervals may overlap; MeetingConflicts checks each interval separately.
     */
    private List<FreeBusyViews.Interval> intervalsOf(UUID userId, Instant from, Instant to, boolean detailsAllowed) {
        List<CalendarEvent> window =
                events.findWindowForUser(userId, Date.from(from), Date.from(to));
        List<FreeBusyViews.Interval> intervals = new ArrayList<>();
        for (CalendarEvent event : window) {
            if (event.getCancelledAt() != null || event.getStartAt() == null || event.getEndAt() == null) {
                continue;
            }
            intervals.add(new FreeBusyViews.Interval(
                    event.getStartAt().toInstant(),
                    event.getEndAt().toInstant(),
                    FreeBusyStatus.BUSY,
                    // Disclose the title only with delegation; otherwise the blocks stand alone.
                    detailsAllowed ? event.getTitle() : null,
                    null));
        }
        // Booked booking slots are busy for the user too — without this the
        // scheduling search keeps offering an already-booked slot. The block is
        // not titled.
        if (bookedTime != null) {
            // One BookedTime call per directory user, each with a single-id list and the same
            // clamped window.
            for (BookedTime.Slot booked : bookedTime.lookup(List.of(userId), from, to)) {
                intervals.add(new FreeBusyViews.Interval(
                        booked.startAt(), booked.endAt(), FreeBusyStatus.BUSY, null, null));
            }
        }
        return intervals;
    }

    /**
     * Each field falls back on its own: a stored start of 480 with a null end gives 08:00-18:00.
     * Stored day names are passed through unvalidated, apart from trimming and dropping empty
     * pieces; MeetingConflicts compares them case-insensitively. A null or blank user zone becomes
     * "UTC".
     */
    private FreeBusyViews.WorkingHoursView workingHoursOf(User user, WorkingHours stored) {
        List<String> days = stored == null || stored.getWorkingDays() == null
                || stored.getWorkingDays().isBlank()
                ? DEFAULT_DAYS.stream().map(Enum::name).toList()
                : Arrays.stream(stored.getWorkingDays().split(","))
                        .map(String::trim)
                        .filter(d -> !d.isEmpty())
                        .toList();
        int start = stored == null || stored.getStartMinute() == null
                ? DEFAULT_START_MINUTE : stored.getStartMinute();
        int end = stored == null || stored.getEndMinute() == null
                ? DEFAULT_END_MINUTE : stored.getEndMinute();
        return new FreeBusyViews.WorkingHoursView(
                days,
                minutesToTime(start),
                minutesToTime(end),
                Optional.ofNullable(user.getTimeZone())
                        .filter(zone -> !zone.isBlank()).orElse("UTC"));
    }

    /**
     * Clamps to 0..1440 before formatting: 540 gives "09:00", 2000 gives "24:00", -30 gives
     * "00:00". MeetingConflicts.minutesOf accepts hour 24, so "24:00" parses back to 1440.
     */
    private static String minutesToTime(int minutes) {
        int bounded = Math.max(0, Math.min(24 * 60, minutes));
        return String.format("%02d:%02d", bounded / 60, bounded % 60);
    }
}
