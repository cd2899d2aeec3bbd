package com.eldanix.analytics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds the Google Ads offline conversion upload from product analytics events
 * ({@code edit_started}, {@code share_sent}, {@code paid}), attributed to a click id.
 *
 * <ul>
 *   <li>{@code edit_started}/{@code share_sent} are exported without a conversion value, and only
 *       once per click id and conversion name.</li>
 *   <li>{@code paid} is exported only for server-side events, valued from {@code amount_cents}
 *       and {@code currency} when present.</li>
 *   <li>Events flagged as automated, and every event of a session flagged as automated within the
 *       window, are skipped.</li>
 * </ul>
 */
public class AdsOfflineConversions {

    public static final String EDIT_STARTED = "Edit started";
    public static final String SHARED_OUTSIDE = "Shared outside";
    public static final String PAID = "Paid";

    /** Event types mapped to the conversion names used in Google Ads. */
    static final Map<String, String> NAMES = Map.of(
            "edit_started", EDIT_STARTED,
            "share_sent", SHARED_OUTSIDE,
            "paid", PAID);

    /** Rungs measured from the browser. */
    public static final Set<String> CLIENT_STEPS = Set.of("edit_started", "share_sent");

    /** How far back an export may reach. */
    public static final Duration WINDOW = Duration.ofDays(7);

    /**
     * The column order must match Row.csv.
     */
    public static final String HEADER = "Google Click ID,Conversion Name,Conversion Time,Conversion Value,Conversion Currency";

    /** Conversion time format, rendered in UTC. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    /**
     * An absent value or currency is an empty string, so each line still has five fields.
     */
    public record Row(String gclid, String name, Instant at, String value, String currency) {
        /** One CSV line. */
        String csv() {
            return gclid + "," + name + "," + TIME.format(at) + "," + value + "," + currency;
        }
    }

    private record Ev(String type, String sessionId, String userId, String workspaceId, boolean server, long tsMs,
                      JsonNode data) {}

    private final ObjectMapper mapper = new ObjectMapper();
    private final JdbcTemplate jdbc;

    public AdsOfflineConversions(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Conversion rows between the clamped {@code since} and {@code now}. The click id comes from the
     * event itself, else from the event's user, else from its workspace; events without one are
     * skipped.
     */
    public List<Row> rows(Instant since, Instant now) {
        // clampSince keeps the query within WINDOW. A since after now leaves the range empty and
        // yields no rows.
        long from = clampSince(since, now).toEpochMilli();
        long till = now.toEpochMilli();
        // Ordering by time and then id makes the earliest event win the once-per-click check.
        List<Ev> events = jdbc.query(
                "SELECT event_type, session_id, user_id, workspace_id, server_event, event_ts_ms, data_json"
                        + " FROM product_analytics_event"
                        + " WHERE event_type IN ('edit_started', 'share_sent', 'paid')"
                        + " AND event_ts_ms >= ? AND event_ts_ms <= ? ORDER BY event_ts_ms, id",
                (rs, i) -> new Ev(rs.getString("event_type"), trim(rs.getString("session_id")),
                        trim(rs.getString("user_id")), trim(rs.getString("workspace_id")),
                        rs.getBoolean("server_event"), rs.getLong("event_ts_ms"),
                        parse(rs.getString("data_json"))),
                from, till);
        // A session flagged as automated on any event in the window is skipped for all its events.
        Set<String> bots = new HashSet<>(jdbc.queryForList(
                "SELECT DISTINCT session_id FROM product_analytics_event"
                        + " WHERE session_id IS NOT NULL AND event_ts_ms >= ? AND event_ts_ms <= ?"
                        + " AND data_json LIKE '%\"automated\":\"1\"%'", String.class, from, till));
        // These caches also keep empty results, so a user or workspace without a click id is
        // queried at most once per call.
        Map<String, Optional<String>> userGclid = new HashMap<>();
        Map<String, Optional<String>> workspaceGclid = new HashMap<>();
        Set<String> once = new HashSet<>();
        List<Row> out = new ArrayList<>();
        for (Ev e : events) {
            // The event is skipped if it carries the flag itself or if its session was flagged on
            // any event in the range.
            if ("1".equals(text(e.data(), "automated"))
                    || (e.sessionId() != null && bots.contains(e.sessionId().trim()))) continue;
            String name = NAMES.get(e.type());
            // Paid rows come only from server events, and browser-reported payments are dropped.
            if (PAID.equals(name) && !e.server()) continue;

            // Precedence is event, then user, then workspace. The workspace id comes from the
            // column, else from the event data.
            Optional<String> gclid = FirstTouch.gclid(text(e.data(), "gclid"));
            if (gclid.isEmpty() && e.userId() != null)
                gclid = userGclid.computeIfAbsent(e.userId(), id -> gclidOf("users", id));
            String ws = e.workspaceId() != null ? e.workspaceId() : text(e.data(), "workspace_id");
            if (gclid.isEmpty() && ws != null)
                gclid = workspaceGclid.computeIfAbsent(ws.trim(), id -> gclidOf("workspaces", id));
            if (gclid.isEmpty()) continue;

            Instant at = Instant.ofEpochMilli(e.tsMs());
            // Paid rows skip the once check, so every payment is exported.
            if (PAID.equals(name)) {
                long cents = number(text(e.data(), "amount_cents"));
                String currency = text(e.data(), "currency");
                out.add(new Row(gclid.get(), name, at,
                        cents > 0 ? money(cents) : "",
                        cents > 0 && currency != null && currency.matches("[A-Za-z]{3}")
                                ? currency.toUpperCase(Locale.ROOT) : ""));
            } else if (once.add(gclid.get() + "\n" + name)) {
                out.add(new Row(gclid.get(), name, at, "", ""));
            }
        }
        return out;
    }

    /** The complete upload file: the header, then one line per row. */
    public String csv(Instant since, Instant now) {
        StringBuilder sb = new StringBuilder(HEADER).append('\n');
        for (Row r : rows(since, now)) sb.append(r.csv()).append('\n');
        return sb.toString();
    }

    /**
     * Splits cents into units, e.g. 1999 gives "19.99" and 5 gives "0.05". Callers pass only
     * positive amounts.
     */
    static String money(long cents) {
        return cents / 100 + "." + String.format(Locale.ROOT, "%02d", cents % 100);
    }

    /** Limits {@code since} to at most {@link #WINDOW} before {@code now}; null means the full window. */
    public static Instant clampSince(Instant since, Instant now) {
        Instant floor = now.minus(WINDOW);
        return since == null || since.isBefore(floor) ? floor : since;
    }

    private Optional<String> gclidOf(String table, String id) {
        // The table name is concatenated, and the only callers pass the constants "users" and
        // "workspaces". Only the first matching row is used.
        List<String> rows = jdbc.queryForList("SELECT gclid FROM " + table + " WHERE id = ?", String.class, id);
        return rows.isEmpty() ? Optional.empty() : FirstTouch.gclid(rows.get(0));
    }

    private JsonNode parse(String json) {
        // Blank or unparseable JSON becomes an empty object, so every text() lookup returns null
        // and the event is still handled.
        if (json == null || json.isBlank()) return mapper.createObjectNode();
        try {
            return mapper.readTree(json);
        } catch (Exception e) {
            return mapper.createObjectNode();
        }
    }

    private static String text(JsonNode data, String field) {
        JsonNode v = data == null ? null : data.get(field);
        // A missing, null or blank field is null, and other text is trimmed.
        if (v == null || v.isNull()) return null;
        String s = v.asText();
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static long number(String raw) {
        if (raw == null) return 0L;
        try {
            // A non-integer such as "19.99" counts as 0, and the paid row then goes out without
            // value or currency.
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
