package com.eldanix.booking;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The owner-side booking funnel.
 *
 * <p>Emits two server-side telemetry events into {@link ProductAnalyticsService}, dimensioned by
 * {@code workspaceId}:
 * <ul>
 *   <li>{@code booking_page_view} — the owner's public booking page was viewed;</li>
 *   <li>{@code booking_created} — a visitor completed a booking on the page.</li>
 * </ul>
 */
@Service
@Profile("server")
public class BookingPageAnalytics {

    private final ProductAnalyticsService analytics;

    public BookingPageAnalytics(ProductAnalyticsService analytics) {
        this.analytics = analytics;
    }

    /** The owner's public share link was viewed. No-op when the page is null. */
    public void pageViewed(BookingPage page) {
        emit(page, "booking_page_view");
    }

    /** A visitor completed a booking on this page. No-op when the page is null. */
    public void bookingCreated(BookingPage page) {
        emit(page, "booking_created");
    }

    /**
     * Shared by both events; only the type string differs. A null page sends nothing.
     */
    private void emit(BookingPage page, String type) {
        if (page == null) {
            return;
        }
        TelemetryEventDTO event = new TelemetryEventDTO();
        event.setType(type);
        event.setTsMs(System.currentTimeMillis());
        event.setServer(true);
        // Map.of rejects null values, so the page must have a workspace id and a location type
        // set, or this throws.
        event.setData(Map.of(
                "workspaceId", page.getWorkspaceId().toString(),
                "kind", "booking",
                "location_type", page.getLocationType()
        ));
        UUID owner = page.getOwnerUserId();
        // The event is attributed to the page owner, not the visitor, even for booking_created.
        analytics.recordTelemetryEvents(owner, null, null, List.of(event));
    }
}
