package com.eldanix.controller;
import com.eldanix.channels.ChannelBan;
import com.eldanix.channels.ChannelBanRepository;
import com.eldanix.channels.ChannelEvents;
import com.eldanix.channels.ChannelPageAccess;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.channels.ChannelRoom;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.WorkspaceGroupRosterService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
@Profile("!desktop")
public class LiveKitController {

    /**
     * These responses are built once and returned by every handler that needs them, so one
     * instance is shared across requests and must not be modified.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity
            .status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity
            .status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    private static final ResponseEntity<Object> GROUP_LEAVE_LOCKED = ResponseEntity
            .status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false,
                    "Members can't leave this group. Ask the group owner or an admin to remove you",
                    "GROUP_LEAVE_LOCKED"));

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;

    /**
     * The optional beans below may be absent, and every use checks for null. Without them the
     * related feature (email, frontend links, channel access, channel events, bans) is skipped
     * rather than failing the request.
     */
    @Autowired(required = false)
    private EmailNotificationService emailNotificationService;
    @Autowired(required = false)
    private FrontendEnvConfigService frontendEnvConfigService;
    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;
    @Autowired(required = false)
    ChannelEvents channelEvents;
    @Autowired(required = false)
    ChannelPageAccess channelPageAccess;
    @Autowired(required = false)
    ChannelBanRepository channelBanRepository;

    // Removes a member from a group, or lets the caller leave a group they belong
    // to. Removing someone ELSE is gated on canModerateRoom, and an Owner can never
    // be removed by another user. Required workspace-roster members can't be
    // removed at all, and leave-locked members can't leave on their own.
    @DeleteMapping("/groups/{roomId}/members/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a member, or leave the group (self)")
    public ResponseEntity<Object> removeGroupMember(@PathVariable UUID roomId,
                                                   @PathVariable UUID userId,
                                                   @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        boolean isSelf = currentUser.getId().equals(userId);
        if (!isSelf && !liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        if (liveKitService.isRequiredWorkspaceRosterMember(room, userId)) {
            return ResponseEntity
                    .status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false,
                            "This group includes everyone in the workspace; members cannot leave it",
                            WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_ROSTER_MEMBER_REQUIRED.name()));
        }
        // A leave-locked member can only go when someone removes them, never by
        // leaving on their own.
        if (isSelf && isMemberLeaveLocked(room, userId)) return GROUP_LEAVE_LOCKED;
        // The owner of a broadcast channel must hand it to another author before leaving.
        ChannelRoom channel = channelPostingGuard != null ? channelPostingGuard.broadcastChannel(room).orElse(null) : null;
        // The role is read before leaving or removal, because afterwards the membership is gone.
        // It decides the owner checks and whether a self-leave counts as a removal.
        GroupMemberRole roleBefore = liveKitService.groupMemberRole(userId, roomId).orElse(null);
        if (channel != null && isSelf && roleBefore == GroupMemberRole.OWNER) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Transfer the channel to another author before leaving", "ERR_CHANNEL_OWNER_MUST_TRANSFER"));
        }
        // A self-leave goes through leaveGroup, which reports a new owner when
        // ownership moved; removing someone else never touches an Owner.
        boolean removed;
        UUID newOwner = null;
        if (isSelf) {
            // leaveGroup returns the new owner, not a success flag, so a self-leave counts as
            // removed only if the caller held a role beforehand.
            removed = roleBefore != null;
            newOwner = liveKitService.leaveGroup(roomId, userId);
        } else {
            // This check comes after canModerateRoom, so even a moderator gets 403 when the target
            // is an Owner.
            if (roleBefore == GroupMemberRole.OWNER) return forbiddenResponse();
            removed = liveKitService.removeGroupMember(roomId, userId);
        }
        // Channel cleanup and banning run only when a membership really ended; a non-member target
        // leaves no ban record.
        if (channel != null && removed) {
            if (channelPageAccess != null) {
                channelPageAccess.revoke(roomId, userId);
            }
            if (channelEvents != null) {
                channelEvents.unsubscribed(channel, userId);
            }
            // Someone ELSE removing the member IS the ban that survives re-joins; a self-leave isn't
            if (!isSelf && channelBanRepository != null) {
                ChannelBan ban = new ChannelBan();
                ban.setRoomId(roomId);
                ban.setUserId(userId);
                ban.setBannedBy(currentUser.getId());
                ban.setBannedAt(new java.util.Date());
                channelBanRepository.save(ban);
            }
        }
        // Kick them from the live call so they stop being heard immediately.
        if (room.getLivekitRoomName() != null) {
            // A failure to kick from the live call is only logged, because the membership change
            // above has already been made and the request should still succeed.
            try {
                liveKitService.removeParticipant(room.getLivekitRoomName(), userId.toString());
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        // The room is reloaded so events carry the post-removal roster. If it is gone or deleted
        // by now, no group events are published, but the removed user still gets group_removed
        // below.
        LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(null);
        if (after != null && !after.isDeleted()) {
            publishChatEvent("group_member_removed", after, groupDto(after));
            // A second event is sent only when leaveGroup reported that ownership moved to someone
            // else.
            if (newOwner != null) {
                publishChatEvent("group_role_changed", after, groupDto(after));
            }
        }
        // Tell the person who's no longer a member so the group disappears on their side.
        Map<String, Object> removedPayload = new java.util.LinkedHashMap<>();
        removedPayload.put("id", roomId.toString());
        removedPayload.put("roomId", roomId.toString());
        // This is sent even when `removed` is false, so a client that still shows the group drops
        // it either way.
        publishToUser("group_removed", userId, roomId, removedPayload);
        return ResponseEntity.ok(Map.of("success", true));
    }

    // Whether the group's leave lock applies to this user. Only a plain Member is
    // locked. With the lock off, nobody is locked.
    private boolean isMemberLeaveLocked(LiveKitRoom room, UUID userId) {
        if (!room.isMembersLeaveLocked()) return false;
        return liveKitService.groupMemberRole(userId, room.getId())
                .map(role -> role == GroupMemberRole.MEMBER)
                .orElse(false);
    }

    // Change a member's role. Owner-only. Promoting someone to OWNER transfers
    // ownership and demotes the caller to ADMIN; anything else is a straight role
    // tag. Actor can't change their own role here.
    @PatchMapping("/groups/{roomId}/members/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change a member's role / transfer ownership (owner only)")
    public ResponseEntity<Object> updateGroupMemberRole(@PathVariable UUID roomId,
                                                        @PathVariable UUID userId,
                                                        @RequestBody Map<String, Object> body,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        // Only the Owner passes; an Admin who can moderate elsewhere gets 403 here.
        boolean isOwner = liveKitService.groupMemberRole(currentUser.getId(), roomId)
                .map(r -> r == GroupMemberRole.OWNER).orElse(false);
        if (!isOwner) return forbiddenResponse();
        // A target who isn't in the group is reported as 404, the same as a missing room.
        if (!liveKitService.isGroupMember(userId, roomId)) return ROOM_NOT_FOUND;
        if (userId.equals(currentUser.getId())) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "cannot change your own role", "ERR_BAD_REQUEST"));
        }
        GroupMemberRole role;
        try {
            // Enum.valueOf is case-sensitive and throws on an unknown name or null. Any exception
            // here becomes a 400, so "admin" in lower case is rejected.
            role = GroupMemberRole.valueOf(asString(body.get("role")));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "invalid role", "ERR_BAD_REQUEST"));
        }
        if (role == GroupMemberRole.OWNER) {
            // The new Owner is promoted before the caller is demoted, so the group is never
            // without an Owner between the two calls. For that moment both users hold OWNER.
            liveKitService.updateGroupMemberRole(roomId, userId, GroupMemberRole.OWNER, currentUser.getId(), "TRANSFER");
            liveKitService.updateGroupMemberRole(roomId, currentUser.getId(), GroupMemberRole.ADMIN, currentUser.getId(), "TRANSFER");
        } else {
            liveKitService.updateGroupMemberRole(roomId, userId, role, currentUser.getId(), "MANUAL");
        }
        // If the reload finds nothing, the pre-change snapshot is used so the response and event
        // can still be built.
        LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(room);
        publishChatEvent("group_role_changed", after, groupDto(after));
        return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
    }

    // Invite someone to a group by email. A registered user is added immediately;
    // an unregistered email gets a pending group invitation + email. Owner or
    // Admin only.
    @PostMapping("/groups/{roomId}/invitations")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Invite someone to a group by email (owner or admin)")
    public ResponseEntity<Object> inviteGroupByEmail(@PathVariable UUID roomId,
                                                     @RequestBody Map<String, Object> body,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String email = asString(body.get("email"));
        // This is only a minimal shape check: non-blank and containing '@'. The value is trimmed
        // after the check, so " a@b " passes and is stored as "a@b".
        if (email == null || email.isBlank() || !email.contains("@")) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "valid email required", "ERR_BAD_REQUEST"));
        }
        email = email.trim();
        User existing = userRepository.findByEmailIgnoreCase(email).orElse(null);
        // A deleted or access-disabled account is not added directly. It falls through to the
        // pending-invitation path like an unknown email.
        if (existing != null && !existing.isDeletedOrAccessDisabled()) {
            List<UUID> added = liveKitService.addGroupMembers(roomId, List.of(existing.getId()), currentUser.getId());
            LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(room);
            // addGroupMembers may return an empty list, for example when the user is already in
            // the group. The roster event is still published, but group_new goes only to ids
            // actually added.
            publishChatEvent("group_member_added", after, groupDto(after));
            for (UUID nu : added) publishToUser("group_new", nu, roomId, groupDto(after));
            return ResponseEntity.ok(Map.of("added", true, "userId", existing.getId().toString()));
        }
        GroupInvitation inv = liveKitService.createGroupEmailInvitation(roomId, email, currentUser.getId());
        // A null invitation is the only failure reported to the caller from this path.
        if (inv == null) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "could not create invitation", "ERR_INTERNAL"));
        }
        // The invitation exists once created. If either bean is missing, or sending throws, no
        // email goes out but the response still says invited.
        if (emailNotificationService != null && frontendEnvConfigService != null) {
            try {
                String link = frontendEnvConfigService.getFrontendAppBaseUrl() + "/group-invite/" + inv.getToken();
                String inviterName = userRepository.findById(currentUser.getId()).map(User::getName)
                        .filter(n -> n != null && !n.isBlank()).orElse("Layers user");
                emailNotificationService.enqueueInvitationEmail(email, email, inviterName,
                        room.getName() != null ? room.getName() : "Group", link);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        return ResponseEntity.ok(Map.of("invited", true));
    }

    // Accept a group email invitation and announce the new member; 410 if the
    // token is invalid or expired.
    @PostMapping("/groups/invitations/{token}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept a group email invitation")
    public ResponseEntity<Object> acceptGroupInvitation(@PathVariable String token,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // An empty result covers both unknown and expired tokens, and both map to 410.
        LiveKitRoom room = liveKitService.acceptGroupInvitation(token, currentUser.getId()).orElse(null);
        if (room == null) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "invitation invalid or expired", "ERR_INVITE_INVALID"));
        }
        publishChatEvent("group_member_added", room, groupDto(room));
        publishToUser("group_new", currentUser.getId(), room.getId(), groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    // Create (or re-enable) a group's shareable invite link. Owner/Admin only.
    @PostMapping("/groups/{roomId}/invite-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create/enable a shareable group invite link (owner or admin)")
    public ResponseEntity<Object> createGroupInviteLink(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String slug = liveKitService.ensureGroupInviteSlug(roomId);
        return ResponseEntity.ok(groupInviteLinkDto(slug));
    }

    // Disable a group's invite link. Owner/Admin only.
    @DeleteMapping("/groups/{roomId}/invite-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Disable the shareable group invite link (owner or admin)")
    public ResponseEntity<Object> deleteGroupInviteLink(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        liveKitService.disableGroupInviteSlug(roomId);
        return ResponseEntity.ok(Map.of("success", true));
    }

    // Preview a group by its invite slug (any authenticated user) — name + size.
    // No membership required; 404 if no group matches the slug.
    @GetMapping("/groups/by-slug/{slug}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Preview a group from its invite slug (name + size), without joining")
    public ResponseEntity<Object> previewGroupBySlug(@PathVariable String slug) {
        // Unlike the other handlers, this preview checks only liveKitService.isConfigured rather
        // than isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findGroupBySlug(slug).orElse(null);
        if (room == null) return ROOM_NOT_FOUND;
        Map<String, Object> dto = new java.util.LinkedHashMap<>();
        dto.put("id", room.getId().toString());
        dto.put("name", room.getName());
        dto.put("icon", room.getIcon());
        // memberCount is the size of the full member-id list, whatever the caller's own
        // membership.
        dto.put("memberCount", liveKitService.listGroupMemberUserIds(room.getId()).size());
        return ResponseEntity.ok(dto);
    }

    // Join a group via its invite slug. Adds the caller as a member (or no-ops if
    // already in) and returns the full group so the client can open its chat.
    @PostMapping("/groups/by-slug/{slug}/join")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Join a group via its invite slug")
    public ResponseEntity<Object> joinGroupBySlug(@PathVariable String slug,
                                                  @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // A BROADCAST channel also joins through a share link — resolve it first
        // so the join is announced with the channel contract, not like a group.
        boolean wasMember = liveKitService.findGroupBySlug(slug)
                .map(r -> liveKitService.isGroupMember(currentUser.getId(), r.getId())).orElse(false);
        LiveKitRoom target = liveKitService.findGroupBySlug(slug).orElse(null);
        ChannelRoom channel = target != null && channelPostingGuard != null
                ? channelPostingGuard.broadcastChannel(target).orElse(null) : null;
        // A ban only stops a non-member from coming back. Someone already in the channel passes
        // straight through to the join call.
        if (channel != null && !wasMember && channelBanRepository != null
                && channelBanRepository.existsById(new ChannelBan.Key(target.getId(), currentUser.getId()))) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "The channel author removed you", "ERR_CHANNEL_BANNED"));
        }
        LiveKitRoom room = liveKitService.joinGroupBySlug(slug, currentUser.getId()).orElse(null);
        if (room == null) return ROOM_NOT_FOUND;
        // wasMember was already checked here, so announceGroupJoin is called with false to make it
        // send the channel-style announcements.
        if (channel != null && !wasMember) {
            if (channelPageAccess != null) {
                channelPageAccess.grant(room.getId(), currentUser.getId());
            }
            if (channelEvents != null) {
                channelEvents.subscribed(channel, currentUser.getId(), "direct", null, null);
            }
            return ResponseEntity.ok(announceGroupJoin(room, currentUser.getId(), false));
        }
        if (!wasMember) {
            publishChatEvent("group_member_added", room, groupDto(room));
            publishToUser("group_new", currentUser.getId(), room.getId(), groupDto(room));
        }
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    // Announces a join. For a broadcast channel only the channel's authors get a
    // `group_member_added` and the joiner a `group_new` for their own sidebar,
    // instead of a blast to everyone; other groups keep the broadcast
    // `group_member_added` plus a `group_new` for the joiner.
    public Map<String, Object> announceGroupJoin(LiveKitRoom room, UUID userId, boolean wasMember) {
        // With wasMember true nothing is published, and only the viewer's payload is returned.
        if (!wasMember) {
            if (isBroadcastChannel(room)) {
                Map<String, Object> slim = groupDto(room);
                // Authors receive the generic payload built without a viewer. The joiner gets a
                // viewer-specific one, so roster hiding applies to them.
                for (GroupMember m : liveKitService.listGroupAuthors(room.getId())) {
                    publishToUser("group_member_added", m.getUserId(), room.getId(), slim);
                }
                publishToUser("group_new", userId, room.getId(), groupDtoForViewer(room, userId));
            } else {
                publishChatEvent("group_member_added", room, groupDto(room));
                publishToUser("group_new", userId, room.getId(), groupDto(room));
            }
        }
        return groupDtoForViewer(room, userId);
    }

    // Announces a newly created group and returns it as the creator sees it.
    public Map<String, Object> announceGroupCreated(LiveKitRoom room, UUID creatorId) {
        publishChatEvent("group_new", room, groupDto(room));
        return groupDtoForViewer(room, creatorId);
    }

    // Build the invite-link object: the slug and a url made of the frontend host
    // + the slug (null when there is no slug).
    private Map<String, Object> groupInviteLinkDto(String slug) {
        Map<String, Object> dto = new java.util.LinkedHashMap<>();
        dto.put("slug", slug);
        // Without frontend config the base is empty and the url becomes relative. For example,
        // slug "abc" gives "/group-link/abc". A null slug always gives a null url.
        String base = frontendEnvConfigService != null ? frontendEnvConfigService.getFrontendAppBaseUrl() : "";
        dto.put("url", slug != null ? base + "/group-link/" + slug : null);
        return dto;
    }


    private Map<String, Object> groupDto(LiveKitRoom room) {
        return groupDtoForViewer(room, null);
    }

    /**
     * Shared group payload. When the roster is hidden from {@code viewer},
     * {@code members} holds only the viewer's own row and the real member count
     * is passed along separately.
     */
    private Map<String, Object> groupDtoForViewer(LiveKitRoom room, UUID viewer) {
        // A group with no messages yet sorts by its creation time instead.
        Date lastMessageAt = liveKitService.getLastMessageDates(List.of(room.getId()))
                .getOrDefault(room.getId(), room.getCreatedAt());
        // When the roster is hidden, members holds only the viewer's own row, so the true count is
        // fetched separately. Otherwise that count argument is null.
        boolean hideRoster = hidesRoster(room, viewer);
        List<GroupMember> members = hideRoster
                ? ownRow(room.getId(), viewer)
                : liveKitService.listGroupMembers(room.getId());
        return buildGroupDto(room, viewer, lastMessageAt, members, resolveMemberUsers(members),
                liveCallCounts(List.of(room)), hideRoster,
                hideRoster ? liveKitService.countGroupMembers(room.getId()) : null);
    }

    // Adds the channel block (handle, broadcast, publicPreview, country, lang,
    // topic, kind, threadsOn) to the payload, plus the same values as flat fields.
    private void putChannelMeta(Map<String, Object> dto, LiveKitRoom room) {
        // Nothing is added when the channel guard is absent or the room is not a channel, so plain
        // group payloads have no channel fields.
        if (channelPostingGuard == null) return;
        ChannelRoom ch = channelPostingGuard.channelOf(room).orElse(null);
        if (ch == null) return;
        Map<String, Object> meta = new java.util.LinkedHashMap<>();
        meta.put("handle", ch.getHandle());
        meta.put("broadcast", ch.isBroadcast());
        meta.put("publicPreview", ch.isPublicPreview());
        meta.put("country", ch.getCountry());
        meta.put("lang", ch.getLang());
        meta.put("topic", ch.getTopic());
        meta.put("kind", ch.getKind());
        meta.put("threadsOn", channelPostingGuard.threadsEnabled(room.getId()));
        dto.put("channel", meta);
        dto.put("broadcast", ch.isBroadcast());
        dto.put("publicHandle", ch.getHandle());
        dto.put("publicPreview", ch.isPublicPreview());
        dto.put("country", ch.getCountry());
        dto.put("lang", ch.getLang());
        dto.put("topic", ch.getTopic());
        dto.put("kind", ch.getKind());
        // threadsOn is reused from the meta block, so threadsEnabled is called once and both
        // copies always agree.
        dto.put("threadsOn", meta.get("threadsOn"));
    }

}
