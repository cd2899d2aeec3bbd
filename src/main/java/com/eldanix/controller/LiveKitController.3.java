package com.eldanix.controller;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import livekit.LivekitModels;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is not registered when the "desktop" profile is active, so none of these routes
 * exist there.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * These shared responses are built once and returned as-is by every handler, so all requests
     * get the same instance. Never change one of them per request.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED =
            ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private static final ResponseEntity<Object> ROOM_NOT_FOUND =
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;

    /**
     * Returned when hidesRoster says the caller may not see this room's roster.
     */
    private static final ResponseEntity<Object> CHANNEL_READ_ONLY =
            ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Only the channel author can do this",
                            "ERR_CHANNEL_READ_ONLY"));


    // ──────────────────────────── Guest access ────────────────────────────
    //
    // These check CHAT availability rather than LiveKit availability.
    //
    // A group the caller may not moderate is indistinguishable from "no such group" (404):
    // both checks collapse to ROOM_NOT_FOUND.

    /**
     * Read the guest-access settings and the current call's guest link.
     */
    @GetMapping("/groups/{roomId}/guest-access")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Read the guest-access settings and the current call's guest link")
    public ResponseEntity<Object> getGuestAccess(@PathVariable UUID roomId,
                                                 @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // A deleted room and a room of any type other than GROUP are treated as missing, so guest
        // access can only be read on a live group.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        // The moderation check runs only after the room is known to exist. A caller who may not
        // moderate then gets the same 404 as for a missing room.
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) {
            return ROOM_NOT_FOUND;
        }
        return ResponseEntity.ok(guestAccessDto(room));
    }

    /**
     * Update guest-access settings. If {@code guestAccessEnabled} is switched off, the current
     * call's link is revoked and its guests are disconnected.
     *
     * <p>The flags are read from the raw body map, so {@code containsKey} tells an absent
     * key apart from an explicit {@code false}; absent keys are passed on as {@code null}.
     */
    @PatchMapping("/groups/{roomId}/guest-access")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update guest-access settings",
            description = "Switching guestAccess off takes effect immediately: the link to the call in progress is revoked and the guests it admitted are disconnected.")
    public ResponseEntity<Object> updateGuestAccess(@PathVariable UUID roomId,
                                                    @RequestBody Map<String, Object> body,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom existing = liveKitService.findRoomById(roomId).orElse(null);
        if (existing == null || existing.isDeleted() || existing.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        if (!liveKitService.canModerateRoom(currentUser.getId(), existing)) {
            return ROOM_NOT_FOUND;
        }
        Boolean guestAccess = body.containsKey("guestAccessEnabled")
                ? asBoolean(body.get("guestAccessEnabled"), false) : null;
        Boolean requireApproval = body.containsKey("requireApproval")
                ? asBoolean(body.get("requireApproval"), true) : null;
        try {
            LiveKitRoom room = liveKitService.updateGuestAccessSettings(roomId, guestAccess, requireApproval);
            return ResponseEntity.ok(guestAccessDto(room));
        } catch (RuntimeException e) {
            // Only RuntimeException is mapped here. The service reports known failures through the
            // exception message.
            return mapGuestAccessError(e);
        }
    }

    /**
     * Revoke the current call's guest link: the URL stops working at once and the guests it
     * admitted are disconnected. The call itself continues for members.
     */
    @DeleteMapping("/groups/{roomId}/guest-access/link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke the current call's guest link — the URL stops working at once and the guests it let in are disconnected. The call itself continues for members.")
    public ResponseEntity<Object> revokeGuestCallLink(@PathVariable UUID roomId,
                                                      @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom existing = liveKitService.findRoomById(roomId).orElse(null);
        if (existing == null || existing.isDeleted() || existing.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        if (!liveKitService.canModerateRoom(currentUser.getId(), existing)) {
            return ROOM_NOT_FOUND;
        }
        try {
            // Success returns 204 with no body.
            liveKitService.revokeGuestCallLink(roomId);
            return ResponseEntity.noContent().build();
        } catch (RuntimeException e) {
            return mapGuestAccessError(e);
        }
    }

    /**
     * With no guest call slug, both slug and publicUrl are null.
     */
    private Map<String, Object> guestAccessDto(LiveKitRoom room) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("slug", room.getGuestCallSlug());
        // A path, not an absolute URL.
        dto.put("publicUrl", room.getGuestCallSlug() != null ? "/c/" + room.getGuestCallSlug() : null);
        dto.put("guestAccessEnabled", room.isGuestAccessEnabled());
        dto.put("requireApproval", room.isRequireApproval());
        return dto;
    }

    /**
     * Mapping is by exact exception message. If the service renames a message, that error turns
     * into a logged 500 "ERR03" here.
     */
    private ResponseEntity<Object> mapGuestAccessError(RuntimeException e) {
        String msg = e.getMessage();
        if ("ROOM_NOT_FOUND".equals(msg)) return ROOM_NOT_FOUND;
        if ("NOT_A_GROUP".equals(msg)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Guest access applies to groups only", "NOT_A_GROUP"));
        }
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Guest access operation failed", "ERR03"));
    }

    // ──────────────────────────── Join requests ────────────────────────────
    //
    // Moderator side of the guest lobby: list the guests waiting at the door, then accept
    // or reject them. Guarded by {@link LiveKitService#canModerateRoom}; a room the caller
    // may not moderate collapses to 404 ({@code ROOM_NOT_FOUND}). Like guest access above,
    // this checks CHAT availability rather than LiveKit availability.

    /**
     * List the guests currently waiting at this group's lobby door.
     */
    @GetMapping("/groups/{roomId}/join-requests")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List guests waiting at the door of this group's call")
    public ResponseEntity<Object> listJoinRequests(@PathVariable UUID roomId,
                                                   @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // Unlike the guest-access handlers, this does not check the room type here. A non-group
        // room reaches the service, and a NOT_A_GROUP reply from it is mapped to 400.
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            List<ChannelJoinRequest> pending = liveKitService.listPendingJoinRequests(roomId);
            // When no one is waiting, the result is 200 with an empty array.
            return ResponseEntity.ok(pending.stream().map(this::adminJoinRequestDto).toList());
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Accept a guest's request to join the call. */
    @PostMapping("/groups/{roomId}/join-requests/{requestId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept a guest's request to join the call")
    public ResponseEntity<Object> acceptJoinRequest(@PathVariable UUID roomId,
                                                    @PathVariable UUID requestId,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            ChannelJoinRequest req = liveKitService.acceptJoinRequest(roomId, requestId, currentUser.getId());
            return ResponseEntity.ok(adminJoinRequestDto(req));
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Reject a guest's request to join the call. */
    @PostMapping("/groups/{roomId}/join-requests/{requestId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reject a guest's request to join the call")
    public ResponseEntity<Object> rejectJoinRequest(@PathVariable UUID roomId,
                                                    @PathVariable UUID requestId,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            ChannelJoinRequest req = liveKitService.rejectJoinRequest(roomId, requestId, currentUser.getId());
            return ResponseEntity.ok(adminJoinRequestDto(req));
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /**
     * Accept everyone currently waiting in one call; returns the requests that were accepted.
     */
    @PostMapping("/groups/{roomId}/join-requests/accept-all")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept everyone currently waiting at the door (bulk)")
    public ResponseEntity<Object> acceptAllJoinRequests(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            List<ChannelJoinRequest> accepted = liveKitService.acceptAllJoinRequests(roomId, currentUser.getId());
            return ResponseEntity.ok(accepted.stream().map(this::adminJoinRequestDto).toList());
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Shape an admin-facing lobby request as a DTO. */
    private Map<String, Object> adminJoinRequestDto(ChannelJoinRequest req) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", req.getId().toString());
        dto.put("roomId", req.getRoomId().toString());
        dto.put("displayName", req.getDisplayName());
        dto.put("requesterUserId", req.getRequesterUserId() != null ? req.getRequesterUserId().toString() : null);
        dto.put("status", req.getStatus().name());
        dto.put("createdAt", req.getCreatedAt());
        dto.put("expiresAt", req.getExpiresAt());
        dto.put("decidedBy", req.getDecidedBy() != null ? req.getDecidedBy().toString() : null);
        dto.put("decidedAt", req.getDecidedAt());
        return dto;
    }

    /**
     * Mapping: REQUEST_NOT_FOUND gives 404, REQUEST_ALREADY_DECIDED and GROUP_INACTIVE give 409,
     * NOT_A_GROUP gives 400, and any other message is logged and returned as 500 "ERR03". Matching
     * is by exact message text.
     */
    private ResponseEntity<Object> mapJoinRequestError(RuntimeException e) {
        String msg = e.getMessage();
        if ("ROOM_NOT_FOUND".equals(msg)) return ROOM_NOT_FOUND;
        if ("REQUEST_NOT_FOUND".equals(msg)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Request not found", "REQUEST_NOT_FOUND"));
        }
        if ("REQUEST_ALREADY_DECIDED".equals(msg)) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Request was already decided", "REQUEST_ALREADY_DECIDED"));
        }
        if ("GROUP_INACTIVE".equals(msg)) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "The call has ended; cannot mint a token", "GROUP_INACTIVE"));
        }
        if ("NOT_A_GROUP".equals(msg)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Lobby is only supported for groups", "NOT_A_GROUP"));
        }
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Lobby operation failed", "ERR03"));
    }

    // ──────────────────────────── Voice invites ────────────────────────────

    @PostMapping("/invites")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a disposable invite link for a voice room")
    public ResponseEntity<Object> createInvite(@RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String workspaceIdStr = asString(body.get("workspaceId"));
        if (workspaceIdStr == null || workspaceIdStr.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "workspaceId required", "ERR_BAD_REQUEST"));
        }

        UUID workspaceId;
        try {
            workspaceId = UUID.fromString(workspaceIdStr);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "workspaceId is not a UUID", "ERR_BAD_REQUEST"));
        }

        // The access check runs only once workspaceId has parsed, so malformed input gets 400
        // before any permission lookup.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }

        Integer validForHours = asInteger(body.get("validForHours"));
        // getOrDefault substitutes "VIDEO" only when the key is absent. An explicit null value is
        // passed on as is.
        String channelType = asString(body.getOrDefault("channelType", "VIDEO"));

        // A start or end time makes this a scheduled invite; otherwise it is an
        // immediate one.
        String startsAtStr = asString(body.get("startsAt"));
        String endsAtStr = asString(body.get("endsAt"));
        // One of the two times is enough to make the invite scheduled, but both are then parsed.
        // If only one is given, Instant.parse(null) throws a NullPointerException, which is caught
        // below as INVITE_SCHEDULE_INVALID.
        boolean scheduled = (startsAtStr != null && !startsAtStr.isBlank())
                || (endsAtStr != null && !endsAtStr.isBlank());
        java.util.Date startsAt = null;
        java.util.Date endsAt = null;
        if (scheduled) {
            try {
                startsAt = java.util.Date.from(java.time.Instant.parse(startsAtStr));
                endsAt = java.util.Date.from(java.time.Instant.parse(endsAtStr));
                // "Now" is taken at validation time, so a start only a moment ahead may fail the
                // in-the-future rule by the time the service runs.
                LiveKitService.validateSchedule(startsAt, endsAt, new java.util.Date());
            } catch (RuntimeException e) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false,
                                "startsAt/endsAt must be ISO-8601, end after start and in the future, at most 24h long and within a year",
                                "INVITE_SCHEDULE_INVALID"));
            }
        }

        try {
            // validForHours is used only for immediate invites, and title only for scheduled ones.
            // Each is ignored on the other path.
            LiveKitRoom invite = scheduled ? liveKitService.createScheduledInvite(
                    workspaceId, currentUser.getId(), channelType, asString(body.get("title")), startsAt, endsAt)
                    : liveKitService.createInvite(workspaceId, currentUser.getId(), validForHours, channelType);
            // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in this
            // order.
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("inviteId", invite.getId().toString());
            resp.put("slug", invite.getInviteSlug());
            // Relative paths; the caller prefixes its own base URL.
            resp.put("publicUrl", "/i/" + invite.getInviteSlug());
            resp.put("joinApiUrl", "/v1/livekit/invites/" + invite.getInviteSlug() + "/join");
            // An invite without an expiry time reports expiresAt as null, not as a missing key.
            resp.put("expiresAt", invite.getInviteExpiresAt() != null
                    ? invite.getInviteExpiresAt().toInstant().toString() : null);
            // Only scheduled invites carry a time window and a title.
            if (invite.getInviteStartsAt() != null && invite.getInviteEndsAt() != null) {
                resp.put("startsAt", invite.getInviteStartsAt().toInstant().toString());
                resp.put("endsAt", invite.getInviteEndsAt().toInstant().toString());
                resp.put("title", invite.getName());
            }
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to create invite", "ERR03"));
        }
    }

    /**
     * Any one unmuted AUDIO track counts, whatever its source.
     */
    private static boolean micOn(LivekitModels.ParticipantInfo p) {
        return p.getTracksList().stream().anyMatch(t ->
                t.getType() == LivekitModels.TrackType.AUDIO && !t.getMuted());
    }

    /**
     * Matched by source, not by track type, so a screen-share video track does not turn this on.
     */
    private static boolean cameraOn(LivekitModels.ParticipantInfo p) {
        return p.getTracksList().stream().anyMatch(t ->
                t.getSource() == LivekitModels.TrackSource.CAMERA && !t.getMuted());
    }

    @GetMapping("/rooms/{roomId}/participants")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List live participants in a room")
    public ResponseEntity<Object> listParticipants(@PathVariable UUID roomId,
                                                    @RequestParam UUID workspaceId,
                                                    @CurrentUser UserPrincipal currentUser) {
        // This needs LiveKit itself, not just chat, because it queries the media server.
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        // Validate the room is in the caller's workspace before consulting LiveKit.
        Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
        // The lookup is scoped to the workspace. A room that exists in another workspace gives the
        // same 404 as a missing one.
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        // Collapse to ROOM_NOT_FOUND so a probe can't tell "room I can't access" from
        // "no such room".
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        // Only query LiveKit while a call is live.
        List<LivekitModels.ParticipantInfo> live = callIsLive(roomOpt.get())
                ? liveKitService.listLiveParticipants(roomOpt.get().getLivekitRoomName())
                : List.of();
        // Map to a small DTO the frontend can render without leaking SDK internals.
        return ResponseEntity.ok(live.stream()
                .filter(LiveKitService::isUserVisibleParticipant)
                .map(p -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("identity", p.getIdentity());
                    dto.put("name", p.getName());
                    dto.put("state", p.getState().name());
                    dto.put("metadata", p.getMetadata());
                    dto.put("joinedAt", p.getJoinedAt());
                    dto.put("micOn", micOn(p));
                    dto.put("cameraOn", cameraOn(p));
                    // An empty source list means "unrestricted"; otherwise only the listed
                    // sources may be published.
                    boolean canPub = !p.hasPermission() || p.getPermission().getCanPublish();
                    List<LivekitModels.TrackSource> srcs = p.hasPermission()
                            ? p.getPermission().getCanPublishSourcesList() : List.of();
                    boolean restricted = !srcs.isEmpty();
                    dto.put("audioBanned", !canPub || (restricted && !srcs.contains(LivekitModels.TrackSource.MICROPHONE)));
                    dto.put("cameraBanned", !canPub || (restricted && !srcs.contains(LivekitModels.TrackSource.CAMERA)));
                    return dto;
                })
                .toList());
    }

    /**
     * The info-panel roster: who is in the room, including the caller, with a total.
     * {@code total} is the room's full size; {@code limit} (clamped to 1..100) only controls
     * how many entries come back.
     */
    @GetMapping("/rooms/{roomId}/roster")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The people in a room, with a total",
            description = "The info-panel roster: everyone including the caller, paged by `limit`. Distinct from /rooms/{roomId}/members, which is the @mention picker and deliberately omits the caller.")
    public ResponseEntity<Object> listRoomRoster(@PathVariable UUID roomId,
                                                 @RequestParam(defaultValue = "50") int limit,
                                                 @CurrentUser UserPrincipal currentUser) {
        // Chat-scoped: works with or without LiveKit.
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The read-only check runs after the access check, so a room the caller cannot access
        // still answers 404 rather than 403.
        if (hidesRoster(room, currentUser.getId())) return CHANNEL_READ_ONLY;

        // DM: the two participants. Group: its members.
        List<UUID> memberIds;
        // For a DM, a null side is skipped, so a DM with one participant lists one id and has a
        // total of 1.
        if (room.getType() == LiveKitRoomType.DM) {
            memberIds = new java.util.ArrayList<>();
            if (room.getDmUserA() != null) memberIds.add(room.getDmUserA());
            if (room.getDmUserB() != null) memberIds.add(room.getDmUserB());
        } else {
            memberIds = liveKitService.listGroupMemberUserIds(room.getId());
        }

        // Example: limit 0 becomes 1, 500 becomes 100, and 50 stays 50.
        int effectiveLimit = Math.min(Math.max(limit, 1), 100);
        // Only the first effectiveLimit ids are looked up. subList is a view over memberIds, which
        // is still used for the total below.
        List<UUID> page = memberIds.size() > effectiveLimit
                ? memberIds.subList(0, effectiveLimit) : memberIds;

        // findAllById returns no entry for an id with no user row and does not promise the input
        // order. The members list can therefore be shorter than the page and ordered differently
        // from memberIds.
        List<User> users = userRepository.findAllById(page);
        List<Map<String, Object>> result = users.stream()
                .map(u -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("id", u.getId().toString());
                    dto.put("name", u.getName());
                    dto.put("avatar", senderAvatarFor(u));
                    return dto;
                })
                .toList();

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("members", result);
        // total counts every id, not just the returned page. Example: 120 members with limit 50
        // give 50 entries and a total of 120.
        response.put("total", memberIds.size());
        return ResponseEntity.ok(response);
    }

}
