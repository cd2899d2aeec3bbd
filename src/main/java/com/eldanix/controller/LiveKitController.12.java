package com.eldanix.controller;
import com.eldanix.channels.ChannelPostStats;
import com.eldanix.channels.ChannelPostViews;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.GroupMember;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.network.channel.NetworkChannelMember;
import com.eldanix.network.channel.NetworkChannelMemberRepository;
import com.eldanix.network.users.NetworkUserContactRepository;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.GlobalUserDto;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.LastSeenService;
import com.eldanix.service.LiveKitService;
import com.eldanix.socket.OnlineUserService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only when the "desktop" profile is not active; under that profile none of these
 * endpoints exist.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {
    /**
     * These two responses are built once and returned to every request that hits the condition, so
     * their bodies must never be changed per request.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    private final LiveKitService liveKitService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final LiveKitEventBus liveKitEventBus;
    private final DmCallRingingService dmCallRingingService;
    /**
     * The beans below are optional and may stay null. Every use checks for null first, and the
     * related fields are left out or default when a bean is absent.
     */
    @Autowired(required = false)
    private ChannelPostViews channelPostViews;
    @Autowired(required = false)
    private LastSeenService lastSeenService;
    @Autowired(required = false)
    private NetworkUserContactRepository networkUserContactRepository;
    @Autowired(required = false)
    private NetworkChannelMemberRepository networkChannelMemberRepository;
    @Autowired(required = false)
    private OnlineUserService onlineUserService;
    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;
    @Autowired(required = false)
    ChannelPostStats channelPostStats;

// ── DTO builders ─────────────────────────────────────────────────────

/**
 * Fill the viewer-personalized {@code publishMode} on broadcast-channel
 * message DTOs. Skipped when no {@link ChannelPostingGuard} is present, for
 * non-broadcast rooms, and for viewers that are channel readers.
 */
private void enrichChannelPublishMode(List<Map<String, Object>> dtos,
                                      List<LiveKitChatMessage> messages,
                                      LiveKitRoom room, UUID viewer) {
    if (channelPostingGuard == null || dtos.isEmpty()) return;
    if (!isBroadcastChannel(room)) {
        return; // group/DM rooms: publish mode doesn't apply
    }
    // Readers get no publishMode key at all; only non-reader viewers of a broadcast channel see
    // it.
    if (liveKitService.isChannelReader(room.getId(), viewer)) {
        return;
    }
    // One bulk publish-mode lookup, keyed by message id.
    Map<UUID, String> modes = channelPostingGuard.publishModes(
        messages.stream().map(LiveKitChatMessage::getId).toList());
    for (Map<String, Object> dto : dtos) {
        Object id = dto.get("id");
        // A DTO without an id, or whose message has no mode in the lookup, is left without the
        // key. An id that does not parse as a UUID throws here.
        String mode = id != null ? modes.get(UUID.fromString(id.toString())) : null;
        if (mode != null) {
            dto.put("publishMode", mode);
        }
    }
}

/**
 * Attach {@code postStats} (view count from {@code channelPostViews}) to each
 * channel post DTO, plus save counts and the viewer's saved flag for posts
 * with saves enabled. Rows without a view count get 0.
 */
private void enrichChannelPostStats(List<Map<String, Object>> dtos, UUID viewer) {
    if (channelPostViews == null || dtos == null || dtos.isEmpty()) return;
    List<UUID> ids = new java.util.ArrayList<>();
    for (Map<String, Object> dto : dtos) {
        // Only rows carrying both channelAction and id count as channel posts; all other rows are
        // skipped here and in the loop below.
        if (dto.get("channelAction") != null && dto.get("id") != null) {
            ids.add(java.util.UUID.fromString(dto.get("id").toString()));
        }
    }
    if (ids.isEmpty()) return;
    // View counts are keyed by the String form of the id, while saves below are keyed by UUID.
    // That is why the lookups differ: getOrDefault(id) for views and getOrDefault(postId) for
    // saves.
    java.util.Map<String, Long> counts = channelPostViews.counts(ids);
    // Saves: one grouped + one membership query for the whole page, only for
    // opted-in posts.
    List<UUID> savable = dtos.stream()
        .filter(d -> Boolean.TRUE.equals(d.get("savesEnabled")))
        .map(d -> UUID.fromString(d.get("id").toString()))
        .toList();
    java.util.Map<UUID, Long> saves = channelPostStats == null
        ? java.util.Map.of() : channelPostStats.saves(savable);
    // With no viewer, savedByViewer stays empty, and the flag passed below is null rather than
    // false, so "unknown" stays distinct from "not saved".
    java.util.Set<UUID> savedByViewer = channelPostStats == null || viewer == null
        ? java.util.Set.of() : channelPostStats.savedBy(viewer, savable);
    for (Map<String, Object> dto : dtos) {
        if (dto.get("channelAction") == null || dto.get("id") == null) continue;
        String id = dto.get("id").toString();
        dto.put("postStats", java.util.Map.of(
            "views", counts.getOrDefault(id, 0L)));
        if (channelPostStats != null && Boolean.TRUE.equals(dto.get("savesEnabled"))) {
            UUID postId = UUID.fromString(id);
            channelPostStats.add(dto, saves.getOrDefault(postId, 0L),
                viewer == null ? null : savedByViewer.contains(postId));
        }
    }
}

// The viewer's own membership row in the room, or an empty list if none.
private List<GroupMember> ownRow(UUID roomId, UUID viewer) {
    // This is a single synthetic row holding only roomId, userId and role. It is not the stored
    // member record.
    if (viewer == null) return List.of();
    return liveKitService.groupMemberRole(viewer, roomId)
        .map(role -> List.of(GroupMember.builder()
            .roomId(roomId).userId(viewer).role(role).build()))
        .orElse(List.of());
}

/**
 * One batched User resolve for a set of group members.
 */
private Map<UUID, User> resolveMemberUsers(Collection<GroupMember> members) {
    // The set removes duplicate user ids, so each user is loaded once. Members with a null userId
    // are skipped.
    Set<UUID> ids = new HashSet<>();
    for (GroupMember m : members) if (m.getUserId() != null) ids.add(m.getUserId());
    Map<UUID, User> usersById = new HashMap<>();
    for (User u : userRepository.findAllById(ids)) {
        if (u != null && u.getId() != null) usersById.put(u.getId(), u);
    }
    return usersById;
}

/**
 * List-row DTO: the group card plus, for NETWORK channels, the
 * {@code orgLabel} of the first member with an origin org name.
 */
private Map<String, Object> groupListDto(LiveKitRoom room, UUID viewer, Date lastMessageAt,
                                            List<GroupMember> members,
                                            Map<UUID, User> usersById,
                                            Map<String, Integer> liveCounts,
                                            boolean hideRoster,
                                            Integer subscriberCount) {
    Map<String, Object> dto =
        buildGroupDto(room, viewer, lastMessageAt, members, usersById, liveCounts, hideRoster, subscriberCount);
    // Only NETWORK_CHANNEL rooms get an orgLabel key; other room types never carry it.
    if (room.getType() == LiveKitRoomType.NETWORK_CHANNEL) {
        enrichNetworkChannelDto(dto, room);
    }
    return dto;
}

private Map<String, Object> buildGroupDto(LiveKitRoom room, UUID viewer, Date lastMessageAt,
                                            List<GroupMember> members,
                                            Map<UUID, User> usersById,
                                            Map<String, Integer> liveCounts,
                                            boolean hideRoster,
                                            Integer subscriberCount) {
    Map<String, Object> dto = roomToDto(room, liveCounts);
    dto.put("lastMessageAt", lastMessageAt);
    // Channel metadata keys.
    putChannelMeta(dto, room);

    List<Map<String, Object>> memberDtos = new java.util.ArrayList<>();
    String myRole = null;
    int onlineCount = 0;
    for (GroupMember m : members) {
        User u = usersById.get(m.getUserId());
        Map<String, Object> md = new java.util.LinkedHashMap<>();
        md.put("userId", m.getUserId().toString());
        md.put("name", u != null ? u.getName() : null);
        md.put("avatar", senderAvatarFor(u));
        md.put("role", m.getRole() != null ? m.getRole().name() : null);
        // Membership provenance; defaults to MANUAL when unset.
        md.put("membershipSource", m.getMembershipSource() != null
            ? m.getMembershipSource().name() : "MANUAL");
        md.put("joinedAt", m.getJoinedAt());
        memberDtos.add(md);
        // myRole stays null unless the viewer is one of the listed members with a non-null role.
        if (viewer != null && viewer.equals(m.getUserId()) && m.getRole() != null) {
            myRole = m.getRole().name();
        }
        // Online users are counted even when the roster is hidden. The count is only exposed on
        // the full-roster path.
        if (isOnline(m.getUserId())) onlineCount++;
    }

    // With the roster hidden, memberCount is present only when a subscriberCount was given, and
    // onlineCount is never added.
    if (hideRoster) {
        // Roster hidden: expose the subscriber count and the viewer's role
        // only, never the member list.
        if (subscriberCount != null) dto.put("memberCount", subscriberCount);
        dto.put("membersLeaveLocked", room.isMembersLeaveLocked());
        dto.put("myRole", myRole);
        return dto;
    }

    dto.put("members", memberDtos);
    // Count of the explicit (stored) members only.
    dto.put("memberCount", memberDtos.size());
    dto.put("membersLeaveLocked", room.isMembersLeaveLocked());
    // Online count over explicit members; omitted where no presence
    // service exists so the client can hide it instead of showing "0".
    if (onlineUserService != null) {
        dto.put("onlineCount", onlineCount);
    }
    dto.put("myRole", myRole);
    return dto;
}

private boolean isOnline(UUID userId) {
    return userId != null && onlineUserService != null
        && onlineUserService.isUserOnline(userId);
}

// ── realtime fanout helpers ───────────────────────────────────────────

/**
 * Publish an event addressed only to {@code userId} (no room broadcast).
 */
private void publishToUser(String type, UUID userId, UUID roomId, Map<String, Object> data) {
    // An event with no recipient is dropped silently.
    if (userId == null) return;
    liveKitEventBus.publish(new LiveKitEventBus.Event(
        type, null, userId, roomId, data));
}

/**
 * Counterparty last-seen as visible to the viewer, or {@code null} when
 * hidden, unavailable or on failure. Bulk callers should prefer
 * {@link #visibleLastSeenOf}.
 */
private java.time.Instant counterpartyLastSeen(UUID viewer, User counterparty) {
    if (lastSeenService == null || viewer == null || counterparty == null) return null;
    // A failing lookup is logged and treated as hidden, so the DTO is still built.
    try { return lastSeenService.visibleLastSeen(viewer, counterparty); }
    catch (Exception e) { loggingService.logException(e); return null; }
}

/**
 * Bulk last-seen visibility lookup. Returns an empty map when unavailable
 * or on failure.
 */
private Map<UUID, java.time.Instant> visibleLastSeenOf(UUID viewer, java.util.Set<UUID> partnerIds) {
    if (lastSeenService == null || viewer == null || partnerIds == null || partnerIds.isEmpty()) return Map.of();
    // As above, a failure is logged and yields an empty map, so callers treat every partner as
    // hidden.
    try { return lastSeenService.visibleLastSeenOf(viewer, partnerIds); }
    catch (Exception e) { loggingService.logException(e); return Map.of(); }
}

/**
 * DM room DTO personalized for one participant: counterparty identity,
 * presence, shared-workspace and block/reachability state.
 */
private Map<String, Object> dmDtoForViewer(LiveKitRoom room, UUID viewer) {
    // This builds one room at a time with its own live-count, last-message and user queries. It
    // runs once per recipient.
    Map<String, Object> dto = roomToDto(room, liveCallCounts(List.of(room)));
    // A room with no messages reports its creation time as lastMessageAt.
    dto.put("lastMessageAt", liveKitService.getLastMessageDates(List.of(room.getId()))
        .getOrDefault(room.getId(), room.getCreatedAt()));
    // Counterparty is whichever of dmUserA/B isn't the viewer.
    UUID other = viewer != null && !viewer.equals(room.getDmUserA())
        ? room.getDmUserA() : room.getDmUserB();
    User u = other != null ? userRepository.findById(other).orElse(null) : null;
    // The short-circuit keeps sharesWorkspace from being called with a null counterparty; shared
    // is then false.
    boolean shared = other != null && dmCallRingingService.sharesWorkspace(viewer, other);
    dto.put("counterpartyId", other != null ? other.toString() : null);
    dto.put("counterpartyName", u != null ? u.getName() : null);
    // Email is masked unless both users share a workspace.
    dto.put("counterpartyEmail", u == null ? null
        : shared ? u.getEmail() : GlobalUserDto.maskEmail(u.getEmail()));
    dto.put("counterpartyAvatar", senderAvatarFor(u));
    dto.put("counterpartyMood", u != null ? u.getMood() : null);
    dto.put("counterpartyLastSeenAt", counterpartyLastSeen(viewer, u));
    dto.put("counterpartyInSharedWorkspace", shared);
    // Calling and block state for this counterparty.
    boolean iBlockedThem = other != null && dmCallRingingService.hasBlocked(viewer, other);
    boolean blockedByThem = other != null && dmCallRingingService.hasBlocked(other, viewer);
    dto.put("counterpartyCanCall", other != null
        && dmCallRingingService.canReach(viewer, other));
    dto.put("counterpartyBlocked", iBlockedThem);
    dto.put("blockedByCounterparty", blockedByThem);
    return dto;
}

/**
 * Each participant gets a DTO built from their own point of view, so the counterparty fields
 * differ per recipient.
 */
private void publishDmNewPerParticipant(LiveKitRoom room) {
    if (room == null || room.getType() != LiveKitRoomType.DM) return;
    UUID a = room.getDmUserA();
    UUID b = room.getDmUserB();
    if (a != null) {
        liveKitEventBus.publish(new LiveKitEventBus.Event(
            "dm_new", null, a, room.getId(), dmDtoForViewer(room, a)));
    }
    // Skipping b when it equals a means a self-DM publishes "dm_new" only once.
    if (b != null && !Objects.equals(a, b)) {
        liveKitEventBus.publish(new LiveKitEventBus.Event(
            "dm_new", null, b, room.getId(), dmDtoForViewer(room, b)));
    }
}

private boolean isDmRoom(LiveKitRoom room) {
    return room != null && room.getType() == LiveKitRoomType.DM;
}

/**
 * Network-node DM enrichment. Resolves the display name and avatar from the
 * viewer's contact row, falling back to the room name; presence and calling
 * fields are left empty.
 */
private void enrichNetworkDmDto(Map<String, Object> dto, LiveKitRoom room, UUID me) {
    com.eldanix.network.users.NetworkUserContact contact = null;
    // The contact is looked up only when the repository exists and both remote ids are set.
    // Otherwise the display name falls back to the room name and the other contact fields stay
    // empty.
    if (networkUserContactRepository != null
            && room.getDmRemoteNodeId() != null && room.getDmRemoteRef() != null) {
        contact = networkUserContactRepository
            .findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(
                me, room.getDmRemoteNodeId(), room.getDmRemoteRef())
            .orElse(null);
    }
    String display = contact != null && contact.getRemoteDisplayName() != null
        ? contact.getRemoteDisplayName() : room.getName();
    dto.put("networkContactId", contact != null ? contact.getId().toString() : null);
    dto.put("counterpartyId", null);
    dto.put("counterpartyName", display);
    dto.put("counterpartyEmail", null);
    dto.put("counterpartyAvatar", contact != null ? contact.getRemoteAvatar() : null);
    dto.put("counterpartyMood", null);
    dto.put("counterpartyLastSeenAt", null);
    dto.put("counterpartyInSharedWorkspace", false);
    // Network DMs can't be called; blocked only when the contact is marked BLOCKED.
    dto.put("counterpartyCanCall", false);
    // The trust value must match "BLOCKED" exactly, including case.
    dto.put("counterpartyBlocked", contact != null
        && "BLOCKED".equals(contact.getLocalTrust()));
    dto.put("blockedByCounterparty", false);
}

/**
 * Network-channel enrichment: {@code orgLabel} is the origin org name of the
 * first live member that has one, or {@code null} when none does.
 */
private void enrichNetworkChannelDto(Map<String, Object> dto, LiveKitRoom room) {
    String orgLabel = null;
    if (networkChannelMemberRepository != null && room.getId() != null) {
        for (NetworkChannelMember m : networkChannelMemberRepository.findByRoomId(room.getId())) {
            // Soft-deleted members are ignored. The first match in the order findByRoomId returns
            // wins, so the label depends on that order.
            if (m == null || m.getDeletedAt() != null) continue;
            if (m.getMemberOrgName() != null && !m.getMemberOrgName().isBlank()) {
                orgLabel = m.getMemberOrgName();
                break;
            }
        }
    }
    dto.put("orgLabel", orgLabel);
}



    @GetMapping("/calls")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List recent mobile call log entries")
    public ResponseEntity<Object> listMobileCalls(
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // Optional scope: when a workspace is supplied the caller must have
        // access to it.
        if (workspaceId != null && !hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        // The limit is clamped to 1..100; for example 0 gives 1, 500 gives 100, and -5 gives 1.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        UUID me = currentUser.getId();
        // Participant-scoped: all of the caller's DM rooms, regardless of workspace.
        List<LiveKitRoom> dms = liveKitService.listDmsForUser(me).stream()
            .filter(this::isDmRoom)
            .toList();
        // Every DM, including inactive ones, goes into roomsById. That way call events from ended
        // calls can still be matched to their room below.
        Map<UUID, LiveKitRoom> roomsById = new java.util.LinkedHashMap<>();
        java.util.Set<UUID> partnerIds = new java.util.LinkedHashSet<>();
        for (LiveKitRoom dm : dms) {
            if (dm == null || dm.getId() == null) continue;
            roomsById.put(dm.getId(), dm);
            UUID other = dmCounterpartyId(dm, me);
            if (other != null) partnerIds.add(other);
        }
        Map<UUID, User> usersById = new HashMap<>();
        for (User u : userRepository.findAllById(partnerIds)) {
            if (u != null && u.getId() != null) usersById.put(u.getId(), u);
        }

        List<Map<String, Object>> out = new java.util.ArrayList<>();
        // Active DM calls come first, most recently updated first, with at most safeLimit of them.
        dms.stream()
            .filter(room -> room != null && room.isActive())
            .sorted(Comparator
                .comparing(this::roomUpdatedAtOrCreatedAt, Comparator.nullsLast(Date::compareTo))
                .reversed())
            .limit(safeLimit)
            .forEach(room -> out.add(activeCallToDto(room, me, usersById)));

        // Past call events only top up the list when active calls did not fill it. Events whose
        // room is not among the caller's DMs are dropped.
        if (out.size() < safeLimit) {
            List<LiveKitChatMessage> recent = liveKitService.listRecentDmCallEventsForUser(me, safeLimit);
            for (LiveKitChatMessage event : recent) {
                if (event == null || event.getRoomId() == null) continue;
                LiveKitRoom room = roomsById.get(event.getRoomId());
                if (room == null) continue;
                out.add(callEventToDto(event, room, me, usersById));
                if (out.size() >= safeLimit) break;
            }
        }
        // Group/channel call sessions the caller took part in; null-guarded.
        List<LiveKitService.ChannelCallLogEntry> groupCalls =
            liveKitService.listRecentGroupCallSessionsForUser(me, safeLimit);
        // Group sessions are appended without checking the limit, so out can exceed safeLimit
        // here. For example, with a limit of 50: 30 active + 20 events + 40 group sessions = 90
        // rows, which are sorted and then cut to 50.
        if (groupCalls != null) {
            for (LiveKitService.ChannelCallLogEntry entry : groupCalls) {
                if (entry == null || entry.session() == null || entry.room() == null) continue;
                out.add(channelCallSessionToDto(entry.session(), entry.room()));
            }
        }
        out.sort(Comparator.<Map<String, Object>, Date>comparing(
            this::mobileCallUpdatedAt, Comparator.nullsLast(Date::compareTo)).reversed());
        if (out.size() > safeLimit) {
            // The subList view is copied into a new list before being returned.
            return ResponseEntity.ok(new java.util.ArrayList<>(out.subList(0, safeLimit)));
        }
        return ResponseEntity.ok(out);
    }

    @GetMapping("/workspaces/{workspaceId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List workspace members for the New Message picker")
    public ResponseEntity<Object> listWorkspaceMembers(
            @PathVariable UUID workspaceId,
            @RequestParam(value = "q", required = false) String query,
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        java.util.Set<UUID> candidateIds;
        try {
            // If the candidate set cannot be resolved, the failure is logged and the caller gets
            // an empty list with 200, not an error.
            candidateIds = accessManager.getAllUsersWithViewAccess(workspaceId);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.ok(java.util.List.of());
        }
        if (candidateIds.isEmpty()) return ResponseEntity.ok(java.util.List.of());

        // An empty or missing query means no name filter. Locale.ROOT keeps lowercasing
        // independent of the server locale.
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        int safeLimit = Math.max(1, Math.min(limit, 100));

        java.util.List<Map<String, Object>> out = new java.util.ArrayList<>();
        // The limit is applied during the scan, before sorting. With more matches than the limit,
        // the result holds the first ones found, sorted afterwards.
        for (User user : userRepository.findAllById(candidateIds)) {
            if (user == null || user.isDeletedOrAccessDisabled()) continue;
            // The caller never appears in their own picker.
            if (currentUser.getId().equals(user.getId())) continue;
            String name = user.getName() != null ? user.getName() : "";
            if (!needle.isEmpty() && !name.toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("id", user.getId().toString());
            row.put("name", name);
            row.put("avatar", senderAvatarFor(user));
            out.add(row);
            if (out.size() >= safeLimit) break;
        }
        // Users with no name were stored as "", so they sort before named users.
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
            String.valueOf(a.get("name")), String.valueOf(b.get("name"))));
        return ResponseEntity.ok(out);
    }

    // ── rooms ───────────────────────────────────────────────────

    @PostMapping("/rooms/{roomId}/send")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a data message to all or specific participants")
    public ResponseEntity<Object> sendData(
            @PathVariable UUID roomId,
            @RequestParam UUID workspaceId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        // DM block gate, checked before delivery.
        ResponseEntity<Object> dmGate = dmBlockGate(roomOpt.get(), currentUser.getId());
        if (dmGate != null) return dmGate;
        // Channel subscriber write gate.
        if (channelPostingGuard != null) {
            ResponseEntity<Object> channelGate =
                channelPostingGuard.checkSubscriberWrite(roomOpt.get(), currentUser.getId());
            if (channelGate != null) return channelGate;
        }

        String message = asString(body.get("message"));
        if (message == null || message.isBlank()) {
            return ResponseEntity.badRequest().body(
                new ApiErrorResponse(false, "message is required", "ERR_BAD_REQUEST"));
        }
        // This is null when the body has no destinationIdentities and is passed on unchanged.
        // Element types are not checked by the cast.
        @SuppressWarnings("unchecked")
        List<String> dest = (List<String>) body.get("destinationIdentities");
        liveKitService.sendData(roomOpt.get().getLivekitRoomName(), message.getBytes(), dest);
        return ResponseEntity.ok(Map.of("success", true));
    }

}
