package com.eldanix.controller;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.LiveKitHealthProbe;
import com.eldanix.device.ClientKind;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.log.LoggingService;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.StoryService;

import io.livekit.server.WebhookReceiver;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import livekit.LivekitWebhook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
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

/**
 * LiveKit audio/video conferencing and chat API.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    private final LiveKitService liveKitService;
    private final ExternalConfig config;
    private final LiveKitHealthProbe healthProbe;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final DmCallRingingService dmCallRingingService;
    private final MobilePushService mobilePushService;

    /**
     * Optional — when present, avatar links use its base URL; otherwise
     * {@code ExternalConfig.getResolvedFrontendAppUrl()} is used.
     */
    @Autowired(required = false)
    private FrontendEnvConfigService frontendEnvConfigService;

    /** Optional — when present, ending a room also ends its live story. */
    @Autowired(required = false)
    private StoryService storyService;

    /**
     * These responses are built once and returned for every request, so their headers and bodies
     * must not be modified.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity
            .status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity
            .status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    /** 403 returned for author-only channel rooms. */
    private static final ResponseEntity<Object> CHANNEL_READ_ONLY = ResponseEntity
            .status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false, "Only the channel author can do this", "ERR_CHANNEL_READ_ONLY"));

    /**
     * Ephemeral typing indicator. Fans a {@code chat_typing} SSE event to the room — no DB write.
     * For a DM the event reaches both participants; for a channel, the workspace.
     * The sender's own tabs receive it too and ignore their own userId client-side.
     */
    @PostMapping("/rooms/{roomId}/typing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Broadcast an ephemeral typing indicator",
            description = "Fans a non-persisted `chat_typing` SSE event to the room (DM: both participants; channel: the workspace). "
                    + "Cheap by design — no DB write. The sender's own tabs receive it too and ignore their own userId client-side.")
    public ResponseEntity<Object> typing(@PathVariable UUID roomId,
            @RequestBody(required = false) Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        // Room access is checked before the DM block gate. dmBlockGate returns null when the event
        // may proceed.
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // DM blocks gate typing events as well.
        ResponseEntity<Object> dmGate = dmBlockGate(room, currentUser.getId());
        if (dmGate != null) return dmGate;
        // An absent body or absent "typing" key means typing=true. Any value other than Boolean
        // true, including the string "true", means false.
        boolean typing = body == null || !body.containsKey("typing") || Boolean.TRUE.equals(body.get("typing"));
        String scope = body == null ? null : asString(body.get("scope"));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", room.getId().toString());
        payload.put("userId", currentUser.getId().toString());
        payload.put("name", currentUser.getName());
        payload.put("typing", typing);
        // Optional client-supplied scope, passed through unchanged.
        if (scope != null && !scope.isBlank()) payload.put("scope", scope);
        // Device-kind hint, left out when the user hides their device.
        ClientKind clientKind = ClientKind.ofCurrentRequest();
        if (clientKind != null) {
            // Hiding the device only drops clientKind from the payload. Activity below is still
            // recorded for hidden devices.
            if (!deviceHidden(currentUser.getId())) {
                payload.put("clientKind", clientKind.getApiValue());
            }
            if (typing) {
                // Only the typing=true leg counts as device activity.
                noteActivityQuietly(currentUser.getId(), clientKind);
            }
        }
        publishChatEvent("chat_typing", room, payload);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/rooms/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List users who can be @mentioned in this room",
            description = "The room's roster minus the caller: group members, or both participants of a DM. "
                    + "Optional `q` query filters server-side by name prefix (case-insensitive) so the "
                    + "autocomplete popover doesn't have to ship the entire roster for large groups.")
    public ResponseEntity<Object> listMentionableMembers(@PathVariable UUID roomId,
            @RequestParam(value = "q", required = false) String query,
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // Rooms that hide their roster from this viewer don't expose it for mentions.
        if (hidesRoster(room, currentUser.getId())) return CHANNEL_READ_ONLY;

        // The LinkedHashSet drops duplicate ids, for example when dmUserA equals dmUserB. It also
        // keeps insertion order.
        Set<UUID> candidateIds = new LinkedHashSet<>();
        if (room.getType() == LiveKitRoomType.DM) {
            if (room.getDmUserA() != null) candidateIds.add(room.getDmUserA());
            if (room.getDmUserB() != null) candidateIds.add(room.getDmUserB());
        } else {
            candidateIds.addAll(liveKitService.listGroupMemberUserIds(room.getId()));
        }
        // Returning early avoids a repository call with an empty id set.
        if (candidateIds.isEmpty()) return ResponseEntity.ok(List.of());

        // A null or blank query gives an empty needle, which disables name filtering.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Clamps the limit to the range 1 to 100. For example, limit=0 gives 1, limit=-5 gives 1,
        // and limit=500 gives 100.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        List<Map<String, Object>> out = new ArrayList<>();
        for (User user : userRepository.findAllById(candidateIds)) {
            // Deleted or access-disabled users cannot be mentioned.
            if (user == null || user.isDeletedOrAccessDisabled()) continue;
            // The caller is never listed, so a DM yields at most one row.
            if (currentUser.getId().equals(user.getId())) continue;
            String name = user.getName() != null ? user.getName() : "";
            // This is a substring match, not a prefix match. For example, the needle "an" matches
            // both "Anna" and "Dan".
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", user.getId().toString());
            row.put("name", name);
            row.put("avatar", senderAvatarFor(user));
            out.add(row);
            // The cap is applied before sorting. The rows returned are the first matches in
            // whatever order findAllById yields them, and only that capped set is sorted by name.
            if (out.size() >= safeLimit) break;
        }
        // Names are never null here because rows store "" for missing names.
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                String.valueOf(a.get("name")), String.valueOf(b.get("name"))));
        return ResponseEntity.ok(out);
    }

    // -----------------------------------------------------------------------
    // DM ringing.
    //
    // Phases:
    //   start      — caller rings the other DM participant.
    //   accept     — callee accepts.
    //   decline    — callee rejects.
    //   cancel     — caller cancels before there's any answer.
    //   listActive — active ringing sessions for the current user.
    // -----------------------------------------------------------------------

    @GetMapping("/dms/ringing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List active DM ringing sessions for the current user")
    public ResponseEntity<Object> listActiveDmRings(@CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        // Ringing can be disabled on its own while LiveKit stays available. The same check guards
        // ringDm.
        if (!dmCallRingingService.isEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "DM ringing disabled", "RINGING_DISABLED"));
        }
        return ResponseEntity.ok(dmCallRingingService.activeForUser(currentUser.getId()));
    }

    @PostMapping("/dms/{roomId}/ring")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Start (or refresh) a ringing session in this DM")
    public ResponseEntity<Object> ringDm(@PathVariable UUID roomId,
                                          @RequestBody(required = false) Map<String, Object> body,
                                          @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!dmCallRingingService.isEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "DM ringing disabled", "RINGING_DISABLED"));
        }
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        // resolveDmRoomForCaller has already confirmed the caller is A or B. Any caller who is not
        // A is therefore treated as B, and the callee is A.
        UUID calleeId = currentUser.getId().equals(room.getDmUserA()) ? room.getDmUserB() : room.getDmUserA();
        if (calleeId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "DM has no counterparty", "ERR_BAD_REQUEST"));
        }
        // Call permission is checked before a ring starts; accept/decline/cancel are not gated.
        if (!dmCallRingingService.canCall(currentUser.getId(), calleeId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You can't call this person", "ERR_CALL_NOT_ALLOWED"));
        }
        try {
            // Video is requested only when the body carries Boolean true under "video". A missing
            // body means an audio call.
            boolean video = body != null && Boolean.TRUE.equals(body.get("video"));
            DmCallRingingService.RingingSession session =
                    dmCallRingingService.start(room, currentUser.getId(), calleeId, video);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("ringingId", session.id.toString());
            // expiresAt is passed through exactly as the session holds it.
            resp.put("expiresAt", session.expiresAt);
            return ResponseEntity.ok(resp);
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, ex.getMessage(), "ERR_BAD_REQUEST"));
        }
    }

    @PostMapping("/dms/{roomId}/ring/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept the active ringing session as callee")
    public ResponseEntity<Object> acceptDmRing(@PathVariable UUID roomId,
                                                @CurrentUser UserPrincipal currentUser,
                                                @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        // Unlike ringDm, accept, decline and cancel run without the LiveKit-available and
        // ringing-enabled checks. They only require the caller to be a DM participant.
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.accept(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    @PostMapping("/dms/{roomId}/ring/decline")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Decline the active ringing session as callee")
    public ResponseEntity<Object> declineDmRing(@PathVariable UUID roomId,
                                                  @CurrentUser UserPrincipal currentUser,
                                                  @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                  @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.decline(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Picks the acting device id from the request headers, preferring
     * {@code X-Device-Id} and falling back to the legacy {@code X-Layers-Device-Id}.
     * Whitespace is trimmed; a missing or blank header resolves to {@code null}.
     */
    private static String actingDeviceId(String xDeviceId, String xLayersDeviceId) {
        // X-Device-Id wins over the legacy header whenever it is non-blank. For example, " abc "
        // becomes "abc".
        if (xDeviceId != null && !xDeviceId.isBlank()) return xDeviceId.trim();
        if (xLayersDeviceId != null && !xLayersDeviceId.isBlank()) return xLayersDeviceId.trim();
        return null;
    }

    @PostMapping("/dms/{roomId}/ring/cancel")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Caller cancels the ringing session before answer")
    public ResponseEntity<Object> cancelDmRing(@PathVariable UUID roomId,
                                                @CurrentUser UserPrincipal currentUser,
                                                @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.cancel(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Create a LiveKit access token for an existing DM room. Only the two DM
     * participants can call this.
     */
    @PostMapping("/dms/{roomId}/token")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Generate LiveKit access token for an authenticated DM participant")
    public ResponseEntity<Object> createDmCallToken(@PathVariable UUID roomId,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        // A DM row without a LiveKit room name is treated as not found, so no token is minted for
        // an unnamed room.
        if (room.getLivekitRoomName() == null || room.getLivekitRoomName().isBlank()) {
            return ROOM_NOT_FOUND;
        }
        // Activation runs before the token is created and before the user lookup.
        liveKitService.activateDmRoomForToken(room);
        User user = userRepository.findById(currentUser.getId()).orElse(null);
        // A missing user row or a null name falls back to "User". A missing user row also gets
        // empty JSON metadata.
        String displayName = user != null && user.getName() != null ? user.getName() : "User";
        String metadataJson = user != null ? buildUserMetadataJson(user, callClientKind(currentUser.getId())) : "{}";
        // Room-join tokens are tied to the DM's LiveKit room name.
        String jwt = liveKitService.createToken(
                room.getLivekitRoomName(), currentUser.getId().toString(), displayName,
                true, true, metadataJson);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", jwt);
        out.put("url", config.getLivekitPublicUrl());
        out.put("identity", currentUser.getId().toString());
        out.put("name", displayName);
        out.put("roomId", room.getId().toString());
        out.put("livekitRoomName", room.getLivekitRoomName());
        return ResponseEntity.ok(out);
    }

    /**
     * Authoritative hang-up. Called by the frontend's Leave button so the other
     * participant sees the call end too, even when the local SDK disconnect hasn't
     * reached LiveKit's participant list in time. Idempotent.
     */
    @PostMapping("/dms/{roomId}/end")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Authoritatively end an active DM call (Telegram-style hang-up)",
               description = "Frontend calls this from the Leave button. Avoids the race where "
                           + "a local SDK disconnect doesn't propagate to LiveKit's participant "
                           + "list in time, leaving the other party stuck in the call. Idempotent.")
    public ResponseEntity<Object> endDmCall(@PathVariable UUID roomId,
                                            @CurrentUser UserPrincipal currentUser) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        try {
            // The push goes out only after forceEndDmCall returns normally. An
            // IllegalArgumentException skips the push and maps to 403.
            liveKitService.forceEndDmCall(roomId, currentUser.getId());
            // Tell mobile devices that the call is over.
            if (mobilePushService != null) {
                mobilePushService.pushCallEnded(room, currentUser.getId());
            }
        } catch (IllegalArgumentException ex) {
            return forbiddenResponse();
        }
        return ResponseEntity.ok(Map.of("success", true));
    }

    /** Channel/live moderation hang-up. DM calls use {@link #endDmCall(UUID, UserPrincipal)}. */
    @PostMapping({"/channels/{roomId}/end", "/rooms/{roomId}/end"})
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Authoritatively end a channel/live room",
               description = "Mobile live streams and channel calls use this endpoint instead of the DM hang-up path. It is idempotent and checks non-DM moderation authority.")
    public ResponseEntity<Object> endChannelOrLiveRoom(@PathVariable String roomId,
                                                       @RequestBody(required = false) Map<String, Object> body,
                                                       @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // The path segment may be either the room UUID or the LiveKit room name.
        LiveKitRoom room = resolveRoomByIdOrLivekitName(roomId);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        // DM rooms are refused here even for moderators. They must be ended through endDmCall,
        // which checks participation instead of moderation.
        if (room.getType() == LiveKitRoomType.DM) return forbiddenResponse();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String reason = body != null ? asString(body.get("reason")) : null;
        try {
            liveKitService.forceEndRoomCall(room.getId(), currentUser.getId(), reason);
            // The room call is force-ended first. Any IllegalArgumentException from either call,
            // before or after the story ends, maps to 403 and skips the push.
            Map<String, Object> liveResponse = storyService == null
                    ? new LinkedHashMap<>()
                    : storyService.endLiveStoryForRoom(room, reason);
            // As in endDmCall, push is skipped when no MobilePushService is present.
            if (mobilePushService != null) {
                mobilePushService.pushCallEnded(room, currentUser.getId());
            }
            // When the story service returns a non-empty map, that map replaces the default
            // success body. Otherwise the caller gets {"success": true}.
            if (!liveResponse.isEmpty()) return ResponseEntity.ok(liveResponse);
        } catch (IllegalArgumentException ex) {
            return forbiddenResponse();
        }
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * This overload is not mapped to a route. It routes a UUID through the string path so the same
     * resolution and checks apply.
     */
    public ResponseEntity<Object> endChannelOrLiveRoom(UUID roomId,
                                                       Map<String, Object> body,
                                                       UserPrincipal currentUser) {
        return endChannelOrLiveRoom(roomId.toString(), body, currentUser);
    }

    /** Resolve a DM (type=DM, participant of caller). Returns null when not allowed. */
    private LiveKitRoom resolveDmRoomForCaller(UUID roomId, UUID userId) {
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // A missing room and a non-DM room both resolve to null, which callers turn into 403
        // rather than 404.
        if (room == null || room.getType() != LiveKitRoomType.DM) return null;
        // A null caller id can never match a participant.
        if (userId == null) return null;
        // Only the two DM participants get the room. Everyone else, including for non-DM rooms,
        // gets null.
        if (userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB())) return room;
        return null;
    }

    private LiveKitRoom resolveRoomByIdOrLivekitName(String roomIdOrName) {
        String value = asString(roomIdOrName);
        if (value == null || value.isBlank()) return null;
        try {
            // A value that parses as a UUID is looked up only by id. If no room has that id, the
            // result is null and there is no fallback to a name lookup. Only unparseable values
            // reach the name lookup.
            return liveKitService.findRoomById(UUID.fromString(value)).orElse(null);
        } catch (IllegalArgumentException ignored) {
            return liveKitService.findRoomByLivekitName(value).orElse(null);
        }
    }

    // -----------------------------------------------------------------------
    // Profile sync – update participant metadata in all active LiveKit rooms
    // -----------------------------------------------------------------------

    @PostMapping("/sync-profile")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Sync user profile to all active LiveKit rooms")
    public ResponseEntity<Object> syncProfile(@CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;

        User user = userRepository.findById(currentUser.getId()).orElse(null);
        if (user == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        }

        // Uses the metadata overload without a client kind, unlike the DM token path.
        String metadataJson = buildUserMetadataJson(user);
        int updated = liveKitService.syncParticipantMetadata(
                currentUser.getId().toString(), user.getName(), metadataJson);

        return ResponseEntity.ok(Map.of(
                "success", true,
                "roomsUpdated", updated
        ));
    }

    // -----------------------------------------------------------------------
    // Webhook (from LiveKit server) – POST only, verified via the Authorization header
    // -----------------------------------------------------------------------

    @PostMapping("/webhook")
    @Operation(summary = "Receive LiveKit webhook events")
    public ResponseEntity<Object> receiveWebhook(
            @RequestBody String body,
            @RequestHeader("Authorization") String authHeader) {

        // This returns a bare 503 before any signature check when LiveKit is unconfigured. No body
        // is read or verified in that case.
        if (!config.isLivekitConfigured()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }

        try {
            WebhookReceiver receiver = liveKitService.getWebhookReceiver();
            // receive checks the Authorization header against the body before any event is
            // processed. Any exception, including one thrown while processing, is logged and
            // answered with 400.
            LivekitWebhook.WebhookEvent event = receiver.receive(body, authHeader);
            liveKitService.processWebhookEvent(event);
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Invalid webhook", "ERR_WEBHOOK"));
        }
    }

    // -----------------------------------------------------------------------
    // Config (for frontend)
    // -----------------------------------------------------------------------

    /** Returns the public URL for LiveKit and whether it is available. */
    @GetMapping("/config")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get LiveKit configuration for frontend")
    public ResponseEntity<Object> getConfig() {
        boolean available = isAvailable();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", available);
        // The URL is sent as null whenever LiveKit is unavailable, so clients should gate on
        // "enabled".
        out.put("url", available ? config.getLivekitPublicUrl() : null);
        return ResponseEntity.ok(out);
    }

    /**
     * Detailed reachability status for diagnostics: configuration, reachability,
     * public and internal URLs, and the last probe time and error.
     */
    @GetMapping("/status")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Detailed LiveKit reachability status (for Godmode diagnostics)")
    public ResponseEntity<Object> getStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("configured", config.isLivekitConfigured());
        out.put("reachable", healthProbe.isReachable());
        out.put("url", config.getLivekitPublicUrl());
        out.put("internalUrl", config.getLivekitUrl());
        out.put("lastProbeMs", healthProbe.getLastProbeMs());
        // lastError is included only when the probe has recorded one.
        if (healthProbe.getLastError() != null) out.put("lastError", healthProbe.getLastError());
        return ResponseEntity.ok(out);
    }

    /**
     * Base URL for avatar links: the optional {@link FrontendEnvConfigService} when present,
     * otherwise the resolved frontend app URL.
     */
    private String avatarLinkBaseUrl() {
        return frontendEnvConfigService != null
                ? frontendEnvConfigService.getAvatarLinkBaseUrl()
                : config.getResolvedFrontendAppUrl();
    }
}
