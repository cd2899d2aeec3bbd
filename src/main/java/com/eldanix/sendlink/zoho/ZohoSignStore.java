/*
 * Reads and writes the connector's three tables with JdbcTemplate: connections per user and Zoho
 * org, short-lived grants looked up by token hash, and deals whose signing status is pushed back
 * on a schedule. Deals form a work queue: insertDeal makes one due at once, due picks the oldest
 * waits, savePushed and saveFailure set the next try, and a non-null done_at takes a row out of
 * the queue. Revoking a connection revokes its grants, closes its open deals and clears its tokens
 * in one call. UUIDs are stored as strings and instants as timestamps through null-safe helpers.
 */
package com.eldanix.sendlink.zoho;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Every row this connector owns: connections, the short-lived grants, and the deals waiting to be
 * pushed back to Zoho.
 */
public class ZohoSignStore {

    /**
     * Shared by every connection select; connection(rs) reads these columns by name, so the two
     * must keep the same names.
     */
    private static final String CONNECTION =
        "id, user_id, zoho_org_id, zoho_org_name, accounts_server, api_domain, refresh_token_enc, "
            + "access_token_enc, access_expires_at, revoked_at";
    /**
     * The deal columns, read by name in deal(rs); both select lists have to stay in line with it.
     */
    private static final String DEAL =
        "envelope_id, connection_id, deal_id, lang, file_name, status, pushed, attempts, last_error, "
            + "created_at, next_try_at, done_at";

    private final JdbcTemplate jdbc;

    public ZohoSignStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /**
     * A non-null revokedAt marks a connection as disconnected.
     */
    public record Connection(UUID id, UUID userId, String orgId, String orgName, String accountsServer,
                             String apiDomain, String refreshEnc, String accessEnc,
                             Instant accessExpiresAt, Instant revokedAt) {}

    /**
     * A grant row as found by token hash, with its expiry.
     */
    public record Grant(String kind, UUID userId, UUID connectionId, String redirectUri, Instant expiresAt) {}

    /** A deal an envelope was sent from, and the state of pushing its status back. */
    public record Deal(UUID envelopeId, UUID connectionId, String dealId, String lang, String fileName,
                       String status, String pushed, int attempts, String lastError, Instant createdAt,
                       Instant nextTryAt, Instant doneAt) {}

    /** Maps one row; unlike {@link Function} it may throw {@link SQLException}. */
    private interface Row<T> {
        /**
         * Lets the private mappers be passed as method references to one().
         */
        T map(ResultSet rs) throws SQLException;
    }

    // ---- Connections ----

    /** One row per Zoho org per user; reconnecting updates the existing row and clears its revocation. */
    public UUID upsertConnection(UUID userId, String orgId, String orgName, String accountsServer,
                                 String apiDomain, Function<UUID, String> refreshEnc, Instant now) {
        // Looks for the row of this user and org, so a reconnect updates it rather than adding a
        // second one.
        Optional<Connection> old = one("SELECT " + CONNECTION + " FROM zoho_sign_connection "
            + "WHERE user_id = ? AND zoho_org_id = ?", this::connection, s(userId), orgId);
        if (old.isPresent()) {
            UUID id = old.get().id();
            // A reconnect stores the new refresh token, clears the cached access token and its
            // expiry so the next call must refresh, and clears revoked_at. refreshEnc is applied
            // only once the row id is known: the existing id here, the new random id on insert.
            jdbc.update("UPDATE zoho_sign_connection SET zoho_org_name = ?, accounts_server = ?, api_domain = ?, "
                    + "refresh_token_enc = ?, access_token_enc = NULL, access_expires_at = NULL, updated_at = ?, "
                    + "revoked_at = NULL WHERE id = ?",
                orgName, accountsServer, apiDomain, refreshEnc.apply(id), ts(now), s(id));
            return id;
        }
        // A new row gets a random id, and created_at and updated_at both set to now.
        UUID id = UUID.randomUUID();
        jdbc.update("INSERT INTO zoho_sign_connection (id, user_id, zoho_org_id, zoho_org_name, accounts_server, "
                + "api_domain, refresh_token_enc, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            s(id), s(userId), orgId, orgName, accountsServer, apiDomain, refreshEnc.apply(id), ts(now), ts(now));
        return id;
    }

    public Optional<Connection> connection(UUID id) {
        return one("SELECT " + CONNECTION + " FROM zoho_sign_connection WHERE id = ?", this::connection, s(id));
    }

    /**
     * Overwrites the cached access token and its expiry without checking revocation.
     */
    public void saveAccess(UUID id, String accessEnc, Instant expiresAt) {
        jdbc.update("UPDATE zoho_sign_connection SET access_token_enc = ?, access_expires_at = ? WHERE id = ?",
            accessEnc, ts(expiresAt), s(id));
    }

    /** Revokes the connection's grants, closes its open deals and forgets its tokens. */
    public boolean revokeConnection(UUID id, Instant now) {
        // Grants are revoked first, so no code can be exchanged while the rest of the revocation
        // runs.
        jdbc.update("UPDATE zoho_sign_grant SET revoked_at = ? WHERE connection_id = ? AND revoked_at IS NULL",
            ts(now), s(id));
        // A deal we can no longer read or write back is a deal to give up on, not retry forever.
        jdbc.update("UPDATE zoho_sign_deal SET done_at = ?, last_error = 'DISCONNECTED' "
            + "WHERE connection_id = ? AND done_at IS NULL", ts(now), s(id));
        // True only for the call that set revoked_at, so a second revoke returns false; the grant
        // and deal updates before it then match no rows. The refresh token becomes an empty
        // string, not NULL.
        return jdbc.update("UPDATE zoho_sign_connection SET revoked_at = ?, access_token_enc = NULL, "
            + "refresh_token_enc = '' WHERE id = ? AND revoked_at IS NULL", ts(now), s(id)) == 1;
    }

    // ---- Grants ----

    public void insertGrant(String tokenHash, String kind, UUID userId, UUID connectionId,
                            String redirectUri, Instant now, Instant expiresAt) {
        // The grant is stored under the token's hash, not the token.
        jdbc.update("INSERT INTO zoho_sign_grant (token_hash, kind, user_id, connection_id, redirect_uri, "
                + "created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            tokenHash, kind, s(userId), s(connectionId), redirectUri, ts(now), ts(expiresAt));
    }

    public Optional<Grant> grant(String tokenHash, String kind, Instant now) {
        // The join hides any grant whose connection is revoked, even if the grant is not. The
        // expiry test is strict, so a grant expiring exactly at now is not found.
        return one("SELECT g.kind, g.user_id, g.connection_id, g.redirect_uri, g.expires_at "
                + "FROM zoho_sign_grant g JOIN zoho_sign_connection c ON c.id = g.connection_id "
                + "WHERE g.token_hash = ? AND g.kind = ? AND g.revoked_at IS NULL AND g.expires_at > ? AND c.revoked_at IS NULL",
            rs -> new Grant(rs.getString("kind"), uuid(rs, "user_id"), uuid(rs, "connection_id"),
                rs.getString("redirect_uri"), inst(rs, "expires_at")), tokenHash, kind, ts(now));
    }

    /** Revokes a grant; true only for the call that actually revoked it. */
    public boolean burnGrant(String tokenHash, Instant now) {
        // Two concurrent burns of one token: only one updates a row and gets true.
        return jdbc.update("UPDATE zoho_sign_grant SET revoked_at = ? WHERE token_hash = ? AND revoked_at IS NULL",
            ts(now), tokenHash) == 1;
    }

    /** Deletes expired grants and those revoked more than 30 days ago. */
    public int purgeGrants(Instant now) {
        // Expired grants go at once; revoked ones stay for 30 days, 2,592,000 seconds. A NULL
        // revoked_at never matches the second test.
        return jdbc.update("DELETE FROM zoho_sign_grant WHERE expires_at < ? OR revoked_at < ?",
            ts(now), ts(now.minusSeconds(30L * 24 * 3600)));
    }

    // ---- Deals awaiting events ----

    public void insertDeal(UUID envelopeId, UUID connectionId, String dealId, String lang, String fileName, Instant now) {
        // A new deal starts as 'Sent' with an empty pushed value and next_try_at = now, so the
        // next due() picks it up.
        jdbc.update("INSERT INTO zoho_sign_deal (envelope_id, connection_id, deal_id, lang, file_name, status, "
                + "pushed, created_at, next_try_at) VALUES (?, ?, ?, ?, ?, 'Sent', '', ?, ?)",
            s(envelopeId), s(connectionId), dealId, lang, fileName, ts(now), ts(now));
    }

    public Optional<Deal> deal(UUID envelopeId) {
        return one("SELECT " + DEAL + " FROM zoho_sign_deal WHERE envelope_id = ?", this::deal, s(envelopeId));
    }

    /** Every envelope sent from one deal, newest first. */
    public List<Deal> dealsFor(UUID connectionId, String dealId) {
        // All envelopes of one deal on one connection, closed ones included.
        return jdbc.query("SELECT " + DEAL + " FROM zoho_sign_deal WHERE connection_id = ? AND deal_id = ? "
            + "ORDER BY created_at DESC", (rs, i) -> deal(rs), s(connectionId), dealId);
    }

    /** Deals owed a visit: not done, and their wait has elapsed. */
    public List<Deal> due(Instant now, int limit) {
        // The limit is clamped to at least 1, so 0 or -5 both give LIMIT 1; it is joined into the
        // SQL as an int.
        return jdbc.query("SELECT " + DEAL + " FROM zoho_sign_deal WHERE done_at IS NULL AND next_try_at <= ? "
            + "ORDER BY next_try_at LIMIT " + Math.max(1, limit), (rs, i) -> deal(rs), ts(now));
    }

    /** Records a pushed status and resets the failures; a non-null {@code doneAt} ends the work. */
    public void savePushed(UUID envelopeId, String status, String pushed, Instant nextTry, Instant doneAt) {
        // A success resets attempts to 0 and clears last_error; with doneAt null the deal stays
        // open and is due again at nextTry.
        jdbc.update("UPDATE zoho_sign_deal SET status = ?, pushed = ?, attempts = 0, last_error = NULL, "
            + "next_try_at = ?, done_at = ? WHERE envelope_id = ?",
            status, pushed, ts(nextTry), ts(doneAt), s(envelopeId));
    }

    public void saveFailure(UUID envelopeId, String pushed, String error, int attempts, Instant nextTry) {
        // The caller supplies the attempt count; nothing is incremented here. The error is cut to
        // 64 characters, so a 100-character message keeps its first 64.
        jdbc.update("UPDATE zoho_sign_deal SET pushed = ?, attempts = ?, last_error = ?, next_try_at = ? "
            + "WHERE envelope_id = ?", pushed, attempts, error == null ? null
                : error.substring(0, Math.min(64, error.length())), ts(nextTry), s(envelopeId));
    }

    /** The deal was deleted in Zoho; close whatever we were still feeding it. */
    public int closeDeal(UUID connectionId, String dealId, Instant now) {
        // Returns the number of open envelopes it closed, 0 if none.
        return jdbc.update("UPDATE zoho_sign_deal SET done_at = ?, last_error = 'DEAL_DELETED' "
            + "WHERE connection_id = ? AND deal_id = ? AND done_at IS NULL", ts(now), s(connectionId), dealId);
    }

    /** Makes an open deal due at once. */
    public void wakeUp(UUID envelopeId, Instant now) {
        // A closed deal is left alone because of the done_at filter.
        jdbc.update("UPDATE zoho_sign_deal SET next_try_at = ? WHERE envelope_id = ? AND done_at IS NULL",
            ts(now), s(envelopeId));
    }

    private Connection connection(ResultSet rs) throws SQLException {
        return new Connection(uuid(rs, "id"), uuid(rs, "user_id"), rs.getString("zoho_org_id"),
            rs.getString("zoho_org_name"), rs.getString("accounts_server"), rs.getString("api_domain"),
            rs.getString("refresh_token_enc"), rs.getString("access_token_enc"),
            inst(rs, "access_expires_at"), inst(rs, "revoked_at"));
    }

    private Deal deal(ResultSet rs) throws SQLException {
        return new Deal(uuid(rs, "envelope_id"), uuid(rs, "connection_id"), rs.getString("deal_id"),
            rs.getString("lang"), rs.getString("file_name"), rs.getString("status"), rs.getString("pushed"),
            rs.getInt("attempts"), rs.getString("last_error"), inst(rs, "created_at"),
            inst(rs, "next_try_at"), inst(rs, "done_at"));
    }

    private <T> Optional<T> one(String sql, Row<T> row, Object... args) {
        // Every matching row is read, and only the first is used.
        List<T> list = jdbc.query(sql, (RowMapper<T>) (rs, i) -> row.map(rs), args);
        // ofNullable covers a mapper that returns null, giving empty instead of throwing.
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    // Null-safe conversions: a null instant or uuid maps to SQL NULL and back.
    private static String s(UUID id) { return id == null ? null : id.toString(); }
    /**
     * A null instant is written as SQL NULL.
     */
    private static Timestamp ts(Instant at) { return at == null ? null : Timestamp.from(at); }
    private static Instant inst(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        // A NULL column reads back as a null instant.
        return t == null ? null : t.toInstant();
    }
    private static UUID uuid(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        // Surrounding whitespace is trimmed first because UUID.fromString rejects it; a NULL
        // column gives null.
        return v == null ? null : UUID.fromString(v.trim());
    }
}
