package com.eldanix.calendar.subscriptions;

import com.eldanix.calendar.CalendarError;
import com.eldanix.calendar.CalendarErrorCode;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Subscribes a user to an external calendar feed and keeps a read-only copy of its events. The server
 * pulls the feed itself (never the client) through {@link IcsFeedFetcher} and parses it with
 * {@link IcsFeedParser}.
 *
 * <p>Each "Add" fetches the feed to normalize its events into rows; "Refresh" re-fetches
 * ({@link #refreshDue} on a timer for all due subscriptions; {@link #refreshNow} on demand with a
 * per-feed minimum interval). On a network/ICS failure the PREVIOUS events are kept — a flaky feed
 * never blanks the calendar — and only the status is updated.
 *
 * <p>Every read/write is scoped to the owning user; a subscription of one user is invisible to another.
 */
@Service
@Profile("server")
public class CalendarSubscriptionService {

    private static final Logger log = LoggerFactory.getLogger(CalendarSubscriptionService.class);

    /** At most this many subscriptions per user. */
    static final int MAX_PER_USER = 10;

    /**
     * At most this many events are ingested per feed. The cap is passed to
     * {@link IcsFeedParser#parse(byte[], java.time.Instant, java.time.Instant, int)} so that a runaway
     * recurrence cannot expand into an unbounded number of rows.
     */
    static final int MAX_EVENTS = 5_000;

    /**
     * A feed is refreshed by the background job once its data is this old. On-demand refresh is
     * limited by {@link #MANUAL_REFRESH_EVERY}.
     */
    static final Duration REFRESH_EVERY = Duration.ofHours(1);

    /** How far back / forward the window kept when materializing. */
    static final Duration WINDOW_BACK = Duration.ofDays(30);
    static final Duration WINDOW_AHEAD = Duration.ofDays(365);

    /** Minimum spacing of on-demand refresh per feed (server-side rate limit). */
    static final Duration MANUAL_REFRESH_EVERY = Duration.ofMinutes(1);

    /** Status values stored in {@link CalendarSubscription#getLastStatus()}. */
    public static final String OK = "OK";
    public static final String NOT_ICS = "NOT_ICS";

    private final CalendarSubscriptionRepository subscriptions;
    private final CalendarSubscriptionEventRepository events;
    private final Fetcher fetcher;
    private final TransactionTemplate tx;

    /** Feed ids currently being fetched, so a concurrent tick / refresh skips a feed already pulling it. */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();

    @Autowired
    public CalendarSubscriptionService(CalendarSubscriptionRepository subscriptions,
                                       CalendarSubscriptionEventRepository events,
                                       IcsFeedFetcher fetcher,
                                       PlatformTransactionManager txManager) {
        // The method reference binds this fetcher instance, so the test seam and production share
        // one code path.
        this(subscriptions, events, fetcher::fetch, new TransactionTemplate(txManager));
    }

    /** Seam for tests: a body supplier instead of the real fetcher, and a template they stub. */
    CalendarSubscriptionService(CalendarSubscriptionRepository subscriptions,
                                CalendarSubscriptionEventRepository events,
                                Fetcher fetcher,
                                TransactionTemplate tx) {
        this.subscriptions = subscriptions;
        this.events = events;
        this.fetcher = fetcher;
        this.tx = tx;
    }

    /** The owner's subscriptions, oldest first. */
    public List<CalendarSubscription> list(UUID userId) {
        return subscriptions.findByUserIdOrderByCreatedAtAsc(userId);
    }

    /**
     * Validate + record a feed, then fetch it once so the caller gets a status and an event count.
     * The URL is checked at add-time via {@link IcsFeedFetcher#normalize}; a rejected URL is never
     * stored.
     *
     * @throws CalendarError {@code SUBSCRIPTION_URL_INVALID} when the URL is rejected;
     *         {@code SUBSCRIPTION_LIMIT} past the cap.
     */
    public CalendarSubscription add(UUID userId, String url, String name, String color) {
        final URI uri;
        try {
            uri = IcsFeedFetcher.normalize(url);
        } catch (IllegalArgumentException e) {
            throw new CalendarError(CalendarErrorCode.SUBSCRIPTION_URL_INVALID);
        }
        // The cap is checked after URL validation, so a bad URL reports URL_INVALID even when the
        // user is at the cap.
        if (subscriptions.countByUserId(userId) >= MAX_PER_USER) {
            throw new CalendarError(CalendarErrorCode.SUBSCRIPTION_LIMIT);
        }
        Date now = new Date();
        CalendarSubscription s = CalendarSubscription.builder()
                .id(UUID.randomUUID())
                .userId(userId)
                .name(name(name, uri))
                .url(uri.toString())
                .color(color(color))
                .eventCount(0)
                .createdAt(now)
                .updatedAt(now)
                .build();
        subscriptions.save(s);
        // Materialize the first window now so the caller sees events + a real status in the response.
        CalendarSubscription fresh = refresh(s);
        // Null means the row was deleted during the first fetch, and the saved copy is returned
        // instead.
        return fresh == null ? s : fresh;
    }

    /**
     * Unsubscribe: delete the subscription and all of its fetched events. Not idempotent — a second
     * call for the same id is {@code SUBSCRIPTION_NOT_FOUND}.
     *
     * @throws CalendarError {@code SUBSCRIPTION_NOT_FOUND} when absent or owned by another user.
     */
    public void remove(UUID userId, UUID id) {
        // Another user's id reports NOT_FOUND, never FORBIDDEN. If the row vanishes between this
        // check and the lock, ifPresent makes the delete a silent no-op.
        owned(userId, id); // ownership check before any destructive write
        // Take the row lock first, so this cannot interleave with a refresh that is replacing the
        // subscription's events: every writer is serialized on the same row lock.
        tx.executeWithoutResult(status -> subscriptions.lockById(id).ifPresent(s -> {
            events.deleteBySubscriptionId(s.getId());
            subscriptions.delete(s);
        }));
    }

    /**
     * On-demand refresh for an owned feed, rate-limited to {@link #MANUAL_REFRESH_EVERY}.
     *
     * @throws CalendarError {@code SUBSCRIPTION_NOT_FOUND} for another user's/absent id;
     *         {@code SUBSCRIPTION_REFRESH_TOO_SOON} when refreshed within the cadence.
     */
    public CalendarSubscription refreshNow(UUID userId, UUID id) {
        CalendarSubscription s = owned(userId, id);
        // A feed that was never fetched can be refreshed immediately. Last fetched 30 s ago throws
        // TOO_SOON; 61 s ago is allowed.
        if (s.getLastFetchedAt() != null
                && s.getLastFetchedAt().toInstant().isAfter(Instant.now().minus(MANUAL_REFRESH_EVERY))) {
            throw new CalendarError(CalendarErrorCode.SUBSCRIPTION_REFRESH_TOO_SOON);
        }
        CalendarSubscription fresh = refresh(s);
        if (fresh == null) {
            // The row was deleted between the owner check above and this refresh; report it as
            // not found rather than returning a stale copy.
            throw new CalendarError(CalendarErrorCode.SUBSCRIPTION_NOT_FOUND);
        }
        return fresh;
    }

    /**
     * The fetched events of {@code userId}'s subscriptions overlapping {@code [from, to)}, soonest
     * first — the read path for the calendar grid. Scoped per-user: another user's events are never
     * returned (enforced by the owning-subscription-id list). An empty/inverted window yields nothing.
     */
    public List<CalendarSubscriptionEvent> events(UUID userId, Instant from, Instant to) {
        // A user holds at most MAX_PER_USER feeds, so this id list stays small.
        List<UUID> ids = list(userId).stream().map(CalendarSubscription::getId).toList();
        // A window with to equal to from is empty. The ids are fetched first, so a user without
        // subscriptions returns empty regardless of the window.
        if (ids.isEmpty() || from == null || to == null || !to.isAfter(from)) {
            return List.of();
        }
        return events.findWindow(ids, Date.from(from), Date.from(to));
    }

    // --- background refresh --------------------------------------------------------------------

    /** Fetch every feed whose last refresh is older than {@link #REFRESH_EVERY}. */
    @Scheduled(fixedDelayString = "${calendar.subscriptions.poll-ms:900000}", initialDelay = 120_000L)
    public void refreshDue() {
        // For example, at 12:00 any feed last fetched before 11:00, or never fetched, is due. By
        // default the job polls every 900000 ms (15 minutes), starting 2 minutes after startup.
        Date before = Date.from(Instant.now().minus(REFRESH_EVERY));
        for (CalendarSubscription s : subscriptions.findDue(before)) {
            try {
                refresh(s);
            } catch (RuntimeException e) {
                // One bad feed must not starve the rest of the batch.
                log.warn("calendar subscription {} refresh failed: {}", s.getId(), e.getClass().getSimpleName());
            }
        }
    }

    // --- fetch + store -------------------------------------------------------------------------

    /**
     * (Re)fetch one feed: parse → replace the event rows in the window → update the status. A feed
     * already being fetched is skipped (returns {@code s} unchanged) so a tick and a manual refresh
     * never double-fetch.
     */
    CalendarSubscription refresh(CalendarSubscription s) {
        // Set.add returns false when the id is already present. The caller then gets its own
        // snapshot back, not null, so add and refreshNow may return stale data. The set lives in
        // this instance's memory only.
        if (!inFlight.add(s.getId())) {
            return s;
        }
        try {
            return fetchAndStore(s);
        } finally {
            // Removal sits in finally so an exception cannot leave the id blocked from every later
            // refresh.
            inFlight.remove(s.getId());
        }
    }

    private CalendarSubscription fetchAndStore(CalendarSubscription s) {
        Instant now = Instant.now();
        List<IcsFeedParser.Occurrence> found = null;
        String status;
        try {
            // The network fetch runs outside the transaction, so no row lock is held during I/O.
            byte[] body = fetcher.fetch(URI.create(s.getUrl()));
            // The window is relative to fetch time: 30 days back and 365 days ahead.
            found = IcsFeedParser.parse(body, now.minus(WINDOW_BACK), now.plus(WINDOW_AHEAD), MAX_EVENTS);
            status = OK;
        } catch (IcsFeedFetcher.FeedException e) {
            status = e.status();
        } catch (IcsFeedParser.NotIcsException e) {
            status = NOT_ICS;
        }
        // Capture the outcome for the lambda (locals must be effectively final); null means the fetch
        // or parse failed, so the previous events must be left untouched.
        final List<IcsFeedParser.Occurrence> occurrences = found;
        final String finalStatus = status;

        // One short transaction: lock, replace events (only when fetched cleanly), update status.
        return tx.execute(st -> {
            // The row is re-read under the lock and `current` is written, not `s`. A remove that
            // committed during the fetch makes this return null.
            CalendarSubscription current = subscriptions.lockById(s.getId()).orElse(null);
            if (current == null) {
                return null; // deleted while we were fetching
            }
            if (occurrences != null) {
                // This is a full replace, not a merge: every stored row gets a new random id on
                // each successful refresh.
                events.deleteBySubscriptionId(current.getId());
                List<CalendarSubscriptionEvent> rows = new ArrayList<>(occurrences.size());
                for (IcsFeedParser.Occurrence o : occurrences) {
                    rows.add(CalendarSubscriptionEvent.builder()
                            .id(UUID.randomUUID())
                            .subscriptionId(current.getId())
                            .uid(o.uid() == null ? null : clip(o.uid(), 512))
                            .title(o.title())
                            .location(o.location())
                            .startAt(Date.from(o.startAt()))
                            .endAt(Date.from(o.endAt()))
                            .allDay(o.allDay())
                            .build());
                }
                events.saveAll(rows);
                // The count equals the rows stored and is bounded by MAX_EVENTS through the parser
                // cap.
                current.setEventCount(rows.size());
            }
            // On failure occurrences==null and event_count/rows are left as-is — never blank the view.
            current.setLastStatus(finalStatus);
            // The fetch time is stamped even when the fetch failed. A failing feed is therefore
            // not retried by refreshDue until REFRESH_EVERY passes, and manual refresh is
            // throttled too. `now` is taken before the fetch, so the stamp marks its start.
            current.setLastFetchedAt(Date.from(now));
            current.setUpdatedAt(Date.from(now));
            return subscriptions.save(current);
        });
    }

    // --- helpers -------------------------------------------------------------------------------

    private CalendarSubscription owned(UUID userId, UUID id) {
        return subscriptions.findById(id)
                .filter(s -> s.getUserId().equals(userId))
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.SUBSCRIPTION_NOT_FOUND));
    }

    /** Display name: the given one, else the feed's host. */
    private static String name(String name, URI uri) {
        String n = name == null ? "" : name.strip();
        if (n.isEmpty()) {
            n = uri.getHost();
        }
        return clip(n, 255);
    }

    /**
     * Sanitizes the chip colour to a CSS colour token: {@code #} followed by 3 to 8 hex digits, or a
     * lowercase-letter name (e.g. {@code red}). Spaces, quotes and other characters are rejected so a
     * stored colour cannot break out of a CSS value on the client. Anything that fails the token shape
     * is dropped.
     */
    private static String color(String color) {
        if (color == null) return null;
        String c = color.strip();
        // Accepted: "#abc", "#12345678", "red". Rejected: "Red", "#12", "rgb(0,0,0)".
        return c.matches("#[0-9a-fA-F]{3,8}|[a-z]{3,20}") ? c : null;
    }

    private static String clip(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** The fetch step behind {@link #refresh}; injected so tests can bypass the network. */
    public interface Fetcher {
        /**
         * @throws IcsFeedFetcher.FeedException when the body cannot be retrieved
         */
        byte[] fetch(URI uri) throws IcsFeedFetcher.FeedException;
    }
}
