/*
 * Reports product analytics to the signed-in caller: a list of the caller's recent raw events, and
 * event summaries over a rolling window either for the caller or for a workspace the caller can
 * view. Both summary endpoints turn the windowHours parameter into a millisecond range through
 * resolveWindow, anchored at the current wall-clock time, and hand that range to the analytics
 * service.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ProductAnalyticsEvent;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ProductAnalyticsService;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/product-analytics")
@RequiredArgsConstructor
public class ProductAnalyticsController {

    private final ProductAnalyticsService analytics;
    private final AccessManager accessManager;
    private final ObjectMapper objectMapper;

    @GetMapping("/recent/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Recent product events for current user",
            description = "Debug endpoint for checking event capture in the persistent product analytics store."
    )
    public ResponseEntity<?> recentMe(
            @CurrentUser UserPrincipal user,
            @RequestParam(name = "limit", defaultValue = "100") int limit
    ) {
        // limit goes to the service unchanged, so any bounds on it, including for zero or negative
        // values, are left to recentForUser.
        List<ProductAnalyticsEvent> rows = analytics.recentForUser(user.getId(), limit);

        List<Map<String, Object>> out = rows.stream().map(e -> {
            // A LinkedHashMap keeps the keys in the order they are put here, which becomes the
            // JSON field order; null getter values stay as null entries.
            Map<String, Object> m = new LinkedHashMap<>();

            m.put("id", e.getId());
            m.put("eventType", e.getEventType());
            m.put("source", e.getSource());
            m.put("workspaceId", e.getWorkspaceId());
            m.put("videoId", e.getVideoId());
            m.put("attachmentId", e.getAttachmentId());
            m.put("sessionId", e.getSessionId());
            m.put("correlationId", e.getCorrelationId());
            m.put("state", e.getState());
            m.put("stage", e.getStage());
            m.put("eventTsMs", e.getEventTsMs());
            m.put("receivedAtMs", e.getReceivedAtMs());
            m.put("serverEvent", e.getServerEvent());

            // The data key has three outcomes: absent when dataJson is null or blank, a nested
            // JSON tree when it parses, and null when it does not, so one malformed row never
            // fails the whole list.
            if (e.getDataJson() != null && !e.getDataJson().isBlank()) {
                try {
                    m.put("data", objectMapper.readTree(e.getDataJson()));
                } catch (Exception ignore) {
                    m.put("data", null);
                }
            }

            return m;
        }).toList();

        return ResponseEntity.ok(out);
    }

    @GetMapping("/summary/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Product analytics summary for current user",
            description = "Returns event totals + distribution by event type/state for a rolling time window."
    )
    public ResponseEntity<?> summaryMe(
            @CurrentUser UserPrincipal user,
            @RequestParam(name = "windowHours", defaultValue = "168") int windowHours
    ) {
        Window w = resolveWindow(windowHours);

        return ResponseEntity.ok(analytics.summaryForUser(user.getId(), w.fromMs(), w.toMs()));
    }

    @GetMapping("/summary/workspace/{workspaceId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Product analytics summary for workspace",
            description = "Returns workspace event totals + distribution by event type/state for a rolling time window."
    )
    public ResponseEntity<?> summaryWorkspace(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID workspaceId,
            @RequestParam(name = "windowHours", defaultValue = "168") int windowHours
    ) {
        // VIEW permission on the workspace is checked before any query, and a refusal returns 403
        // with code ERR403.
        boolean canView = accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.VIEW);

        if (!canView) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Access denied", "ERR403"));
        }

        Window w = resolveWindow(windowHours);

        return ResponseEntity.ok(
                analytics.summaryForWorkspace(workspaceId, w.fromMs(), w.toMs())
        );
    }

    private Window resolveWindow(int windowHours) {
        // Non-positive values fall back to 24 hours and larger ones are capped at 2160 hours (90
        // days): 168 gives a window of 604,800,000 ms, 0 gives 24 hours and 5000 gives 2160 hours.
        int h = windowHours <= 0 ? 24 : Math.min(windowHours, 24 * 90);

        long toMs = System.currentTimeMillis();
        long fromMs = toMs - Duration.ofHours(h).toMillis();

        return new Window(fromMs, toMs);
    }

    /**
     * Epoch milliseconds, with fromMs earlier than toMs by the resolved number of hours.
     */
    private record Window(long fromMs, long toMs) {
    }
}
