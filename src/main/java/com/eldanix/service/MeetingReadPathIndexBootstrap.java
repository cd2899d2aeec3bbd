/*
 * Adds a fixed list of read-path indexes to an existing database. Once the application is ready, a
 * daemon thread is started; if the database is PostgreSQL, it repeatedly calls ensureAll, which
 * checks or builds each index on its own pooled connection. It sleeps between rounds until nothing
 * is pending or the round limit is reached. Three fields are shared with stop(): the stopping
 * flag, the running statement and the worker thread. stop() uses them to halt new builds, cancel a
 * build that is running and wake the sleeping worker.
 */
package com.eldanix.service;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Builds missing non-key read-path indexes concurrently on PostgreSQL. Starts a
 * background worker once the application is ready and retries pending indexes
 * for a bounded number of rounds. Runs only under the server profile.
 */
@Component
@Profile("server")
public class MeetingReadPathIndexBootstrap {

    private static final Logger log = LoggerFactory.getLogger(MeetingReadPathIndexBootstrap.class);

    /**
     * The name, table and columns are pasted as-is into DDL text, and columns is the
     * comma-separated list placed inside the parentheses.
     */
    record ReadIndex(String name, String table, String columns) {}

    /**
     * Only PENDING leads to a retry; SKIPPED (table absent), PRESENT and BUILT all drop the index
     * from later rounds.
     */
    enum Result { PRESENT, BUILT, SKIPPED, PENDING }

    /**
     * List order is the build order within a round, and the indexes are built one at a time.
     */
    static final List<ReadIndex> INDEXES = List.of(
            new ReadIndex("idx_transcript_revision_source_active",
                    "transcript_revisions", "source_attachment_id, is_active"),
            new ReadIndex("idx_transcript_segment_revision_time",
                    "transcript_segments", "revision_id, start_ms"),
            new ReadIndex("idx_lkr_source_attachment",
                    "livekit_recordings", "source_attachment_id"),
            new ReadIndex("idx_lkr_video", "livekit_recordings", "video_id"),
            new ReadIndex("idx_lkr_summary_page", "livekit_recordings", "summary_page_id"),
            new ReadIndex("idx_lkpr_recording",
                    "livekit_participant_recordings", "recording_id"),
            new ReadIndex("idx_media_artifact_video",
                    "media_artifact_tasks", "video_id"),
            new ReadIndex("idx_meeting_analysis_run_video",
                    "meeting_analysis_run", "video_id, started_at"),
            new ReadIndex("idx_meeting_finding_video_kind",
                    "meeting_finding", "video_id, kind, review_status"),
            new ReadIndex("idx_meeting_finding_evidence_finding",
                    "meeting_finding_evidence", "finding_id, evidence_order"),
            new ReadIndex("idx_screen_share_segment_recording",
                    "screen_share_segment", "recording_id, start_ms"),
            new ReadIndex("idx_meeting_action_candidate_recording",
                    "meeting_action_candidates", "recording_id, created_at"),
            new ReadIndex("idx_meeting_binding_speaker",
                    "meeting_speaker_bindings", "source_attachment_id, speaker_key"),
            new ReadIndex("idx_meeting_guest_appearance_speaker",
                    "meeting_guest_appearances", "source_attachment_id, speaker_key"),
            new ReadIndex("idx_meeting_portrait_meeting",
                    "meeting_person_portraits", "source_attachment_id, person_id"),
            new ReadIndex("idx_meeting_portrait_recording",
                    "meeting_person_portraits", "recording_id"),
            new ReadIndex("idx_voice_sample_speaker",
                    "meeting_speaker_voice_samples", "source_attachment_id, speaker_key"),
            new ReadIndex("idx_speaker_rejoin_key",
                    "meeting_speaker_rejoins", "source_attachment_id, speaker_key"),
            new ReadIndex("idx_meeting_tone_span_time",
                    "meeting_tone_span", "video_id, start_ms"),
            new ReadIndex("idx_meeting_decision_link_video",
                    "meeting_decision_link", "video_id, status")
    );

    private final JdbcTemplate jdbc;
    /**
     * Holds the statement currently running DDL so that stop(), on another thread, can cancel it;
     * it is null outside build.
     */
    private final AtomicReference<Statement> running = new AtomicReference<>();
    private volatile Thread worker;
    private volatile boolean stopping;

    /**
     * The default is ten minutes between rounds; run never sleeps less than 1000 ms.
     */
    @Value("${layers.meeting.read-indexes.retry-interval-ms:600000}")
    private long retryIntervalMs = 600_000L;

    /**
     * With the defaults, retries go on for at most 36 rounds, roughly six hours. Values below 1
     * still give one round.
     */
    @Value("${layers.meeting.read-indexes.max-rounds:36}")
    private int maxRounds = 36;

    public MeetingReadPathIndexBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void onReady() {
        if (worker != null) return;
        worker = new Thread(this::run, "meeting-read-index-bootstrap");
        // Daemon status keeps a long index build from holding the JVM open at exit.
        worker.setDaemon(true);
        worker.start();
    }

    @PreDestroy
    public void stop() {
        // The flag is set first so that ensureAll stops starting new builds. cancel aborts a
        // CREATE INDEX running on the server, and interrupt wakes the worker from its sleep
        // between rounds.
        stopping = true;
        Statement statement = running.get();
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException ignored) {
            }
        }
        Thread current = worker;
        if (current != null) current.interrupt();
    }

    private void run() {
        try {
            // Any other database product ends the worker quietly, since the advisory locks and
            // catalogs used below exist only in PostgreSQL.
            if (!isPostgres()) return;
        } catch (Exception e) {
            log.warn("[MeetingReadPathIndexBootstrap] database not inspected: {}", e.getMessage());
            return;
        }
        // Math.max ensures at least one round, even when maxRounds is zero or negative.
        for (int round = 0; round < Math.max(1, maxRounds) && !stopping; round++) {
            List<ReadIndex> pending = ensureAll();
            if (pending.isEmpty()) return;
            try {
                Thread.sleep(Math.max(1000L, retryIntervalMs));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the worker exits.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Returns the indexes to retry. A failure on one index is logged and marks only that index
     * pending. Once stopping is set, the remaining indexes are marked pending without touching the
     * database.
     */
    List<ReadIndex> ensureAll() {
        List<ReadIndex> pending = new ArrayList<>();
        for (ReadIndex index : INDEXES) {
            if (stopping) {
                pending.add(index);
                continue;
            }
            try {
                Result result = jdbc.execute((Connection c) -> ensure(c, index));
                if (result == Result.PENDING) pending.add(index);
            } catch (Exception e) {
                pending.add(index);
                log.warn("[MeetingReadPathIndexBootstrap] {} on {} not built: {}",
                        index.name(), index.table(), e.getMessage());
            }
        }
        return pending;
    }

    private boolean isPostgres() {
        String product = jdbc.execute((Connection c)
                -> c.getMetaData().getDatabaseProductName());
        // The match is a case-insensitive substring, so "PostgreSQL" lowercases to "postgresql",
        // which contains "postgres".
        return product != null && product.toLowerCase().contains("postgres");
    }

    /**
     * The first validity check is a lock-free fast path. The advisory lock makes another session
     * working on the same name return PENDING instead of waiting. Validity is checked again under
     * the lock because the other holder may have finished in between. Any index build running on
     * the same table also defers this one. Validity false means an invalid leftover that must be
     * dropped first, while null means the index is absent, so nothing is dropped.
     */
    private Result ensure(Connection connection, ReadIndex index) throws SQLException {
        if (!tableExists(connection, index.table())) return Result.SKIPPED;
        if (Boolean.TRUE.equals(indexValidity(connection, index.name()))) return Result.PRESENT;
        if (!tryLock(connection, index.name())) return Result.PENDING;
        try {
            Boolean valid = indexValidity(connection, index.name());
            if (Boolean.TRUE.equals(valid)) return Result.PRESENT;
            if (buildInProgress(connection, index.table())) return Result.PENDING;
            return build(connection, index, Boolean.FALSE.equals(valid));
        } finally {
            // Unlocking happens on the same connection because advisory locks belong to the
            // session; otherwise the pooled connection would keep holding the lock.
            unlock(connection, index.name());
        }
    }

    private Result build(Connection connection, ReadIndex index, boolean dropInvalid)
            throws SQLException {
        // The session settings are saved before they are changed because the connection goes back
        // to the pool afterwards.
        boolean autoCommit = connection.getAutoCommit();
        String statementTimeout = setting(connection, "statement_timeout");
        String lockTimeout = setting(connection, "lock_timeout");
        SQLException failure = null;
        try (Statement st = connection.createStatement()) {
            running.set(st);
            // CONCURRENTLY cannot run inside a transaction block, so autocommit must be on.
            connection.setAutoCommit(true);
            // A timeout of zero disables the limit, so a long build is not cut off by session or
            // server defaults.
            st.execute("SET statement_timeout = 0");
            st.execute("SET lock_timeout = 0");
            if (dropInvalid) {
                // Without this drop, CREATE INDEX IF NOT EXISTS would find the invalid index by
                // name and do nothing.
                st.execute("DROP INDEX CONCURRENTLY IF EXISTS " + index.name());
            }
            long started = System.currentTimeMillis();
            st.execute("CREATE INDEX CONCURRENTLY IF NOT EXISTS " + index.name()
                    + " ON " + index.table() + " (" + index.columns() + ")");
            // IF NOT EXISTS returns without error when an index of that name already exists, valid
            // or not, so validity is read again; an index that is not valid stays PENDING for the
            // next round.
            if (!Boolean.TRUE.equals(indexValidity(connection, index.name()))) {
                return Result.PENDING;
            }
            log.warn("[MeetingReadPathIndexBootstrap] "
                    + "built missing index {} on {} in {} ms",
                    index.name(), index.table(), System.currentTimeMillis() - started);
            return Result.BUILT;
        } catch (SQLException e) {
            // The first failure is kept so that a later restore error is attached to it as
            // suppressed rather than replacing it.
            failure = e;
            throw e;
        } finally {
            // This is cleared before the restore so that stop() cannot cancel the restoring
            // statements.
            running.set(null);
            try (Statement restore = connection.createStatement()) {
                // The saved value is sent as a quoted literal; for example, "30s" becomes SET
                // statement_timeout = '30s'.
                restore.execute("SET statement_timeout = '" + literal(statementTimeout) + "'");
                restore.execute("SET lock_timeout = '" + literal(lockTimeout) + "'");
                connection.setAutoCommit(autoCommit);
            } catch (SQLException restoreFailure) {
                // A restore error is thrown only when the build itself succeeded.
                if (failure == null) throw restoreFailure;
                failure.addSuppressed(restoreFailure);
            }
        }
    }

    /**
     * hashtext turns the prefixed name into the lock key, and the prefix sets these keys apart
     * from other advisory lock users. The try variant returns false at once instead of waiting.
     */
    private static boolean tryLock(Connection connection, String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT pg_try_advisory_lock(hashtext(?))")) {
            ps.setString(1, "meeting-read-index:" + name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    private static void unlock(Connection connection, String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT pg_advisory_unlock(hashtext(?))")) {
            ps.setString(1, "meeting-read-index:" + name);
            ps.execute();
        }
    }

    private static boolean buildInProgress(Connection connection, String table) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT EXISTS (SELECT 1 FROM pg_stat_progress_create_index"
                        + " WHERE relid = to_regclass(?))")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    private static boolean tableExists(Connection connection, String table) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT to_regclass(?) IS NOT NULL")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    /** {@code true}/{@code false} validity of the named index, or {@code null} when absent. */
    private static Boolean indexValidity(Connection connection, String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT i.indisvalid FROM pg_class c"
                        + " JOIN pg_index i ON i.indexrelid = c.oid WHERE c.relname = ?"
                        + " AND pg_catalog.pg_table_is_visible(c.oid)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBoolean(1) : null;
            }
        }
    }

    private static String setting(Connection connection, String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT current_setting(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // "0" stands in if no row comes back.
                return rs.next() ? rs.getString(1) : "0";
            }
        }
    }

    private static String literal(String value) {
        // null becomes "0", which means no timeout, and doubling single quotes keeps the value
        // inside the literal.
        return value == null ? "0" : value.replace("'", "''");
    }
}
