/*
 * Performs JDBC reads and writes on login_handoff rows, which are keyed by token hash. Each state
 * change (markOpened, consume, registerFailure, burn) is an UPDATE whose WHERE clause enforces the
 * state rule in the database, and most of them report success from the updated-row count. The
 * count queries back per-user limits, and purgeExpiredBefore deletes old rows. find and map read
 * the columns named in COLUMNS into Row, whose usableAt repeats consume's condition in memory.
 */
package com.eldanix.auth.handoff;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Хранилище попыток волшебного входа (таблица {@code login_handoff}).
 *
 * <p>В БД лежит только хеш кода; погасить код можно, только если он еще не
 * использован и не burned. Любая запись несет явный срок жизни.</p>
 */
public class LoginHandoffStore {

    /**
     * Shared by find and map. redeem_ip is written by consume but is not listed here, so it is
     * never read back.
     */
    private static final String COLUMNS =
        "token_hash, user_id, target, surface, link_base, created_at, expires_at, "
        + "opened_at, consumed_at, burned, failed_attempts, "
        + "device_id, device_platform, device_name, expected_device_hash";

    public record Row(String tokenHash, UUID userId, String target, String surface,
                      String linkBase, Instant createdAt, Instant expiresAt,
                      Instant openedAt, Instant consumedAt, boolean burned, int failedAttempts,
                      String deviceId, String devicePlatform, String deviceName,
                      String expectedDeviceHash) {
        /**
         * Same three conditions as consume's WHERE clause. expiresAt equal to now gives false,
         * matching the strict expires_at > ?.
         */
        public boolean usableAt(Instant now) {
            return consumedAt == null && !burned && expiresAt.isAfter(now);
        }
    }

    private final JdbcTemplate jdbc;

    public LoginHandoffStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    public void insert(String tokenHash, UUID userId, String target, String surface,
                       String linkBase, Instant createdAt, Instant expiresAt) {
        // Issues a code bound to no particular device.
        insert(tokenHash, userId, target, surface, linkBase, createdAt, expiresAt, null);
    }

    /** {@code expectedDeviceHash} — хеш ожидаемого устройства; может быть {@code null}. */
    public void insert(String tokenHash, UUID userId, String target, String surface,
                       String linkBase, Instant createdAt, Instant expiresAt,
                       String expectedDeviceHash) {
        // New rows start not burned with zero failures. Opened, consumed and device columns are
        // not set here, and userId is stored as its string form.
        jdbc.update(
            "INSERT INTO login_handoff (token_hash, user_id, target, surface, link_base, "
            + "created_at, expires_at, burned, failed_attempts, expected_device_hash) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, FALSE, 0, ?)",
            tokenHash, userId.toString(), target, surface, linkBase,
            ts(createdAt), ts(expiresAt), expectedDeviceHash);
    }

    public Optional<Row> find(String tokenHash) {
        List<Row> rows = jdbc.query(
            "SELECT " + COLUMNS + " FROM login_handoff WHERE token_hash = ?",
            (rs, i) -> map(rs), tokenHash);
        // Empty Optional when no row matches; if several rows shared a hash, only the first
        // returned would be used.
        return rows.stream().findFirst();
    }

    /** Пометить "код открыт на устройстве" (только первый раз). Код не гасит. */
    public boolean markOpened(String tokenHash, Instant now) {
        // The opened_at IS NULL condition makes repeat calls update no row and return false, so
        // the first timestamp is kept.
        return jdbc.update(
            "UPDATE login_handoff SET opened_at = ? "
            + "WHERE token_hash = ? AND opened_at IS NULL",
            ts(now), tokenHash) == 1;
    }

    /** Погасить код, записав устройство и IP; {@code true}, если код был ещё годен. */
    public boolean consume(String tokenHash, Instant now, String deviceId, String platform,
                           String deviceName, String ip) {
        // The usability test and the write are one statement, not a read followed by a later
        // write. COALESCE keeps an earlier opened_at, or fills it if the code was never opened.
        int updated = jdbc.update(
            "UPDATE login_handoff SET consumed_at = ?, device_id = ?, device_platform = ?, "
            + "device_name = ?, redeem_ip = ?, opened_at = COALESCE(opened_at, ?) "
            + "WHERE token_hash = ? AND consumed_at IS NULL AND burned = FALSE AND expires_at > ?",
            ts(now), deviceId, platform, deviceName, ip, ts(now), tokenHash, ts(now));
        return updated == 1;
    }

    /** Учесть неудачную попытку; {@code true}, если после неё код сгорел. */
    public boolean registerFailure(String tokenHash, int maxAttempts) {
        // The increment has no condition, so it also counts failures on consumed or burned codes;
        // an unknown hash updates nothing.
        jdbc.update("UPDATE login_handoff SET failed_attempts = failed_attempts + 1 "
            + "WHERE token_hash = ?", tokenHash);
        // Example with maxAttempts 3: the third failure makes failed_attempts 3 and burns the row,
        // returning true. A fourth failure matches again and also returns true, so true means
        // burned after this call.
        int burnedRows = jdbc.update(
            "UPDATE login_handoff SET burned = TRUE WHERE token_hash = ? AND failed_attempts >= ?",
            tokenHash, maxAttempts);
        return burnedRows == 1;
    }

    public void burn(String tokenHash) {
        // Unconditional: it also marks consumed or expired codes.
        jdbc.update("UPDATE login_handoff SET burned = TRUE WHERE token_hash = ?", tokenHash);
    }

    /** Сколько кодов с данной {@code surface} пользователь выпустил начиная с {@code since}. */
    public int countIssuedSince(UUID userId, String surface, Instant since) {
        // created_at >= since is inclusive. Counts codes in every state, including consumed and
        // burned ones.
        Integer count = jdbc.queryForObject(
            "SELECT COUNT(*) FROM login_handoff WHERE user_id = ? AND surface = ? AND created_at >= ?",
            Integer.class, userId.toString(), surface, ts(since));
        return count == null ? 0 : count;
    }

    /** Сколько кодов у пользователя прямо сейчас живы (не погашены, не сгорели и не истекли). */
    public int countLive(UUID userId, Instant now) {
        Integer count = jdbc.queryForObject(
            "SELECT COUNT(*) FROM login_handoff "
            + "WHERE user_id = ? AND consumed_at IS NULL AND burned = FALSE AND expires_at > ?",
            Integer.class, userId.toString(), ts(now));
        return count == null ? 0 : count;
    }

    /**
     * Rows whose expires_at equals before are kept; consumed and burned rows are deleted too once
     * expired.
     */
    public int purgeExpiredBefore(Instant before) {
        return jdbc.update("DELETE FROM login_handoff WHERE expires_at < ?", ts(before));
    }

    private static Row map(ResultSet rs) throws SQLException {
        return new Row(
            rs.getString("token_hash"),
            UUID.fromString(rs.getString("user_id").trim()),
            rs.getString("target"),
            rs.getString("surface"),
            rs.getString("link_base"),
            instant(rs.getTimestamp("created_at")),
            instant(rs.getTimestamp("expires_at")),
            instant(rs.getTimestamp("opened_at")),
            instant(rs.getTimestamp("consumed_at")),
            rs.getBoolean("burned"),
            rs.getInt("failed_attempts"),
            rs.getString("device_id"),
            rs.getString("device_platform"),
            rs.getString("device_name"),
            rs.getString("expected_device_hash"));
    }

    /**
     * Null passes through as null, so optional columns such as opened_at can be written and read
     * without special cases.
     */
    static Timestamp ts(Instant value) {
        return value == null ? null : Timestamp.from(value);
    }

    static Instant instant(Timestamp value) {
        return value == null ? null : value.toInstant();
    }
}
