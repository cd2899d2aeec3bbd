package com.eldanix.publicpages;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.util.ClientIpResolver;
import com.eldanix.util.InternalTraffic;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The counter of public opens for the surfaces in {@link #SURFACES}: a page, a file,
 * a folder, a form and a flow each show "Открыто: N" on the public mirror.
 *
 * <p><b>The grain is the day, not the event.</b><br>
 * Only one row per item, surface and day: the counter is exactly what
 * the owner sees. There is no history of individual opens and no IPs in the table.
 *
 * <p><b>Why bots don't count.</b><br>
 * Preview bots open public links automatically — without a human the counter turns
 * into noise. Therefore the user-agent check of {@link com.eldanix.sendlink.SendLinkAnalytics}
 * is reused (one list of bots, not two), plus prefetch headers.
 *
 * <p><b>Repeats within the window don't count.</b><br>
 * An in-memory window of 30 minutes by {@code item, surface, visitor IP} —
 * one visitor reloading the page does not turn into many opens. The window is in memory,
 * not in the database: a visitor reloading at the edge of the window may be counted twice.
 * The count itself goes up atomically in one statement ({@code ON CONFLICT}).
 *
 * <p>Swallows its exceptions, returns {@code true} if something was counted:
 * the counter never breaks the page.
 */
@Component
@Profile("server")
public class PublicOpenCounter {

    /** The surfaces that this counter serves. */
    public static final Set<String> SURFACES = Set.of("page", "file", "folder", "form", "flow");

    /** The window inside which one visitor's reloads result in one open. */
    static final Duration REPEAT_WINDOW = Duration.ofMinutes(30);

    private static final Logger log = LoggerFactory.getLogger(PublicOpenCounter.class);

    private final JdbcTemplate jdbc;
    private final Clock clock;
    private final TransactionTemplate own;
    /**
     * At most 200,000 marks; an evicted visitor can be counted again inside the window. Expiry
     * runs from the first counted open, and reloads do not extend it.
     */
    private final Cache<String, Boolean> recent = Caffeine.newBuilder()
            .maximumSize(200_000)
            .expireAfterWrite(REPEAT_WINDOW)
            .build();

    /**
     * The counting transaction is our own and independent, so a failed count does not
     * roll back the caller's work.
     *
     * <p>{@link PlatformTransactionManager} may be absent —
     * then the counter simply writes into the current transaction.
     */
    @Autowired
    public PublicOpenCounter(JdbcTemplate jdbc,
                             ObjectProvider<PlatformTransactionManager> tx) {
        // getIfAvailable gives null when no manager exists, which selects the
        // write-into-the-current-transaction path.
        this(jdbc, Clock.systemUTC(), tx.getIfAvailable());
    }

    /** Clock for tests — to be able to move "today" without waiting for midnight. */
    PublicOpenCounter(JdbcTemplate jdbc, Clock clock) {
        this(jdbc, clock, null);
    }

    PublicOpenCounter(JdbcTemplate jdbc, Clock clock, PlatformTransactionManager tx) {
        this.jdbc = jdbc;
        this.clock = clock;
        if (tx == null) {
            own = null;
        } else {
            own = new TransactionTemplate(tx);
            // The counter commits on its own, independent of the caller's transaction.
            own.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        }
    }

    /**
     * Counts one opening. Returns {@code true} if the open was counted:
     *
     * <ul>
     *   <li>there is no item, no surface, or the surface is not ours — {@code false};
     *   <li>the request is a bot / prefetch — {@code false};
     *   <li>this visitor has already been counted on this item within {@link #REPEAT_WINDOW}
     *       — {@code false};
     *   <li>the open was added — {@code true};
     *   <li>the insert failed — the visitor's mark is dropped, debug log, {@code false}:
     *       opening the page is more important than its counting.
     * </ul>
     */
    public boolean record(UUID itemId, String surface, HttpServletRequest request) {
        if (itemId == null || surface == null || !SURFACES.contains(surface)) {
            return false;
        }
        if (request != null && automated(request)) {
            return false;
        }
        // With no request every caller shares the same empty visitor, so an item and surface count
        // once per window.
        String who = request == null ? "" : String.valueOf(ClientIpResolver.resolve(request));
        // The key reads "item uuid|surface|client IP".
        String key = itemId + "|" + surface + "|" + who;
        // putIfAbsent is atomic: of two simultaneous opens by one visitor, only one reaches the
        // insert. The mark is set before the write and is removed again if the write fails.
        if (recent.asMap().putIfAbsent(key, Boolean.TRUE) != null) {
            return false;
        }
        // The day is the UTC date, so an open shortly after local midnight can land on the
        // previous day's row.
        Runnable insert = () -> jdbc.update(
                "INSERT INTO public_open_daily (item_id, surface, day, opens) VALUES (?, ?, ?, 1) "
                        + "ON CONFLICT (item_id, surface, day) DO UPDATE SET opens = public_open_daily.opens + 1",
                itemId.toString(), surface, java.sql.Date.valueOf(LocalDate.now(clock.withZone(ZoneOffset.UTC))));
        try {
            // With REQUIRES_NEW the caller's transaction is suspended, and a failed count is not
            // written into it.
            if (own != null) {
                own.executeWithoutResult(status -> insert.run());
            } else {
                insert.run();
            }
            return true;
        } catch (RuntimeException e) {
            // Nothing was counted, so the visitor's mark is dropped and the next open may count.
            recent.invalidate(key);
            log.debug("public open {} {} not recorded: {}", surface, itemId, e.toString());
            return false;
        }
    }

    /**
     * Follows the user-agent check of {@link com.eldanix.sendlink.SendLinkAnalytics#automated}, and
     * additionally treats prefetch headers and internal traffic as automated.
     */
    static boolean automated(HttpServletRequest request) {
        if (SendLinkAnalytics.automated(request.getHeader("User-Agent"))) {
            return true;
        }
        // Prefetch that is not reported by the user-agent is recognized by these headers.
        for (String h : new String[]{"Sec-Purpose", "Purpose", "X-Purpose", "X-Moz"}) {
            String v = request.getHeader(h);
            // This is a case-insensitive substring test, so "prefetch;prerender" matches too.
            if (v != null && v.toLowerCase(Locale.ROOT).contains("prefetch")) {
                return true;
            }
        }
        // Visitors from the internal network are not the audience.
        return InternalTraffic.isInternal(request);
    }

    /** Counter data: the total, the last 7 days and the last day with opens. */
    public record Summary(long total, long last7Days, LocalDate lastDay) {
    }

    public Summary summary(UUID itemId) {
        LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
        // An aggregate without GROUP BY returns one row even for an unknown item; COALESCE makes
        // both sums 0 and last_day stays null.
        Summary s = jdbc.query(
                "SELECT COALESCE(SUM(opens), 0) AS total, "
                        + "COALESCE(SUM(CASE WHEN day >= ? THEN opens ELSE 0 END), 0) AS week, "
                        + "MAX(day) AS last_day FROM public_open_daily WHERE item_id = ?",
                rs -> {
                    // This guard covers a missing row; it returns the same empty summary.
                    if (!rs.next()) {
                        return new Summary(0, 0, null);
                    }
                    java.sql.Date last = rs.getDate("last_day");
                    return new Summary(
                            rs.getLong("total"),
                            rs.getLong("week"),
                            last == null ? null : last.toLocalDate());
                },
                java.sql.Date.valueOf(today.minusDays(6)), itemId.toString());
        // Callers never receive null.
        return s == null ? new Summary(0, 0, null) : s;
    }
}
