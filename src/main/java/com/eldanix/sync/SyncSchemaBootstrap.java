/*
 * Brings a database schema up to the shape the sync code expects, once, when the Spring context
 * starts. The backend type is read from a live connection's JDBC URL and stored in dbType; every
 * SQLite-only step checks that field before it runs. On SQLite it renames legacy camelCase
 * columns, makes applied_client_ops unique per user, device and operation, and adds missing
 * tables, columns and indexes, in an order where later steps rely on earlier ones. Each step
 * catches its own errors and logs them or ignores them, so one failed step does not stop the
 * others or the application start. The seq columns on hierarchy_entity are ensured on every
 * backend.
 */
package com.eldanix.sync;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Lazy(false)
@Service
public class SyncSchemaBootstrap {
    private final JdbcTemplate jdbcTemplate;

    private enum DbType {
        SQLITE, POSTGRES, MYSQL, UNKNOWN
    }

    /**
     * Starts as UNKNOWN and is set only by ensureSchema; until then, or when detection fails,
     * every SQLite-guarded helper returns at once.
     */
    private volatile DbType dbType = DbType.UNKNOWN;

    public SyncSchemaBootstrap(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void ensureSchema() {
        // Detect the backend from the JDBC URL of a freshly opened connection.
        String jdbcUrl = null;
        // The connection is opened only to read its URL and is closed by try-with-resources; if
        // opening fails, jdbcUrl stays null and detection gives UNKNOWN.
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            jdbcUrl = c.getMetaData().getURL();
            System.err.println("[SyncSchemaBootstrap] JDBC URL = " + jdbcUrl);
        } catch (Exception e) {
            System.err.println("[SyncSchemaBootstrap] JDBC URL = <failed>: " + e.getMessage());
        }
        this.dbType = detectDbType(jdbcUrl);

        // The order matters: the snake_case rebuild runs before ensureLocalSyncStateIndexes,
        // because dropping the old table also drops its indexes and the index step requires
        // user_id and server_url to exist.
        if (this.dbType == DbType.SQLITE) {
            ensureLocalSyncStateIsSnakeCase();
            ensureAppliedClientOpsUserScopedUniqueness();
            ensureDesktopPoisonedSyncChangeTable();
            ensureLocalSyncStateIndexes();
            ensureAuthDataRefreshTokenColumn();
        }

        // Ensure hierarchy_entity seq columns exist on all backends.
        ensureHierarchyEntitySeqColumns();
    }

    private static DbType detectDbType(String jdbcUrl) {
        if (jdbcUrl == null) return DbType.UNKNOWN;
        String lower = jdbcUrl.toLowerCase();
        if (lower.contains("sqlite")) return DbType.SQLITE;
        if (lower.contains("postgresql") || lower.contains("postgres")) return DbType.POSTGRES;
        if (lower.contains("mysql") || lower.contains("mariadb")) return DbType.MYSQL;
        return DbType.UNKNOWN;
    }

    private void ensureLocalSyncStateIsSnakeCase() {
        if (dbType != DbType.SQLITE) return;
        try {
            // A missing table is left alone; this step only migrates an existing local_sync_state
            // and never creates one.
            if (!sqliteTableExists("local_sync_state")) return;

            // Column lookups ignore case, but "serverUrl" and "server_url" still differ because of
            // the underscore, so legacy and snake_case names are told apart.
            boolean hasLegacyServerUrl = sqliteColumnExists("local_sync_state", "serverUrl");
            boolean hasLegacyUserId = sqliteColumnExists("local_sync_state", "userId");

            // If legacy columns exist, rebuild the table with snake_case columns.
            if (hasLegacyServerUrl || hasLegacyUserId) {
                System.err.println("[SyncSchemaBootstrap] local_sync_state has legacy columns -> rebuilding table");
                rebuildLocalSyncStateTable();
            }

            // Ensure snake_case columns exist.
            if (!sqliteColumnExists("local_sync_state", "user_id")) {
                try {
                    jdbcTemplate.execute("ALTER TABLE local_sync_state ADD COLUMN user_id CHAR(36) NULL");
                } catch (Exception e) {
                    System.err.println("[SyncSchemaBootstrap] add user_id failed: " + e.getMessage());
                }
            }
            if (!sqliteColumnExists("local_sync_state", "server_url")) {
                try {
                    jdbcTemplate.execute("ALTER TABLE local_sync_state ADD COLUMN server_url VARCHAR(512) NULL");
                } catch (Exception e) {
                    System.err.println("[SyncSchemaBootstrap] add server_url failed: " + e.getMessage());
                }
            }

            // Best-effort backfill from auth_data.
            try {
                // The subquery reads the first auth_data row SQLite returns, with no ORDER BY. If
                // auth_data is empty the subquery gives NULL, so rows holding '' become NULL. If
                // auth_data is missing, the UPDATE fails and the error is ignored.
                jdbcTemplate.execute("UPDATE local_sync_state SET user_id = (SELECT user_id FROM auth_data LIMIT 1) WHERE user_id IS NULL OR user_id = ''");
            } catch (Exception ignored) {
            }
            try {
                jdbcTemplate.execute("UPDATE local_sync_state SET server_url = (SELECT server_url FROM auth_data LIMIT 1) WHERE server_url IS NULL OR server_url = ''");
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            System.err.println("[SyncSchemaBootstrap] ensureLocalSyncStateIsSnakeCase failed: " + e.getMessage());
        }
    }

    /**
     * Adds refresh_token only when auth_data exists and lacks it, so repeated starts do nothing
     * after the first success.
     */
    private void ensureAuthDataRefreshTokenColumn() {
        if (dbType != DbType.SQLITE) return;
        try {
            if (!sqliteTableExists("auth_data")) return;
            if (sqliteColumnExists("auth_data", "refresh_token")) return;
            jdbcTemplate.execute("ALTER TABLE auth_data ADD COLUMN refresh_token TEXT NULL");
        } catch (Exception e) {
            System.err.println("[SyncSchemaBootstrap] add auth_data.refresh_token failed: " + e.getMessage());
        }
    }

    /**
     * SQLite cannot rename columns in the needed way here, so the table is rebuilt under a scratch
     * name, filled, and swapped in.
     */
    private void rebuildLocalSyncStateTable() {
        // SQLite-only safe rebuild: create new table, copy data, swap.
        try {
            // BEGIN IMMEDIATE asks SQLite for the write lock up front. Any exception after it
            // lands in the catch below, which sends ROLLBACK and logs the failure.
            jdbcTemplate.execute("BEGIN IMMEDIATE");
            try {
                // Clears a scratch table left by an earlier interrupted rebuild, so the CREATE
                // below does not fail on a name clash.
                jdbcTemplate.execute("DROP TABLE IF EXISTS local_sync_state__new");
            } catch (Exception ignored) {
            }

            // user_id and server_url use the snake_case names. The other columns keep their
            // camelCase names, so they copy across unchanged.
            jdbcTemplate.execute(
                "CREATE TABLE local_sync_state__new (" +
                "id CHAR(36) NOT NULL PRIMARY KEY, " +
                "user_id CHAR(36) NULL, " +
                "server_url VARCHAR(512) NULL, " +
                "bootstrapBaselineSeq BIGINT NULL, " +
                "consecutiveFailures INTEGER NULL, " +
                "lastAttemptAt TIMESTAMP NULL, " +
                "lastErrorCode VARCHAR(128) NULL, " +
                "lastErrorMessage TEXT NULL, " +
                "lastPullOkAt TIMESTAMP NULL, " +
                "lastPushOkAt TIMESTAMP NULL, " +
                "lastSeq BIGINT NULL, " +
                "lastSyncPhase VARCHAR(64) NULL, " +
                "lastSyncTimestamp TIMESTAMP NULL, " +
                "lastUpdateDate TIMESTAMP NULL, " +
                "nextRetryAt TIMESTAMP NULL)"
            );

            // Build dynamic SELECT based on which legacy columns exist.
            String userIdExpr = sqliteColumnExists("local_sync_state", "user_id") ? "user_id" : (sqliteColumnExists("local_sync_state", "userId") ? "userId" : "NULL");
            // Each expression picks the column the old table has, or NULL. A snake_case column
            // wins over its legacy twin: a table with userId only yields "userId", and one with
            // both yields "user_id".
            String serverUrlExpr = sqliteColumnExists("local_sync_state", "server_url") ? "server_url" : (sqliteColumnExists("local_sync_state", "serverUrl") ? "serverUrl" : "NULL");
            String bootstrapBaselineSeqExpr = sqliteColumnExists("local_sync_state", "bootstrapBaselineSeq") ? "bootstrapBaselineSeq" : "NULL";
            String consecutiveFailuresExpr = sqliteColumnExists("local_sync_state", "consecutiveFailures") ? "consecutiveFailures" : "NULL";
            String lastAttemptAtExpr = sqliteColumnExists("local_sync_state", "lastAttemptAt") ? "lastAttemptAt" : "NULL";
            String lastErrorCodeExpr = sqliteColumnExists("local_sync_state", "lastErrorCode") ? "lastErrorCode" : "NULL";
            String lastErrorMessageExpr = sqliteColumnExists("local_sync_state", "lastErrorMessage") ? "lastErrorMessage" : "NULL";
            String lastPullOkAtExpr = sqliteColumnExists("local_sync_state", "lastPullOkAt") ? "lastPullOkAt" : "NULL";
            String lastPushOkAtExpr = sqliteColumnExists("local_sync_state", "lastPushOkAt") ? "lastPushOkAt" : "NULL";
            String lastSeqExpr = sqliteColumnExists("local_sync_state", "lastSeq") ? "lastSeq" : "NULL";
            String lastSyncPhaseExpr = sqliteColumnExists("local_sync_state", "lastSyncPhase") ? "lastSyncPhase" : "NULL";
            String lastSyncTimestampExpr = sqliteColumnExists("local_sync_state", "lastSyncTimestamp") ? "lastSyncTimestamp" : "NULL";
            String lastUpdateDateExpr = sqliteColumnExists("local_sync_state", "lastUpdateDate") ? "lastUpdateDate" : "NULL";
            String nextRetryAtExpr = sqliteColumnExists("local_sync_state", "nextRetryAt") ? "nextRetryAt" : "NULL";

            // id is selected without a fallback, so an old table without id makes the INSERT fail
            // and the whole rebuild roll back. Example: a table with id, userId and serverUrl only
            // gives SELECT id, userId, serverUrl, NULL, NULL, and so on.
            jdbcTemplate.execute(
                "INSERT INTO local_sync_state__new(" +
                "id, user_id, server_url, bootstrapBaselineSeq, consecutiveFailures, lastAttemptAt, lastErrorCode, lastErrorMessage, lastPullOkAt, lastPushOkAt, lastSeq, lastSyncPhase, lastSyncTimestamp, lastUpdateDate, nextRetryAt) " +
                "SELECT id, " + userIdExpr + ", " + serverUrlExpr + ", " + bootstrapBaselineSeqExpr + ", " + consecutiveFailuresExpr + ", " +
                lastAttemptAtExpr + ", " + lastErrorCodeExpr + ", " + lastErrorMessageExpr + ", " + lastPullOkAtExpr + ", " + lastPushOkAtExpr + ", " +
                lastSeqExpr + ", " + lastSyncPhaseExpr + ", " + lastSyncTimestampExpr + ", " + lastUpdateDateExpr + ", " + nextRetryAtExpr + " " +
                "FROM local_sync_state"
            );

            // The drop must come after the copy and before the rename, because the rename target
            // name must be free.
            jdbcTemplate.execute("DROP TABLE local_sync_state");
            jdbcTemplate.execute("ALTER TABLE local_sync_state__new RENAME TO local_sync_state");
            jdbcTemplate.execute("COMMIT");
            System.err.println("[SyncSchemaBootstrap] local_sync_state rebuild OK");
        } catch (Exception e) {
            try {
                jdbcTemplate.execute("ROLLBACK");
            } catch (Exception ignored) {
            }
            System.err.println("[SyncSchemaBootstrap] local_sync_state rebuild FAILED: " + e.getMessage());
        }
    }

    /**
     * Runs only once both snake_case columns exist. IF NOT EXISTS makes it a no-op on later
     * starts, and it recreates the index lost when the table was rebuilt.
     */
    private void ensureLocalSyncStateIndexes() {
        if (dbType != DbType.SQLITE) return;
        try {
            if (!sqliteTableExists("local_sync_state")) return;
            if (!sqliteColumnExists("local_sync_state", "user_id")) return;
            if (!sqliteColumnExists("local_sync_state", "server_url")) return;
            try {
                jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_local_sync_state_user_server ON local_sync_state(user_id, server_url)");
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the poisoned-change table and its indexes if absent. IF NOT EXISTS on each statement
     * makes repeated startups harmless.
     */
    private void ensureDesktopPoisonedSyncChangeTable() {
        // Desktop local-first: local SQLite only.
        if (dbType != DbType.SQLITE) return;
        try {
            jdbcTemplate.execute(
                    "CREATE TABLE IF NOT EXISTS desktop_poisoned_sync_change (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "poison_key VARCHAR(1024) NOT NULL, " +
                            "server_url VARCHAR(512) NOT NULL, " +
                            "surface VARCHAR(64) NOT NULL, " +
                            "entity_type VARCHAR(128) NULL, " +
                            "entity_id CHAR(36) NULL, " +
                            "remote_seq BIGINT NULL, " +
                            "operation VARCHAR(64) NULL, " +
                            "first_seen_at TIMESTAMP NOT NULL, " +
                            "last_seen_at TIMESTAMP NOT NULL, " +
                            "failures INTEGER NOT NULL DEFAULT 1, " +
                            "error_message TEXT NULL" +
                            ")"
            );
            // The unique index on poison_key allows one row per key, so a repeat failure for the
            // same key must update the existing row instead of inserting.
            jdbcTemplate.execute("CREATE UNIQUE INDEX IF NOT EXISTS uk_desktop_poisoned_sync_change_key ON desktop_poisoned_sync_change(poison_key)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_dpsc_server_surface ON desktop_poisoned_sync_change(server_url, surface)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_dpsc_last_seen ON desktop_poisoned_sync_change(last_seen_at)");
        } catch (Exception e) {
            System.err.println("[SyncSchemaBootstrap] desktop_poisoned_sync_change bootstrap failed: " + e.getMessage());
        }
    }

    private void ensureHierarchyEntitySeqColumns() {
        // PostgreSQL supports ADD COLUMN IF NOT EXISTS, so reruns succeed quietly. Each ALTER has
        // its own try, so one failure does not skip the rest. NOT NULL DEFAULT 0 gives existing
        // rows 0.
        if (dbType == DbType.POSTGRES) {
            try {
                jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN IF NOT EXISTS created_seq BIGINT NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN IF NOT EXISTS updated_seq BIGINT NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN IF NOT EXISTS deleted_seq BIGINT NULL");
            } catch (Exception ignored) {
            }
            return;
        }

        // Other backends, including UNKNOWN, get plain ADD COLUMN. When the column or table
        // already exists, the statement throws and the error is ignored, so this branch is also
        // safe to repeat.
        try {
            jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN created_seq BIGINT NOT NULL DEFAULT 0");
        } catch (Exception ignored) {
        }
        try {
            jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN updated_seq BIGINT NOT NULL DEFAULT 0");
        } catch (Exception ignored) {
        }
        try {
            jdbcTemplate.execute("ALTER TABLE hierarchy_entity ADD COLUMN deleted_seq BIGINT NULL");
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the uniqueness of applied_client_ops from (device_id, client_op_id) to (user_id,
     * device_id, client_op_id). Without this, the same operation id from one device could be
     * recorded only once across all users.
     */
    private void ensureAppliedClientOpsUserScopedUniqueness() {
        if (dbType != DbType.SQLITE) return;
        try {
            if (!sqliteTableExists("applied_client_ops")) return;

            // The column is added before the rebuild check, so rebuildAppliedClientOpsTable finds
            // user_id and copies it instead of taking its NULL branch.
            if (!sqliteColumnExists("applied_client_ops", "user_id")) {
                // Allow older local installs to upgrade.
                try {
                    jdbcTemplate.execute("ALTER TABLE applied_client_ops ADD COLUMN user_id CHAR(36) NULL");
                } catch (Exception ignored) {
                }
            }

            // Matching is exact and ordered: the three-column user-scoped index never counts as
            // the legacy two-column one, and an index on (client_op_id, device_id) matches
            // neither.
            boolean hasLegacyUnique = sqliteHasUniqueIndex("applied_client_ops", List.of("device_id", "client_op_id"));
            boolean hasUserScopedUnique = sqliteHasUniqueIndex("applied_client_ops", List.of("user_id", "device_id", "client_op_id"));

            // The rebuild drops the legacy index with the old table and creates all four indexes
            // itself, so the index steps below are skipped.
            if (hasLegacyUnique) {
                rebuildAppliedClientOpsTable();
                return;
            }

            if (!hasUserScopedUnique) {
                try {
                    // These CREATE INDEX statements have no IF NOT EXISTS, so on later starts they
                    // fail on the existing name and the error is ignored.
                    jdbcTemplate.execute("CREATE UNIQUE INDEX uk_applied_client_ops_user_device_op ON applied_client_ops(user_id, device_id, client_op_id)");
                } catch (Exception ignored) {
                }
            }

            try {
                jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_user ON applied_client_ops(user_id)");
            } catch (Exception ignored) {
            }
            try {
                jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_device ON applied_client_ops(device_id)");
            } catch (Exception ignored) {
            }
            try {
                jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_applied_at ON applied_client_ops(applied_at)");
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies every row into a table with no legacy unique index, then recreates the user-scoped
     * unique index and the three lookup indexes. These creates run before COMMIT, so their failure
     * also goes to the rollback path.
     */
    private void rebuildAppliedClientOpsTable() {
        try {
            jdbcTemplate.execute("BEGIN IMMEDIATE");
            try {
                jdbcTemplate.execute("DROP TABLE IF EXISTS applied_client_ops__new");
            } catch (Exception ignored) {
            }

            jdbcTemplate.execute(
                "CREATE TABLE applied_client_ops__new (" +
                "id CHAR(36) NOT NULL PRIMARY KEY, " +
                "user_id CHAR(36) NULL, " +
                "device_id CHAR(36) NOT NULL, " +
                "client_op_id VARCHAR(128) NOT NULL, " +
                "applied_at TIMESTAMP NOT NULL" +
                ")"
            );

            // Existing rows keep their user_id if the column exists; otherwise they get NULL.
            if (sqliteColumnExists("applied_client_ops", "user_id")) {
                jdbcTemplate.execute(
                    "INSERT INTO applied_client_ops__new(id, user_id, device_id, client_op_id, applied_at) " +
                    "SELECT id, user_id, device_id, client_op_id, applied_at FROM applied_client_ops"
                );
            } else {
                jdbcTemplate.execute(
                    "INSERT INTO applied_client_ops__new(id, user_id, device_id, client_op_id, applied_at) " +
                    "SELECT id, NULL, device_id, client_op_id, applied_at FROM applied_client_ops"
                );
            }

            jdbcTemplate.execute("DROP TABLE applied_client_ops");
            jdbcTemplate.execute("ALTER TABLE applied_client_ops__new RENAME TO applied_client_ops");
            // Creating the unique index after the copy means duplicate (user_id, device_id,
            // client_op_id) rows in the copied data make this statement throw and send the rebuild
            // to the rollback path.
            jdbcTemplate.execute("CREATE UNIQUE INDEX uk_applied_client_ops_user_device_op ON applied_client_ops(user_id, device_id, client_op_id)");
            jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_user ON applied_client_ops(user_id)");
            jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_device ON applied_client_ops(device_id)");
            jdbcTemplate.execute("CREATE INDEX idx_applied_client_ops_applied_at ON applied_client_ops(applied_at)");
            jdbcTemplate.execute("COMMIT");
        } catch (Exception e) {
            try {
                jdbcTemplate.execute("ROLLBACK");
            } catch (Exception ignored) {
            }
            System.err.println("[SyncSchemaBootstrap] applied_client_ops rebuild FAILED: " + e.getMessage());
        }
    }

    /**
     * Looks the name up in sqlite_master. Any error, as on a non-SQLite backend, is reported as
     * false.
     */
    private boolean sqliteTableExists(String table) {
        try {
            var rows = jdbcTemplate.queryForList(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                table
            );
            return rows != null && !rows.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean sqliteColumnExists(String table, String column) {
        try {
            var rows = jdbcTemplate.queryForList("PRAGMA table_info(" + table + ")");
            if (rows == null) return false;
            for (var r : rows) {
                var name = r.get("name");
                if (name != null && column.equalsIgnoreCase(String.valueOf(name))) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true only if some index flagged unique = 1 has exactly the expected columns in the
     * same order. A null or empty expected list, or any error, gives false.
     */
    private boolean sqliteHasUniqueIndex(String table, List<String> expectedColumns) {
        try {
            if (expectedColumns == null || expectedColumns.isEmpty()) return false;
            var idxRows = jdbcTemplate.queryForList("PRAGMA index_list(" + table + ")");
            if (idxRows == null) return false;
            for (Map<String, Object> idx : idxRows) {
                Object uniqueObj = idx.get("unique");
                boolean unique = false;
                if (uniqueObj instanceof Number n) unique = n.intValue() == 1;
                if (!unique) continue;

                Object nameObj = idx.get("name");
                if (nameObj == null) continue;
                String indexName = String.valueOf(nameObj);
                var cols = sqliteIndexColumns(indexName);
                if (cols.equals(expectedColumns)) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private List<String> sqliteIndexColumns(String indexName) {
        try {
            var rows = jdbcTemplate.queryForList("PRAGMA index_info(" + indexName + ")");
            if (rows == null || rows.isEmpty()) return Collections.emptyList();
            List<String> out = new ArrayList<>(rows.size());
            rows.sort((a, b) -> {
                Object sa = a.get("seqno");
                Object sb = b.get("seqno");
                int ia = sa instanceof Number n ? n.intValue() : 0;
                int ib = sb instanceof Number n2 ? n2.intValue() : 0;
                return Integer.compare(ia, ib);
            });
            for (var r : rows) {
                Object name = r.get("name");
                // A column without a name becomes an empty string, so it can never equal an
                // expected column name.
                out.add(name == null ? "" : String.valueOf(name));
            }
            return out;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
