/*
 * Serves the live broadcast lifecycle over REST: create, fetch, find the caller's active session,
 * start, join, heartbeat, leave, list viewers and end. Each handler turns the path id into a UUID
 * with parseId and passes it with the caller's id to LiveSessionService, which holds all state and
 * rules. The handler then wraps the result as a LiveSessionResponse, a small map, or a token
 * response. Start and join both build their reply through tokenResponse, differing only in the
 * canPublish flag. Any LiveSessionException, whether from the service or from parseId, is turned
 * into an ApiErrorResponse by the local exception handler.
 */
package com.eldanix.controller;

import com.eldanix.dto.live.CreateLiveSessionRequest;
import com.eldanix.dto.live.LiveSessionResponse;
import com.eldanix.dto.live.LiveSessionTokenResponse;
import com.eldanix.dto.live.LiveViewerDto;
import com.eldanix.model.LiveSession;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveSessionService;
import com.eldanix.service.LiveViewerRegistry;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Telegram-style live broadcasts.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/live-sessions")
@Tag(name = "LiveSessions", description = "Telegram-style live broadcasts")
public class LiveSessionController {

    /**
     * The only collaborator; the controller keeps no state of its own between requests.
     */
    private final LiveSessionService liveSessions;

    public LiveSessionController(LiveSessionService liveSessions) {
        this.liveSessions = liveSessions;
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a live session (not yet visible to viewers)")
    public ResponseEntity<Object> create(
            @org.springframework.web.bind.annotation.RequestBody(required = false) CreateLiveSessionRequest body,
            @CurrentUser UserPrincipal currentUser) {
        // A missing body is replaced by a request with all six fields null, so the service always
        // receives a non-null request and decides the defaults itself.
        CreateLiveSessionRequest req = body != null ? body
                : new CreateLiveSessionRequest(null, null, null, null, null, null);
        LiveSession session = liveSessions.create(currentUser.getId(), req);
        // Replies 201 Created rather than 200, with the new session's public state.
        return ResponseEntity.status(HttpStatus.CREATED).body(LiveSessionResponse.from(session));
    }

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get a live session's public state")
    public ResponseEntity<Object> get(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        // parseId runs before the service call, so a malformed id is answered with 404
        // LIVE_NOT_FOUND without reaching the service.
        LiveSession session = liveSessions.get(parseId(id), currentUser.getId());
        return ResponseEntity.ok(LiveSessionResponse.from(session));
    }

    @GetMapping("/active")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The caller's own active broadcast, if any")
    public ResponseEntity<Object> active(@CurrentUser UserPrincipal currentUser) {
        Optional<LiveSession> session = liveSessions.activeForOwner(currentUser.getId());
        // With no active session the reply is still 200, with body {"active": false}, so clients
        // branch on the body rather than the status. The explicit type witness makes both branches
        // ResponseEntity<Object>.
        return session.<ResponseEntity<Object>>map(s -> ResponseEntity.ok(LiveSessionResponse.from(s)))
                .orElseGet(() -> ResponseEntity.ok(Map.of("active", false)));
    }

    @PostMapping("/{id}/start")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Go live — owner only. Returns a publish token.")
    public ResponseEntity<Object> start(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        // canPublish is true here because the token comes from the owner's start call.
        LiveSessionService.Issued issued = liveSessions.start(currentUser.getId(), parseId(id));
        return ResponseEntity.ok(tokenResponse(issued, true));
    }

    @PostMapping("/{id}/join")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Join a live broadcast as a viewer. Returns a subscribe-only token.")
    public ResponseEntity<Object> join(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        // canPublish is false: the issued token is for watching, not publishing.
        LiveSessionService.Issued issued = liveSessions.join(currentUser.getId(), parseId(id));
        return ResponseEntity.ok(tokenResponse(issued, false));
    }

    @PostMapping("/{id}/heartbeat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Viewer liveness ping — keeps the count steady across brief reconnects")
    public ResponseEntity<Object> heartbeat(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        // Returns the count the service reports after recording the ping, e.g. {"ok": true,
        // "viewerCount": 3}.
        int viewerCount = liveSessions.heartbeat(currentUser.getId(), parseId(id));
        return ResponseEntity.ok(Map.of("ok", true, "viewerCount", viewerCount));
    }

    @PostMapping("/{id}/leave")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Leave a broadcast (viewer)")
    public ResponseEntity<Object> leave(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        LiveSession session = liveSessions.leave(currentUser.getId(), parseId(id));
        // The service may return null; the reply is then just {"ok": true}, otherwise the
        // session's updated public state.
        return ResponseEntity.ok(session == null ? Map.of("ok", true) : LiveSessionResponse.from(session));
    }

    @GetMapping("/{id}/viewers")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the current watchers of a broadcast")
    public ResponseEntity<Object> viewers(@PathVariable String id, @CurrentUser UserPrincipal currentUser) {
        UUID liveId = parseId(id);
        List<LiveViewerRegistry.Presence> presences = liveSessions.viewers(currentUser.getId(), liveId);
        // All viewer ids are collected first so that user records are resolved in one batch call
        // instead of one lookup per presence.
        List<UUID> ids = presences.stream().map(LiveViewerRegistry.Presence::userId).toList();
        Map<UUID, User> users = liveSessions.resolveUsers(ids);
        List<LiveViewerDto> viewers = presences.stream().map(p -> {
            // A presence whose user is absent from the resolved map is still listed, with null
            // name and avatar, so the list length always equals the presence count.
            User u = users.get(p.userId());
            return new LiveViewerDto(
                    p.userId().toString(),
                    u != null ? u.getName() : null,
                    u != null ? UserAvatarUrl.of(u) : null,
                    p.joinedAt());
        }).toList();
        // viewerCount here is the size of the list just built, not the count stored on the
        // session.
        return ResponseEntity.ok(Map.of("viewerCount", viewers.size(), "viewers", viewers));
    }

    @PostMapping("/{id}/end")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "End the broadcast (owner)")
    public ResponseEntity<Object> end(@PathVariable String id,
                                      @org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, Object> body,
                                      @CurrentUser UserPrincipal currentUser) {
        // The optional "reason" field is turned into text with toString, so a JSON number 5
        // becomes "5". A missing body, or a missing or null field, gives a null reason.
        String reason = body != null && body.get("reason") != null ? body.get("reason").toString() : null;
        LiveSession session = liveSessions.end(currentUser.getId(), parseId(id), reason, false);
        return ResponseEntity.ok(LiveSessionResponse.from(session));
    }

    /**
     * Copies the session's id, status name, room name, owner id and viewer count next to the
     * issued token and the service's public URL. startedAt is sent as epoch milliseconds, or null
     * if the session has not started. The full public state is embedded as well.
     */
    private LiveSessionTokenResponse tokenResponse(LiveSessionService.Issued issued, boolean canPublish) {
        LiveSession s = issued.session();
        return new LiveSessionTokenResponse(
                s.getId().toString(),
                s.getStatus().name(),
                issued.token(),
                liveSessions.livekitPublicUrl(),
                s.getLivekitRoomName(),
                s.getOwnerId().toString(),
                canPublish,
                s.getViewerCount(),
                s.getStartedAt() == null ? null : s.getStartedAt().getTime(),
                LiveSessionResponse.from(s));
    }

    /**
     * Any text that UUID.fromString rejects is reported as 404 LIVE_NOT_FOUND rather than 400, so
     * a malformed id looks the same to clients as an unknown one.
     */
    private UUID parseId(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            throw new LiveSessionService.LiveSessionException(HttpStatus.NOT_FOUND, "LIVE_NOT_FOUND", "Live not found");
        }
    }

    /**
     * Applies only to this controller. It copies the exception's HTTP status and code and always
     * sets the success flag to false.
     */
    @ExceptionHandler(LiveSessionService.LiveSessionException.class)
    public ResponseEntity<Object> handleLiveSessionException(LiveSessionService.LiveSessionException e) {
        return ResponseEntity.status(e.getStatus())
                .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
    }
}
