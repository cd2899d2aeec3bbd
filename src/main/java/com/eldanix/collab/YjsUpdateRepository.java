/*
 * Stores Yjs binary updates in the yjs_updates table through JdbcTemplate and reads them back, and
 * the bean exists only under the "server" profile. The constructor probes the connection URL once
 * and picks a Postgres or MySQL path. appendAndGetId uses that choice to insert a row and return
 * its id. Postgres uses INSERT … RETURNING and, when the schema does not generate ids, allocates
 * them by hand under an advisory lock. The other path asks the driver for generated keys. Readers
 * return rows in ascending id order, so an id works as a replay cursor, and the max-id queries
 * return 0 when there are no rows.
 */
package com.eldanix.collab;

import com.eldanix.collab.model.YjsUpdate;

import java.sql.Connection;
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
public class YjsUpdateRepository {

    /* Ключ advisory-блокировки PostgreSQL для ручной выдачи id в yjs_updates. */
        private static final long YJS_UPDATES_ID_LOCK_KEY = 69112743L;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Set once in the constructor. Only the exact value "postgres" selects the Postgres branch,
     * and anything else takes the generated-keys path.
     */
    private final String dbType; // "mysql" или "postgres"

    /**
     * Maps exactly the four columns that loadAllByDoc and loadAfterId select, so those SELECT
     * lists must keep these column names.
     */
    private static final RowMapper<YjsUpdate> ROW_MAPPER = (rs, rowNum) -> {
        YjsUpdate u = new YjsUpdate();
        u.setId(rs.getLong("id"));
        u.setDocId(rs.getString("doc_id"));
        u.setCreatedAt(rs.getTimestamp("created_at"));
        u.setUpdateBytes(rs.getBytes("update_bytes"));
        return u;
    };

    public YjsUpdateRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        // If the probe throws, detectDbType still returns "mysql", so the bean keeps the MySQL
        // path for its whole lifetime.
        this.dbType = detectDbType();
    }

    // ─── Запись Yjs update ────────────────────────────────────────────────────

    public void append(String docId, byte[] updateBytes) {
        // Same insert as appendAndGetId, with the new id dropped.
        appendAndGetId(docId, updateBytes);
    }

    public long appendAndGetId(String docId, byte[] updateBytes) {
        if ("postgres".equals(dbType)) {
            try {
                Long id = jdbcTemplate.queryForObject(
                        "INSERT INTO yjs_updates (doc_id, update_bytes) VALUES (?, ?) RETURNING id",
                        Long.class, docId, updateBytes
                );
                // If RETURNING yields no value, the highest id stored for this document stands in
                // for the new one.
                return id != null ? id : findMaxIdByDoc(docId);
            } catch (DataAccessException ex) {
                // Only errors whose message says the id column got no value trigger manual
                // allocation, and every other data-access error reaches the caller unchanged.
                if (!requiresManualIdFallback(ex)) {
                    throw ex;
                }
                return appendWithManualIdPostgres(docId, updateBytes);
            }
        }

        // Naming the "id" column makes the driver return just that key, so getKey() sees a single
        // value.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO yjs_updates (doc_id, update_bytes) VALUES (?, ?)",
                    new String[]{"id"}
            );
            ps.setString(1, docId);
            ps.setBytes(2, updateBytes);
            return ps;
        }, keyHolder);

        Number key = keyHolder.getKey();
        if (key != null) {
            return key.longValue();
        }
        // Without a returned key, the highest id for the document is used, or 0 if it has no rows.
        return findMaxIdByDoc(docId);
    }

    private boolean requiresManualIdFallback(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match case-insensitive whatever the default
        // locale is. For example, the Postgres text «null value in column "id" violates not-null
        // constraint» matches the first pattern.
        String msg = e.getMessage().toLowerCase(Locale.ROOT);
        return msg.contains("null value in column \"id\"")
                || msg.contains("null value in column 'id'")
                || msg.contains("doesn't have a default value");
    }

    private long appendWithManualIdPostgres(String docId, byte[] updateBytes) {
        // Схема без генерации id: выдаём MAX(id)+1 под advisory-блокировкой,
        // при конфликте с параллельной вставкой повторяем до пяти раз.
        DataIntegrityViolationException lastConflict = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                // pg_advisory_xact_lock is held until the transaction ends. Because next_id is
                // selected FROM lock, MAX(id)+1 is read only after the lock is taken. Example: if
                // the table's highest id is 41, the row gets 42, and an empty table gives 1.
                Long id = jdbcTemplate.queryForObject(
                        "WITH lock AS (SELECT pg_advisory_xact_lock(?)), "
                                + "next AS (SELECT (SELECT COALESCE(MAX(id), 0) + 1 FROM yjs_updates) AS next_id FROM lock) "
                                + "INSERT INTO yjs_updates (id, doc_id, update_bytes) "
                                + "SELECT next_id, ?, ? FROM next RETURNING id",
                        Long.class,
                        YJS_UPDATES_ID_LOCK_KEY, docId, updateBytes
                );
                // A null result records no conflict, so the loop simply tries again.
                if (id != null) {
                    return id;
                }
            } catch (DataIntegrityViolationException conflict) {
                // конфликт id — следующая попытка
                lastConflict = conflict;
            }
        }

        // If every attempt hit a key conflict, the last conflict is rethrown. Otherwise the result
        // is the highest existing id for the document, or 0 if it has none.
        if (lastConflict != null) {
            throw lastConflict;
        }
        return findMaxIdByDoc(docId);
    }

    // ─── Вспомогательные методы ───────────────────────────────────────────────

    public List<YjsUpdate> loadAllByDoc(String docId) {
        // Ascending id order gives the updates in the order they were appended.
        return jdbcTemplate.query(
                "SELECT id, doc_id, created_at, update_bytes FROM yjs_updates WHERE doc_id = ? ORDER BY id ASC",
                ROW_MAPPER, docId
        );
    }

    public List<YjsUpdate> loadAfterId(long lastId, int batchSize) {
        // Cursor paging: pass the last id already seen. Example: lastId 100 and batchSize 50
        // return up to 50 rows with ids above 100, across all documents.
        return jdbcTemplate.query(
                "SELECT id, doc_id, created_at, update_bytes FROM yjs_updates WHERE id > ? ORDER BY id ASC LIMIT ?",
                ROW_MAPPER, lastId, batchSize
        );
    }

    public long findMaxId() {
        Long maxId = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MAX(id), 0) FROM yjs_updates",
                Long.class
        );
        // COALESCE already turns an empty table into 0, so starting loadAfterId from this value
        // returns only rows added later.
        return maxId != null ? maxId : 0L;
    }

    public long findMaxIdByDoc(String docId) {
        Long maxId = jdbcTemplate.queryForObject(
                "SELECT COALESCE(MAX(id), 0) FROM yjs_updates WHERE doc_id = ?",
                Long.class, docId
        );
        return maxId != null ? maxId : 0L;
    }

    // ─── Служебные методы ─────────────────────────────────────────────────────

    private String detectDbType() {
        // try-with-resources closes the probe connection right away.
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            String url = c.getMetaData().getURL();
            if (url != null) {
                String lower = url.toLowerCase();
                if (lower.contains("postgresql") || lower.contains("postgres")) return "postgres";
            }
        } catch (Exception ignored) {}
        // A null URL, a URL without "postgres", or any failure while probing all end here.
        return "mysql";
    }

    public void deleteByDocId(String docId) {
        // Removes every stored update of the document at once.
        jdbcTemplate.update("DELETE FROM yjs_updates WHERE doc_id = ?", docId);
    }

    public long countByDocId(String docId) {
        Long count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM yjs_updates WHERE doc_id = ?",
                Long.class, docId
        );
        // A document with no rows counts as 0.
        return count != null ? count : 0L;
    }
}
