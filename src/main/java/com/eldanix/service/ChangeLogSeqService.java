/*
 * Hands out numbers from one named counter, CHANGE_LOG, stored as a single row of the
 * sync_sequence table, so callers get increasing blocks that do not overlap. init runs once after
 * construction: it records the database product name, creates the table if it is absent, and
 * inserts the row with next_val 1. nextSeqBlock then moves next_val forward by the requested
 * count, using an atomic statement for the detected database or, for other databases, a
 * compare-and-set retry loop. It returns the first value of the reserved block; with next_val at
 * 1, a block of 3 returns 1 and leaves next_val at 4.
 */
package com.eldanix.service;

import jakarta.annotation.PostConstruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class ChangeLogSeqService {

    private static final String TABLE = "sync_sequence";
    private static final String SEQ_NAME = "CHANGE_LOG";

    private final JdbcTemplate jdbcTemplate;

    /**
     * Holds the lower-cased product name from JDBC metadata, and every dialect choice is a
     * substring test on it. It stays "unknown" when detection fails, which sends allocation to the
     * plain INSERT and the compare-and-set loop.
     */
    private volatile String dbProduct = "unknown";

    public ChangeLogSeqService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void init() {
        try (Connection c = jdbcTemplate.getDataSource().getConnection()) {
            dbProduct = c.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception ignore) {
            dbProduct = "unknown";
        }

        // The counter name is the primary key, so a second insert of the same name is a key
        // violation; next_val is the next value still to be handed out.
        jdbcTemplate.execute(
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "  seq_name VARCHAR(64) PRIMARY KEY," +
            "  next_val BIGINT NOT NULL" +
            ")"
        );

        ensureRowExists();
    }

    /**
     * Inserts the counter row with value 1 only if it is absent. A duplicate key from a concurrent
     * insert is ignored, and any other error is swallowed only when a re-check shows the row now
     * exists, so an existing counter is not reset.
     */
    private void ensureRowExists() {
        try {
            jdbcTemplate.update(insertIgnoreSql(), SEQ_NAME, 1L);
        } catch (DuplicateKeyException ignore) {
            // race
        } catch (Exception e) {
            if (!rowExists()) throw e;
        }
    }

    private boolean rowExists() {
        Integer count = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM " + TABLE + " WHERE " + "seq_name" + " = ?",
            Integer.class,
            SEQ_NAME
        );
        return count != null && count > 0;
    }

    private boolean isMySqlFamily() {
        return dbProduct.contains("mysql") || dbProduct.contains("mariadb");
    }

    private boolean isPostgres() {
        return dbProduct.contains("postgres");
    }

    private boolean isSqlServer() {
        return dbProduct.contains("microsoft sql server") || dbProduct.contains("sql server") || dbProduct.contains("mssql");
    }

    private boolean isOracle() {
        return dbProduct.contains("oracle");
    }

    private boolean isSqlite() {
        return dbProduct.contains("sqlite");
    }

    private boolean isH2() {
        return dbProduct.contains("h2");
    }

    /**
     * Returns each dialect's insert-if-absent form. The final plain INSERT fails on an existing
     * row and depends on ensureRowExists treating that failure as success.
     */
    private String insertIgnoreSql() {
        if (isMySqlFamily()) {
            return "INSERT INTO " + TABLE + " (seq_name, next_val) VALUES (?, ?) " +
                   "ON DUPLICATE KEY UPDATE next_val = next_val";
        }
        if (isPostgres()) {
            return "INSERT INTO " + TABLE + " (seq_name, next_val) VALUES (?, ?) " +
                   "ON CONFLICT (" + "seq_name" + ") DO NOTHING";
        }
        if (isSqlite()) {
            return "INSERT OR IGNORE INTO " + TABLE + " (seq_name, next_val) VALUES (?, ?)";
        }
        if (isH2()) {
            return "MERGE INTO " + TABLE + " t USING (VALUES (CAST(? AS VARCHAR(64)), CAST(? AS BIGINT))) AS src(k, v) " +
                   "ON t.seq_name = src.k WHEN NOT MATCHED THEN INSERT (seq_name, next_val) VALUES (src.k, src.v)";
        }
        return "INSERT INTO " + TABLE + " (seq_name, next_val) VALUES (?, ?)";
    }

    public long nextSeq() {
        return nextSeqBlock(1);
    }

    /**
     * Reserves count consecutive values and returns the first; the caller owns the values from
     * that one up to, but not including, that value plus count. A count of zero or less is
     * refused.
     */
    public long nextSeqBlock(int count) {
        if (count <= 0) throw new IllegalArgumentException("count must be > 0");

        // Every dialect except PostgreSQL makes sure the row exists before updating; the
        // PostgreSQL branch instead inserts the row and retries once when its update yields null.
        if (!isPostgres()) {
            ensureRowExists();
        }

        if (isMySqlFamily()) {
            // LAST_INSERT_ID(expr) stores the new next_val and also makes it the connection's
            // last-insert id, so the update and the following SELECT must run on the same
            // connection, which this callback provides.
            Long allocated = jdbcTemplate.execute((Connection conn) -> {
                try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE " + TABLE + " SET next_val = LAST_INSERT_ID(next_val + ?) WHERE " + "seq_name" + " = ?"
                )) {
                    ps.setInt(1, count);
                    ps.setString(2, SEQ_NAME);
                    int updated = ps.executeUpdate();
                    if (updated != 1) {
                        ensureRowExists();
                        try (PreparedStatement ps2 = conn.prepareStatement(
                            "UPDATE " + TABLE + " SET next_val = LAST_INSERT_ID(next_val + ?) WHERE " + "seq_name" + " = ?"
                        )) {
                            ps2.setInt(1, count);
                            ps2.setString(2, SEQ_NAME);
                            ps2.executeUpdate();
                        }
                    }
                }

                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) return rs.getLong(1);
                    return null;
                }
            });

            if (allocated == null) throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (mysql)");
            // The selected value is next_val after the increment, so subtracting count gives the
            // first reserved value; for example, 11 minus 5 returns 6, covering values 6 to 10.
            return allocated - count;
        }

        if (isPostgres()) {
            Long newNextVal = jdbcTemplate.queryForObject(
                "UPDATE " + TABLE + " SET next_val = next_val + ? WHERE " + "seq_name" + " = ? RETURNING next_val",
                Long.class,
                count,
                SEQ_NAME
            );

            if (newNextVal == null) {
                ensureRowExists();
                newNextVal = jdbcTemplate.queryForObject(
                    "UPDATE " + TABLE + " SET next_val = next_val + ? WHERE " + "seq_name" + " = ? RETURNING next_val",
                    Long.class,
                    count,
                    SEQ_NAME
                );
            }

            if (newNextVal == null) throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (postgres)");
            return newNextVal - count;
        }

        // OUTPUT INSERTED.next_val returns the incremented value from the same UPDATE, and count
        // is subtracted as in the other branches.
        if (isSqlServer()) {
            Long newNextVal = jdbcTemplate.queryForObject(
                "UPDATE " + TABLE + " SET next_val = next_val + ? OUTPUT INSERTED.next_val WHERE " + "seq_name" + " = ?",
                Long.class,
                count,
                SEQ_NAME
            );
            if (newNextVal == null) throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (mssql)");
            return newNextVal - count;
        }

        if (isOracle()) {
            return allocateOracleReturning(count) - count;
        }

        // Optimistic compare-and-set fallback for the remaining databases.
        for (int attempt = 0; attempt < 500; attempt++) {
            // Compare-and-set: read next_val, then write next_val plus count only where the row
            // still holds the value that was read. A missing row is inserted and that attempt ends
            // without an update.
            Long current = readCurrentNextVal();
            if (current == null) {
                ensureRowExists();
                continue;
            }

            int updated = jdbcTemplate.update(
                "UPDATE " + TABLE + " SET next_val = ? WHERE " + "seq_name" + " = ? AND next_val = ?",
                current + count,
                SEQ_NAME,
                current
            );

            // One updated row means no other caller changed the counter in between, so the value
            // read is the first of this block. Otherwise another writer got there first, and the
            // loop sleeps 1 ms and tries again, up to 500 attempts before throwing.
            if (updated == 1) return current;
            try { Thread.sleep(1); } catch (InterruptedException ignored) {}
        }

        throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (too much contention?)");
    }

    /**
     * Returns null instead of throwing when the counter row is absent, and the loop treats null as
     * the cue to insert it.
     */
    private Long readCurrentNextVal() {
        List<Long> vals = jdbcTemplate.query(
            "SELECT " + "next_val" + " FROM " + TABLE + " WHERE " + "seq_name" + " = ?",
            (RowMapper<Long>) (rs, rowNum) -> rs.getLong(1),
            SEQ_NAME
        );
        return vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * Runs an anonymous PL/SQL block whose RETURNING ... INTO puts the incremented next_val in OUT
     * parameter 3. The connection comes straight from the data source and is closed in the finally
     * block; the caller subtracts count.
     */
    private long allocateOracleReturning(int count) {
        try {
            Connection conn = jdbcTemplate.getDataSource().getConnection();
            try {
                String plsql =
                    "BEGIN " +
                    "UPDATE " + TABLE + " SET next_val = next_val + ? " +
                    "WHERE " + "seq_name" + " = ? " +
                    "RETURNING " + "next_val" + " INTO ?; " +
                    "END;";
                try (CallableStatement cs = conn.prepareCall(plsql)) {
                    cs.setInt(1, count);
                    cs.setString(2, SEQ_NAME);
                    cs.registerOutParameter(3, Types.BIGINT);

                    int updated = cs.executeUpdate();
                    // If no row was updated, the row is inserted and the same callable statement
                    // runs again with its parameters set anew.
                    if (updated != 1) {
                        ensureRowExists();
                        cs.setInt(1, count);
                        cs.setString(2, SEQ_NAME);
                        cs.registerOutParameter(3, Types.BIGINT);
                        cs.executeUpdate();
                    }

                    long newNextVal = cs.getLong(3);
                    if (newNextVal <= 0) throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (oracle returning <= 0)");
                    return newNextVal;
                }
            } finally {
                try { conn.close(); } catch (Exception ignore) {}
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot allocate " + SEQ_NAME + " seq (oracle)", e);
        }
    }
}
