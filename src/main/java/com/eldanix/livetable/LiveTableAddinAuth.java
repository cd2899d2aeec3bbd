/*
 * Implements a device-code pairing flow for spreadsheet add-ins. issue creates a random device
 * token and an 8-character user code and stores only their keyed SHA-256 hashes, with a 10-minute
 * expiry. A signed-in user enters the code through confirm, which binds the device row to that
 * user. The add-in polls exchange with its device token: it gets "pending" until the row is bound,
 * then a long-lived bearer token whose hash goes into the token table and whose encrypted value is
 * kept on the device row. user and revoke check bearer headers against those token hashes, and
 * purgeExpired deletes stale rows.
 */
package com.eldanix.livetable;

import com.eldanix.ai.assistant.AssistantSecretCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/** Account-bound tokens for the Sheets and Excel add-ins. */
public class LiveTableAddinAuth {
    /**
     * Applies to the device row and so to the user code; issue reports it to the caller as 600
     * seconds.
     */
    static final Duration DEVICE_TTL = Duration.ofMinutes(10);
    static final Duration TOKEN_TTL = Duration.ofDays(365);
    private static final String DEVICE_ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * 64 URL-safe symbols, so each character carries 6 bits; a 43-character device token holds
     * about 258 random bits.
     */
    private static final String TOKEN_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private final JdbcTemplate jdbc;
    private final AssistantSecretCrypto crypto;
    private final Clock clock;
    private final String base;
    private final String secret;

    public record Device(String deviceToken, String userCode,
            String verificationUrl, long expiresIn) {}

    public record Exchange(String status, String accessToken, long expiresIn) {}

    private final SecureRandom random = new SecureRandom();

    LiveTableAddinAuth(JdbcTemplate jdbc, AssistantSecretCrypto crypto,
            Clock clock, String base, String secret) {
        this.jdbc = jdbc;
        this.crypto = crypto;
        this.clock = clock;
        // Trailing slashes are stripped so that base + "/live-table/connect" never contains "//".
        this.base = base.replaceFirst("/+$", "");
        this.secret = secret;
    }

    public Device issue(String requestedClient) {
        var client = client(requestedClient);
        // 43 characters, above the 32-character minimum that exchange enforces before touching the
        // database.
        var deviceToken = random(TOKEN_ALPHABET, 43);
        var userCode = random(DEVICE_ALPHABET, 8);
        var now = clock.instant();
        // Only hashes are stored, so the raw device token and user code exist only in the returned
        // Device.
        jdbc.update("""
                INSERT INTO live_table_addin_device(
                device_hash,user_code_hash,client,created_at,expires_at)
                VALUES(?,?,?,?,?)""",
                hash(deviceToken), hash(userCode), client,
                Timestamp.from(now), Timestamp.from(now.plus(DEVICE_TTL)));
        // For example "ABCD2345" is shown as "ABCD-2345"; code() strips the dash again, so both
        // forms are accepted later.
        var shown = userCode.substring(0, 4) + "-"
                + userCode.substring(4);
        return new Device(deviceToken, shown,
                base + "/live-table/connect?code=" + shown,
                DEVICE_TTL.toSeconds());
    }

    /** Binds the unexpired device matching the entered code to the user,
     * unless another user has already claimed it. */
    public boolean confirm(String shownCode, UUID userId) {
        if (userId == null)
            return false;
        var code = code(shownCode);
        // Malformed input is rejected here without a database round trip.
        if (code.length() != 8)
            return false;
        // The user_id condition lets the same user confirm again but matches nothing once another
        // user holds the row; expired rows never match either. Success means exactly one row was
        // updated.
        return jdbc.update("""
                UPDATE live_table_addin_device
                SET user_id=?
                WHERE user_code_hash=?
                AND (user_id IS NULL OR user_id=?)
                AND expires_at>?""",
                userId.toString(), hash(code), userId.toString(),
                Timestamp.from(clock.instant())) == 1;
    }

    /** Returns the client of the unexpired device matching the code. */
    public Optional<String> previewClient(String shownCode) {
        var code = code(shownCode);
        if (code.length() != 8)
            return Optional.empty();
        return jdbc.query("SELECT client FROM live_table_addin_device WHERE user_code_hash=? AND expires_at>?",
                (rs, index) -> rs.getString("client"), hash(code),
                Timestamp.from(clock.instant())).stream().findFirst();
    }

    public Exchange exchange(String deviceToken) {
        if (deviceToken == null || deviceToken.length() < 32)
            throw new LiveTableService.Rejected(404, "ERR_ADDIN_DEVICE");
        var now = clock.instant();
        // An unknown device hash ends in a 404 rejection.
        var row = jdbc.query("""
                SELECT client,user_id,token_enc,expires_at FROM live_table_addin_device
                WHERE device_hash=?""", (rs, index) -> new DeviceRow(
                rs.getString("client"), rs.getString("user_id"),
                rs.getString("token_enc"),
                rs.getTimestamp("expires_at").toInstant()),
                hash(deviceToken)).stream().findFirst()
                .orElseThrow(() -> new LiveTableService.Rejected(404, "ERR_ADDIN_DEVICE"));
        // Expiry is checked before anything else, so after 10 minutes even an already connected
        // device gets 410.
        if (!row.expiresAt().isAfter(now))
            throw new LiveTableService.Rejected(410, "ERR_ADDIN_DEVICE_EXPIRED");
        // Still waiting for confirm; the add-in is expected to poll again.
        if (row.userId() == null)
            return new Exchange("pending", null, 0);
        if (row.tokenEnc() != null) {
            // Already redeemed: decrypting the stored copy returns the same token on every later
            // poll instead of minting another. The context string is tied to the device hash.
            var token = crypto.decrypt(
                    "live-table:addin:" + hash(deviceToken),
                    row.tokenEnc());
            return new Exchange("connected", token, TOKEN_TTL.toSeconds());
        }
        // The "layers_lt_" prefix is what user() and revoke() check for in the Authorization
        // header.
        var token = "layers_lt_" + random(TOKEN_ALPHABET, 48);
        var expiry = now.plus(TOKEN_TTL);
        // The token row is inserted before the device row records the encrypted token and
        // redeemed_at.
        jdbc.update("""
                INSERT INTO live_table_addin_token(
                token_hash,user_id,client,created_at,expires_at)
                VALUES(?,?,?,?,?)""",
                hash(token), row.userId(), row.client(), Timestamp.from(now),
                Timestamp.from(expiry));
        jdbc.update("UPDATE live_table_addin_device SET token_enc=?,redeemed_at=? WHERE device_hash=?",
                crypto.encrypt("live-table:addin:" + hash(deviceToken),
                        token),
                Timestamp.from(now), hash(deviceToken));
        return new Exchange("connected", token, TOKEN_TTL.toSeconds());
    }

    public Optional<UUID> user(String authorization) {
        if (authorization == null
                || !authorization.startsWith("Bearer layers_lt_"))
            return Optional.empty();
        // substring(7) removes "Bearer " and keeps the prefixed token, which is the exact string
        // hashed at issue.
        var token = authorization.substring(7).trim();
        // Revoked or expired tokens produce an empty result.
        return jdbc.query("""
                SELECT user_id FROM live_table_addin_token
                WHERE token_hash=? AND revoked_at IS NULL AND expires_at>?""",
                (rs, index) -> UUID.fromString(rs.getString("user_id")),
                hash(token), Timestamp.from(clock.instant())).stream()
                .findFirst();
    }

    public boolean revoke(String authorization) {
        if (authorization == null
                || !authorization.startsWith("Bearer layers_lt_"))
            return false;
        var token = authorization.substring(7).trim();
        // Only the first revocation counts; an unknown or already revoked token returns false.
        return jdbc.update("""
                UPDATE live_table_addin_token SET revoked_at=?
                WHERE token_hash=? AND revoked_at IS NULL""",
                Timestamp.from(clock.instant()), hash(token)) == 1;
    }

    public int purgeExpired() {
        var now = clock.instant();
        // Devices are deleted once expired, whether or not they were redeemed. Tokens are deleted
        // when expired or when revoked more than 30 days ago.
        var devices = jdbc.update("DELETE FROM live_table_addin_device WHERE expires_at<?",
                Timestamp.from(now));
        var tokens = jdbc.update("""
                DELETE FROM live_table_addin_token
                WHERE expires_at<? OR revoked_at<?""",
                Timestamp.from(now), Timestamp.from(
                        now.minus(Duration.ofDays(30))));
        return devices + tokens;
    }

    private String random(String alphabet, int length) {
        var out = new StringBuilder(length);
        // nextInt(bound) picks each character uniformly from the alphabet.
        for (var i = 0; i < length; i++)
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }

    private String hash(String value) {
        try {
            // Prefixing with the secret as "secret:value" makes the 64-hex-character hash
            // deterministic for lookups but unmatchable without the secret. Changing the secret
            // orphans every stored row.
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256")
                    .digest((secret + ":" + value)
                            .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(impossible);
        }
    }

    private static String client(String value) {
        // For example " Excel " becomes "excel"; null or any value other than sheets or excel
        // gives a 400.
        var client = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!client.equals("sheets") && !client.equals("excel"))
            throw new LiveTableService.Rejected(400, "ERR_ADDIN_CLIENT");
        return client;
    }

    private static String code(String value) {
        // A null input becomes "", which then fails the length-8 check in the callers.
        return value == null ? "" : value.replace("-", "")
                .toUpperCase(Locale.ROOT);
    }

    private record DeviceRow(String client, String userId, String tokenEnc,
            Instant expiresAt) {}
}
