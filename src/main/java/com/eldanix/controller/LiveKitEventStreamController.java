/*
 * Opens a server-sent-event stream of LiveKit events, either for one workspace or for the caller
 * personally, and accepts client heartbeats. stream rejects the request when LiveKit is
 * unconfigured or the caller lacks workspace access. In that case it writes a JSON error straight
 * to the servlet response and returns null. Otherwise it picks a resume point, sets streaming
 * headers and registers the emitter with the event bus along with the client id and client kind.
 * heartbeat passes a client id to the bus and turns its yes/no answer into 200 or 404.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.device.ClientKind;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit")
public class LiveKitEventStreamController {

    /** Max time a single SSE connection is kept open before the client must reconnect. */
    private static final long SSE_TIMEOUT_MS = 60 * 60 * 1000L;

    /** Event types delivered on a user-scoped subscription. */
    private static final Set<String> USER_SCOPED_EVENT_TYPES = Set.of(
        "dm_incoming",
        "dm_call_ringing",
        "dm_call_accepted",
        "dm_call_declined",
        "dm_call_cancelled",
        "dm_call_missed",
        "dm_call_ended",
        "network_dm_message",
        "network_dm_reaction",
        "network_dm_typing",
        "network_dm_read"
    );

    private final LiveKitEventBus eventBus;
    private final LiveKitService liveKitService;
    private final AccessManager accessManager;
    /**
     * Used only by writeError, to serialise the error body by hand.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public LiveKitEventStreamController(LiveKitEventBus eventBus,
                                         LiveKitService liveKitService,
                                         AccessManager accessManager) {
        this.eventBus = eventBus;
        this.liveKitService = liveKitService;
        this.accessManager = accessManager;
    }

    @GetMapping({"/events", "/sse/events"})
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "SSE stream of LiveKit events scoped to the caller's workspace membership")
    public SseEmitter stream(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceId,
            @RequestParam(value = "since", required = false) Long since,
            @RequestParam(value = "clientId", required = false) String clientId,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventIdHeader,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // The method returns an SseEmitter, so errors are written directly to the response, and
        // null tells Spring there is nothing further to handle.
        if (!liveKitService.isConfigured()) {
            writeError(response, HttpStatus.SERVICE_UNAVAILABLE, "LiveKit is not configured", "LIVEKIT_DISABLED");
            return null;
        }

        UUID userId = currentUser.getId();

        // "Personal" mode: workspaceId == caller's own userId. Delivers personal
        // (per-user) events such as DM messages and calls.
        boolean userScopedSubscription = workspaceId.equals(userId);
        // Personal mode skips the permission check entirely. Any other workspace id requires VIEW
        // access for the caller.
        if (!userScopedSubscription
            && !accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            writeError(response, HttpStatus.FORBIDDEN, "No access to workspace", "ERR403");
            return null;
        }

        // A Last-Event-ID header from a reconnecting browser overrides since. Example: since=100
        // with header "120" resumes from 120. A header of "x" keeps 100. With neither, resumeFrom
        // stays null.
        Long resumeFrom = since;
        if (lastEventIdHeader != null && !lastEventIdHeader.isBlank()) {
            try {
                resumeFrom = Long.parseLong(lastEventIdHeader.trim());
            } catch (NumberFormatException ignored) {
                // fall through with existing "since"
            }
        }

        // These headers stop caching and transformation, and ask reverse proxies that honour
        // X-Accel-Buffering to pass events through unbuffered.
        response.setHeader("Cache-Control", "no-cache, no-transform");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);

        // Each connection expires after one hour. The client then reconnects and can resume by
        // sending Last-Event-ID.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);

        // The user id is passed as both the scope and the subscriber, and only the listed personal
        // event types are requested.
        if (userScopedSubscription) {
            // Subscribe with the user's id as the scope, restricted to the user-scoped event types.
            eventBus.subscribe(
                userId,
                userId,
                resumeFrom,
                emitter,
                USER_SCOPED_EVENT_TYPES,
                clientId,
                ClientKind.fromRequest(request)
            );
        } else {
            // Passes no type filter for workspace subscriptions.
            eventBus.subscribe(workspaceId, userId, resumeFrom, emitter, null, clientId, ClientKind.fromRequest(request));
        }

        return emitter;
    }

    @PostMapping("/sse/heartbeat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Client heartbeat for SSE subscription")
    public ResponseEntity<Object> heartbeat(@RequestParam String clientId) {
        // The bus's false result is reported as 404, with an ok flag in the body.
        boolean ok = eventBus.recordClientHeartbeat(clientId);
        if (!ok) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("ok", false));
        }
        return ResponseEntity.ok(Map.of("ok", true));
    }

    /**
     * Sets the status and JSON content type before writing. The flush commits the response, so the
     * status can no longer change afterwards.
     */
    private void writeError(HttpServletResponse response, HttpStatus status, String msg, String code) throws IOException {
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(new ApiErrorResponse(false, msg, code)));
        response.getWriter().flush();
    }
}
