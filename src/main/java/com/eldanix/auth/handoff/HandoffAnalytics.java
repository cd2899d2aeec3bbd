package com.eldanix.auth.handoff;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Server-side analytics events for handoff and app install flows, emitted
 * through {@link ProductAnalyticsService#recordTelemetryEvents}. Callers may
 * pass an anonymous session id to correlate with client-side events.
 */
public class HandoffAnalytics {

    private final ProductAnalyticsService analytics;

    public HandoffAnalytics(ProductAnalyticsService analytics) {
        this.analytics = analytics;
    }

    /**
     * Same as the four-argument form with no session id.
     */
    public void record(UUID userId, String type, Map<String, Object> data) {
        record(userId, type, data, null);
    }

    public void record(UUID userId, String type, Map<String, Object> data, String anonymousSessionId) {
        // Also a no-op when no analytics service is wired in.
        if (analytics == null || userId == null) {
            return; // no signed-in user → nothing to attribute
        }
        try {
            TelemetryEventDTO event = new TelemetryEventDTO();
            long now = System.currentTimeMillis();
            event.setType(type);
            event.setTsMs(now);
            event.setReceivedAtMs(now);
            // Both timestamps come from one server clock reading, and the event is flagged as
            // server-side.
            event.setServer(true);
            event.setSessionId(anonymousSessionId);
            // Null data is sent as an empty map.
            event.setData(data == null ? Map.of() : data);
            analytics.recordTelemetryEvents(userId, null, null, List.of(event));
        } catch (RuntimeException ignored) {
            // Analytics must never break the caller.
        }
    }
}
