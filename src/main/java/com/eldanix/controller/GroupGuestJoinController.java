/*
 * Serves the public, slug-addressed entry to a group's live call: a preview, asking to join
 * through a moderator lobby, polling or cancelling that request, and posting chat as a guest. Each
 * handler parses its path, body or query values, delegates to LiveKitService and shapes the reply.
 * Preview, join and chat first check a per-IP rate limit keyed by action. Service failures arrive
 * as RuntimeExceptions whose message is a code, which mapPublicError turns into 404 or 403 or
 * rethrows. A join request is later addressed by its requestId together with the guest's
 * sessionId.
 */
package com.eldanix.controller;

import com.eldanix.config.RateLimiter;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is registered only when the desktop profile is not active, so these public endpoints do
 * not exist in desktop builds.
 */
@RestController
@RequestMapping("/v1/livekit/public/groups")
@Profile("!desktop")
@Tag(name = "LiveKit Guest Join", description = "Guest entry to a group's live call via slug")
public class GroupGuestJoinController {

    /**
     * Counted in Java chars; a longer guest message is cut to this length rather than rejected.
     */
    private static final int MAX_GUEST_MESSAGE_CHARS = 4000;

    private final LiveKitService liveKitService;
    private final RateLimiter rateLimiter;
    private final ConnectMetrics connectMetrics;

    public GroupGuestJoinController(LiveKitService liveKitService,
                                     RateLimiter rateLimiter,
                                     ConnectMetrics connectMetrics) {
        this.liveKitService = liveKitService;
        this.rateLimiter = rateLimiter;
        this.connectMetrics = connectMetrics;
    }

    /**
     * Public preview of a live call by its share slug, built from the current
     * live participant counts. Does not require auth.
     */
    @GetMapping(value = "/{slug}/preview", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Public preview of a group's live call (auth-optional)")
    public ResponseEntity<Object> preview(@PathVariable String slug,
                                           HttpServletRequest request) {
        // Preview uses its own key, lk6:preview:<ip>, so it is counted apart from join and chat
        // traffic from the same address.
        if (rateLimiter.isRateLimited(rateKey("preview", request))) {
            return rateLimitedResponse();
        }
        try {
            // Current live counts are fetched here and handed to the service so the preview
            // reflects who is in the call right now.
            Map<String, Integer> liveCounts = liveKitService.getLiveParticipantCounts();
            Map<String, Object> dto = liveKitService.previewGuestCallBySlug(slug, liveCounts);
            return ResponseEntity.ok(dto);
        } catch (RuntimeException e) {
            // Only known error codes become 404 or 403; any other runtime failure propagates out
            // of the handler.
            return mapPublicError(e);
        }
    }

    @PostMapping(value = "/{slug}/join-requests",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Ask to join the call — parks a row in the moderator lobby")
    public ResponseEntity<Object> requestJoin(@PathVariable String slug,
                                               @RequestBody Map<String, Object> body,
                                               @AuthenticationPrincipal UserPrincipal currentUser,
                                               HttpServletRequest request) {
        // Unlike the other actions, a throttled join also bumps a metrics counter before the 429
        // is returned.
        if (rateLimiter.isRateLimited(rateKey("join", request))) {
            connectMetrics.joinRequestRateLimitedCounter.increment();
            return rateLimitedResponse();
        }

        // displayName is optional and may be null; a non-string JSON value is turned into its text
        // form by asString.
        String displayName = asString(body.get("displayName"));
        String sessionIdStr = asString(body.get("sessionId"));
        // A missing or blank sessionId is rejected before parsing, so the guest gets a specific
        // message instead of the UUID-format one.
        if (sessionIdStr == null || sessionIdStr.isBlank()) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "sessionId is required", "ERR_BAD_REQUEST"));
        }
        UUID sessionId;
        try {
            sessionId = UUID.fromString(sessionIdStr);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "sessionId must be a UUID", "ERR_BAD_REQUEST"));
        }
        // Anonymous callers have no principal, so the request is created with a null user id;
        // signed-in callers have theirs attached.
        UUID requesterUserId = currentUser != null ? currentUser.getId() : null;
        try {
            ChannelJoinRequest req = liveKitService.createJoinRequest(
                    slug, sessionId, displayName, requesterUserId);
            // The reply carries a call token only once the request is accepted, so a fresh request
            // returns just its id, status and sessionId.
            return ResponseEntity.ok(joinRequestPublicDto(req));
        } catch (RuntimeException e) {
            return mapPublicError(e);
        }
    }

    @GetMapping(value = "/{slug}/join-requests/{requestId}",
                produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Poll the status of a guest join-request (sessionId-gated)")
    public ResponseEntity<Object> pollStatus(@PathVariable String slug,
                                              @PathVariable UUID requestId,
                                              @RequestParam("sessionId") UUID sessionId) {
        // No rate-limit check here; Spring converts requestId and sessionId to UUIDs, so a
        // malformed value is refused before this method runs.
        try {
            ChannelJoinRequest req = liveKitService.readJoinRequestStatus(slug, requestId, sessionId);
            return ResponseEntity.ok(joinRequestPublicDto(req));
        } catch (RuntimeException e) {
            return mapPublicError(e);
        }
    }

    @PostMapping(value = "/{slug}/join-requests/{requestId}/cancel",
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Remove the request when a guest leaves the lobby")
    public ResponseEntity<Object> cancel(@PathVariable String slug,
                                          @PathVariable UUID requestId,
                                          @RequestParam("sessionId") UUID sessionId) {
        try {
            ChannelJoinRequest req = liveKitService.cancelJoinRequest(slug, requestId, sessionId);
            return ResponseEntity.ok(joinRequestPublicDto(req));
        } catch (RuntimeException e) {
            return mapPublicError(e);
        }
    }

    /**
     * Persist an anonymous guest's in-call chat message. The body carries
     * {sessionId, requestId, message, clientMessageId?}; messages longer than
     * {@link #MAX_GUEST_MESSAGE_CHARS} are truncated.
     */
    @PostMapping(value = "/{slug}/call-chat/messages",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Persist an anonymous guest's in-call chat message into the call thread")
    public ResponseEntity<Object> sendGuestCallChatMessage(@PathVariable String slug,
                                                           @RequestBody Map<String, Object> body,
                                                           HttpServletRequest request) {
        if (rateLimiter.isRateLimited(rateKey("guest-chat", request))) {
            return rateLimitedResponse();
        }
        String sessionIdStr = asString(body.get("sessionId"));
        String requestIdStr = asString(body.get("requestId"));
        String message = asString(body.get("message"));
        String clientMessageId = asString(body.get("clientMessageId"));

        // Only null is checked here; a blank id reaches UUID.fromString, which throws, and the
        // guest gets the must-be-UUIDs 400 instead.
        if (sessionIdStr == null || requestIdStr == null) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "sessionId and requestId are required", "ERR_BAD_REQUEST"));
        }
        if (message == null || message.isBlank()) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "message is required", "ERR_BAD_REQUEST"));
        }
        // Truncation runs after the blank check, so a 4,500-char message is stored as its first
        // 4,000 chars.
        if (message.length() > MAX_GUEST_MESSAGE_CHARS) {
            message = message.substring(0, MAX_GUEST_MESSAGE_CHARS);
        }
        UUID sessionId;
        UUID requestId;
        // Both ids are parsed in one try, so a bad value in either yields the same 400 reply.
        try {
            sessionId = UUID.fromString(sessionIdStr);
            requestId = UUID.fromString(requestIdStr);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "sessionId/requestId must be UUIDs", "ERR_BAD_REQUEST"));
        }
        try {
            Map<String, Object> dto = liveKitService.saveGuestCallChatMessage(
                    slug, requestId, sessionId, message, clientMessageId);
            return ResponseEntity.ok(dto);
        } catch (RuntimeException e) {
            return mapPublicError(e);
        }
    }

    /**
     * Builds the reply shared by join, poll and cancel; the call token and LiveKit URL are added
     * only for ACCEPTED, so a pending, refused or cancelled guest gets no credentials.
     */
    private Map<String, Object> joinRequestPublicDto(ChannelJoinRequest req) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("requestId", req.getId().toString());
        dto.put("status", req.getStatus().name());
        dto.put("sessionId", req.getRequesterSessionId().toString());
        if (req.getStatus() == JoinRequestStatus.ACCEPTED) {
            dto.put("token", req.getIssuedToken());
            dto.put("livekitUrl", liveKitService.getLivekitPublicUrl());
        }
        return dto;
    }

    private String rateKey(String action, HttpServletRequest request) {
        return "lk6:" + action + ":" + rateLimiter.getClientIp(request);
    }

    private ResponseEntity<Object> rateLimitedResponse() {
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
    }

    /**
     * Matches the exception message exactly; a null or unknown message falls through to the
     * rethrow, which keeps the original exception for handling further up.
     */
    private ResponseEntity<Object> mapPublicError(RuntimeException e) {
        String msg = e.getMessage();
        if ("GROUP_NOT_FOUND".equals(msg) || "REQUEST_NOT_FOUND".equals(msg)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not found", msg));
        }
        if ("GROUP_INACTIVE".equals(msg)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "The call has not started or has ended", "GROUP_INACTIVE"));
        }
        throw e;
    }

    /**
     * Strings pass through as they are, other values via toString (Integer 42 becomes "42"), and
     * null stays null so the required-field checks still see it.
     */
    private static String asString(Object v) {
        return v instanceof String s ? s : (v != null ? v.toString() : null);
    }
}
