package com.eldanix.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.PreparedStatement;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code GET /v1/public/live/week?slug=<marker>}: the number of distinct sessions that saw a
 * {@code result_shown} event for the given marker over the trailing week. The count is returned only
 * when the slug is a valid marker and the count reaches the configured threshold; otherwise
 * {@code count} is null.
 *
 * <p>The count is precomputed: a {@link Scheduled} job recounts the trailing {@link #WEEK} from
 * {@code product_analytics_event} and reads are served from an in-memory snapshot. Rows are read
 * and the slug is extracted from {@code data_json} in Java; distinct sessions are collected per slug.
 * A single pass reads at most {@link #MAX_ROWS} rows.
 */
@RestController
@Profile("server")
@Lazy(false)
@RequestMapping("/v1/public/live")
public class LiveWeekController {

    static final String EVENT = "result_shown";
    static final Duration WEEK = Duration.ofDays(7);

    /**
     * Backstop on one recount pass. A truncated pass just under-counts for one cycle; it never errors.
     */
    static final int MAX_ROWS = 2_000_000;

    private static final Logger log = LoggerFactory.getLogger(LiveWeekController.class);

    private final JdbcTemplate jdbc;
    private final ObjectMapper mapper;
    private final Clock clock;
    private final int threshold;

    /** Immutable per-refresh snapshot: marker → distinct-session count. Swapped atomically. */
    private volatile Map<String, Integer> counts = Map.of();

    @Autowired
    public LiveWeekController(JdbcTemplate jdbc,
                              ObjectMapper mapper,
                              @Value("${layers.live.week.threshold:10}") int threshold) {
        // Production uses the UTC system clock; the window is computed in epoch millis, so the
        // zone does not shift it.
        this(jdbc, mapper, threshold, Clock.systemUTC());
    }

    /** Test seam: injects the clock. */
    LiveWeekController(JdbcTemplate jdbc, ObjectMapper mapper, int threshold, Clock clock) {
        this.jdbc = jdbc;
        this.mapper = mapper;
        this.threshold = threshold;
        this.clock = clock;
    }

    @GetMapping("/week")
    public ResponseEntity<Map<String, Object>> week(@RequestParam(value = "slug", required = false) String slug) {
        // Anything that is not a valid marker (incl. blank) gets no count. No error, no echo.
        String clean = SignupAttribution.marker(slug).orElse(null);
        Integer n = clean == null ? null : counts.get(clean);
        Map<String, Object> out = new LinkedHashMap<>();
        // Only the validated marker is returned. Anything else comes back as an empty string.
        out.put("slug", clean != null ? clean : "");
        // With the default threshold of 10, a slug with 9 sessions gets null, exactly as an
        // unknown slug does.
        out.put("count", (n != null && n >= threshold) ? n : null); // below threshold → null
        // Public caching for 15 minutes on top of a 15-minute refresh means a client can see a
        // count roughly half an hour behind the events.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(Duration.ofMinutes(15)).cachePublic())
                .body(out);
    }

    /**
     * Recount and swap in a fresh snapshot every 15 minutes; the first run is one minute after
     * startup so boot never does the scan.
     */
    @Scheduled(
            initialDelayString = "PT1M",
            fixedDelayString = "PT15M")
    public void refresh() {
        try {
            // The volatile write publishes the whole new map at once. A concurrent week() call
            // sees either the old snapshot or the new one, never a mix.
            this.counts = recount();
        } catch (RuntimeException e) {
            // A failed recount never throws into the scheduler; the previous snapshot keeps being
            // served (initially empty).
            log.warn("live week recount failed: {}", e.toString());
        }
    }

    /**
     * One pass over the trailing {@link #WEEK}: collects the distinct session ids per valid slug
     * found in {@code data_json} and returns the per-slug session counts.
     */
    Map<String, Integer> recount() {
        // The window start in epoch milliseconds: 7 × 86,400,000 = 604,800,000 ms before now,
        // taken from the injected clock.
        long since = clock.millis() - WEEK.toMillis();
        Map<String, java.util.Set<String>> sessions = new java.util.HashMap<>(); // marker → distinct sessions
        // A one-element array lets the row callback lambda increment the counter, since a captured
        // local must be effectively final.
        int[] rows = {0};                                                        // rows read, for the cap check
        // Rows are streamed with a bounded fetch size and capped at MAX_ROWS.
        jdbc.query(con -> {
            PreparedStatement ps = con.prepareStatement(
                    "SELECT session_id, data_json FROM product_analytics_event "
                            + "WHERE event_type = ? AND event_ts_ms >= ? AND session_id IS NOT NULL");
            ps.setString(1, EVENT);
            ps.setLong(2, since);
            // A bounded fetch size lets the driver stream rows in batches of 5,000 instead of
            // holding the whole week in memory.
            ps.setFetchSize(5_000);
            // The driver stops after MAX_ROWS rows. A pass that returns exactly MAX_ROWS rows also
            // trips the warning below, even if nothing was cut off.
            ps.setMaxRows(MAX_ROWS);
            return ps;
        }, (org.springframework.jdbc.core.RowCallbackHandler) rs -> {
            rows[0]++;
            String slug = slugOf(rs.getString(2));
            if (slug == null) return; // malformed / absent / invalid shape — not counted
            // Session ids are kept in a set, so a session that saw the result several times counts
            // once.
            sessions.computeIfAbsent(slug, k -> new java.util.HashSet<>()).add(rs.getString(1));
        });
        // Hitting the cap means the counts are partial; they are served as-is, with a warning.
        if (rows[0] >= MAX_ROWS) {
            log.warn("live week recount hit the row cap {}", MAX_ROWS);
        }
        Map<String, Integer> out = new java.util.HashMap<>(sessions.size() * 2);
        sessions.forEach((slug, set) -> out.put(slug, set.size()));
        // An immutable copy, so readers of the published snapshot can never see it change.
        return Map.copyOf(out);
    }

    /** The validated marker in a data_json blob, or null (malformed / absent / invalid shape). */
    private String slugOf(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            com.fasterxml.jackson.databind.JsonNode s = mapper.readTree(json).get("slug");
            // A non-text slug, such as a number or an object, is not coerced and is not counted.
            if (s == null || !s.isTextual()) return null;
            return SignupAttribution.marker(s.asText()).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
