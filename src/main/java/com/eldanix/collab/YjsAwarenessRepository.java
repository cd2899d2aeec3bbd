/*
 * Stores per-client awareness state rows and an append-only awareness event log for documents in a
 * SQL database through JdbcTemplate. At construction it checks the connection URL to pick Postgres
 * or MySQL SQL and checks whether the state table has a clock column. Those two flags steer every
 * state upsert and event insert. State rows are keyed by document and client, overwritten on each
 * upsert and pruned by age. Readers page through events in ascending id order from a remembered
 * last id. When Postgres supplies no id for an event, the insert falls back to computing the next
 * id under an advisory lock.
 */
package com.eldanix.collab;

import com.eldanix.collab.model.AwarenessEntry;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
@Profile("server")
public class YjsAwarenessRepository {
    /**
     * Passed to pg_advisory_xact_lock, so every manual-id insert on Postgres waits on this one
     * shared key and computes the next id one at a time.
     */
    private static final long AWARENESS_EVENTS_ID_LOCK_KEY = 69112744L;
    private final JdbcTemplate jdbcTemplate;

    private final String dbType;
    private final boolean hasAwarenessClockColumn;

    public YjsAwarenessRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        // Both probes run once, here, and their results are fixed for the bean's lifetime, so a
        // schema change needs a restart before the clock path is chosen.
        this.dbType = detectDbType();
        this.hasAwarenessClockColumn = detectColumnExists("yjs_awareness_state", "clock");
    }

    /**
     * Any URL containing "postgres" selects Postgres. Every other URL, and any failure to open a
     * connection or read its metadata, falls through to "mysql".
     */
    private String detectDbType() {
        try (var c = jdbcTemplate.getDataSource().getConnection()) {
            String url = c.getMetaData().getURL();
            if (url != null) {
                String lower = url.toLowerCase();
                if (lower.contains("postgresql") || lower.contains("postgres")) {
                    return "postgres";
                }
            }
        } catch (Exception ignored) {
        }
        return "mysql";
    }

    /**
     * Counts matching rows in information_schema.columns by table and column name only. A query
     * error returns false, which sends upserts to the statements without a clock.
     */
    private boolean detectColumnExists(String tableName, String columnName) {
        try {
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?",
                    Integer.class, tableName, columnName);
            return count != null && count > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Matches the missing-column wording of several databases, so a runtime error caused by a
     * dropped clock column can be told apart from other failures.
     */
    private boolean isMissingClockColumn(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        String msg = e.getMessage().toLowerCase(Locale.ROOT);
        return msg.contains("column \"clock\"")
                || msg.contains("unknown column 'clock'")
                || msg.contains("no such column: clock");
    }


    public void upsertState(String docId, long clientId, long clock, String stateJson) {
        long nowMs = System.currentTimeMillis();
        // Only Postgres with a detected clock column writes the clock. If the column has gone
        // since detection, the matched error falls through to the insert without a clock below.
        // Any other error is rethrown.
        if ("postgres".equals(dbType) && hasAwarenessClockColumn) {
            try {
                jdbcTemplate.update(
                        "INSERT INTO yjs_awareness_state (doc_id, client_id, clock, state_json, updated_at_ms) "
                                + "VALUES (?, ?, ?, ?, ?) "
                                + "ON CONFLICT (doc_id, client_id) DO UPDATE SET clock = EXCLUDED.clock, state_json = EXCLUDED.state_json, updated_at_ms = EXCLUDED.updated_at_ms",
                        docId, clientId, clock, stateJson, nowMs);
                return;
            } catch (DataAccessException ex) {
                if (!isMissingClockColumn(ex)) {
                    throw ex;
                }
            }
        }
        if ("postgres".equals(dbType)) {
            jdbcTemplate.update(
                    "INSERT INTO yjs_awareness_state (doc_id, client_id, state_json, updated_at_ms) "
                            + "VALUES (?, ?, ?, ?) "
                            + "ON CONFLICT (doc_id, client_id) DO UPDATE SET state_json = EXCLUDED.state_json, updated_at_ms = EXCLUDED.updated_at_ms",
                    docId, clientId, stateJson, nowMs);
        } else {
            // The MySQL statement never writes clock, so the clock argument has no effect on this
            // path.
            jdbcTemplate.update(
                    "INSERT INTO yjs_awareness_state (doc_id, client_id, state_json, updated_at_ms) "
                            + "VALUES (?, ?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE state_json = VALUES(state_json), updated_at_ms = VALUES(updated_at_ms)",
                    docId, clientId, stateJson, nowMs);
        }

    }

    /**
     * Stores the state with clock 0 on the Postgres clock path.
     */
    public void upsertState(String docId, long clientId, String stateJson) {
        upsertState(docId, clientId, 0, stateJson);
    }

    public void deleteState(String docId, long clientId) {
        jdbcTemplate.update(
                "DELETE FROM yjs_awareness_state WHERE doc_id = ? AND client_id = ?",
                docId, clientId);
    }

    /**
     * Shared by loadStatesByDoc and deleteExpiredStates. It does not read the clock column.
     */
    private static final RowMapper<AwarenessEntry> STATE_ROW_MAPPER = (rs, rowNum) -> {
        AwarenessEntry e = new AwarenessEntry();
        e.setDocId(rs.getString("doc_id"));
        e.setClientId(rs.getLong("client_id"));
        e.setStateJson(rs.getString("state_json"));
        e.setUpdatedAtMs(rs.getLong("updated_at_ms"));
        return e;
    };

    public List<AwarenessEntry> loadStatesByDoc(String docId) {
        return jdbcTemplate.query(
                "SELECT doc_id, client_id, state_json, updated_at_ms FROM yjs_awareness_state WHERE doc_id = ?",
                STATE_ROW_MAPPER, docId);
    }

    public void appendEvent(String docId, byte[] payloadBytes) {
        appendEventAndGetId(docId, payloadBytes);
    }

    /**
     * Returns the new event's id, which loadEventsAfterId callers compare against their last seen
     * id.
     */
    public long appendEventAndGetId(String docId, byte[] payloadBytes) {
        if ("postgres".equals(dbType)) {
            try {
                Long id = jdbcTemplate.queryForObject(
                        "INSERT INTO yjs_awareness_events (doc_id, payload_bytes) VALUES (?, ?) RETURNING id",
                        Long.class,
                        docId, payloadBytes);
                // A null returned id falls back to the table's current highest id.
                return id != null ? id : findMaxEventId();
            } catch (DataAccessException ex) {
                // Only errors about a missing or null id switch to the manual-id insert. Every
                // other failure propagates.
                if (!requiresManualIdFallback(ex)) {
                    throw ex;
                }
                return appendEventWithManualIdPostgres(docId, payloadBytes);
            }
        }
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Asks the driver to report the generated "id" column. If no key comes back, the current
        // highest id is returned instead.
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO yjs_awareness_events (doc_id, payload_bytes) VALUES (?, ?)",
                    new String[]{"id"});
            ps.setString(1, docId);
            ps.setBytes(2, payloadBytes);
            return ps;
        }, keyHolder);
        Number key = keyHolder.getKey();
        if (key != null) {
            return key.longValue();
        }
        return findMaxEventId();
    }

    private boolean requiresManualIdFallback(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        String msg = e.getMessage().toLowerCase(Locale.ROOT);
        return msg.contains("null value in column \"id\"")
                || msg.contains("null value in column 'id'")
                || msg.contains("doesn't have a default value");
    }

    /**
     * Tries up to 5 times. Each attempt takes the transaction-scoped advisory lock, reads MAX(id)
     * and inserts MAX+1. For example, with a highest id of 41 it inserts 42, and with an empty
     * table it inserts 1. A duplicate-key error from a concurrent writer is retried. After five
     * failures the last error is rethrown.
     */
    private long appendEventWithManualIdPostgres(String docId, byte[] payloadBytes) {
        DataIntegrityViolationException lastError = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                Long id = jdbcTemplate.queryForObject(
                        "WITH lock AS (SELECT pg_advisory_xact_lock(?)), "
                                + "next AS (SELECT (SELECT COALESCE(MAX(id), 0) + 1 FROM yjs_awareness_events) AS next_id FROM lock) "
                                + "INSERT INTO yjs_awareness_events (id, doc_id, payload_bytes) "
                                + "SELECT next_id, ?, ? FROM next "
                                + "RETURNING id",
                        Long.class,
                        AWARENESS_EVENTS_ID_LOCK_KEY, docId, payloadBytes);
                if (id != null) {
                    return id;
                }
            } catch (DataIntegrityViolationException e) {
                // id already taken, retry
                lastError = e;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        return findMaxEventId();
    }

    /**
     * Plain mutable holder for one event row.
     */
    public static class AwarenessEvent {
        public long id;
        public String docId;
        public byte[] payloadBytes;
    }

    /**
     * Returns only ids strictly greater than lastId, oldest first, at most batchSize rows. For
     * example, lastId 10 and batchSize 3 yield the next three ids above 10. Pass the largest id
     * received to fetch the following page.
     */
    public List<AwarenessEvent> loadEventsAfterId(long lastId, int batchSize) {
        return jdbcTemplate.query(
                "SELECT id, doc_id, payload_bytes FROM yjs_awareness_events WHERE id > ? ORDER BY id ASC LIMIT ?",
                (rs, rowNum) -> {
                    AwarenessEvent e = new AwarenessEvent();
                    e.id = rs.getLong("id");
                    e.docId = rs.getString("doc_id");
                    e.payloadBytes = rs.getBytes("payload_bytes");
                    return e;
                },
                lastId, batchSize);
    }

    /**
     * COALESCE makes an empty table report 0 rather than null.
     */
    public long findMaxEventId() {
        Long maxId = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MAX(id), 0) FROM yjs_awareness_events",
                Long.class);
        return maxId != null ? maxId : 0L;
    }

    /**
     * Same as findMaxEventId, limited to one document. A document with no events gives 0.
     */
    public long findMaxEventIdByDoc(String docId) {
        Long maxId = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MAX(id), 0) FROM yjs_awareness_events WHERE doc_id = ?",
                Long.class, docId);
        return maxId != null ? maxId : 0L;
    }

    /**
     * For example, with now at 100000 and a ttl of 30000, the cutoff is 70000, so rows last
     * updated before 70000 expire. The select and the delete are separate statements, and the list
     * returned holds the rows read before the delete ran.
     */
    public List<AwarenessEntry> deleteExpiredStates(long ttlMs) {
        long cutoff = System.currentTimeMillis() - ttlMs;
        List<AwarenessEntry> expired = jdbcTemplate.query(
                "SELECT doc_id, client_id, state_json, updated_at_ms FROM yjs_awareness_state WHERE updated_at_ms < ?",
                STATE_ROW_MAPPER, cutoff);
        if (!expired.isEmpty()) {
            jdbcTemplate.update(
                    "DELETE FROM yjs_awareness_state WHERE updated_at_ms < ?", cutoff);
        }
        return expired;
    }
}
