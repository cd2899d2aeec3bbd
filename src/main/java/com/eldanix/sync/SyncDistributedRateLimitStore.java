/*
 * Counts requests per key in fixed time windows held in a shared database table, so every node
 * using that database sees the same counts. tryConsume first runs a conditional UPDATE that either
 * increments the current window or restarts an expired one. If no row changes, it tries to insert
 * a fresh row; if that also fails, it reads the row to decide whether the limit is spent or the
 * window just rolled over. A scheduled cleanup evicts idle rows and trims the table to a maximum
 * size. The insert statement is chosen from the database product name detected at startup.
 */
package com.eldanix.sync;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Optional distributed rate-limiter store for sync.
 *
 * Uses DB-backed fixed windows so limits are consistent across all app nodes
 * connected to the same database.
 */
@Service
public class SyncDistributedRateLimitStore {

    private static final Logger log = LoggerFactory.getLogger(SyncDistributedRateLimitStore.class);
    private static final String TABLE = "sync_rate_limit_window";
    private static final long MIN_WINDOW_MS = 1_000L;
    private static final long MIN_EVICT_IDLE_MS = 60_000L;
    private static final int MIN_MAX_ENTRIES = 1_000;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Lowercased JDBC product name, written by detectDb and read by insertIgnoreSql; it stays
     * "unknown" if detection fails, which selects the plain INSERT.
     */
    private volatile String dbProduct = "unknown";

    @Value("${sync.ratelimit.distributed.enabled:true}")
    private boolean distributedEnabled;

    @Value("${sync.ratelimit.window-ms:60000}")
    private long windowMs;

    @Value("${sync.ratelimit.window.evict-idle-ms:3600000}")
    private long evictIdleMs;

    @Value("${sync.ratelimit.window.max-entries:100000}")
    private int maxEntries;

    public SyncDistributedRateLimitStore(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
    }

    @PostConstruct
    public void detectDb() {
        // Any failure, including a missing data source, leaves the product unknown rather than
        // failing startup.
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            dbProduct = c.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception ignore) {
            dbProduct = "unknown";
        }
    }

    public boolean isDistributedEnabled() {
        return distributedEnabled;
    }

    /**
     * Returns consume decision for a key in the current window.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public ConsumeDecision tryConsume(String rawKey, long limitPerWindow) {
        // When distributed limiting is off, every call is granted with no retry delay.
        if (!distributedEnabled) {
            return new ConsumeDecision(true, 0L);
        }

        final var key = normalizeKey(rawKey);
        final var now = System.currentTimeMillis();
        final var safeWindowMs = safeWindowMs();
        // Aligns to the window grid: with a 60,000 ms window and now = 125,000, windowStartMs is
        // 120,000.
        final var windowStartMs = now - (now % safeWindowMs);
        final var safeLimit = Math.max(1L, limitPerWindow);

        // Up to three rounds cover a row that changes between statements, such as another node
        // inserting it or the window rolling over.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Matches the key's row only when its window is stale or its count is below the limit,
            // and a stale window restarts at count 1. With limit 5 and hit_count 5 in the current
            // window, no row matches; an absent key also updates nothing.
            final int updated = jdbcTemplate.update(
                    "UPDATE " + TABLE + " SET "
                            + "hit_count = CASE WHEN window_start_ms = ? THEN hit_count + 1 ELSE 1 END, "
                            + "window_start_ms = CASE WHEN window_start_ms = ? THEN window_start_ms ELSE ? END, "
                            + "updated_at_ms = ? "
                            + "WHERE bucket_key = ? AND (window_start_ms <> ? OR hit_count < ?)",
                    windowStartMs, windowStartMs, windowStartMs, now, key, windowStartMs, safeLimit);

            if (updated == 1) {
                return new ConsumeDecision(true, 0L);
            }

            // Reached when no row matched; a successful insert starts the window at count 1.
            if (tryInsertWindow(key, windowStartMs, now)) {
                return new ConsumeDecision(true, 0L);
            }

            final var row = findWindow(key);
            // A matching window means the limit is spent. In the example above, the retry delay is
            // 120,000 + 60,000 − 125,000 = 55,000 ms, and it is never below 1. A different window
            // or a missing row loops back to the UPDATE.
            if (row != null && row.windowStartMs == windowStartMs) {
                final long retryAfterMs = Math.max(1L, (row.windowStartMs + safeWindowMs) - now);
                return new ConsumeDecision(false, retryAfterMs);
            }
        }

        // After three inconclusive rounds, the call is refused and told to wait one full window.
        return new ConsumeDecision(false, safeWindowMs);
    }

    @Scheduled(fixedDelayString = "${sync.ratelimit.window.cleanup-ms:60000}")
    public void cleanup() {
        if (!distributedEnabled) return;
        final var now = System.currentTimeMillis();
        // Rows not updated for longer than the idle period, floored at 60,000 ms, are removed.
        final var cutoff = now - safeEvictIdleMs();
        try {
            jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE updated_at_ms < ?", cutoff);
            trimIfOversized();
        } catch (DataAccessException e) {
            // A database error skips this run; the fixed delay schedules the next attempt.
            log.info("Skipping sync rate-limit cleanup while DB is busy: {}", e.getMessage());
        }
    }

    public Snapshot snapshot() {
        if (!distributedEnabled) return new Snapshot(0);
        final Long entries = jdbcTemplate.query(
                "SELECT COUNT(*) FROM " + TABLE,
                rs -> rs.next() ? rs.getLong(1) : 0L);
        return new Snapshot(Math.max(0L, entries == null ? 0L : entries));
    }

    // ---------- internals ----------

    private boolean tryInsertWindow(String key, long windowStartMs, long nowMs) {
        try {
            final int inserted = jdbcTemplate.update(
                    insertIgnoreSql(),
                    key, windowStartMs, 1L, nowMs);
            return inserted == 1;
        } catch (DuplicateKeyException dup) {
            return false;
        } catch (Exception e) {
            // Any other failure returns whether a row for the key now exists, and tryConsume
            // treats true as a granted hit.
            return rowExists(key);
        }
    }

    private WindowRow findWindow(String key) {
        return jdbcTemplate.query(
                "SELECT window_start_ms, hit_count FROM " + TABLE + " WHERE bucket_key = ?",
                ps -> ps.setString(1, key),
                rs -> rs.next() ? new WindowRow(rs.getLong(1), rs.getLong(2)) : null);
    }

    private boolean rowExists(String key) {
        final Integer c = jdbcTemplate.query(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE bucket_key = ?",
                ps -> ps.setString(1, key),
                rs -> rs.next() ? rs.getInt(1) : 0);
        return c != null && c > 0;
    }

    private void trimIfOversized() {
        final int safeMaxEntries = safeMaxEntries();
        final Long count = jdbcTemplate.query(
                "SELECT COUNT(*) FROM " + TABLE,
                rs -> rs.next() ? rs.getLong(1) : 0L);
        final long current = count == null ? 0L : count;
        if (current <= safeMaxEntries) {
            return;
        }
        // Example: 100,250 rows against the default cap of 100,000 removes the 250 least recently
        // updated keys, with one DELETE per key as the rows are read.
        final long toRemove = current - safeMaxEntries;
        jdbcTemplate.query(
                "SELECT bucket_key FROM " + TABLE + " ORDER BY updated_at_ms ASC LIMIT ?",
                ps -> ps.setLong(1, toRemove),
                rs -> {
                    final String bucketKey = rs.getString(1);
                    jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE bucket_key = ?", bucketKey);
                });
    }

    private String normalizeKey(String key) {
        // Null or whitespace-only keys are rejected. Other keys are trimmed and cut to 255
        // characters, so keys that share their first 255 characters share a bucket.
        final String normalized = key == null ? "" : key.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("rate-limit key is blank");
        }
        if (normalized.length() > 255) {
            return normalized.substring(0, 255);
        }
        return normalized;
    }

    private long safeWindowMs() {
        // The floor also keeps the modulo in tryConsume from dividing by zero.
        return Math.max(MIN_WINDOW_MS, windowMs);
    }

    private long safeEvictIdleMs() {
        return Math.max(MIN_EVICT_IDLE_MS, evictIdleMs);
    }

    private int safeMaxEntries() {
        return Math.max(MIN_MAX_ENTRIES, maxEntries);
    }

    private boolean isMySqlFamily() {
        return dbProduct.contains("mysql") || dbProduct.contains("mariadb");
    }

    private boolean isPostgres() {
        return dbProduct.contains("postgres");
    }

    private boolean isSqlite() {
        return dbProduct.contains("sqlite");
    }

    private boolean isH2() {
        return dbProduct.contains("h2");
    }

    /**
     * An existing key must not count as a new row here. MySQL's no-op update and Postgres/SQLite's
     * ignore report 0 rows for an existing key, and H2 raises a duplicate-key error; tryInsertWindow
     * reads both as a lost race.
     */
    private String insertIgnoreSql() {
        if (isMySqlFamily()) {
            return "INSERT INTO " + TABLE
                    + " (bucket_key, window_start_ms, hit_count, updated_at_ms) VALUES (?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE bucket_key = bucket_key";
        }
        if (isPostgres()) {
            return "INSERT INTO " + TABLE
                    + " (bucket_key, window_start_ms, hit_count, updated_at_ms) VALUES (?, ?, ?, ?)"
                    + " ON CONFLICT (bucket_key) DO NOTHING";
        }
        if (isSqlite()) {
            return "INSERT OR IGNORE INTO " + TABLE
                    + " (bucket_key, window_start_ms, hit_count, updated_at_ms) VALUES (?, ?, ?, ?)";
        }
        if (isH2()) {
            return "INSERT INTO " + TABLE
                    + " (bucket_key, window_start_ms, hit_count, updated_at_ms) VALUES (?, ?, ?, ?)";
        }
        return "INSERT INTO " + TABLE
                + " (bucket_key, window_start_ms, hit_count, updated_at_ms) VALUES (?, ?, ?, ?)";
    }

    /**
     * retryAfterMs is 0 whenever consumed is true.
     */
    public record ConsumeDecision(boolean consumed, long retryAfterMs) {
    }

    public record Snapshot(long entries) {
    }

    private static final class WindowRow {
        private final long windowStartMs;
        private final long count;

        private WindowRow(long windowStartMs, long count) {
            this.windowStartMs = windowStartMs;
            this.count = count;
        }
    }
}
