/*
 * Creates the collaboration tables at startup and brings older table layouts up to date, using
 * plain SQL through JdbcTemplate. ensureSchema first works out the database kind from the JDBC
 * URL. It then passes that tag to each create method, so column types and index syntax fit the
 * dialect, and the snapshot step also renames legacy columns. Every DDL step catches and logs its
 * own error, so one failed statement does not abort the rest. Only after all tables exist does it
 * run a one-time purge, whose completion is recorded in yjs_migrations so that later startups skip
 * it.
 */
package com.eldanix.collab;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Auto-creates yjs_* tables on startup (server profile only).
 * Uses JdbcTemplate only; supports MySQL, PostgreSQL, SQLite, H2.
 */
@Lazy(false)
@Service
@Profile("server")
public class YjsCollabSchemaBootstrap {

    private final JdbcTemplate jdbcTemplate;

    public YjsCollabSchemaBootstrap(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void ensureSchema() {
        // The same tag is reused by every create step; detection falls back to sqlite, so an
        // unrecognised URL gets SQLite DDL.
        String dbType = detectDbType();
        System.err.println("[YjsCollabSchemaBootstrap] Detected DB type: " + dbType);
        createYjsDocsTable(dbType);
        createYjsUpdatesTable(dbType);
        createYjsAwarenessStateTable(dbType);
        createYjsAwarenessEventsTable(dbType);
        createYjsCollabSnapshotsTable(dbType);
        // Uses one portable statement, so no dialect tag is passed.
        createYjsMigrationsTable();
        System.err.println("[YjsCollabSchemaBootstrap] Created yjs_* tables");

        // One-time cleanup: purge stored updates and awareness events and reset all docs
        // so they re-bootstrap on next connect.
        purgeCorruptedUpdatesV1();
    }

    // =========================================================================
    // Migration tracking
    // =========================================================================

    private void createYjsMigrationsTable() {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_migrations (" +
                "migration_id VARCHAR(128) PRIMARY KEY, " +
                "applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_migrations CREATE failed: " + e.getMessage());
        }
    }

    /**
     * Any query failure, including a missing yjs_migrations table, counts as applied, so the
     * purge is skipped and attempted again on a later startup.
     */
    private boolean isMigrationApplied(String migrationId) {
        try {
            Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM yjs_migrations WHERE migration_id = ?",
                Integer.class, migrationId);
            // A count of zero means this migration id has never been recorded on this database.
            return count != null && count > 0;
        } catch (Exception e) {
            // Treat an unreadable tracking table as "applied" so live data is not purged
            return true;
        }
    }

    /**
     * Not wrapped in a try: an insert failure propagates to the caller's catch, which logs it and
     * leaves the id unrecorded, so the purge runs again on the next startup.
     */
    private void markMigrationApplied(String migrationId) {
        jdbcTemplate.update(
            "INSERT INTO yjs_migrations (migration_id) VALUES (?)", migrationId);
    }

    // =========================================================================
    // One-time migrations
    // =========================================================================

    /**
     * v1: Purge all yjs_updates and yjs_awareness_events rows (treated as corrupted)
     * and reset every doc to bootstrapped=false.
     *
     * Runs once per database, tracked in the yjs_migrations table.
     */
    private void purgeCorruptedUpdatesV1() {
        // This string is the key stored in yjs_migrations; changing it makes every database treat
        // the purge as not yet applied and run it again.
        String migrationId = "v1_purge_corrupted_updates";
        if (isMigrationApplied(migrationId)) return;

        try {
            // If a later statement fails, the id is not recorded and the whole block repeats on
            // the next startup; each statement targets all rows, so repeating it reaches the same
            // end state.
            int deletedUpdates = jdbcTemplate.update("DELETE FROM yjs_updates");
            int deletedAwareness = jdbcTemplate.update("DELETE FROM yjs_awareness_events");
            // Reset all docs to bootstrapped=false so they re-bootstrap from content on next connect
            jdbcTemplate.update("UPDATE yjs_docs SET bootstrapped = FALSE");
            // Recorded only after both deletes and the reset have succeeded.
            markMigrationApplied(migrationId);
            System.err.println("[YjsCollabSchemaBootstrap] v1 migration: purged " + deletedUpdates +
                " corrupted yjs_updates, " + deletedAwareness + " awareness events, " +
                "reset all docs to bootstrapped=false");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] v1 migration failed: " + e.getMessage());
        }
    }

    private String detectDbType() {
        try {
            try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
                String url = c.getMetaData().getURL();
                System.err.println("[YjsCollabSchemaBootstrap] JDBC URL = " + url);
                if (url != null) {
                    String lower = url.toLowerCase();
                    if (lower.contains("sqlite")) return "sqlite";
                    // Needs the colon-delimited form, as in jdbc:h2:mem:test, so a URL that has h2
                    // only elsewhere does not match here.
                    if (lower.contains(":h2:")) return "h2";
                    if (lower.contains("mysql") || lower.contains("mariadb")) return "mysql";
                    if (lower.contains("postgresql") || lower.contains("postgres")) return "postgres";
                }
            }
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] DB type detection failed: " + e.getMessage());
        }
        return "sqlite";
    }

    private void createYjsDocsTable(String dbType) {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_docs (" +
                "doc_id CHAR(36) PRIMARY KEY, " +
                "bootstrapped BOOLEAN NOT NULL DEFAULT FALSE, " +
                "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_docs failed: " + e.getMessage());
        }
    }

    private void createYjsUpdatesTable(String dbType) {
        try {
            // Only the id column and the blob type vary by dialect. postgres gets BIGSERIAL with
            // BYTEA, sqlite gets an AUTOINCREMENT INTEGER key with BLOB, and h2 gets
            // AUTO_INCREMENT with BLOB. mysql, or any other tag, gets AUTO_INCREMENT with
            // LONGBLOB.
            String idCol, blobType;
            switch (dbType) {
                case "postgres": idCol = "id BIGSERIAL PRIMARY KEY"; blobType = "BYTEA"; break;
                case "sqlite": idCol = "id INTEGER PRIMARY KEY AUTOINCREMENT"; blobType = "BLOB"; break;
                case "h2": idCol = "id BIGINT AUTO_INCREMENT PRIMARY KEY"; blobType = "BLOB"; break;
                default: idCol = "id BIGINT AUTO_INCREMENT PRIMARY KEY"; blobType = "LONGBLOB"; break;
            }
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_updates (" +
                idCol + ", doc_id CHAR(36) NOT NULL, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, update_bytes " + blobType + ")");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_updates CREATE failed: " + e.getMessage());
        }
        // Index created separately; failures are ignored
        try {
            // MySQL gets a plain CREATE INDEX, so on every restart after the first it fails
            // because the index already exists, and the empty catch absorbs that; the other
            // dialects get IF NOT EXISTS. The (doc_id, id) pair lets one doc's rows be found and
            // read in id order from the index.
            jdbcTemplate.execute("CREATE INDEX " + ("mysql".equals(dbType) ? "" : "IF NOT EXISTS ") + "idx_yjs_updates_doc_id ON yjs_updates(doc_id, id)");
        } catch (Exception ignored) { /* may already exist */ }
    }

    private void createYjsAwarenessStateTable(String dbType) {
        try {
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_awareness_state (" +
                "doc_id CHAR(36) NOT NULL, " +
                "client_id BIGINT NOT NULL, " +
                "state_json TEXT NOT NULL, " +
                "updated_at_ms BIGINT NOT NULL, " +
                "PRIMARY KEY (doc_id, client_id))");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_awareness_state CREATE failed: " + e.getMessage());
        }
        try {
            // Uses IF NOT EXISTS whatever the dialect; any error is ignored and startup goes on
            // without the index.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_yjs_awareness_state_ttl ON yjs_awareness_state(doc_id, updated_at_ms)");
        } catch (Exception ignored) { /* may already exist */ }
    }

    private void createYjsAwarenessEventsTable(String dbType) {
        try {
            String idCol, blobType;
            switch (dbType) {
                case "postgres": idCol = "id BIGSERIAL PRIMARY KEY"; blobType = "BYTEA"; break;
                case "sqlite": idCol = "id INTEGER PRIMARY KEY AUTOINCREMENT"; blobType = "BLOB"; break;
                case "h2": idCol = "id BIGINT AUTO_INCREMENT PRIMARY KEY"; blobType = "BLOB"; break;
                default: idCol = "id BIGINT AUTO_INCREMENT PRIMARY KEY"; blobType = "LONGBLOB"; break;
            }
            // Same dialect mapping as yjs_updates; the byte column here is named payload_bytes.
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_awareness_events (" +
                idCol + ", doc_id CHAR(36) NOT NULL, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, payload_bytes " + blobType + ")");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_awareness_events CREATE failed: " + e.getMessage());
        }
        // Index separate — same pattern as yjs_updates index above
        try {
            jdbcTemplate.execute("CREATE INDEX " + ("mysql".equals(dbType) ? "" : "IF NOT EXISTS ") + "idx_yjs_awareness_events_doc_id ON yjs_awareness_events(doc_id, id)");
        } catch (Exception ignored) { /* may already exist */ }
    }

    private void createYjsCollabSnapshotsTable(String dbType) {
        // Create table with canonical column names (doc_id, content, plain_text).
        // If the table already exists with old column names (page_id, content_html),
        // CREATE is a no-op and migrateSnapshotsSchema() renames the columns below.
        try {
            // Only MySQL gets LONGTEXT, since its TEXT type caps values at 64 KB; the other
            // dialects use TEXT.
            String textType = "mysql".equals(dbType) ? "LONGTEXT" : "TEXT";
            jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS yjs_collab_snapshots (" +
                "doc_id CHAR(36) PRIMARY KEY, " +
                "content " + textType + ", " +
                "plain_text " + textType + ", " +
                "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (Exception e) {
            System.err.println("[YjsCollabSchemaBootstrap] yjs_collab_snapshots CREATE failed: " + e.getMessage());
        }
        // Runs even when CREATE failed or did nothing, because an existing table keeps whatever
        // columns it already had.
        migrateSnapshotsSchema(dbType);
    }

    /**
     * Migrate the snapshots table from old column names to canonical names.
     * Each rename is guarded by a columnExists check — safe to retry.
     */
    private void migrateSnapshotsSchema(String dbType) {
        boolean isMysql = "mysql".equals(dbType);

        // Rename page_id -> doc_id
        boolean hasPageId = columnExists("yjs_collab_snapshots", "page_id", dbType);
        boolean hasDocId = columnExists("yjs_collab_snapshots", "doc_id", dbType);
        // Renames only when the old column is present and the new one is absent. A fresh table has
        // no page_id, so nothing happens; a legacy table with page_id and no doc_id is renamed; a
        // table with both is left alone.
        if (hasPageId && !hasDocId) {
            try {
                if (isMysql) {
                    // MySQL's CHANGE COLUMN must restate the column type, so CHAR(36) here and
                    // LONGTEXT below must match the CREATE above. The other dialects use RENAME
                    // COLUMN, which keeps the existing type.
                    jdbcTemplate.execute("ALTER TABLE yjs_collab_snapshots CHANGE COLUMN page_id doc_id CHAR(36)");
                } else {
                    jdbcTemplate.execute("ALTER TABLE yjs_collab_snapshots RENAME COLUMN page_id TO doc_id");
                }
                System.err.println("[YjsCollabSchemaBootstrap] Renamed page_id -> doc_id in yjs_collab_snapshots");
            } catch (Exception e) { /* already renamed or concurrent startup */ }
        }

        // Rename content_html -> content
        boolean hasContentHtml = columnExists("yjs_collab_snapshots", "content_html", dbType);
        boolean hasContent = columnExists("yjs_collab_snapshots", "content", dbType);
        // Checked independently of the first rename, so a failed page_id rename does not stop this
        // one.
        if (hasContentHtml && !hasContent) {
            try {
                if (isMysql) {
                    jdbcTemplate.execute("ALTER TABLE yjs_collab_snapshots CHANGE COLUMN content_html content LONGTEXT");
                } else {
                    jdbcTemplate.execute("ALTER TABLE yjs_collab_snapshots RENAME COLUMN content_html TO content");
                }
                System.err.println("[YjsCollabSchemaBootstrap] Renamed content_html -> content in yjs_collab_snapshots");
            } catch (Exception e) { /* already renamed or concurrent startup */ }
        }
    }

    /**
     * Check if a column exists in the given table.
     */
    private boolean columnExists(String table, String column, String dbType) {
        try {
            // Each dialect has its own lookup; any exception, or an unrecognised tag, yields
            // false, which makes the caller skip the rename. Postgres looks only in the public
            // schema, and MySQL only in DATABASE(), the connection's current schema.
            if ("postgres".equals(dbType)) {
                Boolean exists = jdbcTemplate.queryForObject(
                    "SELECT EXISTS (SELECT 1 FROM information_schema.columns " +
                    "WHERE table_schema = 'public' AND table_name = ? AND column_name = ?)",
                    Boolean.class, table, column);
                return Boolean.TRUE.equals(exists);
            } else if ("mysql".equals(dbType)) {
                // Limited to the connection's current schema.
                Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.columns " +
                    "WHERE table_schema = DATABASE() AND table_name = ? AND column_name = ?",
                    Integer.class, table, column);
                return count != null && count > 0;
            } else if ("h2".equals(dbType)) {
                // H2 stores unquoted identifiers in upper case, so both names are upper-cased
                // first; this query has no schema filter, so a same-named table in any schema
                // counts.
                Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.columns " +
                    "WHERE table_name = ? AND column_name = ?",
                    Integer.class, table.toUpperCase(), column.toUpperCase());
                return count != null && count > 0;
            } else if ("sqlite".equals(dbType)) {
                // SQLite: query PRAGMA table_info
                List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                    "PRAGMA table_info(" + table + ")");
                for (Map<String, Object> r : rows) {
                    Object name = r.get("name");
                    if (name != null && column.equalsIgnoreCase(String.valueOf(name))) return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


}
