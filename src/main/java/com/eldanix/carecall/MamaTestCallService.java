package com.eldanix.carecall;

import com.eldanix.cards.CardAnalytics;
import com.eldanix.cards.CardTexts;
import com.eldanix.cards.UserCardState;
import com.eldanix.cards.UserCardStateId;
import com.eldanix.cards.UserCardStateRepository;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/** One-time Mama test calls.
 *
 *  A request stores the call time in {@code test_call_at} of the user's card state,
 *  {@link #DELAY} from now, limited to {@link #LIMIT} requests per {@link #WINDOW}.
 *  {@link #tick()} runs under a cluster lease, picks rows whose time has come, clears
 *  {@code test_call_at} in a per-user transaction and then rings the user via
 *  {@link SystemMamaService#ring}. If Mama was turned off in the meantime, the row
 *  no longer matches the card and nothing rings. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class MamaTestCallService {

    /**
     * Card id of the user's card-state row that holds the test-call fields.
     */
    static final String CARD = "mama";
    /** Time between the request and the call. */
    static final Duration DELAY = Duration.ofMinutes(1);
    /**
     * A window starts at the first request after the previous window has expired. LIMIT requests
     * are allowed per window.
     */
    static final Duration WINDOW = Duration.ofHours(1);
    static final int LIMIT = 3;

    private static final Logger log = LoggerFactory.getLogger(MamaTestCallService.class);

    private final UserCardStateRepository states;
    private final UserRepository users;
    private final SystemMamaService mama;
    private final DbLeaseService leases;
    private final Clock clock;
    @Autowired(required = false) CardAnalytics analytics;
    /**
     * Stays null when no transaction manager is injected; the claim then runs in the caller's
     * context.
     */
    private TransactionTemplate perUser;

    @Autowired(required = false)
    void transactions(PlatformTransactionManager manager) {
        TransactionTemplate template = new TransactionTemplate(manager);
        // REQUIRES_NEW commits the claim on its own, before ringing and independent of any outer
        // transaction.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        perUser = template;
    }

    @Autowired
    public MamaTestCallService(UserCardStateRepository states, UserRepository users,
                               SystemMamaService mama, DbLeaseService leases) {
        this(states, users, mama, leases, Clock.systemUTC());
    }

    MamaTestCallService(UserCardStateRepository states, UserRepository users, SystemMamaService mama,
                        DbLeaseService leases, Clock clock) {
        this.states = states;
        this.users = users;
        this.mama = mama;
        this.leases = leases;
        this.clock = clock;
    }

    public record Booked(Instant callAt, int left) {}

    /** Schedules a one-time Mama call after {@link #DELAY}. Refuses when the card is off
     *  or the limit for the current window is reached. */
    @Transactional
    public Booked request(UUID userId) {
        // An unknown user id ends in NoSuchElementException, not a Refusal.
        User user = users.findById(userId).orElseThrow();
        String lang = user.getLang();
        // A missing row and a row in state "off" both give the same 409 "mama_off".
        UserCardState state = states.findById(new UserCardStateId(userId, CARD))
                .filter(s -> !"off".equals(s.getState()))
                .orElseThrow(() -> new CareCallService.Refusal(HttpStatus.CONFLICT, "mama_off",
                        CardTexts.get(lang, "mama.testCall.off")));

        Instant now = clock.instant();
        Date window = state.getTestCallWindowAt();
        // No window yet or the last one has expired: start a new window and reset the counter.
        if (window == null || !window.toInstant().plus(WINDOW).isAfter(now)) {
            state.setTestCallWindowAt(Date.from(now));
            state.setTestCallCount(0);
        }
        if (state.getTestCallCount() >= LIMIT) {
            // Minutes to the end of the window, rounded up and never below 1. With 90 s left this
            // gives 2; with 10 s left it gives 1.
            long minutes = Math.max(1, (long) Math.ceil(
                    Duration.between(now, state.getTestCallWindowAt().toInstant().plus(WINDOW))
                            .toSeconds() / 60.0));
            throw new CareCallService.Refusal(HttpStatus.TOO_MANY_REQUESTS, "test_call_limit",
                    CardTexts.get(lang, "mama.testCall.limit", Map.of("minutes", minutes)));
        }
        // A new request overwrites test_call_at, so each user has at most one pending call, at the
        // latest requested time.
        state.setTestCallCount(state.getTestCallCount() + 1);
        Instant callAt = now.plus(DELAY);
        state.setTestCallAt(Date.from(callAt));
        states.save(state);
        if (analytics != null) analytics.record(userId, "mama_test_call_requested", Map.of());
        // The third request in a window returns left = 0.
        return new Booked(callAt, LIMIT - state.getTestCallCount());
    }

    /**
     * Polls every 15000 ms by default. The lease is requested with 14_000, just under that
     * interval.
     */
    @Scheduled(fixedDelayString = "${layers.cards.mama.test-call-poll-ms:15000}")
    public void tick() {
        // Only the node holding the lease processes due calls.
        if (leases.tryAcquire("cards:mama:test-call", 14_000L).isEmpty()) return;

        // This list can be stale, so each row is read again inside the claim before anything
        // rings.
        for (UserCardState due : states.findByCardIdAndTestCallAtLessThanEqual(CARD, Date.from(clock.instant()))) {
            UUID userId = due.getUserId();
            try {
                // The claim runs in its own transaction per user, committed before ringing,
                // so one failing row does not affect the others.
                Supplier<Boolean> claim = () -> states.findById(new UserCardStateId(userId, CARD))
                        .filter(s -> s.getTestCallAt() != null)
                        // Re-check on the fresh row: the time may have been moved forward by a new request.
                        .filter(s -> !s.getTestCallAt().toInstant().isAfter(clock.instant()))
                        .map(s -> {
                            // Clearing before ringing means a failed ring is logged but never
                            // retried, because the row no longer matches.
                            s.setTestCallAt(null);
                            states.save(s);
                            return true;
                        })
                        .orElse(false);
                // True only when this run cleared test_call_at. Already-claimed or rescheduled
                // rows give false.
                Boolean claimed = perUser == null ? claim.get() : perUser.execute(status -> claim.get());
                if (Boolean.TRUE.equals(claimed)) {
                    mama.ring(userId);
                    if (analytics != null) analytics.record(userId, "mama_test_call_rung", Map.of());
                }
            } catch (Exception failed) {
                // Only the exception type is logged, not its message or stack trace.
                log.warn("Mama test call failed. userId={} type={}",
                        userId, failed.getClass().getSimpleName());
            }
        }
    }
}
