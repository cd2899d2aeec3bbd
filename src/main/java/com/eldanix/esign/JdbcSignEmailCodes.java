/*
 * Stores signature confirmation codes in sign_email_code, with one row per key built from the user
 * and the attachment. issue rate-limits resends, then creates the row or rotates it, keeping the
 * old code in prev_* columns; it also deletes rows whose expiry is more than a day old. check
 * compares a code with the current hash and then the shadow hash, counts failures and marks the
 * row burned at five. With consume it deletes the row on success. Otherwise the caller later calls
 * consume, which also deletes it. Only issue's return value ever holds the plaintext code.
 */
package com.eldanix.esign;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Коды подтверждения подписи, хранимые в БД: случайный 6-значный код, в таблице лежит
 * только солёный SHA-256, 5 неверных попыток сжигают код, повторная отправка ограничена.
 *
 * <p>При повторной отправке предыдущий код переезжает в теневые колонки и продолжает
 * действовать до своего срока (см. {@link #issue} и {@link #check}).
 */
public class JdbcSignEmailCodes extends SignEmailCodes {

    private final JdbcTemplate jdbc;
    private final Clock clock;
    /**
     * Supplies both the code digits and the per-code salt.
     */
    private final SecureRandom random = new SecureRandom();

    public JdbcSignEmailCodes(JdbcTemplate jdbc, Clock clock) {
        super(clock);
        this.jdbc = jdbc;
        this.clock = clock;
    }

    @Override
    public SignEmailCodes.Issued issue(UUID userId, UUID attachmentId) {
        String key = key(userId, attachmentId);
        Instant now = clock.instant();
        // Ограничитель повторной отправки: до истечения интервала нового кода не выдаём.
        List<Timestamp> prev = jdbc.queryForList(
                "SELECT sent_at FROM sign_email_code WHERE code_key = ?", Timestamp.class, key);
        // The wait is measured from the existing row's sent_at, even if that code is burned or has
        // expired. Example: if now is 0.4 s before the limit, toSeconds gives 0, and max raises it
        // to 1, so a positive wait always means no code was issued.
        if (!prev.isEmpty()) {
            Instant next = prev.get(0).toInstant().plus(RESEND);
            if (now.isBefore(next)) {
                return new SignEmailCodes.Issued(null, Math.max(1, Duration.between(now, next).toSeconds()));
            }
        }
        // %06d keeps leading zeros: 42 becomes "000042", so every code is six digits from 000000
        // to 999999.
        String code = String.format("%06d", random.nextInt(1_000_000));
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String hash = HexFormat.of().formatHex(hash(salt, code));
        Timestamp sent = Timestamp.from(now);
        Timestamp expires = Timestamp.from(now.plus(TTL));

        // Предыдущий код (если не сожжён) переезжает в теневые колонки, чтобы уже
        // отправленное письмо оставалось действительным до своего срока.
        int updated = jdbc.update(
                "UPDATE sign_email_code SET prev_code_hash = CASE WHEN burned THEN NULL ELSE code_hash END, "
                        + "prev_salt = salt, prev_expires_at = expires_at, "
                        + "code_hash = ?, salt = ?, attempts = 0, burned = FALSE, sent_at = ?, expires_at = ? "
                        + "WHERE code_key = ?",
                hash, HexFormat.of().formatHex(salt), sent, expires, key);
        // No row existed, so one is inserted. A parallel insert for the same key raises
        // DuplicateKeyException, and this caller gets no code and a full resend wait.
        if (updated == 0) {
            try {
                jdbc.update("INSERT INTO sign_email_code "
                                + "(code_key, code_hash, salt, attempts, burned, sent_at, expires_at) "
                                + "VALUES (?, ?, ?, 0, FALSE, ?, ?)",
                        key, hash, HexFormat.of().formatHex(salt), sent, expires);
            } catch (DuplicateKeyException race) {
                // Параллельный запрос уже вставил строку — отвечаем интервалом повторной отправки.
                return new SignEmailCodes.Issued(null, RESEND.toSeconds());
            }
        }
        // Заодно подметаем записи, просроченные больше суток назад.
        jdbc.update("DELETE FROM sign_email_code WHERE expires_at < ?",
                Timestamp.from(now.minus(Duration.ofDays(1))));
        // A wait of 0 with a code means a code was issued; the caller must deliver it, since only
        // its salted hash is stored.
        return new SignEmailCodes.Issued(code, 0);
    }

    @Override
    public boolean pending(UUID userId, UUID attachmentId) {
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM sign_email_code WHERE code_key = ? AND burned = FALSE AND expires_at > ?",
                Integer.class, key(userId, attachmentId), Timestamp.from(clock.instant()));
        // Counts only a current code that is neither burned nor expired; shadow codes do not
        // count.
        return n != null && n > 0;
    }

    @Override
    public SignEmailCodes.Outcome check(UUID userId, UUID attachmentId, String code, boolean consume) {
        String key = key(userId, attachmentId);
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT code_hash, salt, attempts, burned, expires_at, "
                        + "prev_code_hash, prev_salt, prev_expires_at "
                        + "FROM sign_email_code WHERE code_key = ?", key);
        if (rows.isEmpty()) {
            return SignEmailCodes.Outcome.NONE;
        }
        Map<String, Object> row = rows.get(0);
        // Burned is checked before expiry, so a burned row keeps answering BURNED until a new
        // issue replaces it or the cleanup deletes it.
        if (Boolean.TRUE.equals(row.get("burned"))) {
            return SignEmailCodes.Outcome.BURNED;
        }
        // At or after the current code's expiry, the row is deleted together with its shadow code.
        if (!clock.instant().isBefore(((Timestamp) row.get("expires_at")).toInstant())) {
            jdbc.update("DELETE FROM sign_email_code WHERE code_key = ?", key);
            return SignEmailCodes.Outcome.EXPIRED;
        }
        // Whitespace is stripped, so "123 456" matches "123456". Input that is not six digits
        // fails both checks and still counts as a wrong attempt.
        String normalized = code == null ? "" : code.replaceAll("\\s", "");
        byte[] salt = HexFormat.of().parseHex(String.valueOf(row.get("salt")));
        byte[] stored = HexFormat.of().parseHex(String.valueOf(row.get("code_hash")));
        // MessageDigest.isEqual compares the whole arrays in constant time rather than stopping at
        // the first differing byte.
        boolean current = normalized.matches("\\d{6}") && MessageDigest.isEqual(stored, hash(salt, normalized));
        // Код, вытесненный повторной отправкой, принимается до своего срока (см. issue).
        boolean previous = !current && normalized.matches("\\d{6}")
                && row.get("prev_code_hash") != null && row.get("prev_expires_at") != null
                && clock.instant().isBefore(((Timestamp) row.get("prev_expires_at")).toInstant())
                && MessageDigest.isEqual(HexFormat.of().parseHex(String.valueOf(row.get("prev_code_hash"))),
                        hash(HexFormat.of().parseHex(String.valueOf(row.get("prev_salt"))), normalized));
        // Each failure increments attempts, burns the row once attempts reaches 5, and reads the
        // count back. Example: a row at 4 goes to 5, so the fifth wrong code returns BURNED.
        if (!current && !previous) {
            jdbc.update("UPDATE sign_email_code SET attempts = attempts + 1 WHERE code_key = ?", key);
            jdbc.update("UPDATE sign_email_code SET burned = TRUE WHERE code_key = ? AND attempts >= ?",
                    key, 5);
            Integer attempts = jdbc.queryForObject(
                    "SELECT attempts FROM sign_email_code WHERE code_key = ?", Integer.class, key);
            return attempts != null && attempts >= 5
                    ? SignEmailCodes.Outcome.BURNED : SignEmailCodes.Outcome.INVALID;
        }
        // The delete must affect a row; 0 means a parallel check consumed it first, so the code
        // succeeds only once.
        if (consume && jdbc.update("DELETE FROM sign_email_code WHERE code_key = ?", key) == 0) {
            return SignEmailCodes.Outcome.NONE;
        }
        // With consume false the row and its attempts stay unchanged, so the code can still be
        // used later.
        return SignEmailCodes.Outcome.OK;
    }

    @Override
    public void consume(UUID userId, UUID attachmentId) {
        jdbc.update("DELETE FROM sign_email_code WHERE code_key = ?", key(userId, attachmentId));
    }

    @Override
    int attemptsLeft(UUID userId, UUID attachmentId) {
        List<Integer> attempts = jdbc.queryForList(
                "SELECT attempts FROM sign_email_code WHERE code_key = ?",
                Integer.class, key(userId, attachmentId));
        // No row gives 0. Otherwise the result is 5 minus attempts, never below 0; example: 3
        // attempts leave 2.
        return attempts.isEmpty() ? 0 : Math.max(0, 5 - attempts.get(0));
    }
}
