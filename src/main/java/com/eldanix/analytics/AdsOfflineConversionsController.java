/*
 * Exposes the offline conversion export as a CSV download. Every GET first checks that a token is
 * configured, then checks Basic auth, then parses the optional since parameter, and only then
 * builds the file.
 */
package com.eldanix.analytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves {@link AdsOfflineConversions} as CSV behind Basic auth with a shared secret. Off by default
 * ({@code layers.ads.conversions.token} empty): the endpoint then answers {@code 404}.
 */
@RestController
@Profile("server")
public class AdsOfflineConversionsController {

    /**
     * Mapped as a GET under an internal prefix and registered only when the server profile is
     * active.
     */
    public static final String PATH = "/v1/internal/ads/offline-conversions.csv";

    private final AdsOfflineConversions conversions;
    private final String token;
    private final Clock clock;

    /**
     * An unset property resolves to the empty string, which leaves the endpoint disabled.
     */
    @Autowired
    public AdsOfflineConversionsController(JdbcTemplate jdbc, @Value("${layers.ads.conversions.token:}") String token) {
        // Uses a UTC system clock for the end of the export window.
        this(new AdsOfflineConversions(jdbc), token, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed clock and a prepared exporter can be passed in directly.
     */
    AdsOfflineConversionsController(AdsOfflineConversions conversions, String token, Clock clock) {
        this.conversions = conversions;
        // Trimming means a token of only whitespace also counts as disabled.
        this.token = token == null ? "" : token.trim();
        this.clock = clock;
    }

    @GetMapping(PATH)
    public ResponseEntity<String> csv(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(value = "since", required = false) String since) {
        // Checked before authentication, so a disabled endpoint answers 404 to every caller, with
        // or without credentials.
        if (token.isEmpty()) return ResponseEntity.notFound().build();
        // The WWW-Authenticate header makes Basic-auth clients prompt for credentials and retry.
        if (!authorized(authorization))
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"ads\"").build();
        // Null, and likewise a blank parameter, lets clampSince use the full seven-day window.
        Instant from = null;
        if (since != null && !since.isBlank()) {
            try {
                // Instant.parse accepts only an ISO instant with a zone, such as a trailing Z; a
                // value older than the window is still clamped later.
                from = Instant.parse(since.trim());
            } catch (DateTimeParseException e) {
                // The 400 body states the expected format.
                return ResponseEntity.badRequest().body("since: ISO-8601, e.g. 2026-10-20T00:00:00Z\n");
            }
        }
        // no-store keeps caches from holding the export.
        return ResponseEntity.ok()
                .contentType(new MediaType("text", "csv", StandardCharsets.UTF_8))
                .cacheControl(CacheControl.noStore())
                .body(conversions.csv(from, clock.instant()));
    }

    /**
     * {@code Basic base64(user[:password])} — any username, the configured token as the password.
     */
    boolean authorized(String header) {
        // Compares the six-character scheme prefix ignoring case, so "basic " is accepted too.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        final String decoded;
        try {
            // Malformed base64 throws IllegalArgumentException, which is treated as a failed
            // login.
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Only the first colon splits, so the password may itself contain colons: "ads:a:b" gives
        // the password "a:b". A value with no colon is taken whole as the password.
        int colon = decoded.indexOf(':');
        String password = colon < 0 ? decoded : decoded.substring(colon + 1);
        // isEqual compares the full byte arrays, so its running time does not depend on where they
        // first differ.
        return MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }
}
