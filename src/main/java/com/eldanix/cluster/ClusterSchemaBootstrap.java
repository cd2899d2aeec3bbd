/*
 * Creates, at startup, the auxiliary tables for cluster leases, sync rate limiting and quarantine,
 * desktop OAuth and sign-in tokens, attachment upload sessions, AI profiles and video AI tasks,
 * plus indexes on those and on several existing tables, across SQLite, PostgreSQL and MySQL.
 * ensureSchema first reads the JDBC URL to set dbType, which createIndexBestEffort consults for
 * every index, so detection has to come before any index step. Each statement catches its own
 * exceptions and logs or ignores them, so one failing step does not stop the others or bean
 * initialization.
 */
package com.eldanix.cluster;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Objects;

import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Best-effort schema bootstrap for cluster coordination and related auxiliary tables
 * across SQLite/PostgreSQL/MySQL.
 */
@Lazy(false)
@Service
public class ClusterSchemaBootstrap {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Written once by ensureSchema; it stays "unknown" if opening the connection or reading its
     * metadata fails, and then every index statement runs without IF NOT EXISTS.
     */
    private volatile String dbType = "unknown";

    public ClusterSchemaBootstrap(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
    }

    @PostConstruct
    public void ensureSchema() {
        // The connection is opened only to read the URL and is closed by try-with-resources before
        // any DDL runs, so the DDL goes through the JdbcTemplate's own connections.
        try {
            try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
                String url = c.getMetaData().getURL();
                System.err.println("[ClusterSchemaBootstrap] JDBC URL = " + url);
                dbType = detectDbType(url);
            }
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] JDBC URL = <failed>: " + e.getMessage());
        }

        // Table + minimal indexes. Use best-effort DDL to be idempotent across DB types.
        ensureClusterLease();

        // These steps do not depend on each other; ensureHotPathIndexes targets tables not created
        // in this class, and if those tables are absent its statements fail and are ignored.
        ensureSyncRateLimitWindow();
        ensureSyncQuarantineState();
        ensureDesktopOAuthTables();
        ensureAttachmentUploadSession();
        ensureUserAiProfile();
        ensureVideoAiAutogenTask();
        ensureHotPathIndexes();
    }

    /**
     * One row per lease key, holding the owner, a token and the expiry in epoch milliseconds, with
     * the expiry column indexed.
     */
    private void ensureClusterLease() {
        // Standard SQL that works across Postgres/MySQL/SQLite.
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS cluster_lease (" +
                    "lease_key VARCHAR(255) PRIMARY KEY, " +
                    "locked_by VARCHAR(128) NOT NULL, " +
                    "lock_token VARCHAR(64) NOT NULL, " +
                    "locked_until_ms BIGINT NOT NULL" +
                    ")");
        } catch (Exception e) {
            // If it already exists (or some edge dialect issue), we still attempt index creation.
            System.err.println("[ClusterSchemaBootstrap] create cluster_lease failed: " + e.getMessage());
        }

        createIndexBestEffort("CREATE INDEX idx_cluster_lease_until ON cluster_lease(locked_until_ms)");
    }

    /**
     * One row per bucket key, with a hit count since window_start_ms; all times are epoch
     * milliseconds and updated_at_ms is indexed.
     */
    private void ensureSyncRateLimitWindow() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS sync_rate_limit_window (" +
                    "bucket_key VARCHAR(255) PRIMARY KEY, " +
                    "window_start_ms BIGINT NOT NULL, " +
                    "hit_count BIGINT NOT NULL, " +
                    "updated_at_ms BIGINT NOT NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create sync_rate_limit_window failed: " + e.getMessage());
        }

        createIndexBestEffort("CREATE INDEX idx_sync_rate_limit_window_updated ON sync_rate_limit_window(updated_at_ms)");
    }

    /**
     * One row per state key; block_reason is the only nullable column, and updated_at_ms is
     * indexed.
     */
    private void ensureSyncQuarantineState() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS sync_quarantine_state (" +
                    "state_key VARCHAR(255) PRIMARY KEY, " +
                    "strikes_scaled BIGINT NOT NULL, " +
                    "blocked_until_ms BIGINT NOT NULL, " +
                    "last_seen_ms BIGINT NOT NULL, " +
                    "last_inflight_strike_ms BIGINT NOT NULL, " +
                    "block_reason VARCHAR(32) NULL, " +
                    "updated_at_ms BIGINT NOT NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create sync_quarantine_state failed: " + e.getMessage());
        }

        createIndexBestEffort("CREATE INDEX idx_sync_quarantine_state_updated ON sync_quarantine_state(updated_at_ms)");
    }

    /**
     * Each of the three tables is created in its own try, so a failure on one still lets the
     * others and both expiry indexes be attempted; the consumed and attempts columns are INTEGER
     * with default 0 rather than BOOLEAN.
     */
    private void ensureDesktopOAuthTables() {
        // desktop_oauth_state
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS desktop_oauth_state (" +
                    "state VARCHAR(128) PRIMARY KEY, " +
                    "loopback_redirect_uri TEXT NULL, " +
                    "client_state TEXT NULL, " +
                    "code_challenge TEXT NULL, " +
                    "code_challenge_method VARCHAR(16) NULL, " +
                    "server_url TEXT NULL, " +
                    "expires_at_ms BIGINT NOT NULL, " +
                    "consumed INTEGER NOT NULL DEFAULT 0" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create desktop_oauth_state failed: " + e.getMessage());
        }

        // desktop_oauth_ticket
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS desktop_oauth_ticket (" +
                    "ticket VARCHAR(128) PRIMARY KEY, " +
                    "user_id VARCHAR(36) NOT NULL, " +
                    "server_url TEXT NULL, " +
                    "code_challenge TEXT NULL, " +
                    "code_challenge_method VARCHAR(16) NULL, " +
                    "expires_at_ms BIGINT NOT NULL, " +
                    "attempts INTEGER NOT NULL DEFAULT 0" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create desktop_oauth_ticket failed: " + e.getMessage());
        }

        // apple_signin_token
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS apple_signin_token (" +
                    "user_id VARCHAR(36) PRIMARY KEY, " +
                    "client_id VARCHAR(255) NOT NULL, " +
                    "refresh_token TEXT NOT NULL, " +
                    "updated_at_ms BIGINT NOT NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create apple_signin_token failed: " + e.getMessage());
        }

        createIndexBestEffort("CREATE INDEX idx_desktop_oauth_state_exp ON desktop_oauth_state(expires_at_ms)");
        createIndexBestEffort("CREATE INDEX idx_desktop_oauth_ticket_exp ON desktop_oauth_ticket(expires_at_ms)");
    }

    /**
     * One row per attachment, tracking bytes uploaded so far, the next part number and the total
     * size, with updated_at_ms indexed.
     */
    private void ensureAttachmentUploadSession() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS attachment_upload_session (" +
                    "attachment_id VARCHAR(36) PRIMARY KEY, " +
                    "upload_id TEXT NOT NULL, " +
                    "object_key VARCHAR(255) NOT NULL, " +
                    "uploaded_bytes BIGINT NOT NULL, " +
                    "next_part_number INTEGER NOT NULL, " +
                    "total_bytes BIGINT NOT NULL, " +
                    "content_type VARCHAR(255) NULL, " +
                    "created_at_ms BIGINT NOT NULL, " +
                    "updated_at_ms BIGINT NOT NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create attachment_upload_session failed: " + e.getMessage());
        }
        createIndexBestEffort("CREATE INDEX idx_attachment_upload_session_updated ON attachment_upload_session(updated_at_ms)");
    }

    /**
     * Creating the table and then checking for the column covers both fresh databases and older
     * tables, because CREATE TABLE IF NOT EXISTS leaves an existing table's columns unchanged.
     */
    private void ensureUserAiProfile() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS user_ai_profile (" +
                    "user_id CHAR(36) PRIMARY KEY, " +
                    "privileged BOOLEAN NOT NULL DEFAULT FALSE, " +
                    "openai_api_key TEXT NULL, " +
                    "mcp_secret_key TEXT NULL, " +
                    "smart_paste_enabled BOOLEAN NOT NULL DEFAULT TRUE, " +
                    "created_at TIMESTAMP NULL, " +
                    "updated_at TIMESTAMP NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create user_ai_profile failed: " + e.getMessage());
        }

        // Upgrade path for pre-existing profile tables that predate smart_paste_enabled.
        ensureColumnIfMissing(
                "user_ai_profile",
                "smart_paste_enabled",
                "ALTER TABLE user_ai_profile ADD COLUMN smart_paste_enabled BOOLEAN NOT NULL DEFAULT TRUE");
    }

    /**
     * The plain indexes come first, then dedupeVideoAiAutogenTasks, then the unique index on
     * (source_attachment_id, task_type); the unique index can only be built once duplicates are
     * gone, and if any remain its failure is silently ignored, leaving the table without the
     * uniqueness rule.
     */
    private void ensureVideoAiAutogenTask() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS video_ai_autogen_task (" +
                    "id CHAR(36) PRIMARY KEY, " +
                    "video_id CHAR(36) NOT NULL, " +
                    "source_attachment_id CHAR(36) NOT NULL, " +
                    "user_id CHAR(36) NOT NULL, " +
                    "task_type VARCHAR(32) NOT NULL, " +
                    "status VARCHAR(16) NOT NULL, " +
                    "attempts INTEGER NOT NULL DEFAULT 0, " +
                    "next_run_at TIMESTAMP NULL, " +
                    "error_message VARCHAR(2048) NULL, " +
                    "created_at TIMESTAMP NULL, " +
                    "updated_at TIMESTAMP NULL" +
                    ")");
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] create video_ai_autogen_task failed: " + e.getMessage());
        }

        createIndexBestEffort("CREATE INDEX idx_video_ai_autogen_task_status_next ON video_ai_autogen_task(status, next_run_at)");
        createIndexBestEffort("CREATE INDEX idx_video_ai_autogen_task_video ON video_ai_autogen_task(video_id)");
        createIndexBestEffort("CREATE INDEX idx_video_ai_autogen_task_attachment ON video_ai_autogen_task(source_attachment_id)");
        createIndexBestEffort("CREATE INDEX idx_video_ai_autogen_task_attachment_type ON video_ai_autogen_task(source_attachment_id, task_type)");
        dedupeVideoAiAutogenTasks();
        // The IF NOT EXISTS rewrite does not match "CREATE UNIQUE INDEX", so this statement runs
        // unchanged on every database, and on a later start its already-exists error is swallowed.
        createIndexBestEffort("CREATE UNIQUE INDEX uk_video_ai_autogen_task_attachment_type ON video_ai_autogen_task(source_attachment_id, task_type)");
    }

    private void ensureHotPathIndexes() {
        createIndexBestEffort(
                "CREATE INDEX idx_attachments_parent_deleted ON attachments(parentId, parentType, is_deleted)");
        createIndexBestEffort(
                "CREATE INDEX idx_comments_parent_deleted ON comments(parentId, parentType, is_deleted)");
        createIndexBestEffort(
                "CREATE INDEX idx_comment_reactions_parent_deleted ON comment_reactions(parentId, parentType, is_deleted)");
        createIndexBestEffort(
                "CREATE INDEX idx_devices_device_id ON devices(deviceId)");
        createIndexBestEffort(
                "CREATE INDEX idx_recalc_queue_processed_created ON recalc_queue(processed_at, created_at)");
    }

    /**
     * Keeps, for each (source_attachment_id, task_type), only the row whose id sorts highest, and
     * deletes the rest; for ids "a1" and "b2" on the same pair, only "b2" survives. The subquery
     * is wrapped in the derived table keepers because MySQL rejects a DELETE whose subquery reads
     * the target table directly.
     */
    private void dedupeVideoAiAutogenTasks() {
        try {
            int removed = jdbcTemplate.update(
                    "DELETE FROM video_ai_autogen_task WHERE id NOT IN (" +
                            "SELECT keep_id FROM (" +
                            "SELECT MAX(id) AS keep_id FROM video_ai_autogen_task " +
                            "GROUP BY source_attachment_id, task_type" +
                            ") AS keepers)");
            if (removed > 0) {
                System.err.println("[ClusterSchemaBootstrap] removed " + removed
                        + " duplicate video_ai_autogen_task rows");
            }
        } catch (Exception e) {
            System.err.println("[ClusterSchemaBootstrap] dedupe video_ai_autogen_task failed: " + e.getMessage());
        }
    }

    /**
     * Matches substrings of the lower-cased URL, checking sqlite first; "jdbc:mariadb:..." gives
     * "mysql", and a null or unrecognised URL gives "unknown".
     */
    private static String detectDbType(String jdbcUrl) {
        if (jdbcUrl == null) return "unknown";
        String lower = jdbcUrl.toLowerCase();
        if (lower.contains("sqlite")) return "sqlite";
        if (lower.contains("postgresql") || lower.contains("postgres")) return "postgres";
        if (lower.contains("mysql") || lower.contains("mariadb")) return "mysql";
        return "unknown";
    }

    /**
     * An "unknown" dbType also returns false, so undetected databases get the plain statement.
     */
    private boolean supportsCreateIndexIfNotExists() {
        // Postgres and SQLite support it; MySQL/MariaDB often do NOT.
        return "postgres".equals(dbType) || "sqlite".equals(dbType);
    }

    /**
     * The regex is anchored, case-insensitive and tolerant of extra whitespace, so "create  index
     * idx_x ON t(c)" becomes "CREATE INDEX IF NOT EXISTS idx_x ON t(c)"; any failure, including an
     * index that already exists on MySQL, is swallowed without logging.
     */
    private void createIndexBestEffort(String createIndexSql) {
        try {
            if (supportsCreateIndexIfNotExists()) {
                // Rewrite from: CREATE INDEX idx ...
                // To:          CREATE INDEX IF NOT EXISTS idx ...
                String sql = createIndexSql.replaceFirst("(?i)^\\s*CREATE\\s+INDEX\\s+", "CREATE INDEX IF NOT EXISTS ");
                jdbcTemplate.execute(sql);
            } else {
                jdbcTemplate.execute(createIndexSql);
            }
        } catch (Exception ignore) {
            // Typically happens if index already exists (MySQL) or unsupported dialect.
        }
    }

    /**
     * Runs alterSql only when hasColumn reports the column missing; because hasColumn answers
     * false on any metadata error, the ALTER may also be tried on an existing column, and that
     * error is swallowed.
     */
    private void ensureColumnIfMissing(String table, String column, String alterSql) {
        try {
            if (hasColumn(table, column)) {
                return;
            }
            jdbcTemplate.execute(alterSql);
        } catch (Exception ignore) {
            // Best-effort.
        }
    }

    /**
     * Checks three schema patterns in turn, first null, then "public", then "PUBLIC", returning on
     * the first hit; a failure to connect or read metadata counts as the column being absent.
     */
    private boolean hasColumn(String table, String column) {
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            DatabaseMetaData meta = c.getMetaData();

            // Try without a schema filter, then the "public" schema in both casings.
            if (columnExists(meta, table, column, null)) {
                return true;
            }
            if (columnExists(meta, table, column, "public")) {
                return true;
            }
            return columnExists(meta, table, column, "PUBLIC");
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Any row in the getColumns result means the column exists; the null catalog means the catalog
     * is not used to narrow the search.
     */
    private boolean columnExists(DatabaseMetaData meta, String table, String column, String schema) throws Exception {
        try (ResultSet rs = meta.getColumns(null, schema, table, column)) {
            return rs.next();
        }
    }
}
