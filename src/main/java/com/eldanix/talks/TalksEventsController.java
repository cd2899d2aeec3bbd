package com.eldanix.talks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Cross-node Talks event stream. One open connection, and a client sees `talks_*` events addressed
 * to it no matter which api node produced them.
 *
 * <p>Under the `desktop` profile the class is not loaded and the endpoint does not exist.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: cross-node talks_* event stream")
public class TalksEventsController {

    /** Version sent in `talks_hello`. */
    static final int VERSION = 1;

    /** Server-side lifetime of one stream: one hour. */
    private static final long SSE_TIMEOUT_MS = 60L * 60L * 1000L;

    private final TalksStreamHub hub;
    private final LiveKitService liveKitService;
    private final AccessManager accessManager;
    private final ObjectMapper objectMapper;

    public TalksEventsController(
        TalksStreamHub hub,
        LiveKitService liveKitService,
        AccessManager accessManager,
        ObjectMapper objectMapper
    ) {
        this.hub = hub;
        this.liveKitService = liveKitService;
        this.accessManager = accessManager;
        this.objectMapper = objectMapper;
        // the hub checks room access through this gate and never holds the service itself
        hub.setRoomGate(liveKitService::canAccessRoom);
    }

    @GetMapping(value = "/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "SSE of talks_* events from every api node, resumable by Last-Event-ID")
    public SseEmitter stream(
        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
        @RequestParam(value = "workspaceId", required = false) UUID workspaceId,
        @RequestParam(value = "lastEventId", required = false) String lastEventIdParam,
        @RequestHeader(value = "Last-Event-ID", required = false) String lastEventIdHeader,
        HttpServletResponse response
    ) throws IOException {
        // Each rejection writes a JSON error and returns null, so no stream is opened and none of
        // the SSE headers below have been set.
        if (!liveKitService.isConfigured()) {
            writeError(
                response,
                HttpStatus.SERVICE_UNAVAILABLE,
                "LiveKit is not configured",
                "LIVEKIT_DISABLED"
            );
            return null;
        }
        UUID me = currentUser.getId();
        // A request without workspaceId skips the workspace check. With one, the caller needs VIEW
        // on it or gets 403.
        if (workspaceId != null && !accessManager.hasPermission(me.toString(), workspaceId, AccessRight.VIEW)) {
            writeError(response, HttpStatus.FORBIDDEN, "No access to workspace", "ERR_FORBIDDEN");
            return null;
        }

        // the header wins over the query parameter
        String lastEventId =
            lastEventIdHeader != null && !lastEventIdHeader.isBlank() ? lastEventIdHeader.trim() : lastEventIdParam;

        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-transform");
        // nginx buffers a proxied response and an event would sit in it until the buffer filled
        response.setHeader("X-Accel-Buffering", "no");

        // After an hour the emitter times out and the hub listener is dropped. A browser
        // EventSource then reconnects on its own, sending the last id it saw as Last-Event-ID.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        EmitterListener listener = new EmitterListener(me, workspaceId, emitter, objectMapper);

        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("version", VERSION);
        // The channel field reports whether the hub's cross-node channel was up at connect time;
        // it is not resent if that later changes.
        hello.put("channel", hub.isChannelUp() ? "cluster" : "node");
        // Sent before subscribe, so hello is always the first event, ahead of any replayed
        // history. It has no id and so does not move the client's resume point.
        listener.sendRaw("talks_hello", hello);

        TalksStreamHub.Subscribed sub = hub.subscribe(listener, lastEventId);
        if (!sub.resumed()) {
            // out of history: tell the client to resync before it trusts the delta stream
            listener.sendRaw("talks_resync", Map.of());
        }

        // Without these callbacks a closed, timed-out or broken stream would stay subscribed in
        // the hub.
        Runnable drop = () -> hub.unsubscribe(sub.key());
        emitter.onCompletion(drop);
        emitter.onTimeout(drop);
        emitter.onError(e -> drop.run());

        return emitter;
    }

    /**
     * Every idle proxy kills a stream it has not seen a byte on. There is no domain payload — a
     * comment is enough.
     */
    @Scheduled(fixedDelayString = "${talks.stream.heartbeat-ms:15000}")
    public void heartbeat() {
        // Only an EmitterListener is pinged; any other listener type answers true. An
        // EmitterListener answers false when the ping could not be written.
        hub.forEachListener(l -> !(l instanceof EmitterListener el) || el.ping());
    }

    /** Adapts an {@link SseEmitter} to the transport-agnostic {@link TalksStreamHub.Listener} */
    static final class EmitterListener implements TalksStreamHub.Listener {

        private final UUID userId;
        private final UUID workspaceId;
        private final SseEmitter emitter;
        private final ObjectMapper objectMapper;

        EmitterListener(UUID userId, UUID workspaceId, SseEmitter emitter, ObjectMapper objectMapper) {
            this.userId = userId;
            this.workspaceId = workspaceId;
            this.emitter = emitter;
            this.objectMapper = objectMapper;
        }

        @Override
        public UUID userId() {
            return userId;
        }

        @Override
        public UUID workspaceId() {
            return workspaceId;
        }

        @Override
        public boolean send(TalksStreamHub.StreamEvent e) {
            try {
                // Null data goes out as {}, so every event body parses as a JSON object.
                String json = objectMapper.writeValueAsString(e.data() != null ? e.data() : Map.of());
                // SseEmitter is not thread-safe and the heartbeat writes from the scheduler thread
                synchronized (emitter) {
                    // The hub's event id becomes the SSE id, which the client sends back as
                    // Last-Event-ID to resume.
                    emitter.send(SseEmitter.event().id(e.id()).name(e.name()).data(json, MediaType.TEXT_PLAIN));
                }
                return true;
            } catch (Exception ex) {
                // the connection is gone
                return false;
            }
        }

        boolean sendRaw(String name, Map<String, Object> data) {
            try {
                String json = objectMapper.writeValueAsString(data);
                synchronized (emitter) {
                    // These control events carry no id, so they never change where the client
                    // resumes.
                    emitter.send(SseEmitter.event().name(name).data(json, MediaType.TEXT_PLAIN));
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        boolean ping() {
            try {
                synchronized (emitter) {
                    // EventSource clients ignore an SSE comment line, so it keeps the connection
                    // busy without firing an event.
                    emitter.send(SseEmitter.event().comment("ping"));
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /** Writes a JSON error straight to the response, before any SSE body is started. */
    private void writeError(HttpServletResponse response, HttpStatus status, String msg, String code) throws IOException {
        // Status and content type must be set before the writer is used; the flush commits the
        // response.
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(new ApiErrorResponse(false, msg, code)));
        response.getWriter().flush();
    }
}
