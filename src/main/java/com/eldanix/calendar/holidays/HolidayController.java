package com.eldanix.calendar.holidays;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code GET /v1/calendar/holidays}, available to any authenticated user.
 */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/calendar/holidays")
public class HolidayController {

    /** Largest allowed span of a single request, in days. */
    private static final long MAX_DAYS = 400;

    private final HolidayCalendar calendar;

    /**
     * The NODE default - computed once, at bean construction, not per request.
     *
     * <p>Priority: {@code calendar.holidays.default-country} (explicit wins) -> the node
     * region ({@code layers.region} = RU) -> top-level domain of the app URL -> {@code null}.
     */
    private final String nodeDefault;

    public HolidayController(HolidayCalendar calendar,
                             @Value("${calendar.holidays.default-country:${CALENDAR_HOLIDAYS_DEFAULT_COUNTRY:}}") String explicit,
                             @Value("${layers.region:}") String region,
                             @Value("${frontend.app-url:${app.redirect-url:}}") String appUrl) {
        this.calendar = calendar;
        // Only loaded codes count as available, so with an empty calendar an explicit code is
        // ignored.
        this.nodeDefault = nodeDefault(explicit, region, appUrl, calendar.countries().stream()
                .map(HolidayCalendar.Country::code).toList());
    }

    /**
     * Decides the node default over the values it is handed.
     *
     * <p>Only an explicit, carried code may come first; an unknown explicit code falls through
     * to the guesses instead of giving up.
     */
    static String nodeDefault(String explicit, String region, String appUrl,
                              Collection<String> available) {
        String chosen = explicit == null ? "" : explicit.trim().toUpperCase(Locale.ROOT);
        if (!chosen.isEmpty() && available.contains(chosen)) {
            return chosen;
        }
        String node = region == null ? "" : region.trim().toUpperCase(Locale.ROOT);
        // Region RU wins even when RU is not in the data, unlike the domain rule below.
        if ("RU".equals(node)) {
            return "RU";
        }
        // A Russian top-level domain on the app URL implies RU.
        String host = hostOf(appUrl);
        // The host is compared lower-cased, in the ASCII and the Unicode spelling of the domain.
        if (host != null && (host.endsWith(".ru") || host.endsWith(".xn--p1ai")
                || host.endsWith(".рф")) && available.contains("RU")) {
            return "RU";
        }
        return null;
    }

    private static String hostOf(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            // A URL with no scheme such as "app.example.ru" has no host here, so it gives no
            // guess.
            URI uri = URI.create(url.trim());
            String host = uri.getHost();
            // A non-ASCII host leaves getHost() empty, so it is taken from the authority instead.
            if (host == null && uri.getAuthority() != null) {
                host = uri.getAuthority().replaceFirst("^.*@", "").replaceFirst(":\\d*$", "");
            }
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** The full list of countries, plus the node's own default. */
    public record Countries(String nodeDefault, List<HolidayCalendar.Country> available) {
    }

    @GetMapping("/countries")
    public Countries countries() {
        // nodeDefault is null when no rule matched.
        return new Countries(nodeDefault, calendar.countries());
    }

    /**
     * {@code from}/{@code to} are required; the range may span at most {@link #MAX_DAYS} days.
     */
    @GetMapping
    public ResponseEntity<List<HolidayCalendar.Day>> days(@RequestParam String country,
                                                          @RequestParam LocalDate from,
                                                          @RequestParam LocalDate to) {
        // from equal to to counts as 0 days, so the widest accepted request returns 401 calendar
        // days.
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > MAX_DAYS) {
            return ResponseEntity.badRequest().build();
        }
        // The data is loaded once per process, so 12 hours of client reuse cannot miss an
        // in-process change.
        return ResponseEntity.ok()
                // Private: a shared cache must not store the response.
                .cacheControl(CacheControl.maxAge(Duration.ofHours(12))
                        .cachePrivate())
                .body(calendar.between(country, from, to));
    }
}
