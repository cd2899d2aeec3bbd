package com.eldanix.calendar.subscriptions;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only calendar subscriptions: a URL to an iCalendar feed, pulled periodically by the server,
 * whose events show up in the user's Layers calendar.
 *
 * <p>All endpoints require an authenticated session; subscriptions and their events are visible only
 * to the subscription owner. The feed URL itself is not returned, only its host.
 */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/me/calendar/subscriptions")
public class CalendarSubscriptionController {

    /** Cap on a single read window, so one request cannot pull an unbounded range of events. */
    private static final Duration MAX_RANGE = Duration.ofDays(400);

    private final CalendarSubscriptionService service;

    public CalendarSubscriptionController(CalendarSubscriptionService service) {
        this.service = service;
    }

    /**
     * A subscription as returned to its owner. Only the feed's {@code host} is exposed, for display.
     */
    public record Subscription(UUID id, String name, String host, String color,
                               Instant lastFetchedAt, String lastStatus, int eventCount) {
        static Subscription from(CalendarSubscription s) {
            String host;
            try {
                // URI.create throws IllegalArgumentException on a malformed string, and getHost
                // can return null. Either way host is null rather than failing the whole listing.
                host = URI.create(s.getUrl()).getHost();
            } catch (IllegalArgumentException ignored) {
                host = null;
            }
            return new Subscription(s.getId(), s.getName(), host, s.getColor(),
                    s.getLastFetchedAt() == null ? null : s.getLastFetchedAt().toInstant(),
                    s.getLastStatus(), s.getEventCount());
        }
    }

    /** One fetched subscription occurrence as rendered into the calendar grid. */
    public record Event(UUID id, UUID subscriptionId, String title, String location,
                        Instant startAt, Instant endAt, boolean allDay) {
        static Event from(CalendarSubscriptionEvent e) {
            return new Event(e.getId(), e.getSubscriptionId(), e.getTitle(), e.getLocation(),
                    e.getStartAt().toInstant(), e.getEndAt().toInstant(), e.isAllDay());
        }
    }

    /** Body of {@code POST /v1/me/calendar/subscriptions}. {@code color}/{@code name} are optional. */
    public record AddRequest(String url, String name, String color) {
    }

    /** The caller's subscriptions, oldest first. */
    @GetMapping
    public List<Subscription> list(@CurrentUser UserPrincipal user) {
        // The service returns the list oldest first, and this mapping keeps that order.
        return service.list(user.getId()).stream().map(Subscription::from).toList();
    }

    /**
     * Add a feed. Validates the URL, enforces the per-user cap, then fetches once synchronously — so
     * the response already carries a status and an event count.
     *
     * @throws com.eldanix.calendar.CalendarError {@code SUBSCRIPTION_URL_INVALID} or
     *         {@code SUBSCRIPTION_LIMIT}.
     */
    @PostMapping
    public Subscription add(@CurrentUser UserPrincipal user, @RequestBody AddRequest request) {
        // A missing body forwards all nulls; URL validation is left to the service.
        CalendarSubscription added = service.add(user.getId(),
                request == null ? null : request.url(),
                request == null ? null : request.name(),
                request == null ? null : request.color());
        return Subscription.from(added);
    }

    /**
     * Refresh one of the caller's feeds now, rate-limited server-side.
     *
     * @throws com.eldanix.calendar.CalendarError {@code SUBSCRIPTION_NOT_FOUND} (also cross-user)
     *         or {@code SUBSCRIPTION_REFRESH_TOO_SOON}.
     */
    @PostMapping("/{id}/refresh")
    public Subscription refresh(@CurrentUser UserPrincipal user, @PathVariable UUID id) {
        return Subscription.from(service.refreshNow(user.getId(), id));
    }

    /**
     * Unsubscribe: delete the subscription and all of its fetched events. Not idempotent — a second
     * call for the same id is {@code SUBSCRIPTION_NOT_FOUND}.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> remove(@CurrentUser UserPrincipal user, @PathVariable UUID id) {
        service.remove(user.getId(), id);
        // 204 with no body.
        return ResponseEntity.noContent().build();
    }

    /**
     * Subscription events overlapping {@code [from, to)}, across the caller's subscriptions, rendered
     * into the calendar grid. Read-only. A window longer than {@link #MAX_RANGE} is capped to it rather
     * than rejected.
     */
    @GetMapping("/events")
    public List<Event> events(@CurrentUser UserPrincipal user,
                              @RequestParam Instant from, @RequestParam Instant to) {
        // A window longer than MAX_RANGE ends at from + 400 days; for example, a two-year request
        // returns only its first 400 days. A `to` before `from` passes unchanged, and the service
        // returns an empty list for it.
        Instant until = to.isAfter(from.plus(MAX_RANGE)) ? from.plus(MAX_RANGE) : to;
        return service.events(user.getId(), from, until).stream().map(Event::from).toList();
    }
}
