package com.eldanix.controller;

import com.eldanix.livekit.SpeakingIntervalStore;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receives the per-speaker speaking intervals a client's LiveKit session captured
 * and stores them for speaker attribution (see {@link SpeakingIntervalStore}).
 *
 * <p>Not registered in the desktop profile.
 *
 * <p>Intervals are accepted only for rooms the caller can access and only while
 * the room holds an active recording.
 */
@RestController
@Profile("!desktop")
public class SpeakingIntervalController {

    /** Upper bound on intervals per request. */
    static final int MAX_INTERVALS = 200;

    /** Longest accepted single interval. */
    static final Duration MAX_LENGTH = Duration.ofMinutes(11);

    /** Oldest accepted interval start, relative to now. */
    static final Duration MAX_AGE = Duration.ofHours(1);

    /** Tolerated device clock skew for "ended in the future". */
    static final Duration CLOCK_SKEW = Duration.ofMinutes(1);

    private final LiveKitService liveKitService;
    private final SpeakingIntervalStore store;

    public SpeakingIntervalController(LiveKitService liveKitService, SpeakingIntervalStore store) {
        this.liveKitService = liveKitService;
        this.store = store;
    }

    /** One stretch of speech by a LiveKit participant {@code identity}; timestamps
     *  are epoch milliseconds. */
    public record IntervalDto(String identity, Long startedAt, Long endedAt) {}

    public record Report(List<IntervalDto> intervals) {}

    @PostMapping("/v1/livekit/rooms/{roomId}/speaking")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> report(@PathVariable UUID roomId,
                                    @RequestBody(required = false) Report body,
                                    @CurrentUser UserPrincipal user) {
        // An empty report answers saved 0 without checking room access.
        if (body == null || body.intervals() == null || body.intervals().isEmpty()) {
            return ResponseEntity.ok(Map.of("saved", 0));
        }
        // An oversized report is rejected whole rather than truncated to 200.
        if (body.intervals().size() > MAX_INTERVALS) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Too many intervals", "ERR_BAD_REQUEST"));
        }
        // 404 so room existence is not revealed.
        if (!liveKitService.canAccessRoom(user.getId(), roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not found", "ROOM_NOT_FOUND"));
        }
        // Only during an active recording; otherwise nothing is saved.
        if (!liveKitService.hasActiveRecording(roomId)) {
            return ResponseEntity.ok(Map.of("saved", 0));
        }
        // A single "now" is shared by every interval and the store call, so all the checks use the
        // same reference time.
        Instant now = Instant.now();
        List<SpeakingIntervalStore.Interval> valid = new ArrayList<>();
        for (IntervalDto i : body.intervals()) {
            SpeakingIntervalStore.Interval interval = validate(i, now);
            if (interval != null) valid.add(interval);
        }
        // The returned count is whatever the store reports, which need not equal the number of
        // valid intervals.
        int saved = store.save(roomId, user.getId(), valid, now);
        return ResponseEntity.ok(Map.of("saved", saved));
    }

    /** A valid interval as the store wants it, or null when it cannot describe real
     *  speech (missing fields, inverted or oversized range, or not in the present). */
    static SpeakingIntervalStore.Interval validate(IntervalDto i, Instant now) {
        if (i == null || i.identity() == null || i.startedAt() == null || i.endedAt() == null) return null;
        String identity = i.identity().trim();
        // The identity is trimmed first, then must be 1 to 128 characters.
        if (identity.isEmpty() || identity.length() > 128) return null;
        Instant start = Instant.ofEpochMilli(i.startedAt());
        Instant end = Instant.ofEpochMilli(i.endedAt());
        // Zero-length and inverted intervals are rejected.
        if (!end.isAfter(start)) return null;
        // Exactly 11 minutes is accepted. A start of 10:00:00 with an end of 10:11:00.001 is
        // rejected.
        if (Duration.between(start, end).compareTo(MAX_LENGTH) > 0) return null;
        // An end up to one minute past now is tolerated.
        if (end.isAfter(now.plus(CLOCK_SKEW))) return null;
        // With now at 12:00, a start at 11:00 exactly passes and 10:59:59.999 fails.
        if (start.isBefore(now.minus(MAX_AGE))) return null;
        return new SpeakingIntervalStore.Interval(identity, start, end);
    }
}
