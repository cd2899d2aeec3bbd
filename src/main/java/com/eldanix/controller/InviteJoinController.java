/*
 * Serves the HTTP endpoints behind invite links to calls: a lobby status probe, a direct join that
 * returns a token, a request/poll/cancel flow for gated calls, and an organizer-only revoke. The
 * status, join and join-request handlers first check a rate limit keyed by client IP. The join,
 * request and poll handlers then call callEndedFor, which answers 410 for revoked or ended links
 * before any other service work. Domain failures arrive as RuntimeExceptions whose message is a
 * code, and mapInviteError maps known codes to HTTP statuses. joinRequestDto shapes join requests
 * and adds a token and room context only once a request is accepted.
 */
package com.eldanix.controller;

import com.eldanix.config.RateLimiter;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.unfurl.CallLinkPreview;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public join endpoints for LiveKit invite links.
 * <p>
 * Authentication is optional on the guest endpoints; each of the lobby-facing
 * endpoints is rate-limited per client IP.
 */
@RestController
@RequestMapping("/v1/livekit/invites")
@Profile("!desktop")
@Tag(name = "LiveKit Invites", description = "Public join endpoint for LiveKit invite links")
public class InviteJoinController {

    private final LiveKitService liveKitService;
    private final RateLimiter rateLimiter;
    /**
     * Stays null when no CallLinkPreview bean exists; status checks for null before using it.
     */
    private CallLinkPreview callLinkPreview;

    public InviteJoinController(LiveKitService liveKitService, RateLimiter rateLimiter) {
        this.liveKitService = liveKitService;
        this.rateLimiter = rateLimiter;
    }

    /**
     * With required=false the controller starts without a CallLinkPreview bean; the setter is then
     * never called.
     */
    @Autowired(required = false)
    public void setCallLinkPreview(CallLinkPreview callLinkPreview) {
        this.callLinkPreview = callLinkPreview;
    }

    /**
     * Invite link state plus optional organizer/topic for the guest lobby,
     * without minting a token. Organizer/topic are added only while the link is
     * LIVE or WAITING and not revoked for the caller.
     */
    @GetMapping(value = "/{slug}/status", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "State of an invite link for the guest lobby (auth optional)")
    public ResponseEntity<Object> status(@PathVariable String slug,
                                         @AuthenticationPrincipal UserPrincipal currentUser,
                                         HttpServletRequest request) {
        String ip = rateLimiter.getClientIp(request);
        // Each endpoint builds its own rate-limit key from a distinct prefix plus the client IP.
        if (rateLimiter.isRateLimited("lk:invite-status:" + ip)) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
        }
        // Anonymous callers pass a null userId to both the state lookup and the revocation lookup.
        java.util.UUID userId = currentUser != null ? currentUser.getId() : null;
        LiveKitService.InviteLinkState state = liveKitService.inviteLinkState(slug, userId);
        // A null state from the service is treated as NOT_FOUND, so the response always carries a
        // state value.
        if (state == null) state = LiveKitService.InviteLinkState.NOT_FOUND;
        Map<String, Object> body = new LinkedHashMap<>();

        // A revoked link reports as ended, overriding an otherwise live state.
        if (state != LiveKitService.InviteLinkState.NOT_FOUND && liveKitService.inviteRevokedFor(slug, userId)) {
            // Unknown slugs skip the revocation lookup and report "not_found" rather than "ended".
            body.put("state", "ended");
            body.put("reason", "revoked");
            return ResponseEntity.ok(body);
        }

        // The enum name is lowercased with Locale.ROOT, e.g. WAITING becomes "waiting", so the
        // output does not depend on the server's default locale.
        body.put("state", state.name().toLowerCase(Locale.ROOT));
        // Extra lobby details appear only for LIVE or WAITING and only when the preview bean
        // exists; each field is added only when non-null, so clients must treat both as optional.
        if ((state == LiveKitService.InviteLinkState.LIVE || state == LiveKitService.InviteLinkState.WAITING) && callLinkPreview != null) {
            callLinkPreview.lobbyInfo(slug).ifPresent(info -> {
                if (info.organizerName() != null) body.put("organizerName", info.organizerName());
                if (info.topic() != null) body.put("topic", info.topic());
            });
        }
        // LinkedHashMap keeps "state" as the first key in the JSON output.
        return ResponseEntity.ok(body);
    }

    /**
     * Returns a 410 response if the link is revoked for the caller
     * ({@code INVITE_REVOKED}) or the call has ended ({@code CALL_ENDED}),
     * otherwise {@code null}. {@code callerUserId} is null for anonymous callers.
     */
    private ResponseEntity<Object> callEndedFor(String slug, java.util.UUID callerUserId) {
        // Revocation is checked first, so a link that is both revoked and ended reports
        // INVITE_REVOKED.
        if (liveKitService.inviteRevokedFor(slug, callerUserId)) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "The organizer closed this link", "INVITE_REVOKED"));
        }
        // Any state other than ENDED, including NOT_FOUND or null, returns null and the caller
        // carries on; a missing slug is left to the caller's later service call.
        if (liveKitService.inviteLinkState(slug, callerUserId) != LiveKitService.InviteLinkState.ENDED) return null;
        return ResponseEntity.status(HttpStatus.GONE)
                .body(new ApiErrorResponse(false, "The call has ended", "CALL_ENDED"));
    }

    /**
     * Order matters: rate limit, then the ended/revoked check, then room resolution, then the
     * approval gate, and only then token minting.
     */
    @GetMapping(value = "/{slug}/join", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Join a LiveKit invite room via its slug (auth optional)")
    public ResponseEntity<Object> join(@PathVariable String slug,
                                       @RequestParam(value = "name", required = false) String displayName,
                                       @AuthenticationPrincipal UserPrincipal currentUser,
                                       HttpServletRequest request) {
        String ip = rateLimiter.getClientIp(request);
        if (rateLimiter.isRateLimited("lk:invite-join:" + ip)) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
        }
        java.util.UUID userId = currentUser != null ? currentUser.getId() : null;
        // callEndedFor runs outside the try block, so exceptions from its lookups are not
        // translated by mapInviteError.
        ResponseEntity<Object> ended = callEndedFor(slug, userId);
        if (ended != null) return ended;
        try {
            LiveKitRoom room = liveKitService.resolveInvite(slug);
            // Don't mint a token for a gated invite until approved.
            if (liveKitService.inviteNeedsApproval(room, userId)) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false, "Approval required", "APPROVAL_REQUIRED"));
            }
            // The service's token map is returned unchanged as the response body.
            Map<String, Object> tokenResp = liveKitService.issueInviteToken(room, userId, displayName);
            return ResponseEntity.ok(tokenResp);
        } catch (RuntimeException e) {
            // Only recognised codes become responses; anything else is rethrown by mapInviteError.
            return mapInviteError(e);
        }
    }

    /**
     * Ask the host to let you into an invite call. Auth optional.
     * Body {@code {"sessionId": "<uuid>", "displayName": "…"?}}; the
     * {@code sessionId} is required later to poll or cancel the request.
     */
    @PostMapping(value = "/{slug}/join-requests", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Ask the host to let you into an invite call (auth optional)")
    public ResponseEntity<Object> requestJoin(@PathVariable String slug,
                                              @RequestBody Map<String, Object> body,
                                              @AuthenticationPrincipal UserPrincipal currentUser,
                                              HttpServletRequest request) {
        String ip = rateLimiter.getClientIp(request);
        if (rateLimiter.isRateLimited("lk:invite-lobby:" + ip)) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
        }
        // A missing sessionId gives null, String.valueOf turns it into "null", and UUID.fromString
        // rejects it, yielding 400; a numeric value such as 42 fails the same way.
        Object rawSession = body.get("sessionId");
        UUID sessionId;
        try {
            sessionId = UUID.fromString(String.valueOf(rawSession));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "sessionId must be a UUID", "ERR_BAD_REQUEST"));
        }
        Object rawName = body.get("displayName");
        // Any JSON type is stringified, e.g. the number 7 becomes "7"; an absent key stays null.
        String displayName = rawName != null ? rawName.toString() : null;
        java.util.UUID userId = currentUser != null ? currentUser.getId() : null;
        // sessionId is validated before the ended check, so a malformed body gets 400 even for an
        // ended call.
        ResponseEntity<Object> ended = callEndedFor(slug, userId);
        if (ended != null) return ended;
        try {
            ChannelJoinRequest req = liveKitService.createInviteJoinRequest(slug, sessionId, displayName, userId);
            return ResponseEntity.ok(joinRequestDto(req));
        } catch (RuntimeException e) {
            return mapInviteError(e);
        }
    }

    /** Poll an invite-call request. {@code sessionId} is mandatory. */
    @GetMapping(value = "/{slug}/join-requests/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Poll an invite-call join request (sessionId-gated)")
    public ResponseEntity<Object> pollStatus(@PathVariable String slug,
                                             @PathVariable UUID requestId,
                                             @RequestParam("sessionId") UUID sessionId) {
        // Polling has no joiner identity, so the ended/revoked check runs as anonymous.
        ResponseEntity<Object> ended = callEndedFor(slug, null);
        if (ended != null) return ended;
        try {
            // sessionId is a required query parameter, so a missing or non-UUID value is rejected
            // by Spring binding before this method runs.
            ChannelJoinRequest req = liveKitService.readInviteJoinRequestStatus(slug, requestId, sessionId);
            return ResponseEntity.ok(joinRequestDto(req));
        } catch (RuntimeException e) {
            return mapInviteError(e);
        }
    }

    /** Remove the request when a guest backs out in the invite-call lobby. */
    @PostMapping(value = "/{slug}/join-requests/{requestId}/cancel", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Remove the request when a guest leaves the invite lobby")
    public ResponseEntity<Object> cancel(@PathVariable String slug,
                                         @PathVariable UUID requestId,
                                         @RequestParam("sessionId") UUID sessionId) {
        // Cancel has neither a rate limit nor the ended/revoked check, so a guest can still
        // withdraw a request after the call ends.
        try {
            ChannelJoinRequest req = liveKitService.cancelInviteJoinRequest(slug, requestId, sessionId);
            return ResponseEntity.ok(joinRequestDto(req));
        } catch (RuntimeException e) {
            return mapInviteError(e);
        }
    }

    /**
     * Explicitly call off an invite link (organizer only). A later
     * {@code /status} poll surfaces {@code state=ended,reason=revoked}.
     */
    @PostMapping(value = "/{slug}/revoke", produces = MediaType.APPLICATION_JSON_VALUE)
    @org.springframework.security.access.prepost.PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke an invite link (organizer only)")
    public ResponseEntity<Object> revoke(@PathVariable String slug,
                                         @AuthenticationPrincipal UserPrincipal currentUser) {
        // Returns 401 if no UserPrincipal is resolved, even though the method already requires
        // authentication.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Sign in", "ERR_UNAUTHORIZED"));
        }
        try {
            com.eldanix.model.LiveKitRoom room = liveKitService.revokeInvite(slug, currentUser.getId());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("state", "revoked");
            // The revocation timestamp is converted to an Instant and rendered as an ISO-8601 UTC
            // string.
            body.put("revokedAt", room.getInviteRevokedAt().toInstant().toString());
            return ResponseEntity.ok(body);
        } catch (RuntimeException e) {
            // FORBIDDEN is handled here because mapInviteError does not know that code.
            if ("FORBIDDEN".equals(e.getMessage())) {
                // Non-owners get the same 404 as a missing slug.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Not found", "INVITE_NOT_FOUND"));
            }
            return mapInviteError(e);
        }
    }

    /**
     * requestId, status and sessionId are always present; the token, URL and room details are
     * added only for ACCEPTED.
     */
    private Map<String, Object> joinRequestDto(ChannelJoinRequest req) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("requestId", req.getId().toString());
        dto.put("status", req.getStatus().name());
        dto.put("sessionId", req.getRequesterSessionId().toString());
        // Only an ACCEPTED request carries a token.
        if (req.getStatus() == JoinRequestStatus.ACCEPTED) {
            dto.put("token", req.getIssuedToken());
            dto.put("livekitUrl", liveKitService.getLivekitPublicUrl());
            // Room context and publish grant for the admitted guest.
            liveKitService.findRoomById(req.getRoomId()).ifPresent(room -> {
                dto.put("roomId", room.getId().toString());
                dto.put("callMode", room.effectiveCallMode().name());
                dto.put("canPublish", liveKitService.canPublishInRoom(room, req.getRequesterUserId()));
                // A room without a creator produces an explicit null "createdBy" key rather than
                // omitting it.
                dto.put("createdBy", room.getCreatedBy() != null ? room.getCreatedBy().toString() : null);
                dto.put("inviteSlug", room.getInviteSlug());
            });
        }
        return dto;
    }

    /** Translate invite-join domain exceptions to HTTP codes; unknown ones are rethrown. */
    private ResponseEntity<Object> mapInviteError(RuntimeException e) {
        // Codes are matched by exact string equality on the message; a null message matches
        // nothing and is rethrown.
        String msg = e.getMessage();
        // Both not-found codes echo the original message as the error code, so clients can tell a
        // missing invite from a missing request.
        if ("INVITE_NOT_FOUND".equals(msg) || "REQUEST_NOT_FOUND".equals(msg)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not found", msg));
        }
        if ("CALL_ENDED".equals(msg)) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "The call has ended", "CALL_ENDED"));
        }
        if ("INVITE_EXPIRED".equals(msg)) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "Invite expired", "INVITE_EXPIRED"));
        }
        // GROUP_INACTIVE maps to 403, unlike the ended and expired cases, which map to 410.
        if ("GROUP_INACTIVE".equals(msg)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "The call has not started or has ended", "GROUP_INACTIVE"));
        }
        // The original exception propagates unchanged to the framework's error handling.
        throw e;
    }
}
