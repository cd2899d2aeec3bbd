package com.eldanix.cards;

import com.eldanix.carecall.DaySummaryService;
import com.eldanix.carecall.SystemMamaService;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationService;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The scheduled heartbeat behind the care cards - the only thing that ever rings.
 *
 * <p>Only the instance holding the {@code cards:mama:schedule} lease acts on a tick.
 *
 * <p>Calls go out at 20:00 in the user's own zone, never before the first contact and never in
 * quiet hours. The scheduler is only created when {@code layers.cards.enabled} is on.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CareCardScheduler {

    private static final Logger log = LoggerFactory.getLogger(CareCardScheduler.class);

    /** 20:00 - the first ring of the evening. */
    static final LocalTime CALL_AT = LocalTime.of(20, 0);
    /** 21:30 - the evening summary. */
    static final LocalTime SUMMARY_AT = LocalTime.of(21, 30);
    /** 22:00 - nobody rings after this. */
    static final LocalTime QUIET_FROM = LocalTime.of(22, 0);
    /** 09:00 - and nobody rings before this. */
    static final LocalTime QUIET_UNTIL = LocalTime.of(9, 0);

    private final UserCardStateRepository states;
    private final UserRepository users;
    private final SystemMamaService mama;
    private final NotificationService notifications;
    private final DaySummaryService summaries;
    private final CardAnalytics analytics;
    private final DbLeaseService leases;
    private final LiveKitService liveKit;
    private final Clock clock;
    /** Optional; without it no push is sent. */
    @Autowired(required = false)
    MobilePushService push;
    /** Optional; without it the zone comes from {@link #zone(User)}. */
    @Autowired(required = false)
    CardZones zones;
    /**
     * Each user is processed in its own transaction, so one user's failure rolls back by itself.
     * Null when no transaction manager is available.
     */
    private TransactionTemplate perUser;

    @Autowired(required = false)
    void transactions(PlatformTransactionManager txManager) {
        // The transaction manager is optional. If it is absent, perUser stays null and every user
        // runs in the caller's context.
        TransactionTemplate tx = new TransactionTemplate(txManager);
        // REQUIRES_NEW opens a fresh transaction for every user, even when tick() runs inside one,
        // so a rollback undoes only that user's saves.
        tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.perUser = tx;
    }

    @Autowired
    public CareCardScheduler(UserCardStateRepository states, UserRepository users, SystemMamaService mama,
            NotificationService notifications, DaySummaryService summaries, CardAnalytics analytics,
            DbLeaseService leases, LiveKitService liveKit) {
        // The production clock is UTC. Local times come only from the per-user zone applied in
        // process().
        this(states, users, mama, notifications, summaries, analytics, leases, liveKit, Clock.systemUTC());
    }

    /** Testable seam for the clock. */
    CareCardScheduler(UserCardStateRepository states, UserRepository users, SystemMamaService mama,
            NotificationService notifications, DaySummaryService summaries, CardAnalytics analytics,
            DbLeaseService leases, LiveKitService liveKit, Clock clock) {
        this.states = states;
        this.users = users;
        this.mama = mama;
        this.notifications = notifications;
        this.summaries = summaries;
        this.analytics = analytics;
        this.leases = leases;
        this.liveKit = liveKit;
        this.clock = clock;
    }

    /**
     * fixedDelay starts the next tick poll-ms after the previous one ends, so a slow sweep pushes
     * later ticks back. The 60000 ms default has to stay well under the 5-minute ring window, or a
     * window can be skipped.
     */
    @Scheduled(fixedDelayString = "${layers.cards.mama.poll-ms:60000}")
    public void tick() {
        // A lease a little under the poll interval, so a missed tick never doubles up.
        if (leases.tryAcquire("cards:mama:schedule", 55_000L).isEmpty()) return;

        // Only users whose mama card is active are swept. Each row is loaded again inside its
        // transaction, because it can change after this list is read.
        for (UserCardState candidate : states.findByCardIdAndState("mama", "active")) {
            UUID userId = candidate.getUserId();
            try {
                // One user, one transaction - and one re-read once it is open. The candidate list above is a
                // snapshot; the re-loaded row is the only one process() sees.
                Supplier<Integer> step = () -> states.findById(new UserCardStateId(userId, "mama"))
                        .filter(s -> "active".equals(s.getState()))
                        .flatMap(fresh -> users.findById(userId).map(u -> process(u, fresh)))
                        .orElse(0);
                // The transaction commits when execute returns, so a ring is placed only after its
                // attempt count has been stored.
                Integer rang = perUser == null ? step.get() : perUser.execute(status -> step.get());
                // The spoken call is delivered after the row is saved.
                if (rang != null && rang > 0) { mama.ring(userId); analytics.record(userId, "mama_call_rung", Map.of("attempt", rang)); }
            } catch (Exception e) {
                // One user must never stop the sweep.
                log.warn("Mama schedule failed. userId={} type={}", userId, e.getClass().getSimpleName());
            }
        }
    }

    /** 0, or the attempt number this step just rang and saved. */
    int process(User user, UserCardState state) {
        // Ring the user when it reaches 20:00 in their own zone.
        ZoneId zone = zones != null ? zones.of(user) : zone(user);
        // withZone keeps the instant and changes only how it reads, so "now" is the same moment
        // for every user.
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(zone));

        // Snooze is compared as instants, so zones play no part. When snoozedUntil equals now, the
        // snooze is already over.
        if (state.getSnoozedUntil() != null
                && state.getSnoozedUntil().toInstant().isAfter(clock.instant())) return 0;

        LocalTime time = now.toLocalTime();
        // 09:00 itself is allowed and 22:00 itself is quiet. For example, 21:59 may ring and 22:00
        // may not.
        boolean quiet = time.isBefore(QUIET_UNTIL) || !time.isBefore(QUIET_FROM);
        if (quiet) return 0;

        // The first contact is never a phone call: Mama sends a message to the chat and rings on a
        // later day, never the same day as the first contact.
        if (state.getFirstContactAt() == null) {
            // This happens on the first non-quiet tick, at any hour from 09:00 to 22:00. It
            // returns 0, so nothing rings.
            firstContact(user, state);
            return 0;
        }
        // The day of first contact is read in the user's own zone. Contact at 10:00 on Monday
        // means the earliest ring is Tuesday 20:00.
        LocalDate metOn = state.getFirstContactAt().toInstant().atZone(zone).toLocalDate();
        if (!metOn.isBefore(now.toLocalDate())) return 0;

        boolean answeredToday = sameLocalDay(state.getLastAnsweredAt(), now);
        boolean calledToday = sameLocalDay(state.getLastCallAt(), now);

        // The window runs from 20:00 inclusive to 20:05 exclusive. Attempts go back to 0 so
        // yesterday's count never carries over.
        if (between(time, CALL_AT, Duration.ofMinutes(5)) && !calledToday && !answeredToday) {
            state.setCallAttempts(0);
            return ring(state);
        }

        // No answer after the first call: try once more.
        if (calledToday && !answeredToday && state.getCallAttempts() == 1
                && elapsed(state.getLastCallAt(), Duration.ofMinutes(30), Duration.ofMinutes(60))) {
            // This fires 30 to 60 minutes after the first ring, so at about 20:30 to 21:05. It
            // leaves the attempt count at 2.
            return ring(state);
        }

        // Second call unanswered as well: no further ring, a notification and a push instead.
        if (calledToday && !answeredToday && state.getCallAttempts() == 2
                && elapsed(state.getLastCallAt(), Duration.ofMinutes(30), Duration.ofHours(2))) {
            // This fires 30 minutes to 2 hours after the second ring. Setting the count to 3 below
            // makes it fire only once a night.
            String lang = user.getLang();
            String text = CardTexts.get(lang, "mama.missed.action");
            notify(user, NotificationType.CARD_MAMA_MISSED, CardTexts.mamaName(lang), text,
                    "/cards/mama/record", null, "mama-missed");
            push(user, "cards.mama.missed", null, CardTexts.mamaName(lang), text,
                    "cards:mama:missed:" + user.getId() + ":" + now.toLocalDate());
            analytics.record(state.getUserId(), "mama_call_missed", Map.of());
            state.setCallAttempts(3); // spent: no further call tonight
            states.save(state);
        }

        // The summary runs from 21:30 to 21:40, once per local day, whatever state the ring is in.
        if (between(time, SUMMARY_AT, Duration.ofMinutes(10))
                && !now.toLocalDate().equals(state.getLastSummaryOn())) {
            // If the summary fails, lastSummaryOn stays unset, so a later tick inside the window
            // tries again.
            try {
                DaySummaryService.Summary summary = summaries.get(user.getId(), now.toLocalDate());
                if (summary.kcalDay() > 0) {
                    String lang = user.getLang();
                    String title = CardTexts.get(lang, "day.title");
                    String text = CardTexts.get(lang, "day.notification", Map.of("name", firstName(user)));
                    notify(user, NotificationType.CARD_DAY_SUMMARY, title, text,
                            "/cards/day-summary?date=" + now.toLocalDate(), summary.fileId(), "day-summary");
                    push(user, "cards.day_summary.ready", now.toLocalDate().toString(), title, text,
                            "cards:day-summary:" + user.getId() + ":" + now.toLocalDate());
                }
                // The day is marked as checked even when there was nothing to report.
                state.setLastSummaryOn(now.toLocalDate());
                states.save(state);
            } catch (Exception e) {
                // The summary is a bonus; it must never break the day's ring.
                log.debug("Day summary is not ready for {}", user.getId());
            }
        }
        // Summary and missed-call work never ring, so they always return 0.
        return 0;
    }

    /**
     * The very first contact: Mama does not ring. She sends the greeting into the LiveKit chat and
     * announces the call at {@link #CALL_AT}.
     */
    private void firstContact(User user, UserCardState state) {
        String lang = user.getLang();
        String text = CardTexts.get(lang, "mama.firstContact.messageTomorrow",
                Map.of("name", firstName(user), "time", CALL_AT.toString()));
        User mama = this.mama.mama();
        LiveKitRoom room = this.mama.room(mama.getId(), user.getId());
        // Idempotency: a re-run must never greet the user twice.
        liveKit.saveMessage(room.getId(), mama.getId(), mama.getName(), text, "TEXT", null, null, null,
                "mama:first-contact:" + user.getId());
        notify(user, NotificationType.CARD_MAMA_FIRST_CONTACT, CardTexts.mamaName(lang), text,
                "/cards/mama", null, "mama-first-contact");
        // This is stamped last, so a failure above leaves firstContactAt null and the next tick
        // tries again.
        state.setFirstContactAt(Date.from(clock.instant()));
        states.save(state);
    }

    private int ring(UserCardState state) {
        state.setLastCallAt(Date.from(clock.instant()));
        // The count goes from 0 to 1 at 20:00 and from 1 to 2 on the retry. The new value is
        // returned as the attempt number.
        state.setCallAttempts(state.getCallAttempts() + 1);
        states.save(state);
        return state.getCallAttempts();
    }

    /** A system push for a card event, sent only when the push service is available. */
    private void push(User user, String event, String date, String title, String body,
            String idempotencyKey) {
        if (push == null) return; // no push service: the notification alone has to do
        try {
            push.pushCardEvent(user.getId(), event, "mama", date, title, body, idempotencyKey);
        } catch (Exception e) {
            // Losing the push must never break the schedule.
            log.debug("Card push failed for {}: {}", user.getId(), e.getClass().getSimpleName());
        }
    }

    /** A card event lands in the notification bell. */
    private void notify(User user, NotificationType type, String title, String description,
            String link, UUID fileId, String fileName) {
        notifications.addNotification(new NotificationCreateRequest(user.getId(), null, workspace(user),
                type, title, description, link, fileId, fileName, false, Map.of()));
    }

    /**
     * "Ann Lee" becomes "Ann". A name without a space comes back whole, and a null name gives "".
     */
    static String firstName(User user) {
        if (user.getFirstName() != null && !user.getFirstName().isBlank()) return user.getFirstName().trim();
        String name = user.getName() == null ? "" : user.getName().trim();
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /** The user's workspace as the notification row needs it - which may be no workspace at all. */
    private static UUID workspace(User user) {
        try {
            // A malformed workspace id gives no workspace rather than failing the notification.
            return user.getActiveWorkspaceId() == null ? null : UUID.fromString(user.getActiveWorkspaceId());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private boolean elapsed(Date since, Duration min, Duration max) {
        if (since == null) return false;
        // The lower bound is inclusive and the upper bound exclusive. A missing timestamp never
        // counts as elapsed.
        Duration gap = Duration.between(since.toInstant(), clock.instant());
        return gap.compareTo(min) >= 0 && gap.compareTo(max) < 0;
    }

    /** True inside the ring window. The system tick must be frequent enough not to miss the window. */
    static boolean between(LocalTime t, LocalTime from, Duration window) {
        // 20:04:59 is inside the window and 20:05 is not. LocalTime.plus wraps at midnight, so a
        // window crossing it would never match.
        return !t.isBefore(from) && t.isBefore(from.plus(window));
    }

    private static boolean sameLocalDay(Date instant, ZonedDateTime now) {
        // Both sides are read as dates in the user's zone, not in UTC.
        return instant != null && instant.toInstant().atZone(now.getZone()).toLocalDate()
                .equals(now.toLocalDate());
    }

    /** The user's zone as resolved by {@link CardZones} without an explicit fallback. */
    static ZoneId zone(User user) { return CardZones.resolve(user, null); }
}
