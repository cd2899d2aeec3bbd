/*
 * Reads and writes rows of yjs_docs through JdbcTemplate, mainly tracking each doc's bootstrapped
 * flag. The constructor opens one connection to pick a dialect tag, and createIfNotExists is the
 * only method whose SQL depends on that tag. Callers create a row first, because the update
 * methods change nothing when the doc id has no row.
 */
package com.eldanix.collab;

import com.eldanix.collab.model.YjsDoc;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Raw JDBC repository for yjs_docs.
 */
@Repository
@Profile("server")
public class YjsDocRepository {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Fixed at construction and only ever postgres or mysql.
     */
    private final String dbType;
    /**
     * getBoolean turns a SQL NULL into false, so a null flag reads as not bootstrapped.
     */
    private static final RowMapper<YjsDoc> ROW_MAPPER = (rs, rowNum) -> {
        YjsDoc doc = new YjsDoc();
        doc.setDocId(rs.getString("doc_id"));
        doc.setBootstrapped(rs.getBoolean("bootstrapped"));
        doc.setCreatedAt(rs.getTimestamp("created_at"));
        doc.setUpdatedAt(rs.getTimestamp("updated_at"));
        return doc;
    };

    public YjsDocRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.dbType = detectDbType();
    }

    /**
     * Only postgres is told apart; every other URL, a null URL or any failure gives mysql.
     */
    private String detectDbType() {
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            String url = c.getMetaData().getURL();
            if (url != null) {
                String lower = url.toLowerCase();
                if (lower.contains("postgresql") || lower.contains("postgres")) {
                    return "postgres";
                }
            }
        } catch (Exception ignored) {}
        return "mysql";
    }

    public String getDbType() {
        return dbType;
    }

    public Optional<YjsDoc> findById(String docId) {
        List<YjsDoc> list = jdbcTemplate.query(
            "SELECT doc_id, bootstrapped, created_at, updated_at FROM yjs_docs WHERE doc_id = ?",
            ROW_MAPPER,
            docId
        );
        // doc_id is the primary key, so at most one row comes back.
        return list.isEmpty() ? Optional.empty() : Optional.of(list.get(0));
    }

    public void createIfNotExists(String docId) {
        // Both branches skip a duplicate doc id without error: postgres uses ON CONFLICT and the
        // other tag uses INSERT IGNORE. The other columns take their table defaults, so a new doc
        // starts with bootstrapped false.
        if ("postgres".equals(dbType)) {
            jdbcTemplate.update(
                "INSERT INTO yjs_docs (doc_id) VALUES (?) ON CONFLICT (doc_id) DO NOTHING",
                docId
            );
        } else {
            jdbcTemplate.update(
                "INSERT IGNORE INTO yjs_docs (doc_id) VALUES (?)",
                docId
            );
        }
    }

    @Transactional
    public void setBootstrapped(String docId, boolean value) {
        jdbcTemplate.update(
            "UPDATE yjs_docs SET bootstrapped = ?, updated_at = CURRENT_TIMESTAMP WHERE doc_id = ?",
            value, docId
        );
    }

    /**
     * A missing row, a NULL value or false all give false.
     */
    public boolean isBootstrapped(String docId) {
        List<Boolean> list = jdbcTemplate.queryForList(
            "SELECT bootstrapped FROM yjs_docs WHERE doc_id = ?",
            Boolean.class,
            docId
        );
        return !list.isEmpty() && Boolean.TRUE.equals(list.get(0));
    }

    /**
     * Set bootstrapped=true only if it's currently false,
     * without clobbering an existing true value.
     */
    public void setBootstrappedIfFalse(String docId) {
        // When the flag is already true no row matches, so updated_at keeps its old value; a
        // missing doc is also a no-op.
        jdbcTemplate.update(
            "UPDATE yjs_docs SET bootstrapped = TRUE, updated_at = CURRENT_TIMESTAMP WHERE doc_id = ? AND bootstrapped = FALSE",
            docId
        );
    }
}
