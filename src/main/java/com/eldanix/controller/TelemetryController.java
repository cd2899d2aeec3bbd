/*
 * Accepts telemetry from the signed-in user, turns the request body into a list of
 * TelemetryEventDTOs and stores them through TelemetryService. It then forwards the same list to
 * product analytics and, when the bean exists, to the team first-week service. An exception from
 * the primary store propagates, while exceptions from the two forwards are swallowed. Two read
 * endpoints return recent events for the current user or for a video.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.TelemetryService;
import com.eldanix.teamfirstweek.TeamFirstWeekService;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/telemetry")
public class TelemetryController {

    private final TelemetryService telemetry;
    private final ProductAnalyticsService productAnalytics;
    private final ObjectMapper mapper;
    /**
     * Wrapped in an ObjectProvider so the controller can be built when no TeamFirstWeekService
     * bean exists. The field is itself null when the three-argument constructor is used.
     */
    private final ObjectProvider<TeamFirstWeekService> teamFirstWeek;

    @Autowired
    public TelemetryController(TelemetryService telemetry,
                               ProductAnalyticsService productAnalytics,
                               ObjectMapper mapper,
                               ObjectProvider<TeamFirstWeekService> teamFirstWeek) {
        this.telemetry = telemetry;
        this.productAnalytics = productAnalytics;
        this.mapper = mapper;
        this.teamFirstWeek = teamFirstWeek;
    }

    /** Constructor without the team first-week service. */
    TelemetryController(TelemetryService telemetry, ProductAnalyticsService productAnalytics, ObjectMapper mapper) {
        // Passes null for the provider, and ingest checks for that null before use.
        this(telemetry, productAnalytics, mapper, null);
    }

    @PostMapping("/events")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Ingest telemetry events", description = "Accepts a single event object or an array of events.")
    public ResponseEntity<?> ingest(@RequestBody(required = false) Object payload,
                                    @CurrentUser UserPrincipal user,
                                    @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                    @RequestHeader(value = "X-Session-Id", required = false) String sessionId) {
        // The user is dereferenced without a null check, relying on the isAuthenticated() guard
        // above.
        UUID userId = user.getId();
        List<TelemetryEventDTO> events = new ArrayList<>();
        // A JSON array arrives as a Collection, and each element is converted on its own. Anything
        // else, including a missing body (null), goes through the single-object path.
        if (payload instanceof Collection<?> items) {
            for (Object item : items) addTelemetryEvent(events, item);
        } else {
            addTelemetryEvent(events, payload);
        }
        // Called even when the list is empty. An exception here fails the request before either
        // forward runs.
        telemetry.recordMany(userId, deviceId, sessionId, events);
        // Also forward the batch to product analytics. Best effort — must never fail the ingest call.
        try {
            productAnalytics.recordTelemetryEvents(userId, deviceId, sessionId, events);
        } catch (Exception ignore) {
        }
        // Feed each event to the team-first-week service when available; best effort,
        // never fail the ingest call.
        TeamFirstWeekService firstWeek = teamFirstWeek == null ? null : teamFirstWeek.getIfAvailable();
        if (firstWeek != null) {
            for (TelemetryEventDTO event : events) {
                try {
                    // Each event has its own try and its own Instant.now(), so one failing event
                    // does not stop the rest.
                    firstWeek.record(userId, event.getType(), event.getData(), Instant.now());
                } catch (RuntimeException ignore) {
                }
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("ok", true);
        // Counts only the events that converted. For example, a body of two objects and one string
        // gives received 2.
        res.put("received", events.size());
        return ResponseEntity.ok(res);
    }

    private void addTelemetryEvent(List<TelemetryEventDTO> events, Object payload) {
        // Only JSON objects, which Jackson deserialises as Map, are kept. Strings, numbers, nested
        // arrays and objects that fail conversion are dropped without error.
        if (!(payload instanceof Map)) return;
        try {
            events.add(mapper.convertValue(payload, TelemetryEventDTO.class));
        } catch (Exception ignore) {
        }
    }

    @GetMapping("/recent")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Recent telemetry (debug)", description = "Returns last N events for current user (newest first).")
    public ResponseEntity<?> recent(@CurrentUser UserPrincipal user,
                                    @RequestParam(name = "limit", defaultValue = "200") int limit) {
        // limit goes to the service unchanged, with 200 when it is absent.
        return ResponseEntity.ok(telemetry.recentForUser(user.getId(), limit));
    }

    @GetMapping("/by-video/{videoId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Telemetry by video (debug)", description = "Returns last N events for given videoId (newest first).")
    public ResponseEntity<?> byVideo(@PathVariable UUID videoId,
                                     @RequestParam(name = "limit", defaultValue = "200") int limit) {
        // Unlike recent, the caller's identity is not passed on; only the video id and limit reach
        // the service.
        return ResponseEntity.ok(telemetry.recentForVideo(videoId, limit));
    }
}
