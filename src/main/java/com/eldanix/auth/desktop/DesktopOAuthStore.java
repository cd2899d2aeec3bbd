/*
 * Keeps the short-lived server records of the desktop login flow in two tables. OAuth state rows
 * are created by putState and redeemed once by consumeState. Ticket rows are created by putTicket,
 * read by getTicket, counted by registerAttemptAndMaybeInvalidate and deleted by removeTicket.
 * Both kinds of key are 32 random bytes written as unpadded URL-safe Base64, and each row stores
 * an absolute expiry in epoch milliseconds ten minutes ahead. putState, consumeState, putTicket
 * and getTicket first sweep expired rows from both tables.
 */
package com.eldanix.auth.desktop;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Database-backed store of OAuth state and single-use tickets for the
 * desktop login flow.
 */
@Component
@Profile("server")
public class DesktopOAuthStore {

    /**
     * Values saved with a state by putState and handed back once by consumeState; expiresAt is
     * rebuilt from the stored millisecond column.
     */
    public record OAuthContext(
            String loopbackRedirectUri,
            String clientState,
            String codeChallenge,
            String codeChallengeMethod,
            String serverUrl,
            Instant expiresAt
    ) {
    }

    /**
     * Immutable snapshot of one ticket row as getTicket read it, so a later attempt increment in
     * the table does not change an instance already returned.
     */
    public static final class Ticket {
        private final UUID userId;
        private final String serverUrl;
        private final String codeChallenge;
        private final String codeChallengeMethod;
        private final Instant expiresAt;
        /**
         * Attempt count at read time; registerAttemptAndMaybeInvalidate raises it in the table and
         * deletes the row once it reaches maxTicketAttempts.
         */
        private final int attempts;

        public Ticket(UUID userId, String serverUrl, String codeChallenge, String codeChallengeMethod, Instant expiresAt, int attempts) {
            this.userId = userId;
            this.serverUrl = serverUrl;
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            this.expiresAt = expiresAt;
            this.attempts = attempts;
        }

        public UUID getUserId() {
            return userId;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getCodeChallenge() {
            return codeChallenge;
        }

        public String getCodeChallengeMethod() {
            return codeChallengeMethod;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }

        public int getAttempts() {
            return attempts;
        }
    }

    /**
     * One generator shared by every randomUrlSafe call for both state and ticket keys.
     */
    private final SecureRandom random = new SecureRandom();
    private final JdbcTemplate jdbcTemplate;

    /**
     * The deadline is fixed at insert time and never extended by later reads.
     */
    private final Duration stateTtl = Duration.ofMinutes(10);
    private final Duration ticketTtl = Duration.ofMinutes(10);
    /**
     * With a limit of 8, the eighth registered attempt on a ticket moves the count from 7 to 8 and
     * deletes the ticket.
     */
    private final int maxTicketAttempts = 8;

    public DesktopOAuthStore(JdbcTemplate jdbcTemplate) {
        // Fails at construction rather than on the first query when no JdbcTemplate is supplied.
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
    }

    public String putState(String loopbackRedirectUri, String clientState, String codeChallenge, String codeChallengeMethod, String serverUrl) {
        cleanupExpired();
        // 32 bytes are 256 bits, which need ceil(256/6) = 43 Base64 characters without padding.
        String state = randomUrlSafe(32);
        long expiresAtMs = Instant.now().plus(stateTtl).toEpochMilli();
        // consumed starts at 0 so consumeState can flip it exactly once.
        jdbcTemplate.update(
                "INSERT INTO desktop_oauth_state(state, loopback_redirect_uri, client_state, code_challenge, code_challenge_method, server_url, expires_at_ms, consumed) VALUES(?, ?, ?, ?, ?, ?, ?, 0)",
                state, loopbackRedirectUri, clientState, codeChallenge, codeChallengeMethod, serverUrl, expiresAtMs);
        return state;
    }

    public OAuthContext consumeState(String state) {
        cleanupExpired();
        // A null or blank state is rejected before any query runs.
        if (state == null || state.isBlank()) {
            return null;
        }
        long now = System.currentTimeMillis();
        // This conditional update is the single-use gate: only one caller can change consumed from
        // 0 to 1, and an unknown, already used or expired state matches no row.
        int updated = jdbcTemplate.update(
                "UPDATE desktop_oauth_state SET consumed = 1 WHERE state = ? AND consumed = 0 AND expires_at_ms >= ?",
                state, now);
        // Anything other than exactly one changed row means the state cannot be redeemed.
        if (updated != 1) {
            return null;
        }
        // The row is read only after it has been claimed; the extractor yields null if the row
        // disappeared in between.
        OAuthContext ctx = jdbcTemplate.query(
                "SELECT loopback_redirect_uri, client_state, code_challenge, code_challenge_method, server_url, expires_at_ms FROM desktop_oauth_state WHERE state = ?",
                ps -> ps.setString(1, state),
                rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    return new OAuthContext(
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3),
                            rs.getString(4),
                            rs.getString(5),
                            Instant.ofEpochMilli(rs.getLong(6)));
                });
        // best-effort cleanup (row may have been removed by a concurrent request);
        // the consumed=1 update above already guarantees single-use
        try {
            jdbcTemplate.update("DELETE FROM desktop_oauth_state WHERE state = ?", state);
        } catch (Exception ignore) {
        }
        // Checks the stored deadline again, because time passes between the update and this point;
        // a null context also ends here.
        if (ctx == null || ctx.expiresAt() == null || Instant.now().isAfter(ctx.expiresAt())) {
            return null;
        }
        return ctx;
    }

    public String putTicket(UUID userId, String serverUrl, String codeChallenge, String codeChallengeMethod) {
        cleanupExpired();
        String ticket = randomUrlSafe(32);
        long expiresAtMs = Instant.now().plus(ticketTtl).toEpochMilli();
        jdbcTemplate.update(
                "INSERT INTO desktop_oauth_ticket(ticket, user_id, server_url, code_challenge, code_challenge_method, expires_at_ms, attempts) VALUES(?, ?, ?, ?, ?, ?, 0)",
                ticket, userId == null ? null : userId.toString(), serverUrl, codeChallenge, codeChallengeMethod, expiresAtMs);
        return ticket;
    }

    /**
     * Reads the ticket without consuming it or counting an attempt; callers end it with
     * removeTicket or registerAttemptAndMaybeInvalidate.
     */
    public Ticket getTicket(String ticket) {
        cleanupExpired();
        if (ticket == null || ticket.isBlank()) {
            return null;
        }
        long now = System.currentTimeMillis();
        Ticket t = jdbcTemplate.query(
                "SELECT user_id, server_url, code_challenge, code_challenge_method, expires_at_ms, attempts FROM desktop_oauth_ticket WHERE ticket = ?",
                ps -> ps.setString(1, ticket),
                rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    long exp = rs.getLong(5);
                    // A row past its deadline is treated as absent even if the sweep has not
                    // deleted it yet; an expiry equal to now still counts as valid.
                    if (exp < now) {
                        return null;
                    }
                    UUID uid = UUID.fromString(rs.getString(1));
                    return new Ticket(
                            uid,
                            rs.getString(2),
                            rs.getString(3),
                            rs.getString(4),
                            Instant.ofEpochMilli(exp),
                            rs.getInt(6));
                });
        // A miss or an expired row also deletes the key; a failed delete is ignored because the
        // null result stands either way.
        if (t == null) {
            try {
                jdbcTemplate.update("DELETE FROM desktop_oauth_ticket WHERE ticket = ?", ticket);
            } catch (Exception ignore) {
            }
            return null;
        }
        return t;
    }

    public void removeTicket(String ticket) {
        if (ticket == null || ticket.isBlank()) {
            return;
        }
        // Blank keys return early above, so only real keys reach this delete.
        jdbcTemplate.update("DELETE FROM desktop_oauth_ticket WHERE ticket = ?", ticket);
    }

    /**
     * Increments the attempt counter for a ticket, deleting the ticket once
     * it reaches the allowed maximum.
     *
     * @return true if the ticket is missing or has been invalidated, false otherwise
     */
    public boolean registerAttemptAndMaybeInvalidate(String ticket) {
        if (ticket == null || ticket.isBlank()) {
            return true;
        }
        // Incrementing inside SQL keeps concurrent attempts from losing counts; zero changed rows
        // means the ticket no longer exists.
        int updated = jdbcTemplate.update("UPDATE desktop_oauth_ticket SET attempts = attempts + 1 WHERE ticket = ?", ticket);
        if (updated != 1) {
            return true;
        }
        // The count is read back separately, and null means another request removed the row after
        // the increment.
        Integer attempts = jdbcTemplate.query(
                "SELECT attempts FROM desktop_oauth_ticket WHERE ticket = ?",
                ps -> ps.setString(1, ticket),
                rs -> rs.next() ? rs.getInt(1) : null);
        if (attempts == null) {
            return true;
        }
        // Example: a count of 7 becomes 8, 8 >= 8, so the ticket is removed and true is returned;
        // a count of 5 returns false and the ticket stays usable.
        if (attempts >= maxTicketAttempts) {
            removeTicket(ticket);
            return true;
        }
        return false;
    }

    /**
     * Each delete has its own try, so a failure on one table neither skips the other nor fails the
     * caller's operation.
     */
    private void cleanupExpired() {
        long now = System.currentTimeMillis();
        try {
            jdbcTemplate.update("DELETE FROM desktop_oauth_state WHERE expires_at_ms < ?", now);
        } catch (Exception ignore) {
        }
        try {
            jdbcTemplate.update("DELETE FROM desktop_oauth_ticket WHERE expires_at_ms < ?", now);
        } catch (Exception ignore) {
        }
    }

    private String randomUrlSafe(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        // URL-safe characters without padding let the key travel in a query string without
        // escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }
}
