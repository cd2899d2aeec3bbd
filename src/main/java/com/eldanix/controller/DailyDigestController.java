/*
 * Stores and serves one daily-digest schedule per caller, keyed by the user id from the
 * authenticated principal. GET returns the stored preference or an all-off placeholder. PUT checks
 * the time and then the zone, then creates or overwrites the record. DELETE only clears the flag
 * on a record that already exists.
 */
package com.eldanix.controller;

import com.eldanix.model.DailyDigestPreference;
import com.eldanix.repository.DailyDigestPreferenceRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code GET / PUT / DELETE /v1/me/digest} — when this person wants their
 * daily digest, if at all.
 *
 * <p>Keyed by the caller's own id from the token — there is no way to read or
 * set someone else's schedule through this controller.</p>
 */
@RestController
@RequestMapping("/v1/me/digest")
@Profile("!desktop")
public class DailyDigestController {

    private final DailyDigestPreferenceRepository repository;

    public DailyDigestController(DailyDigestPreferenceRepository repository) {
        this.repository = repository;
    }

    /** @param localTime {@code "HH:mm"} in {@code zoneId}; {@code null}/blank is rejected. */
    public record DigestSettings(String localTime, String zoneId, Boolean enabled) {}

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "When this person wants their daily digest, if at all")
    public ResponseEntity<Map<String, Object>> read(@CurrentUser UserPrincipal currentUser) {
        // A caller with no stored record gets 200 with enabled false and null time and zone, not
        // 404. That placeholder has no lastSentOn key, unlike toPayload.
        return ResponseEntity.ok(repository.findById(currentUser.getId())
                .map(DailyDigestController::toPayload)
                .orElseGet(() -> {
                    // LinkedHashMap is used here because Map.of rejects null values; it also keeps
                    // the keys in insertion order.
                    Map<String, Object> empty = new LinkedHashMap<>();
                    empty.put("enabled", false);
                    empty.put("localTime", null);
                    empty.put("zoneId", null);
                    return empty;
                }));
    }

    @PutMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Choose the hour, or turn the digest off")
    public ResponseEntity<Object> update(@RequestBody DigestSettings settings,
                                         @CurrentUser UserPrincipal currentUser) {
        // The time is checked before the zone, so a body with both invalid reports only
        // DIGEST_TIME_INVALID.
        LocalTime time = parseTime(settings.localTime());
        if (time == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "DIGEST_TIME_INVALID",
                    "message", "localTime must be HH:mm"));
        }
        // Unlike the time, a missing zone is not an error here; only an id that ZoneId.of cannot
        // resolve comes back null.
        ZoneId zone = parseZone(settings.zoneId());
        if (zone == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "DIGEST_ZONE_INVALID",
                    "message", "zoneId is not a known zone"));
        }

        // Reusing the caller's record makes PUT overwrite rather than duplicate it; a new record
        // gets its key from setUserId below.
        DailyDigestPreference preference = repository.findById(currentUser.getId())
                .orElseGet(DailyDigestPreference::new);
        preference.setUserId(currentUser.getId());
        // Re-formatting the parsed time means the stored value is always zero-padded HH:mm. For
        // example, "07:30:45" parses and is stored as "07:30", with the seconds dropped.
        preference.setLocalTime(String.format("%02d:%02d", time.getHour(), time.getMinute()));
        preference.setZoneId(zone.getId());
        // A missing flag defaults to on.
        preference.setEnabled(settings.enabled() == null || settings.enabled());
        preference.setUpdatedAt(new Date());
        // Reset the send marker for the new schedule.
        preference.setLastSentOn(null);

        return ResponseEntity.ok(toPayload(repository.save(preference)));
    }

    @DeleteMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Stop the daily digest")
    public ResponseEntity<Void> disable(@CurrentUser UserPrincipal currentUser) {
        // With no stored record, nothing is created and the reply is still 204. Time and zone stay
        // stored, so a later GET shows them with enabled false.
        repository.findById(currentUser.getId()).ifPresent(preference -> {
            preference.setEnabled(false);
            preference.setUpdatedAt(new Date());
            repository.save(preference);
        });
        return ResponseEntity.noContent().build();
    }

    /**
     * Builds the body for both read and update, with keys in the order enabled, localTime, zoneId,
     * lastSentOn. LinkedHashMap accepts the null lastSentOn that update leaves behind.
     */
    private static Map<String, Object> toPayload(DailyDigestPreference preference) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("enabled", preference.isEnabled());
        payload.put("localTime", preference.getLocalTime());
        payload.put("zoneId", preference.getZoneId());
        payload.put("lastSentOn", preference.getLastSentOn());
        return payload;
    }

    /**
     * Accepts ISO local times through LocalTime.parse after trimming, such as "09:00" or
     * "09:00:30". Null, blank or unparseable input returns null, which update turns into a 400.
     */
    private static LocalTime parseTime(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return LocalTime.parse(value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A blank zone falls back to the server's own, which is then stored explicitly. */
    private static ZoneId parseZone(String value) {
        if (value == null || value.isBlank()) return ZoneId.systemDefault();
        try {
            // Accepts region ids such as "Europe/Paris" and offsets such as "+02:00". Any
            // exception from ZoneId.of, not only a parse error, becomes null and so
            // DIGEST_ZONE_INVALID.
            return ZoneId.of(value.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
