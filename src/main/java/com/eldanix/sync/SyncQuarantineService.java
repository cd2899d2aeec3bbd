/*
 * Tracks misbehaving sync clients per user and device pair and decides whether a request should be
 * refused for a while. Callers report rate-limit hits and in-flight conflicts as weighted strikes,
 * stored as fixed-point counts in thousandths. Once the count reaches the threshold, each further
 * strike sets a block whose length doubles per extra whole strike, up to a cap. State lives either
 * in an in-memory map or, when distributed mode is on, in a shared table updated with
 * compare-and-set retries. A scheduled purge evicts idle entries and trims the store to a size
 * limit.
 */
package com.eldanix.sync;

import com.eldanix.log.LoggingService;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Soft quarantine and lockout for repeated abusive sync clients:
 * - Strike accumulation on rate limits or in-flight conflicts
 * - Exponential backoff block period while offenses continue
 * - Optional distributed quarantine state via JDBC for multiple server instances
 */
@Service
public class SyncQuarantineService {

    /**
     * Immutable outcome of a check, exposed through both record-style and getter-style accessors
     * that return the same four fields.
     */
    public static final class Decision {
        private final boolean blocked;
        private final String reason;
        private final long retryAfterMs;
        private final long blockUntilTs;

        private Decision(boolean blocked, String reason, long retryAfterMs, long blockUntilTs) {
            this.blocked = blocked;
            this.reason = reason;
            this.retryAfterMs = retryAfterMs;
            this.blockUntilTs = blockUntilTs;
        }

        public static Decision allow() {
            return new Decision(false, null, 0L, 0L);
        }

        /**
         * Negative retry or deadline values are clamped to zero, so callers never see a negative
         * wait.
         */
        public static Decision block(String reason, long retryAfterMs, long blockUntilTs) {
            return new Decision(true, reason, Math.max(0L, retryAfterMs), Math.max(0L, blockUntilTs));
        }

        public boolean blocked() {
            return blocked;
        }

        public String reason() {
            return reason;
        }

        public long retryAfterMs() {
            return retryAfterMs;
        }

        public long blockUntilTs() {
            return blockUntilTs;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public String getReason() {
            return reason;
        }

        public long getRetryAfterMs() {
            return retryAfterMs;
        }

        public long getBlockUntilTs() {
            return blockUntilTs;
        }
    }

    private static final String STRIKE_REASON_RATE_LIMIT = "RATE_LIMIT";
    private static final String STRIKE_REASON_IN_FLIGHT = "IN_FLIGHT";
    /**
     * Strike counts are kept in thousandths, so a weight of 0.25 adds 250 and a whole strike is
     * 1000.
     */
    private static final long STRIKE_SCALE = 1000L;
    private static final String TABLE = "sync_quarantine_state";
    private static final int MIN_MAX_ENTRIES = 500;
    private static final long MIN_EVICT_IDLE_MS = 60_000L;
    private static final long MIN_BLOCK_MS = 250L;
    private static final long MIN_STRIKE_INTERVAL_MS = 250L;
    /**
     * Bounds the read-compare-update loop in distributed reporting, and an insert of a missing row
     * uses up one of these attempts.
     */
    private static final int MAX_UPDATE_ATTEMPTS = 6;

    /**
     * Per-key local state; fields are volatile so checks on other threads see the latest values
     * without locking.
     */
    private static final class State {
        volatile long strikesScaled = 0L;
        volatile long blockedUntilMs = 0L;
        volatile long lastSeenMs = 0L;
        volatile long lastInFlightStrikeMs = 0L;
        volatile String blockReason = STRIKE_REASON_RATE_LIMIT;
    }

    /**
     * Row image read from the shared table; the three compared columns of this image are the
     * expected values in the conditional update.
     */
    private record DbState(long strikesScaled,
                           long blockedUntilMs,
                           long lastSeenMs,
                           long lastInFlightStrikeMs,
                           String blockReason,
                           long updatedAtMs) {
    }

    private record KeyWithState(String key, State state) {
    }

    /**
     * Local mode only: keyed by the normalized "user|device" key and bounded by the idle purge and
     * the size trim.
     */
    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();
    private final LoggingService loggingService;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Lower-cased database product name, set once after construction, that picks the
     * insert-if-absent SQL form.
     */
    private volatile String dbProduct = "unknown";

    @Value("${sync.quarantine.distributed.enabled:true}")
    private boolean distributedEnabled;

    /**
     * Whole strikes needed before blocking; values below 1 are treated as 1.
     */
    @Value("${sync.quarantine.strikes-threshold:6}")
    private int strikesThreshold;

    @Value("${sync.quarantine.base-block-ms:2000}")
    private long baseBlockMs;

    @Value("${sync.quarantine.max-block-ms:60000}")
    private long maxBlockMs;

    @Value("${sync.quarantine.evict-idle-ms:86400000}")
    private long evictIdleMs;

    @Value("${sync.quarantine.max-entries:20000}")
    private int maxEntries;

    /**
     * Fractional weights are rounded to thousandths, so 0.25 adds a quarter strike and four spaced
     * conflicts equal one rate-limit hit at the default weight.
     */
    @Value("${sync.quarantine.inflight-strike-weight:0.25}")
    private double inflightStrikeWeight;

    @Value("${sync.quarantine.ratelimit-strike-weight:1}")
    private double ratelimitStrikeWeight;

    @Value("${sync.quarantine.inflight-strike-min-interval-ms:3000}")
    private long inflightStrikeMinIntervalMs;

    /**
     * Counts of stored entries and currently blocked ones, plus the longest remaining block in
     * milliseconds.
     */
    public record Snapshot(int states, int blocked, long maxRetryAfterMs) {
    }

    public SyncQuarantineService(LoggingService loggingService, JdbcTemplate jdbcTemplate) {
        this.loggingService = Objects.requireNonNull(loggingService, "loggingService");
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
    }

    @PostConstruct
    public void detectDb() {
        // On any failure, including a missing data source, the product stays "unknown" and the
        // generic insert is used.
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            dbProduct = c.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception ignore) {
            dbProduct = "unknown";
        }
    }

    /**
     * Because "|" always joins the parts, the combined key is never blank, and it is cut to 255
     * characters, so keys sharing a long prefix can collide.
     */
    private String key(String userKey, String deviceKey) {
        return normalizeKey(userKey + "|" + deviceKey);
    }

    /**
     * A null user or device key is never quarantined; a read alone never adds a strike.
     */
    public Decision check(String userKey, String deviceKey) {
        if (userKey == null || deviceKey == null) {
            return Decision.allow();
        }
        if (distributedEnabled) {
            return checkDistributed(userKey, deviceKey);
        }
        return checkLocal(userKey, deviceKey);
    }

    public void reportRateLimited(String userKey, String deviceKey) {
        reportStrike(userKey, deviceKey, STRIKE_REASON_RATE_LIMIT, safeRateLimitWeightScaled(), false);
    }

    public void reportInFlight(String userKey, String deviceKey) {
        reportStrike(userKey, deviceKey, STRIKE_REASON_IN_FLIGHT, safeInFlightWeightScaled(), true);
    }

    /**
     * Purging and trimming run on every local check, so a stale entry is dropped before it can
     * block.
     */
    private Decision checkLocal(String userKey, String deviceKey) {
        long now = System.currentTimeMillis();
        purgeExpired(now);
        trimIfOversized(now);

        State st = states.get(key(userKey, deviceKey));
        if (st == null) {
            return Decision.allow();
        }

        // An entry idle longer than the eviction window is removed and its block is forgotten,
        // even if the block deadline has not passed yet.
        long prevLastSeen = st.lastSeenMs;
        if (prevLastSeen > 0L && (now - prevLastSeen) > safeEvictIdleMs()) {
            states.remove(key(userKey, deviceKey));
            return Decision.allow();
        }
        // Each check refreshes the last-seen time, so a client that keeps polling keeps its entry
        // out of the idle purge.
        st.lastSeenMs = now;

        // Example: blockedUntilMs 10_000 and now 7_500 gives a retry-after of 2_500 ms.
        if (st.blockedUntilMs > now) {
            long retryAfter = st.blockedUntilMs - now;
            return Decision.block(
                    "Device is temporarily quarantined (" + safeReason(st.blockReason) + ")",
                    retryAfter,
                    st.blockedUntilMs
            );
        }
        return Decision.allow();
    }

    /**
     * Reads the shared row without writing to it, so checks do not refresh updated_at_ms and only
     * strikes keep a row alive.
     */
    private Decision checkDistributed(String userKey, String deviceKey) {
        String stateKey = key(userKey, deviceKey);
        long now = System.currentTimeMillis();

        DbState st = loadDbState(stateKey);
        if (st == null) {
            return Decision.allow();
        }

        // Rows idle past the eviction window are deleted on sight, the same rule the scheduled
        // purge applies by updated_at_ms.
        if (st.updatedAtMs > 0L && (now - st.updatedAtMs) > safeEvictIdleMs()) {
            jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE state_key = ?", stateKey);
            return Decision.allow();
        }

        if (st.blockedUntilMs > now) {
            long retryAfter = st.blockedUntilMs - now;
            return Decision.block(
                    "Device is temporarily quarantined (" + safeReason(st.blockReason) + ")",
                    retryAfter,
                    st.blockedUntilMs
            );
        }
        return Decision.allow();
    }

    /**
     * Strikes for null keys are dropped; otherwise the strike goes to the store chosen by
     * distributed mode.
     */
    private void reportStrike(String userKey, String deviceKey, String reason, long strikeWeightScaled, boolean isInFlight) {
        if (userKey == null || deviceKey == null) {
            return;
        }
        if (distributedEnabled) {
            reportStrikeDistributed(userKey, deviceKey, reason, strikeWeightScaled, isInFlight);
            return;
        }
        reportStrikeLocal(userKey, deviceKey, reason, strikeWeightScaled, isInFlight);
    }

    private void reportStrikeLocal(String userKey, String deviceKey, String reason, long strikeWeightScaled, boolean isInFlight) {
        long now = System.currentTimeMillis();
        purgeExpired(now);
        trimIfOversized(now);

        String stateKey = key(userKey, deviceKey);
        // Creates the entry on first strike; computeIfAbsent ensures concurrent reporters share
        // one State object.
        State st = states.computeIfAbsent(stateKey, k -> new State());
        st.lastSeenMs = now;

        // In-flight strikes closer together than the minimum interval are ignored, so with the
        // 3000 ms default at most one counts every three seconds.
        if (isInFlight) {
            long minIntervalMs = safeInFlightStrikeMinIntervalMs();
            if (st.lastInFlightStrikeMs > 0L && now - st.lastInFlightStrikeMs < minIntervalMs) {
                return;
            }
            st.lastInFlightStrikeMs = now;
        }

        // A zero weight, for example from a configured weight of 0.0004 that rounds to 0, still
        // records the in-flight time but adds nothing.
        if (strikeWeightScaled <= 0L) {
            return;
        }

        long nextStrikesScaled;
        // Locking the entry makes the read-add-write of the counter atomic between reporters of
        // the same key.
        synchronized (st) {
            nextStrikesScaled = safeAdd(st.strikesScaled, strikeWeightScaled);
            st.strikesScaled = nextStrikesScaled;
        }

        // Each strike at or past the threshold sets a new deadline from now, so continued abuse
        // keeps extending the block.
        long thresholdScaled = safeStrikesThresholdScaled();
        if (nextStrikesScaled >= thresholdScaled) {
            long strikesWhole = nextStrikesScaled / STRIKE_SCALE;
            // With threshold 6, base 2000 and cap 60000: the 6th whole strike gives multiplier 1
            // and 2000 ms, the 7th 4000 ms, and the 11th 1<<5 times 2000 ms, which is 64000 ms,
            // capped to 60000 ms. The shift is held to at most 10.
            long mult = 1L << (int) Math.min(10, Math.max(0L, strikesWhole - safeStrikesThreshold()));
            long block = Math.min(safeMaxBlockMs(), safeBaseBlockMs() * mult);
            st.blockedUntilMs = now + block;
            st.blockReason = safeReason(reason);
            loggingService.logInfo(
                    "[SYNC-QUARANTINE] blocked userKey=" + userKey
                            + " deviceKey=" + deviceKey
                            + " reason=" + safeReason(reason)
                            + " strikesScaled=" + nextStrikesScaled
                            + " strikesWhole=" + strikesWhole
                            + " blockMs=" + block
                            + " blockedUntilMs=" + st.blockedUntilMs
            );
        }
    }

    /**
     * Optimistic concurrency on the shared row: read it, compute new values, and update only if
     * the compared columns are unchanged. A lost race reloads and recomputes. After six failed
     * attempts the strike is dropped without error.
     */
    private void reportStrikeDistributed(String userKey, String deviceKey, String reason, long strikeWeightScaled, boolean isInFlight) {
        long now = System.currentTimeMillis();
        String stateKey = key(userKey, deviceKey);

        for (int attempt = 0; attempt < MAX_UPDATE_ATTEMPTS; attempt++) {
            DbState current = loadDbState(stateKey);
            if (current == null) {
                // Seeds a zero-strike row and loops back to read it, whether this node or another
                // one created it.
                insertInitialState(stateKey, now);
                continue;
            }

            // The interval is checked against the stored time, so the spacing of in-flight strikes
            // holds across all instances.
            long lastInFlightStrikeMs = current.lastInFlightStrikeMs;
            if (isInFlight) {
                long minIntervalMs = safeInFlightStrikeMinIntervalMs();
                if (lastInFlightStrikeMs > 0L && now - lastInFlightStrikeMs < minIntervalMs) {
                    return;
                }
                lastInFlightStrikeMs = now;
            }

            long nextStrikesScaled = current.strikesScaled;
            if (strikeWeightScaled > 0L) {
                nextStrikesScaled = safeAdd(current.strikesScaled, strikeWeightScaled);
            }

            long nextBlockedUntilMs = current.blockedUntilMs;
            String nextReason = safeReason(current.blockReason);

            // Same backoff rule and numbers as the local path; the stored reason stays as it was
            // unless this strike blocks.
            if (strikeWeightScaled > 0L && nextStrikesScaled >= safeStrikesThresholdScaled()) {
                long strikesWhole = nextStrikesScaled / STRIKE_SCALE;
                long mult = 1L << (int) Math.min(10, Math.max(0L, strikesWhole - safeStrikesThreshold()));
                long block = Math.min(safeMaxBlockMs(), safeBaseBlockMs() * mult);
                nextBlockedUntilMs = now + block;
                nextReason = safeReason(reason);
                loggingService.logInfo(
                        "[SYNC-QUARANTINE] blocked userKey=" + userKey
                                + " deviceKey=" + deviceKey
                                + " reason=" + safeReason(reason)
                                + " strikesScaled=" + nextStrikesScaled
                                + " strikesWhole=" + strikesWhole
                                + " blockMs=" + block
                                + " blockedUntilMs=" + nextBlockedUntilMs
                );
            }

            // The WHERE clause compares strikes, block deadline and in-flight time against the
            // values just read, so a concurrent change from another node makes this update touch
            // zero rows.
            int updated = jdbcTemplate.update(
                    "UPDATE " + TABLE + " SET strikes_scaled = ?, blocked_until_ms = ?, last_seen_ms = ?, " +
                            "last_inflight_strike_ms = ?, block_reason = ?, updated_at_ms = ? " +
                            "WHERE state_key = ? AND strikes_scaled = ? AND blocked_until_ms = ? AND last_inflight_strike_ms = ?",
                    nextStrikesScaled,
                    nextBlockedUntilMs,
                    now,
                    lastInFlightStrikeMs,
                    nextReason,
                    now,
                    stateKey,
                    current.strikesScaled,
                    current.blockedUntilMs,
                    current.lastInFlightStrikeMs
            );
            // One row changed means the compare-and-set won; zero means another writer got there
            // first, so the loop reloads.
            if (updated == 1) {
                return;
            }
        }
    }

    /**
     * Runs on a fixed delay (default 60000 ms) and uses the same eviction and size limits as the
     * per-call cleanup in local mode.
     */
    @Scheduled(fixedDelayString = "${sync.quarantine.purge-fixed-delay-ms:60000}")
    public void purge() {
        long now = System.currentTimeMillis();
        if (distributedEnabled) {
            purgeDistributed(now);
            return;
        }
        // The size is compared before and after so a log line is written only when something was
        // removed.
        int before = states.size();
        purgeExpired(now);
        trimIfOversized(now);
        int after = states.size();
        if (after < before) {
            loggingService.logInfo("[SYNC-QUARANTINE] purge removed=" + (before - after) + " remaining=" + after + " maxEntries=" + safeMaxEntries());
        }
    }

    /**
     * Local blocked counts use one clock reading for all entries; an empty map returns zeros at
     * once.
     */
    public Snapshot snapshot() {
        if (distributedEnabled) {
            return snapshotDistributed();
        }
        if (states.isEmpty()) {
            return new Snapshot(0, 0, 0L);
        }

        long now = System.currentTimeMillis();
        int blocked = 0;
        long maxRetryMs = 0L;
        for (State st : states.values()) {
            long retry = st.blockedUntilMs - now;
            if (retry > 0L) {
                blocked++;
                if (retry > maxRetryMs) {
                    maxRetryMs = retry;
                }
            }
        }
        return new Snapshot(states.size(), blocked, maxRetryMs);
    }

    /**
     * A single aggregate query; on an empty table COUNT gives 0 and the SUM and MAX come back as
     * SQL NULL, which getInt and getLong read as 0.
     */
    private Snapshot snapshotDistributed() {
        long now = System.currentTimeMillis();
        return jdbcTemplate.query(
                "SELECT COUNT(*) AS total, " +
                        "SUM(CASE WHEN blocked_until_ms > ? THEN 1 ELSE 0 END) AS blocked, " +
                        "MAX(CASE WHEN blocked_until_ms > ? THEN blocked_until_ms - ? ELSE 0 END) AS max_retry " +
                        "FROM " + TABLE,
                ps -> {
                    ps.setLong(1, now);
                    ps.setLong(2, now);
                    ps.setLong(3, now);
                },
                rs -> {
                    if (!rs.next()) {
                        return new Snapshot(0, 0, 0L);
                    }
                    // The max(0, ...) guards keep the snapshot non-negative whatever the driver
                    // returns.
                    int total = Math.max(0, rs.getInt("total"));
                    int blocked = Math.max(0, rs.getInt("blocked"));
                    long maxRetry = Math.max(0L, rs.getLong("max_retry"));
                    return new Snapshot(total, blocked, maxRetry);
                }
        );
    }

    /**
     * Deletes rows not updated within the eviction window, then trims by age if still over the
     * size limit.
     */
    private void purgeDistributed(long now) {
        long cutoff = now - safeEvictIdleMs();
        int removed = jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE updated_at_ms < ?", cutoff);

        int trimmed = trimDistributedIfOversized();
        if (removed > 0 || trimmed > 0) {
            loggingService.logInfo(
                    "[SYNC-QUARANTINE] purge removed=" + (removed + trimmed) +
                            " remaining=" + snapshotDistributed().states() +
                            " maxEntries=" + safeMaxEntries()
            );
        }
    }

    /**
     * Deletes the oldest rows by updated_at_ms, one by one, until the count is back to the limit;
     * rows deleted by others in between simply count as zero. Example: 20500 rows with a 20000
     * limit removes the 500 oldest.
     */
    private int trimDistributedIfOversized() {
        int safeMax = safeMaxEntries();
        long count = jdbcTemplate.query(
                "SELECT COUNT(*) FROM " + TABLE,
                rs -> rs.next() ? rs.getLong(1) : 0L
        );
        if (count <= safeMax) {
            return 0;
        }

        long toRemove = count - safeMax;
        List<String> keys = jdbcTemplate.query(
                "SELECT state_key FROM " + TABLE + " ORDER BY updated_at_ms ASC LIMIT ?",
                ps -> ps.setLong(1, toRemove),
                (rs, rowNum) -> rs.getString(1)
        );

        int removed = 0;
        for (String stateKey : keys) {
            removed += jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE state_key = ?", stateKey);
        }
        return removed;
    }

    /**
     * Returns null when no row exists for the key, which callers treat as a clean client.
     */
    private DbState loadDbState(String stateKey) {
        return jdbcTemplate.query(
                "SELECT strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms " +
                        "FROM " + TABLE + " WHERE state_key = ?",
                ps -> ps.setString(1, stateKey),
                rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    return new DbState(
                            rs.getLong(1),
                            rs.getLong(2),
                            rs.getLong(3),
                            rs.getLong(4),
                            rs.getString(5),
                            rs.getLong(6)
                    );
                }
        );
    }

    /**
     * Inserts a zero-strike row with the insert-if-absent form for the detected database. A
     * duplicate key is ignored. Any other error is absorbed only if the row now exists, covering
     * databases whose plain insert fails on a duplicate with another exception type. Otherwise the
     * error is rethrown to the reporter.
     */
    private void insertInitialState(String stateKey, long now) {
        try {
            jdbcTemplate.update(
                    insertIgnoreSql(),
                    stateKey,
                    0L,
                    0L,
                    now,
                    0L,
                    STRIKE_REASON_RATE_LIMIT,
                    now
            );
        } catch (DuplicateKeyException ignore) {
            // Another node inserted it first. The caller will read and retry update.
        } catch (Exception e) {
            if (!rowExists(stateKey)) {
                throw e;
            }
        }
    }

    /**
     * Null-safe existence test used after a failed insert to tell a lost race from a real failure.
     */
    private boolean rowExists(String stateKey) {
        Integer count = jdbcTemplate.query(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE state_key = ?",
                ps -> ps.setString(1, stateKey),
                rs -> rs.next() ? rs.getInt(1) : 0
        );
        return count != null && count > 0;
    }

    /**
     * Entries whose last-seen time is zero are kept, since the idle age cannot be measured for
     * them.
     */
    private void purgeExpired(long now) {
        long idleMs = safeEvictIdleMs();
        states.entrySet().removeIf(entry -> {
            State st = entry.getValue();
            long lastSeen = st.lastSeenMs;
            return lastSeen > 0L && (now - lastSeen) > idleMs;
        });
    }

    /**
     * Evicts the least recently seen entries until the map is back to the limit. Entries with no
     * last-seen time sort as if seen now, so they go last. Example: 20003 entries with a 20000
     * limit removes the three oldest.
     */
    private void trimIfOversized(long now) {
        int max = safeMaxEntries();
        int size = states.size();
        if (size <= max) {
            return;
        }

        int toRemove = size - max;
        List<KeyWithState> entries = new ArrayList<>(states.size());
        for (var e : states.entrySet()) {
            entries.add(new KeyWithState(e.getKey(), e.getValue()));
        }

        entries.sort(Comparator.comparingLong(k -> {
            long ts = k.state.lastSeenMs;
            return ts > 0L ? ts : now;
        }));

        int removed = 0;
        for (int i = 0; i < entries.size() && removed < toRemove; i++) {
            KeyWithState kws = entries.get(i);
            // The two-argument remove skips a key whose entry was replaced after the copy was
            // taken, so a fresh State is not evicted by mistake.
            if (states.remove(kws.key, kws.state)) {
                removed++;
            }
        }
        if (removed > 0) {
            loggingService.logInfo("[SYNC-QUARANTINE] trimmed removed=" + removed + " remaining=" + states.size() + " maxEntries=" + max);
        }
    }

    /**
     * Trims whitespace, rejects a blank key with IllegalArgumentException, and truncates to 255
     * characters.
     */
    private String normalizeKey(String key) {
        String normalized = key == null ? "" : key.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("quarantine key is blank");
        }
        if (normalized.length() > 255) {
            return normalized.substring(0, 255);
        }
        return normalized;
    }

    /**
     * Overflow is detected when the result's sign differs from both operands; the counter is then
     * pinned at half of Long.MAX_VALUE instead of wrapping negative.
     */
    private long safeAdd(long a, long b) {
        long result = a + b;
        if (((a ^ result) & (b ^ result)) < 0L) {
            return Long.MAX_VALUE >> 1;
        }
        return result;
    }

    private int safeStrikesThreshold() {
        return Math.max(1, strikesThreshold);
    }

    private long safeStrikesThresholdScaled() {
        return safeStrikesThreshold() * STRIKE_SCALE;
    }

    /**
     * Block lengths have a floor of 250 ms, and the cap is never below the base, so the min() in
     * the backoff stays consistent.
     */
    private long safeBaseBlockMs() {
        return Math.max(MIN_BLOCK_MS, baseBlockMs);
    }

    private long safeMaxBlockMs() {
        return Math.max(safeBaseBlockMs(), maxBlockMs);
    }

    /**
     * Idle eviction waits at least one minute and the store keeps at least 500 entries, whatever
     * is configured.
     */
    private long safeEvictIdleMs() {
        return Math.max(MIN_EVICT_IDLE_MS, evictIdleMs);
    }

    private int safeMaxEntries() {
        return Math.max(MIN_MAX_ENTRIES, maxEntries);
    }

    private long safeRateLimitWeightScaled() {
        return weightToScaled(ratelimitStrikeWeight);
    }

    private long safeInFlightWeightScaled() {
        return weightToScaled(inflightStrikeWeight);
    }

    private long safeInFlightStrikeMinIntervalMs() {
        return Math.max(MIN_STRIKE_INTERVAL_MS, inflightStrikeMinIntervalMs);
    }

    /**
     * Negative weights become zero; rounding to thousandths means 1.0 gives 1000 and 0.2504 gives
     * 250.
     */
    private long weightToScaled(double weight) {
        double safe = Math.max(0.0d, weight);
        long scaled = Math.round(safe * STRIKE_SCALE);
        return Math.max(0L, scaled);
    }

    /**
     * Blank or missing reasons are shown and stored as UNKNOWN.
     */
    private String safeReason(String reason) {
        return (reason == null || reason.isBlank()) ? "UNKNOWN" : reason;
    }

    /**
     * Detection is by substring of the lower-cased product name, so MySQL and MariaDB share the ON
     * DUPLICATE KEY form.
     */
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
     * Picks an insert that skips an existing key where the dialect supports it; otherwise the
     * duplicate surfaces as an exception that insertInitialState handles.
     */
    private String insertIgnoreSql() {
        if (isMySqlFamily()) {
            return "INSERT INTO " + TABLE
                    + " (state_key, strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE state_key = state_key";
        }
        if (isPostgres()) {
            return "INSERT INTO " + TABLE
                    + " (state_key, strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?)"
                    + " ON CONFLICT (state_key) DO NOTHING";
        }
        if (isSqlite()) {
            return "INSERT OR IGNORE INTO " + TABLE
                    + " (state_key, strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?)";
        }
        if (isH2()) {
            // A duplicate key raises here as well. insertInitialState absorbs that.
            return "INSERT INTO " + TABLE
                    + " (state_key, strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        }

        // Fallback for an unrecognized or unknown product: a plain insert whose duplicate-key
        // error is handled by insertInitialState.
        return "INSERT INTO " + TABLE
                + " (state_key, strikes_scaled, blocked_until_ms, last_seen_ms, last_inflight_strike_ms, block_reason, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }
}
