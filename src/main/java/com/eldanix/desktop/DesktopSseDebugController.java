/*
 * Serves a GET endpoint that returns the recent server-sent events DesktopSyncPushClient has
 * recorded for a given server URL, with limit defaulting to 200.
 */
package com.eldanix.desktop;

import com.eldanix.desktop.sync.DesktopSyncPushClient;

import java.util.List;

import org.springframework.context.annotation.Profile;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux/sse")
public class DesktopSseDebugController {

    private final DesktopSyncPushClient pushClient;

    public DesktopSseDebugController(DesktopSyncPushClient pushClient) {
        this.pushClient = pushClient;
    }

    @GetMapping("/events")
    public List<DesktopSyncPushClient.SseDebugEvent> events(
            @RequestParam("serverUrl") String serverUrl,
            @RequestParam(value = "limit", required = false, defaultValue = "200") int limit
    ) {
        // Both parameters pass through unchanged, so zero, negative or oversized limits are left
        // to getRecentEvents; Spring rejects a missing serverUrl or a non-numeric limit with 400.
        return pushClient.getRecentEvents(serverUrl, limit);
    }
}
