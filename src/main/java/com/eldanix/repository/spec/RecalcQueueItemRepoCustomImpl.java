/*
 * Enqueues a workspace recalculation marker into the queue table with plain JDBC, picking an
 * insert statement whose conflict handling fits the detected database. enqueueIfAbsent resolves a
 * canonical key, takes its statement from insertIgnoreSql, and turns duplicate-key failures into a
 * 0 result through isDuplicateQueueInsert. The database kind is detected lazily on first use, from
 * the configured JDBC URL or else from connection metadata, and cached in two volatile fields that
 * all calls share.
 */
package com.eldanix.repository.spec;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
class RecalcQueueItemRepoCustomImpl implements RecalcQueueItemRepoCustom {

    private static final String TABLE = "recalc_queue";

    private final JdbcTemplate jdbcTemplate;

    /**
     * Empty when the property is absent, which dbProductFromJdbcUrl treats as unrecognized, so
     * detection falls back to metadata.
     */
    @Value("${spring.datasource.url:}")
    private String datasourceUrl;
    /**
     * Lowercased product tag read by the is* checks; while it is "unknown", none of them match and
     * the plain insert is used.
     */
    private volatile String dbProduct = "unknown";
    private volatile boolean dbProductLoaded = false;

    @Override
    @Transactional
    public int enqueueIfAbsent(String id, String workspaceId, Date createdAt) {
        // The trimmed workspaceId wins over the trimmed id, so repeat requests for one workspace
        // collide on the id key; e.g. id "q1" with workspaceId " w7 " gives "w7". The workspace_id
        // column still receives the untrimmed workspaceId.
        String queueId = canonicalQueueId(id, workspaceId);
        // A null createdAt is stamped with the current time.
        Date effectiveCreatedAt = createdAt != null ? createdAt : new Date();
        try {
            return jdbcTemplate.update(
                insertIgnoreSql(),
                queueId,
                workspaceId,
                new Timestamp(effectiveCreatedAt.getTime())
            );
        } catch (DataAccessException e) {
            if (isDuplicateQueueInsert(e)) {
                // Unique key is authoritative for id-based dedupe.
                // Return 0 to indicate "already enqueued" instead of failing.
                return 0;
            }
            // Any other data-access failure propagates unchanged.
            throw e;
        }
    }

    private String canonicalQueueId(String id, String workspaceId) {
        String wid = workspaceId == null ? "" : workspaceId.trim();
        if (!wid.isEmpty()) return wid;
        String qid = id == null ? "" : id.trim();
        if (!qid.isEmpty()) return qid;
        throw new IllegalArgumentException("workspaceId and id are both blank");
    }

    /**
     * Substring tests on the lowercased name, so metadata names such as "PostgreSQL" or "MariaDB"
     * match, along with the short tags taken from the URL.
     */
    private boolean isMySqlFamily() { return dbProduct.contains("mysql") || dbProduct.contains("mariadb"); }
    private boolean isPostgres() { return dbProduct.contains("postgres"); }
    private boolean isSqlite() { return dbProduct.contains("sqlite"); }
    private boolean isH2() { return dbProduct.contains("h2"); }

    private String insertIgnoreSql() {
        // Detection must run before the is* checks, which would otherwise still see the initial
        // "unknown".
        ensureDbProductLoaded();
        if (isMySqlFamily()) {
            return "INSERT INTO " + TABLE + " (id, workspace_id, created_at, processed_at) "
                + "VALUES (?, ?, ?, NULL) "
                + "ON DUPLICATE KEY UPDATE id = id";
        }
        if (isPostgres()) {
            return "INSERT INTO " + TABLE + " (id, workspace_id, created_at, processed_at) "
                + "VALUES (?, ?, ?, NULL) "
                + "ON CONFLICT (id) DO NOTHING";
        }
        if (isSqlite()) {
            return "INSERT OR IGNORE INTO " + TABLE + " (id, workspace_id, created_at, processed_at) "
                + "VALUES (?, ?, ?, NULL)";
        }
        if (isH2()) {
            // Plain insert so an existing row is left untouched; the duplicate-key error is mapped to 0.
            return "INSERT INTO " + TABLE + " (id, workspace_id, created_at, processed_at) "
                + "VALUES (?, ?, ?, NULL)";
        }
        // Conservative fallback for unknown DBs.
        return "INSERT INTO " + TABLE + " (id, workspace_id, created_at, processed_at) "
            + "VALUES (?, ?, ?, NULL)";
    }

    /**
     * Walks the exception and its whole cause chain, matching duplicate-key phrases from several
     * drivers case-insensitively. Matching is by message text only, so if a driver words its
     * message differently the exception is rethrown.
     */
    private boolean isDuplicateQueueInsert(Throwable ex) {
        Throwable cursor = ex;
        while (cursor != null) {
            String msg = cursor.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("sqlite_constraint")
                    || lower.contains("unique constraint failed")
                    || lower.contains("duplicate key")
                    || lower.contains("duplicate entry")
                    || lower.contains("unique index or primary key violation")) {
                    return true;
                }
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private void ensureDbProductLoaded() {
        // Unlocked fast check on the volatile flag; the second check inside the lock stops
        // concurrent first callers from detecting twice.
        if (dbProductLoaded) return;
        synchronized (this) {
            if (dbProductLoaded) return;
            // 1) Fast path from configured datasource URL.
            String fromUrl = dbProductFromJdbcUrl(datasourceUrl);
            if (fromUrl != null) {
                dbProduct = fromUrl;
                dbProductLoaded = true;
                return;
            }

            // 2) Fallback to JDBC metadata; a failed lookup is retried on the next call.
            try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
                dbProduct = c.getMetaData().getDatabaseProductName().toLowerCase();
                dbProductLoaded = true;
            } catch (Exception ignore) {
                // The flag stays false, so this call falls through to the plain insert and the
                // next call tries detection again.
                dbProduct = "unknown";
            }
        }
    }

    /**
     * Maps a case-insensitive JDBC URL prefix to a product tag, so "JDBC:H2:mem:test" gives "h2".
     * A blank URL or any other prefix yields null, which sends detection to connection metadata.
     */
    private static String dbProductFromJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) return null;
        String u = jdbcUrl.toLowerCase();
        if (u.startsWith("jdbc:sqlite:")) return "sqlite";
        if (u.startsWith("jdbc:postgresql:")) return "postgres";
        if (u.startsWith("jdbc:mysql:")) return "mysql";
        if (u.startsWith("jdbc:mariadb:")) return "mariadb";
        if (u.startsWith("jdbc:h2:")) return "h2";
        return null;
    }
}
