package com.eldanix.controller;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationService;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * REST API for LiveKit calls and groups.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * A shared immutable response, returned as-is by every endpoint that needs it.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED =
            ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private static final ResponseEntity<Object> ROOM_NOT_FOUND =
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final DmCallRingingService dmCallRingingService;
    private final NotificationService notificationService;

    /**
     * Defaults to false when the property is absent, so network channels stay out of the group
     * list.
     */
    @Value("${network.users.enabled:false}")
    private boolean networkUsersEnabled;

    // Optional dependencies. Nullable when Channels/network
    // are disabled; the call sites below guard with {@code != null}.
    @Autowired(required = false)
    com.eldanix.channels.ChannelPostingGuard channelPostingGuard;

    @Autowired(required = false)
    com.eldanix.channels.ChannelEvents channelEvents;

    @Autowired(required = false)
    com.eldanix.channels.ChannelPageAccess channelPageAccess;

    // ==================== GROUP ENDPOINTS ====================

    @GetMapping("/groups")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "List my groups (cross-workspace)")
    public ResponseEntity<Object> listMyGroups(@CurrentUser UserPrincipal currentUser) {
        // Read endpoints gate on isConfigured, while mutating endpoints gate on isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        UUID me = currentUser.getId();
        // Network channels join the same group list, gated on
        // network.users.enabled.
        java.util.List<com.eldanix.model.LiveKitRoom> groups =
                new java.util.ArrayList<>(liveKitService.listGroupsForUser(me));
        // Network channels are appended after groups. Their order is fixed later by the date sort.
        if (networkUsersEnabled) {
            groups.addAll(liveKitService.listNetworkChannelsForUser(me));
        }
        java.util.List<UUID> roomIds =
                groups.stream().map(com.eldanix.model.LiveKitRoom::getId).toList();
        // A broadcast channel the caller only reads is kept OUT of the
        // member query; its row reduces to the caller's own (see ownRow).
        java.util.Set<UUID> readerChannels = new java.util.HashSet<>();
        if (channelPostingGuard != null) {
            for (UUID id : channelPostingGuard.broadcastRoomIds(roomIds)) {
                // Only broadcast rooms the caller merely reads go into readerChannels. Members and
                // posters of a broadcast channel still get full member rows from the batched query
                // below.
                if (liveKitService.isChannelReader(id, me)) readerChannels.add(id);
            }
        }
        // One batched lookup for all rooms. It also drives both the sort key and the per-row date.
        Map<UUID, Date> lastMsg = liveKitService.getLastMessageDates(roomIds);
        // Member rows are only queried for the rooms the caller is not a
        // reader of.
        java.util.Map<UUID, java.util.List<com.eldanix.model.GroupMember>> membersByRoom =
                new java.util.HashMap<>(liveKitService.listGroupMembersForRooms(
                        roomIds.stream().filter(id -> !readerChannels.contains(id)).toList()));
        // These ids were filtered out of the member query, so put() never overwrites a queried
        // roster here. Each reader channel's list is only the caller's own row.
        for (UUID id : readerChannels) {
            membersByRoom.put(id, ownRow(id, me));
        }
        // memberCount for readers from one batched query.
        java.util.Map<UUID, Integer> readerChannelCounts = readerChannels.isEmpty()
                ? java.util.Map.of() : liveKitService.countGroupMembersForRooms(readerChannels);
        // Resolve member users via one batched lookup instead of
        // per-DTO repository calls.
        java.util.List<com.eldanix.model.GroupMember> allMembers = membersByRoom.values().stream()
                .flatMap(java.util.Collection::stream).toList();
        // Pinned-chat timestamps for the caller, looked up once.
        java.util.Map<UUID, Date> groupPinnedAt = pinnedAtByRoom(me);
        // Includes the callers' own rows added for reader channels, so their user is resolved too.
        java.util.Map<UUID, com.eldanix.model.User> usersById = resolveMemberUsers(allMembers);
        // Live call counts for the whole list in one batched lookup.
        java.util.Map<String, Integer> liveCounts = liveCallCounts(groups);
        // memberCount is passed only for reader channels, where the member list holds a single
        // row. For every other room it is null.
        return ResponseEntity.ok(groups.stream()
                .sorted((a, b) -> {
                    // A room with no messages sorts by its creation date. Both dates may be null,
                    // and nulls sort last.
                    Date da = lastMsg.getOrDefault(a.getId(), a.getCreatedAt());
                    Date db = lastMsg.getOrDefault(b.getId(), b.getCreatedAt());
                    if (da == null && db == null) return 0;
                    if (da == null) return 1;
                    if (db == null) return -1;
                    // Arguments are reversed, so the newest comes first: a room with a message at
                    // 10:00 precedes one with a message at 09:00.
                    return db.compareTo(da);
                })
                .map(r -> withPin(groupListDto(r, me,
                        lastMsg.getOrDefault(r.getId(), r.getCreatedAt()),
                        membersByRoom.getOrDefault(r.getId(), java.util.List.of()),
                        usersById, liveCounts, readerChannels.contains(r.getId()),
                        readerChannels.contains(r.getId())
                                ? readerChannelCounts.getOrDefault(r.getId(), 0) : null),
                        groupPinnedAt.get(r.getId())))
                .toList());
    }

    @GetMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Get a group with its members")
    public ResponseEntity<Object> getGroup(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        // Missing, non-GROUP and deleted rooms all return the same 404.
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        // Access is checked only after the room is known to exist. An existing group the caller
        // cannot access gives 403, not 404.
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        return ResponseEntity.ok(groupDtoForViewer(roomOpt.get(), currentUser.getId()));
    }

    @PostMapping("/groups")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Create a group")
    public ResponseEntity<Object> createGroup(@RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        String name = asString(body.get("name"));
        String icon = asString(body.get("icon"));
        // Missing or malformed member ids come through the same parser used for the other id
        // lists.
        java.util.List<UUID> memberIds = parseAttachmentIdList(body.get("memberUserIds"));
        // Creating a group may bind a workspace as the roster source.
        // When workspaceRosterEnabled is true, a workspaceId the caller can
        // access is required. The flag is persisted after the group is
        // created.
        boolean workspaceRosterEnabled = asBoolean(body.get("workspaceRosterEnabled"), false);
        java.util.UUID workspaceId = null;
        String workspaceIdStr = asString(body.get("workspaceId"));
        // A missing or blank workspaceId is treated like an absent one.
        if (workspaceIdStr != null && !workspaceIdStr.isBlank()) {
            try {
                java.util.UUID parsed = java.util.UUID.fromString(workspaceIdStr.trim());
                // Caller must have access to the workspace they bind the
                // roster to.
                if (hasWorkspaceAccess(currentUser.getId(), parsed)) {
                    workspaceId = parsed;
                }
            } catch (IllegalArgumentException ignored) {
                // malformed → workspaceId stays null
            }
        }
        // An unusable workspace only fails the request when roster mode was asked for. Otherwise
        // the group is created without a workspace.
        if (workspaceRosterEnabled && workspaceId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, null,
                    com.eldanix.service.WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_REQUIRED.name()));
        }
        com.eldanix.model.LiveKitRoom room = liveKitService.createGroup(currentUser.getId(), workspaceId, name, icon, memberIds);
        if (workspaceRosterEnabled) {
            liveKitService.setWorkspaceRosterEnabled(room.getId(), true);
            // Re-read after persisting the flag so the event and the response carry it. The
            // just-created room is the fallback.
            room = liveKitService.findRoomById(room.getId()).orElse(room);
        }
        // The broadcast event uses the viewer-neutral groupDto, while the HTTP response is built
        // for the caller.
        publishChatEvent("group_new", room, groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }
    @PatchMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Rename / re-icon a group, toggle membersLeaveLocked (owner or admin)")
    public ResponseEntity<Object> updateGroup(@PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        // Validate the flag BEFORE the rename mutates anything, so a
        // malformed value does not half-apply.
        Boolean membersLeaveLocked = null;
        if (body.containsKey("membersLeaveLocked")) {
            // Only a JSON boolean is accepted. The string "true" or null is rejected with 400
            // before any write.
            if (!(body.get("membersLeaveLocked") instanceof Boolean flag)) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "membersLeaveLocked must be a boolean", "ERR_BAD_REQUEST"));
            }
            membersLeaveLocked = flag;
        }
        com.eldanix.model.LiveKitRoom updated = liveKitService.renameGroup(roomId,
                asString(body.get("name")), asString(body.get("icon")),
                Boolean.TRUE.equals(body.get("clearAvatar")));
        if (membersLeaveLocked != null) {
            com.eldanix.model.LiveKitRoom locked =
                    liveKitService.setGroupMembersLeaveLocked(roomId, membersLeaveLocked);
            // A null result keeps the renamed room as the state to publish.
            if (locked != null) updated = locked;
        }
        // Explicit roster-mode toggle. A patch that does NOT carry the key
        // leaves an existing workspace-roster mode untouched.
        if (body.containsKey("workspaceRosterEnabled")) {
            try {
                liveKitService.setWorkspaceRosterEnabled(roomId,
                        asBoolean(body.get("workspaceRosterEnabled"), false));
                // Re-read so the response shows the persisted roster flag. The in-memory room is
                // the fallback.
                updated = liveKitService.findRoomById(roomId).orElse(updated);
            } catch (com.eldanix.service.WorkspaceGroupRosterService
                    .WorkspaceRosterContractException e) {
                // The contract violation is reported through its machine code, with no message
                // text.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, null, e.machineCode()));
            }
        }
        publishChatEvent("group_updated", updated, groupDto(updated));
        return ResponseEntity.ok(groupDtoForViewer(updated, currentUser.getId()));
    }

    // Group avatar upload with thumb/preview renditions. Groups are
    // cross-workspace, so authorization is owner-or-admin via
    // canModerateRoom, the same gate as updateGroup.
    @PostMapping(value = "/groups/{roomId}/avatar", consumes = "multipart/form-data")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Upload a group avatar (owner or admin)",
            description = "Stores the original image plus mobile-safe 96px/256px renditions, mirroring "
                    + "the channel avatar endpoint. Groups are cross-workspace (workspaceId is null), "
                    + "so authorization is the caller's group role (owner/admin) — no workspaceId is "
                    + "required. Group lists should use avatarThumbUrl with avatarVersion as the cache "
                    + "key, never the original asset.")
    public ResponseEntity<Object> uploadGroupAvatar(@PathVariable UUID roomId,
                                                    @RequestParam("file") MultipartFile file,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        com.eldanix.model.LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        try {
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is required", "INVALID_GROUP_AVATAR"));
            }
            // 10485760 bytes is 10 * 1024 * 1024, i.e. 10 MiB. Larger files get 413.
            if (file.getSize() > 10485760L) {
                return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(new ApiErrorResponse(false,
                        "Avatar image is too large", "GROUP_AVATAR_TOO_LARGE"));
            }
            String contentType = file.getContentType();
            // The declared content type comes from the client. Decoding below is what actually
            // proves the bytes are an image.
            if (contentType == null
                    || !contentType.toLowerCase(java.util.Locale.ROOT).startsWith("image/")) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar must be an image", "INVALID_GROUP_AVATAR"));
            }
            java.awt.image.BufferedImage source;
            try {
                source = javax.imageio.ImageIO.read(file.getInputStream());
            } catch (Exception decodeError) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is not readable", "INVALID_GROUP_AVATAR"));
            }
            // ImageIO.read returns null when no installed reader recognises the format, so null is
            // handled the same way as a decode exception.
            if (source == null) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is not readable", "INVALID_GROUP_AVATAR"));
            }
            // Persist the original and renditions first; the room's avatar
            // fields are only switched after all three are saved.
            Attachment original = savePublicChannelAvatarAttachment(file, currentUser.getId());
            // Both renditions are derived from the already-decoded source image: 96 px for the
            // thumb and 256 px for the preview.
            Attachment thumb = savePublicChannelAvatarAttachment(
                    avatarRenditionMultipart(file, source, 96, "thumb"),
                    currentUser.getId());
            Attachment preview = savePublicChannelAvatarAttachment(
                    avatarRenditionMultipart(file, source, 256, "preview"),
                    currentUser.getId());
            String thumbUrl = attachmentContentUrl(thumb.getId());
            String previewUrl = attachmentContentUrl(preview.getId());
            // Version token: epoch millis in base 36.
            String version = Long.toString(System.currentTimeMillis(), 36);
            room.setAvatarAssetId(original.getId());
            room.setAvatarThumbUrl(thumbUrl);
            room.setAvatarPreviewUrl(previewUrl);
            // avatarUrl points at the 256 px preview, not the original asset.
            room.setAvatarUrl(previewUrl);
            room.setAvatarVersion(version);
            room.setUpdatedAt(new Date());
            liveKitService.saveRoom(room);
            publishChatEvent("group_updated", room, groupDto(room));
            return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
        } catch (Exception e) {
            // Any failure after validation is logged and reported as 500 with a stable error code.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false,
                    "Error uploading group avatar", "GROUP_AVATAR_UPLOAD_FAILED"));
        }
    }
    @DeleteMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Delete a group (owner only)")
    public ResponseEntity<Object> deleteGroup(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        // A caller with no membership row has no role, which counts as not owner.
        boolean isOwner = liveKitService.groupMemberRole(currentUser.getId(), roomId)
                .map(r -> r == GroupMemberRole.OWNER).orElse(false);
        // Orphan fallback: if no group_member rows remain for this room,
        // no one is OWNER by membership, so the group's creator may delete
        // it directly. Groups with a roster keep owner-only semantics.
        java.util.List<UUID> roster = liveKitService.listGroupMemberUserIds(roomId);
        // A null or empty roster both count as orphaned. Only the creator recorded on the room
        // qualifies.
        boolean orphanedCreator = (roster == null || roster.isEmpty())
                && currentUser.getId().equals(roomOpt.get().getCreatedBy());
        if (!isOwner && !orphanedCreator) {
            return forbiddenResponse();
        }
        // Notify every former member.
        java.util.List<UUID> formerMembers = liveKitService.listGroupMemberUserIds(roomId);
        liveKitService.deleteGroup(roomId);
        java.util.Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("id", roomId.toString());
        payload.put("roomId", roomId.toString());
        for (UUID m : formerMembers) {
            publishToUser("group_deleted", m, roomId, payload);
        }
        return ResponseEntity.ok(java.util.Map.of("success", true));
    }

    @PostMapping("/groups/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Add members to a group (owner or admin)")
    public ResponseEntity<Object> addGroupMembers(@PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        // Privacy door (GROUP): refuse the whole request before any member
        // is written if any invitee is unreachable.
        java.util.List<UUID> requested = parseAttachmentIdList(body.get("userIds"));
        // Every requested id is checked before anything is written, so a single unreachable
        // invitee rejects the whole batch.
        java.util.List<UUID> unreachable = requested.stream()
            .filter(u -> !dmCallRingingService.canReach(
                currentUser.getId(), u, com.eldanix.privacy.PrivacyDoor.GROUP))
            .toList();
        if (!unreachable.isEmpty()) {
            // The body lists all unreachable ids at once, not just the first.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(java.util.Map.of(
                "error", "нет связи с приглашаемыми: нужен принятый контакт или общее пространство",
                "userIds", unreachable
            ));
        }
        // An empty list passes the reachability filter trivially and is rejected here instead.
        if (requested.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "userIds is required and must be non-empty", "ERR_VALIDATION"));
        }
        // The loops below act on the returned list, not on the requested ids.
        java.util.List<UUID> added = liveKitService.addGroupMembers(roomId, requested, currentUser.getId());
        // Fetch the group once after the membership mutation.
        com.eldanix.model.LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(roomOpt.get());
        // A broadcast channel is a subscriber list, not a member roster:
        // added users get page access and a subscribe event instead of a
        // group_member_added chat event.
        com.eldanix.channels.ChannelRoom addChannel = channelPostingGuard == null
                ? null : channelPostingGuard.broadcastChannel(after).orElse(null);
        // Broadcast channels return early, so they never get group_member_added or group_new
        // events.
        if (addChannel != null) {
            for (UUID nu : added) {
                // Each optional bean is null-checked separately because each may be absent on its
                // own.
                if (channelPageAccess != null) channelPageAccess.grant(roomId, nu);
                if (channelEvents != null) {
                    channelEvents.subscribed(addChannel, nu, "direct", null, null);
                }
                // Notify the reader and post a join notice.
                notifyAddedToGroup(after, nu, currentUser.getId());
                // Broadcast readers get a join notice instead of a group_member_added event.
                announceGroupJoin(after, nu, false);
            }
            return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
        }
        publishChatEvent("group_member_added", after, groupDto(after));
        // For freshly-added users also push group_new so their group list updates.
        for (UUID nu : added) publishToUser("group_new", nu, roomId, groupDto(after));
        // Post the member-added event and notify each added user.
        for (UUID nu : added) {
            // A member-added event is posted into the group for every added user, with the caller
            // as actor.
            liveKitService.postGroupMemberAddedEvent(after, nu, currentUser.getId());
            notifyAddedToGroup(after, nu, currentUser.getId());
        }
        return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
    }

    /**
     * GROUP_ADDED platform notification for one added member. Best-effort:
     * the membership mutation is authoritative and must outlive a failed
     * notification write.
     */
    private void notifyAddedToGroup(
            com.eldanix.model.LiveKitRoom room,
            UUID addedUserId,
            UUID actorId) {
        // Null inputs and self-adds are skipped, so an actor adding themselves gets no
        // notification.
        if (room == null || addedUserId == null || addedUserId.equals(actorId)) return;
        try {
            notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                    addedUserId,
                    actorId,
        room.getWorkspaceId(),
        com.eldanix.model.NotificationType.GROUP_ADDED,
        "GROUP_ADDED",
        "GROUP_ADDED_DESC",
        "/connect/group/" + room.getId(),
                    room.getId(),
                    room.getName(),
                    false,
        null));
        } catch (Exception e) {
            // Failures are logged at info level and swallowed, so the caller's add still succeeds.
            loggingService.logInfo("GROUP_ADDED notification failed: " + e.getMessage());
        }
    }
}
