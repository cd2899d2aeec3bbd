package com.eldanix.cluster;

import com.eldanix.db.SqliteWriteSerializer;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * DB-based lease (distributed mutex) implementation with dialect-specific SQL for MySQL/MariaDB,
 * PostgreSQL, SQLite and H2.
 */
@Service
public class DbLeaseService {

    // Lease monitoring (call counts and timings)
    private final AtomicLong tryAcquireCalls = new AtomicLong(0);
    private final AtomicLong tryAcquireContended = new AtomicLong(0);
    private final AtomicLong tryAcquireTotalMs = new AtomicLong(0);
    private final AtomicLong tryAcquireMaxMs = new AtomicLong(0);
    private final AtomicLong remainingCalls = new AtomicLong(0);
    private final AtomicLong remainingTotalMs = new AtomicLong(0);

    public static final String TABLE = "cluster_lease";

    private final JdbcTemplate jdbcTemplate;
    private final InstanceIdProvider instanceIdProvider;
    private final SqliteWriteSerializer sqliteWriteSerializer;

    public DbLeaseService(
            JdbcTemplate jdbcTemplate,
            InstanceIdProvider instanceIdProvider,
            ObjectProvider<SqliteWriteSerializer> sqliteWriteSerializerProvider) {
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
        this.instanceIdProvider =
                Objects.requireNonNull(instanceIdProvider, "instanceIdProvider");
        // With no SqliteWriteSerializer bean this stays null, and SQLite writes then run without
        // serialization.
        this.sqliteWriteSerializer =
                sqliteWriteSerializerProvider == null
                        ? null
                        : sqliteWriteSerializerProvider.getIfAvailable();
    }

    @PostConstruct
    public void detectDb() {
        try (Connection conn = jdbcTemplate.getDataSource().getConnection()) {
            // Lowercased once so the is* checks can use substring matches. On failure, "unknown"
            // makes none of them match, which selects the plain INSERT and skips SQLite
            // serialization.
            this.dbProduct = conn.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception e) {
            this.dbProduct = "unknown";
        }
    }

    /**
     * At startup, expire leases still held by this instance or by earlier processes of the same node.
     * The instance id changes on every restart, so without this such leases would stay held until their TTL
     * runs out. Best-effort.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void releaseLeasesFromPreviousIncarnation() {
        String me = instanceIdProvider.getInstanceId();
        // Without an instance id there is no holder name to match, so nothing is released.
        if (me == null || me.isBlank()) return;
        String node = instanceIdProvider.getNodeId();
        // instanceId is "nodeId-<uuid>", so this LIKE pattern covers leases from the same node
        String myNodeGlob = (node == null || node.isBlank() || node.equals(me))
                ? me : node + "-________-____-____-____-____________";
        // In LIKE each '_' matches exactly one character, so the pattern matches the node id, a
        // dash and any 36-char 8-4-4-4-12 suffix. When the node id equals the instance id, as with
        // a configured id, the pattern is the id itself and only exact holders match. Other
        // processes now running with the same node id also match and lose their leases.
        try {
            // Only unexpired rows are touched. Clearing the token makes the earlier holder's
            // release and extend return false.
            int freed = jdbcTemplate.update(
                    "UPDATE " + TABLE
                            + " SET locked_until_ms = 0, lock_token = '' "
                            + "WHERE locked_until_ms > ? AND (locked_by = ? OR locked_by LIKE ?)",
                    System.currentTimeMillis(), me, myNodeGlob);
            if (freed > 0) {
                LoggerFactory.getLogger(DbLeaseService.class).warn(
                        "Released {} lease(s) left over by a previous incarnation of {}", freed, me);
            }
        } catch (Exception e) {
            // Best-effort: failure to release doesn't stop boot.
            LoggerFactory.getLogger(DbLeaseService.class).warn(
                    "Could not release leases from a previous incarnation: {}", e.toString());
        }
    }

    /** Lease ownership information. */
    public static final class Lease {
        private final String key;
        private final String token;
        private final String lockedBy;
        private final long lockedUntilMs;

        public Lease(String key, String token, String lockedBy, long lockedUntilMs) {
            this.key = key;
            this.token = token;
            this.lockedBy = lockedBy;
            this.lockedUntilMs = lockedUntilMs;
        }

        public String key() {
            return key;
        }

        public String token() {
            return token;
        }

        public String lockedBy() {
            return lockedBy;
        }

        public long lockedUntilMs() {
            return lockedUntilMs;
        }
    }

    /**
     * Written once by detectDb and read by every dialect check.
     */
    private volatile String dbProduct = "unknown";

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
     * On SQLite with a serializer present, the write goes through it. Otherwise it runs on the
     * caller's thread, with checked exceptions wrapped in IllegalStateException and runtime
     * exceptions rethrown as is.
     */
    private <T> T withSqliteWriteSerializer(SqliteWriteSerializer.CheckedSupplier<T> supplier) {
        if (!isSqlite() || sqliteWriteSerializer == null) {
            try {
                return supplier.get();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("DB lease write failed", e);
            }
        }
        return sqliteWriteSerializer.call(supplier);
    }

    /**
     * Acquires the lease. Only succeeds when the existing lease's {@code locked_until_ms} < now.
     *
     * @param leaseKey      lease key (truncated to 255 chars)
     * @param ttlMs         lease TTL (ms)
     * @return lease handle. Empty Optional means acquisition failure (already locked).
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<Lease> tryAcquire(String leaseKey, long ttlMs) {
        // NOT_SUPPORTED runs this outside any caller transaction, so the lease row change is not
        // tied to the caller's commit or rollback.
        return withSqliteWriteSerializer(() -> tryAcquireUnsafe(leaseKey, ttlMs));
    }

    private Optional<Lease> tryAcquireUnsafe(String leaseKey, long ttlMs) {
        long startedAt = System.currentTimeMillis();
        tryAcquireCalls.incrementAndGet();
        String key = normalizeKey(leaseKey);
        // A zero or negative TTL becomes 1 ms, a lease that expires almost at once.
        long ttl = Math.max(1L, ttlMs);
        long now = System.currentTimeMillis();
        long until = now + ttl;
        // A fresh token per acquisition means release and extend only match this acquisition, even
        // when the same instance re-acquires the key.
        String token = UUID.randomUUID().toString();
        String lockedBy = instanceIdProvider.getInstanceId();

        // Path 1 (CAS reclaim-eligible): if an existing row is already expired, claim immediately with one UPDATE
        int updated =
                jdbcTemplate.update(
                        "UPDATE "
                                + TABLE
                                + " SET locked_by = ?, lock_token = ?, locked_until_ms = ? "
                                + "WHERE lease_key = ? AND locked_until_ms < ?",
                        lockedBy,
                        token,
                        until,
                        key,
                        now);
        // The comparison is strict, so a row whose locked_until_ms equals now is still held.
        // Released rows carry 0 and are always claimable. For example, a row until 1000 at now
        // 1500 becomes 1500 + ttl.
        if (updated == 1) {
            recordTryAcquireDuration(startedAt);
            return Optional.of(new Lease(key, token, lockedBy, until));
        }

        // Path 2 (no existing lease — a successful row-create is ALSO an acquisition): insert directly.
        // A key conflict is treated as "already held".
        try {
            // Any affected-row count other than 1 is treated as the key already existing.
            int inserted = jdbcTemplate.update(insertIgnoreSql(), key, lockedBy, token, until);
            if (inserted == 1) {
                recordTryAcquireDuration(startedAt);
                return Optional.of(new Lease(key, token, lockedBy, until));
            }
        } catch (DuplicateKeyException ignore) {
            // a concurrent acquire inserted the row first → fall through to the genuine-contention result
        } catch (Exception e) {
            // Double-check: if the row now exists, a concurrent writer won (genuine contention → fall through);
            // if it doesn't, the insert itself is broken → surface the failure instead of a wrong "already held".
            if (!rowExists(key)) throw e;
        }
        // Only empty results count as contended. Exceptions leave before this and are counted in
        // tryAcquireCalls but not timed.
        tryAcquireContended.incrementAndGet();
        recordTryAcquireDuration(startedAt);
        return Optional.empty();
    }

    /**
     * Releases the lease (compare-and-release). Success only when the caller holds the lease.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public boolean release(Lease lease) {
        return withSqliteWriteSerializer(() -> releaseUnsafe(lease));
    }

    private boolean releaseUnsafe(Lease lease) {
        // A null handle returns false without touching the database.
        if (lease == null) return false;
        // The row is kept with locked_until_ms 0 so the next tryAcquire claims it through Path 1.
        // The match is on token only, so a lease whose TTL ran out but was not yet reclaimed still
        // releases with true.
        int updated =
                jdbcTemplate.update(
                        "UPDATE "
                                + TABLE
                                + " SET locked_until_ms = 0, lock_token = '' "
                                + "WHERE lease_key = ? AND lock_token = ?",
                        lease.key(),
                        lease.token());
        return updated == 1;
    }

    /**
     * Heartbeat (extend ttlMs). Only succeeds when the lease is still held.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<Lease> extend(Lease lease, long ttlMs) {
        return withSqliteWriteSerializer(() -> extendUnsafe(lease, ttlMs));
    }

    private Optional<Lease> extendUnsafe(Lease lease, long ttlMs) {
        if (lease == null) return Optional.empty();
        long ttl = Math.max(1L, ttlMs);
        long now = System.currentTimeMillis();
        long until = now + ttl;

        // The match is on token only, so a lease past its TTL is still extended unless another
        // instance reclaimed the row, which replaces the token. For example, ttl 30000 at now 1000
        // sets until to 31000.
        int updated =
                jdbcTemplate.update(
                        "UPDATE "
                                + TABLE
                                + " SET locked_until_ms = ? "
                                + "WHERE lease_key = ? AND lock_token = ?",
                        until,
                        lease.key(),
                        lease.token());
        // The token is unchanged, so the old handle still works for release. Only its
        // lockedUntilMs is stale.
        if (updated == 1)
            return Optional.of(new Lease(lease.key(), lease.token(), lease.lockedBy(), until));
        return Optional.empty();
    }

    /**
     * Heartbeat (extend ttl)
     *
     * @param lease lease handle
     * @param ttl   extend duration
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<Lease> extend(Lease lease, Duration ttl) {
        // A null duration gives a 1 ms lease.
        return extend(lease, ttl == null ? 1L : Math.max(1L, ttl.toMillis()));
    }

    /**
     * Check whether the lease is locked (for diagnosis/logging)
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public boolean isLocked(String leaseKey) {
        String key = normalizeKey(leaseKey);
        Long until = getLockedUntil(key);
        // A missing row or a failed query both count as not locked.
        if (until == null) return false;
        return until > System.currentTimeMillis();
    }

    /**
     * Query remaining lock time (ms)
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public long remainingMs(String leaseKey) {
        long startedAt = System.currentTimeMillis();
        remainingCalls.incrementAndGet();
        String key = normalizeKey(leaseKey);
        Long until = getLockedUntil(key);
        // Timing is recorded on both return paths. A missing row reports 0 remaining.
        if (until == null) {
            remainingTotalMs.addAndGet(Math.max(0L, System.currentTimeMillis() - startedAt));
            return 0L;
        }
        long now = System.currentTimeMillis();
        // Expired leases report 0, never a negative value.
        long remaining = Math.max(0L, until - now);
        remainingTotalMs.addAndGet(Math.max(0L, System.currentTimeMillis() - startedAt));
        return remaining;
    }

    /**
     * try acquire (ttl)
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<Lease> tryAcquire(String leaseKey, Duration ttl) {
        return tryAcquire(leaseKey, ttl == null ? 1L : Math.max(1L, ttl.toMillis()));
    }

    private Long getLockedUntil(String key) {
        try {
            // Any query error becomes null, so callers cannot tell an error from a missing row.
            return jdbcTemplate.query(
                    "SELECT locked_until_ms FROM " + TABLE + " WHERE lease_key = ?",
                    ps -> ps.setString(1, key),
                    rs -> rs.next() ? rs.getLong(1) : null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Does a row exist for this key (read-only probe, used to tell a failed write from contention). */
    private boolean rowExists(String key) {
        try {
            Integer c = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM " + TABLE + " WHERE lease_key = ?", Integer.class, key);
            return c != null && c > 0;
        } catch (Exception e) {
            // A failed probe returns false, which makes tryAcquire rethrow the original insert
            // error.
            return false;
        }
    }

    private String normalizeKey(String leaseKey) {
        // Keys that differ only in surrounding whitespace share a lease, as do keys that agree in
        // their first 255 characters.
        String k = leaseKey == null ? "" : leaseKey.trim();
        if (k.isEmpty()) throw new IllegalArgumentException("leaseKey is blank");
        if (k.length() > 255) return k.substring(0, 255);
        return k;
    }

    /** Dialect-specific "insert ignoring duplicate" SQL. */
    private String insertIgnoreSql() {
        if (isMySqlFamily()) {
            return "INSERT IGNORE INTO " + TABLE + " (lease_key, locked_by, lock_token, locked_until_ms) "
                    + "VALUES (?, ?, ?, ?)";
        }
        if (isPostgres()) {
            return "INSERT INTO " + TABLE + " (lease_key, locked_by, lock_token, locked_until_ms) "
                    + "VALUES (?, ?, ?, ?) ON CONFLICT (lease_key) DO NOTHING";
        }
        if (isSqlite()) {
            return "INSERT OR IGNORE INTO " + TABLE + " (lease_key, locked_by, lock_token, locked_until_ms) "
                    + "VALUES (?, ?, ?, ?)";
        }
        if (isH2()) {
            return "INSERT INTO " + TABLE + " (lease_key, locked_by, lock_token, locked_until_ms) "
                    + "VALUES (?, ?, ?, ?)";
        }
        // unknown dialect: plain INSERT (a duplicate throws and is handled by the caller)
        return "INSERT INTO " + TABLE + " (lease_key, locked_by, lock_token, locked_until_ms) "
                + "VALUES (?, ?, ?, ?)";
    }

    public static record Snapshot(
            long tryAcquireCalls,
            long tryAcquireContended,
            long tryAcquireAvgMs,
            long tryAcquireMaxMs,
            long remainingCalls,
            long remainingAvgMs) {}

    public Snapshot snapshot() {
        // Each counter is read separately, so under concurrent calls the values may not all come
        // from the same moment.
        long tries = tryAcquireCalls.get();
        long tryTotal = tryAcquireTotalMs.get();
        // Averages are whole milliseconds, for example 7 ms over 2 calls gives 3.
        long tryAvg = tries > 0 ? (tryTotal / tries) : 0;
        long remCalls = remainingCalls.get();
        long remTotal = remainingTotalMs.get();
        long remAvg = remCalls > 0 ? (remTotal / remCalls) : 0;
        return new Snapshot(
                tries,
                tryAcquireContended.get(),
                tryAvg,
                tryAcquireMaxMs.get(),
                remCalls,
                remAvg);
    }

    private void recordTryAcquireDuration(long startedAtMs) {
        // Clamped to 0 in case the wall clock steps backwards between start and end.
        long took = Math.max(0L, System.currentTimeMillis() - startedAtMs);
        tryAcquireTotalMs.addAndGet(took);
        tryAcquireMaxMs.accumulateAndGet(took, Math::max);
    }
}
