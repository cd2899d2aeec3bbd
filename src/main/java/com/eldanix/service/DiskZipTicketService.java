package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * One-shot download tickets for the Disk "download as ZIP" flow. Minting a ticket stores the
 * subject user and the requested selection server-side and returns an opaque code that is later
 * redeemed for the download.
 * <p>
 * Storage is the {@code disk_zip_ticket} table. 60 s TTL, single use on redemption (an atomic
 * {@code UPDATE ... WHERE used_at IS NULL}), purge of expired rows on issue.
 */
@Service
public class DiskZipTicketService {

    /** Lifetime of an issued ticket. */
    public static final Duration TTL = Duration.ofSeconds(60);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final JdbcTemplate jdbc;

    @Autowired(required = false)
    private Clock clock;

    public DiskZipTicketService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The raw download request captured at mint time (selection + desired archive name). */
    public record Selection(List<String> fileIds, List<String> folderIds, String name) { }

    /** The subject's id and the captured selection, from a redeemed ticket. */
    public record Redeemed(UUID userId, Selection selection) { }

    /**
     * Stores {@code selection} for {@code userId} for {@link #TTL} and returns a fresh opaque code
     * (32 random bytes, base64url ~ the DB holds only its SHA-256).
     */
    public String issue(UUID userId, Selection selection) {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        // 32 bytes encode to 43 base64url characters without padding.
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Instant now = now();
        // Purge expired rows on every issue so the table stays bounded.
        jdbc.update("DELETE FROM disk_zip_ticket WHERE expires_at < ?", Timestamp.from(now));
        try {
            jdbc.update(
                    "INSERT INTO disk_zip_ticket (code_hash, user_id, payload, expires_at) VALUES (?, ?, ?, ?)",
                    hash(code), userId.toString(), JSON.writeValueAsString(selection),
                    Timestamp.from(now.plus(TTL)));
        } catch (JsonProcessingException e) {
            // Selection holds only plain strings ~ cannot fail in practice.
            throw new IllegalStateException(e);
        }
        return code;
    }

    /**
     * Exchanges {@code code} for the ticket exactly once: empty when the code is unknown, already
     * used, or expired. The atomic single-row {@code UPDATE ... WHERE used_at IS NULL} means two
     * concurrent redemptions can never both win, and a used row never redeems again.
     */
    public Optional<Redeemed> redeem(String code) {
        // Issued codes are 43 characters, so anything over 64 is rejected without hashing or
        // touching the database.
        if (code == null || code.isBlank() || code.length() > 64) {
            return Optional.empty();
        }
        String h = hash(code);
        Timestamp now = Timestamp.from(now());
        // Marking the ticket used and checking its expiry happen in one statement, so a ticket
        // cannot be redeemed after it has expired.
        int taken = jdbc.update(
                "UPDATE disk_zip_ticket SET used_at = ? WHERE code_hash = ? AND used_at IS NULL AND expires_at > ?",
                now, h, now);
        // Zero rows means the code is unknown, already used or expired.
        if (taken != 1) {
            return Optional.empty();
        }
        return jdbc.query(
                "SELECT user_id, payload FROM disk_zip_ticket WHERE code_hash = ?",
                (rs, i) -> {
                    // A row whose user id or payload fails to parse yields empty, and the ticket
                    // has already been marked used by then.
                    try {
                        return new Redeemed(
                                UUID.fromString(rs.getString("user_id").trim()),
                                JSON.readValue(rs.getString("payload"), Selection.class));
                    } catch (Exception broken) {
                        return null;
                    }
                },
                h).stream().filter(Objects::nonNull).findFirst();
    }

    /** Only the SHA-256 hex digest of the opaque code is stored ~ a leaked row is useless. */
    static String hash(String code) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be present on every Java platform, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    private Instant now() {
        // A Clock bean, when present, supplies the time; otherwise the system clock is used.
        return clock == null ? Instant.now() : clock.instant();
    }
}
