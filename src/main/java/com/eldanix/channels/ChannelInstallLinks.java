/*
 * Tracks app installs started from a public channel page so that the first app launch can be
 * traced back to the channel. issue() stores a random 12-character code with the platform, ref,
 * landing path and a request fingerprint, and the app later calls resolve() with that code. When
 * no code comes in, resolve() falls back to the newest unopened iOS link with the same fingerprint
 * from the last six hours. The opened_at and subscribed_at columns are set only once per code, and
 * ChannelEvents is told about install clicks, first opens and page views. Each endpoint has its
 * own per-IP limiter.
 */
package com.eldanix.channels;

import com.eldanix.config.RateLimiter;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/*
 * Ссылки установки приложения со страницы канала: код выдаётся перед уходом
 * в магазин и находится при первом запуске приложения.
 */
@Profile("!desktop")
@Service
public class ChannelInstallLinks {

    /**
     * Platform values are lowercased before this check, so "IOS" is accepted.
     */
    static final Set<String> PLATFORMS = Set.of("ios", "android");
    static final int FINGERPRINT_WINDOW_HOURS = 6;
    /**
     * Every code from newCode() matches this pattern; resolve() lowercases input first, but
     * subscribed() does not.
     */
    static final Pattern CODE = Pattern.compile("^[a-z0-9]{12}$");

    /**
     * The 32 characters are a–z without l and o, plus 2–9, so a 12-character code has 32^12 = 2^60
     * possible values.
     */
    private static final char[] ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Separate limiters mean install clicks, app opens and page views do not use up each other's
     * allowance.
     */
    private final RateLimiter issuesByIp = new RateLimiter(60, 3600);
    private final RateLimiter resolvesByIp = new RateLimiter(120, 3600);
    private final RateLimiter pageViewsByIp = new RateLimiter(600, 3600);

    private final JdbcTemplate jdbc;
    private final ChannelRoomRepository channels;
    private final ChannelEvents events;

    public ChannelInstallLinks(JdbcTemplate jdbc, ChannelRoomRepository channels, ChannelEvents events) {
        this.jdbc = jdbc;
        this.channels = channels;
        this.events = events;
    }

    public ResponseEntity<Object> issue(String handle, Map<String, Object> body, HttpServletRequest request) {
        ChannelRoom ch = publicChannel(handle);
        if (ch == null) return notFound();

        String platform = lower(str(body, "platform"));
        if (platform == null || !PLATFORMS.contains(platform)) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "platform: ios or android", "code", "ERR_BAD_PLATFORM"));
        }

        String ip = ClientIpResolver.resolve(request);
        // The limiter is consulted only after the channel and platform checks pass, and it is
        // skipped entirely when no client IP can be resolved.
        if (ip != null && issuesByIp.isRateLimited(ip)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "Too many requests", "code", "ERR_RATE_LIMITED"));
        }

        // ref чужого формата отбрасывается
        String ref = str(body, "ref");
        if (ref != null && !ChannelService.REF_PATTERN.matcher(ref).matches()) ref = null;
        // The row is written before the event is sent; sending is asynchronous and catches its own
        // errors, so the code is returned even if the event is lost.
        String landing = ChannelService.landingPath(str(body, "landing_path"));
        String code = newCode();
        jdbc.update(
                "INSERT INTO channel_install_link (code, handle, platform, fingerprint, ref, landing_path, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                code, ch.getHandle(), platform, fingerprint(request), ref, landing,
                new Timestamp(System.currentTimeMillis()));

        events.installClicked(ch, platform, ref, landing);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("handle", ch.getHandle());
        out.put("platform", platform);
        return ResponseEntity.status(HttpStatus.CREATED).body(out);
    }

    /**
     * Находит ссылку установки по коду или, если кода нет, по отпечатку
     * недавней неоткрытой iOS-ссылки. Открытие отмечается один раз.
     */
    public ResponseEntity<Object> resolve(Map<String, Object> body, HttpServletRequest request) {
        String ip = ClientIpResolver.resolve(request);
        if (ip != null && resolvesByIp.isRateLimited(ip)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "Too many requests", "code", "ERR_RATE_LIMITED"));
        }

        String code = lower(str(body, "code"));
        List<Map<String, Object>> rows;
        String via;
        if (code != null) {
            // A malformed code is answered like an unknown one, without touching the database.
            if (!CODE.matcher(code).matches()) return notFound();
            rows = jdbc.queryForList(
                    "SELECT code, handle, platform, ref, opened_at FROM channel_install_link WHERE code = ?", code);
            via = "code";
        } else {
            String fp = fingerprint(request);
            if (fp == null) return notFound();
            rows = jdbc.queryForList(
                    "SELECT code, handle, platform, ref, opened_at FROM channel_install_link "
                            + "WHERE fingerprint = ? AND platform = 'ios' AND opened_at IS NULL AND created_at > ? "
                            + "ORDER BY created_at DESC LIMIT 1",
                    fp, new Timestamp(System.currentTimeMillis() - FINGERPRINT_WINDOW_HOURS * 3_600_000L));
            via = "fingerprint";
        }
        if (rows.isEmpty()) return notFound();

        Map<String, Object> row = rows.get(0);
        // The trimmed code from the row is used both for the update and in the response.
        String found = String.valueOf(row.get("code")).trim();
        ChannelRoom ch = publicChannel(String.valueOf(row.get("handle")));
        // A link whose channel is no longer a public broadcast gives 404 and is not marked opened.
        if (ch == null) return notFound();

        // событие шлётся только при первом открытии
        int first = jdbc.update(
                "UPDATE channel_install_link SET opened_at = ? WHERE code = ? AND opened_at IS NULL",
                new Timestamp(System.currentTimeMillis()), found);
        // The conditional update changes a row only while opened_at is null, so among repeated or
        // concurrent resolves only the first gets 1 and sends the event; later ones still get a
        // 200.
        if (first > 0) {
            events.appOpenedAfterInstall(
                    ch, String.valueOf(row.get("platform")), (String) row.get("ref"), via);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("handle", ch.getHandle());
        out.put("code", found);
        out.put("source", "store");
        return ResponseEntity.ok(out);
    }

    /** Просмотр страницы канала; сверх лимита по IP событие не шлётся. */
    public ResponseEntity<Object> pageViewed(String handle, Map<String, Object> body, HttpServletRequest request) {
        ChannelRoom ch = publicChannel(handle);
        if (ch == null) return notFound();
        String ip = ClientIpResolver.resolve(request);
        // Over the limit the response is still 204, only the event is dropped; a request with no
        // IP is never limited.
        if (ip == null || !pageViewsByIp.isRateLimited(ip)) {
            String session = str(body, "sessionId");
            String ref = str(body, "ref");
            if (ref != null && !ChannelService.REF_PATTERN.matcher(ref).matches()) ref = null;
            events.pageViewed(ch,
                    session == null ? null : sha256(session).substring(0, 32),
                    ref,
                    ChannelService.landingPath(str(body, "landing_path")));
        }
        return ResponseEntity.noContent().build();
    }

    /** Отмечает подписку по коду ссылки установки, один раз. */
    void subscribed(String code) {
        // Unlike resolve(), the code is not lowercased here, so a code in any other case is
        // silently ignored.
        if (code == null || !CODE.matcher(code).matches()) return;
        jdbc.update(
                "UPDATE channel_install_link SET subscribed_at = ? WHERE code = ? AND subscribed_at IS NULL",
                new Timestamp(System.currentTimeMillis()), code);
    }

    /** Отпечаток: хеш IP и основного языка из Accept-Language. */
    static String fingerprint(HttpServletRequest request) {
        String ip = request == null ? null : ClientIpResolver.resolve(request);
        if (ip == null || ip.isBlank()) return null;
        String lang = request.getHeader("Accept-Language");
        String primary = lang == null || lang.isBlank()
                ? "-"
                : lang.split(",")[0].split(";")[0].trim().split("-")[0].toLowerCase(Locale.ROOT);
        // The fixed prefix keeps these hashes apart from other SHA-256 values over the same IP and
        // language.
        return sha256("channel-install|" + ip.trim() + "|" + primary);
    }

    static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static String newCode() {
        char[] out = new char[12];
        for (int i = 0; i < out.length; i++) out[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        return new String(out);
    }

    private ChannelRoom publicChannel(String handle) {
        if (handle == null) return null;
        // Handles are matched trimmed and lowercased, and only broadcast channels with public
        // preview are returned; anything else makes callers answer 404.
        return channels.findByHandle(handle.trim().toLowerCase(Locale.ROOT))
                .filter(ChannelRoom::isBroadcast)
                .filter(ChannelRoom::isPublicPreview)
                .orElse(null);
    }

    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Map.of("error", "Not found", "code", "ERR_INSTALL_LINK_NOT_FOUND"));
    }

    private static String str(Map<String, Object> body, String key) {
        // Non-string values and strings that are blank after trimming both come back as null.
        if (body != null && body.get(key) instanceof String s) {
            String t = s.trim();
            return t.isEmpty() ? null : t;
        }
        return null;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}
