package com.eldanix.service;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Folder;
import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupInvitationStatus;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.network.channel.NetworkChannelMemberRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.GroupInvitationRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.talks.TalksRoleLog;
import com.eldanix.talks.TalksRoleLogRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import livekit.LivekitModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Not loaded under the desktop profile. Optional collaborators make most methods return empty or
 * do nothing; createGroup and setWorkspaceRosterEnabled throw instead.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

    private final LiveKitRoomRepository roomRepository;
    private final LoggingService loggingService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;

    @Autowired(required = false)
    private GroupMemberRepository groupMemberRepository;

    @Autowired(required = false)
    private GroupInvitationRepository groupInvitationRepository;

    /**
     * Optional mirror of group membership and role changes into the legacy
     * channel ACL.
     */
    @Autowired(required = false)
    private LegacyChannelAclMirror legacyChannelAclMirror;

    /**
     * Optional audit log of member role changes.
     */
    @Autowired(required = false)
    private TalksRoleLogRepository roleLog;

    @Autowired(required = false)
    private NetworkChannelMemberRepository networkChannelMemberRepository;

    /**
     * Returns the earliest live DM for the pair. workspaceId is only stored when a new DM is
     * created.
     */
    public LiveKitRoom findOrCreateDm(UUID me, UUID target, UUID workspaceId) {
        if (me == null || target == null) {
            throw new IllegalArgumentException("me and target required");
        }
        if (me.equals(target)) {
            throw new IllegalArgumentException("cannot DM yourself");
        }
        // Orders the pair by UUID.compareTo so that (me, target) and (target, me) resolve to the
        // same stored row and the same LiveKit room name.
        UUID a = me.compareTo(target) <= 0 ? me : target;
        UUID b = a.equals(me) ? target : me;

        Optional<LiveKitRoom> existing = roomRepository
                .findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b);
        if (existing.isPresent()) {
            return existing.get();
        }

        // Derived from the ordered pair, so both users always produce the same name, e.g. "dm_"
        // plus the first 12 hex digits of SHA-256("a:b").
        String livekitRoomName = "dm_" + shortHash(a, b);
        // A LiveKit failure is only logged. The DM row is saved either way.
        try {
            Response<LivekitModels.Room> response = getRoomClient()
                    .createRoom(livekitRoomName, 600, 2)
                    .execute();
            if (!response.isSuccessful()) {
                loggingService.logInfo("LiveKit createRoom for DM failed (non-fatal): " +
                        response.code() + " " + response.message());
            }
        } catch (Exception e) {
            loggingService.logInfo("LiveKit createRoom for DM failed (non-fatal): " + e.getMessage());
        }

        // The timeout and capacity here match the createRoom call above: 600 seconds and 2
        // participants.
        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.DM)
                .workspaceId(workspaceId)
                .name("DM")
                .channelType("VIDEO")
                .livekitRoomName(livekitRoomName)
                .dmUserA(a)
                .dmUserB(b)
                .createdBy(me)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(2)
                .createdAt(now)
                .updatedAt(now)
                .build();

        // If the insert fails and no row can be found on re-read, the original constraint
        // exception is rethrown.
        try {
            return roomRepository.save(room);
        } catch (DataIntegrityViolationException dup) {
            // Concurrent first-send race; the other writer's DM is the canonical one.
            return roomRepository
                    .findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b)
                    .orElseThrow(() -> dup);
        }
    }

    /**
     * Produces a deterministic short hex tag for an ordered UUID pair, hashing the string "a:b".
     */
    private static String shortHash(UUID a, UUID b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String src = a.toString() + ":" + b.toString();
            byte[] hash = md.digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : hash) {
                sb.append(String.format("%02x", x));
            }
            // Twelve hex characters are the first 6 bytes (48 bits) of the 32-byte digest.
            return sb.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Self-chat ("Saved Messages"): a personal room from a user to themselves.
     * Idempotent. SELF rooms never get a LiveKit room, so no LiveKit call here.
     */
    public LiveKitRoom findOrCreateSelfChat(UUID owner) {
        if (owner == null) {
            throw new IllegalArgumentException("owner required");
        }
        Optional<LiveKitRoom> existing = findSelfChat(owner);
        if (existing.isPresent()) {
            return existing.get();
        }
        Date now = new Date();
        // A SELF row keeps the owner in dmUserA and leaves dmUserB null. Lookups therefore go by
        // type and dmUserA, not by pair.
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.SELF)
                .workspaceId(null)
                .name("Saved Messages")
                .channelType("TEXT")
                .livekitRoomName("self_" + shortHash(owner, owner))
                .dmUserA(owner)
                .dmUserB(null)
                .createdBy(owner)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(0)
                .maxParticipants(1)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            return roomRepository.save(room);
        } catch (DataIntegrityViolationException dup) {
            // Concurrent first-open race; the other writer's row is canonical.
            return findSelfChat(owner).orElseThrow(() -> dup);
        }
    }

    /**
     * A null owner yields empty instead of a query.
     */
    public Optional<LiveKitRoom> findSelfChat(UUID owner) {
        if (owner == null) {
            return Optional.empty();
        }
        return roomRepository
                .findFirstByTypeAndDmUserAAndDeletedFalseOrderByCreatedAtAsc(LiveKitRoomType.SELF, owner);
    }

    /**
     * The result has at most one element, because findSelfChat returns only the earliest row.
     */
    public List<LiveKitRoom> listSelfChatsForUser(UUID userId) {
        return findSelfChat(userId).map(List::of).orElseGet(List::of);
    }

    // ─── DM list (participant-by-pair) ─────────────────────────────────────
    public List<LiveKitRoom> listDmsForUser(UUID userId) {
        return roomRepository.findByTypeAndUserInPairAndDeletedFalse(LiveKitRoomType.DM, userId);
    }

    public List<LiveKitRoom> listNetworkDmsForUser(UUID userId) {
        if (userId == null) {
            return List.of();
        }
        return roomRepository.findByTypeAndUserInPairAndDeletedFalse(LiveKitRoomType.NETWORK_DM, userId);
    }

    // ─── Network channels ────────────────────────────────────────────────────

    /**
     * NETWORK_CHANNEL rooms the user belongs to: accepted memberships plus
     * pending invites (INVITED rows).
     */
    public List<LiveKitRoom> listNetworkChannelsForUser(UUID userId) {
        if (userId == null || groupMemberRepository == null) {
            return List.of();
        }
        // The LinkedHashSet removes duplicate room ids and keeps membership order. Pending invites
        // are appended after the accepted memberships.
        LinkedHashSet<UUID> roomIds = new LinkedHashSet<>(groupMemberRepository.findByUserId(userId).stream()
                .map(GroupMember::getRoomId)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        if (networkChannelMemberRepository != null) {
            networkChannelMemberRepository
                    .findByMemberRefAndStateAndDeletedAtIsNull("user:" + userId, "INVITED")
                    .forEach(member -> roomIds.add(member.getRoomId()));
        }
        if (roomIds.isEmpty()) {
            return List.of();
        }
        // Membership rows can point at rooms of other types, so both the type filter and the
        // deleted filter are needed here.
        return roomRepository.findAllById(roomIds).stream()
                .filter(r -> r != null && !r.isDeleted() && r.getType() == LiveKitRoomType.NETWORK_CHANNEL)
                .toList();
    }

    // ─── Groups ──────────────────────────────────────────────────────────────

    /**
     * Create a group call: a LiveKit room (best-effort — the room object
     * and the creator's membership are what matter when LiveKit is
     * unreachable) plus the creator as OWNER and optional initial members.
     */
    @Transactional
    public LiveKitRoom createGroup(UUID creator, UUID workspaceId, String name, String icon, List<UUID> initialMemberIds) {
        if (creator == null) {
            throw new IllegalArgumentException("creator required");
        }
        // This throws instead of returning empty, because a group cannot exist without its OWNER
        // row.
        if (groupMemberRepository == null) {
            throw new IllegalStateException("group membership repository not available");
        }
        // A null or blank name falls back to "New group". Any other name is stored trimmed.
        String groupName = name != null && !name.isBlank() ? name.trim() : "New group";
        // The room name is "grp_" plus the first 12 hex digits of a random UUID with its dashes
        // removed.
        String livekitRoomName = "grp_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try {
            Response<LivekitModels.Room> response = getRoomClient()
                    .createRoom(livekitRoomName, 600, 100)
                    .execute();
            if (!response.isSuccessful()) {
                loggingService.logInfo("LiveKit createRoom for GROUP failed (non-fatal): " +
                        response.code() + " " + response.message());
            }
        } catch (Exception e) {
            loggingService.logInfo("LiveKit createRoom for GROUP failed (non-fatal): " + e.getMessage());
        }

        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.GROUP)
                .workspaceId(workspaceId)
                .name(groupName)
                .icon(icon)
                .channelType("VIDEO")
                .livekitRoomName(livekitRoomName)
                .createdBy(creator)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(100)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The room is saved before any member, so that members reference the persisted id.
        room = roomRepository.save(room);
        saveGroupMember(room.getId(), creator, GroupMemberRole.OWNER, null, now);
        if (initialMemberIds != null) {
            for (UUID m : initialMemberIds) {
                // Skips nulls and the creator, who is already OWNER. The exists check below also
                // absorbs ids repeated in the list.
                if (m == null || m.equals(creator)) {
                    continue;
                }
                if (!groupMemberRepository.existsByRoomIdAndUserId(room.getId(), m)) {
                    saveGroupMember(room.getId(), m, GroupMemberRole.MEMBER, creator, now);
                }
            }
        }
        return room;
    }

    /** Creates a group and, when a workspace is given, a backing channel folder
     * linked to the same row. Without a workspace, or when the folder cannot be
     * created, the room stays a plain group.
     */
    @Transactional
    public LiveKitRoom createGroupThroughLegacyChannelDoor(
            UUID creator, UUID workspaceId, String name, String icon, String description, List<UUID> initialMemberIds) {
        // The inner call runs inside this method's transaction.
        LiveKitRoom room = createGroup(creator, workspaceId, name, icon, initialMemberIds);
        if (workspaceId == null) {
            loggingService.logInfo("Legacy channel door: no workspace for creator " + creator
                    + ", room " + room.getId() + " stays a plain group (rollback would show it under Groups, not Channels)");
            return room;
        }
        // Any failure while building the folder is logged and swallowed, and the room is returned
        // as a plain group.
        try {
            Folder folder = createLegacyChannelFolder(workspaceId, creator, name, icon, description);
            room.setLinkedItemId(folder.getId());
            room.setLinkedItemType("Folder");
            room.setConvertedFromChannel(true);
            room = roomRepository.save(room);
           // Runs after the link fields are saved. The returned object is not reloaded, so its
           // in-memory type is still the one set by createGroup.
           roomRepository.markTypeAsLegacyChannel(room.getId().toString());
            if (legacyChannelAclMirror != null) {
                for (GroupMember m : groupMemberRepository.findByRoomId(room.getId())) {
                    // The creator is skipped because their folder role comes from createRole in
                    // createLegacyChannelFolder.
                    if (m.getUserId() == null || m.getUserId().equals(creator)) {
                        continue;
                    }
                    legacyChannelAclMirror.memberGranted(room.getId(), m.getUserId(), m.getRole(), creator);
                }
            }
        } catch (Exception e) {
            loggingService.logInfo("Legacy channel door: failed to create the backing folder for room " + room.getId()
                    + " (" + e + "); it stays a plain group");
        }
        return room;
    }

    /** Backing system folder (parent = WORKSPACE) with the creator's role and
     * an EDIT permission.
     */
    private Folder createLegacyChannelFolder(UUID workspaceId, UUID createdBy, String name, String icon,
            String description) throws IOException {
        // The folder inherits neither access nor roles from the workspace. Its access comes only
        // from the role and permission added below.
        Folder folder = Folder.builder()
                .systemType("CHANNEL")
                .parentId(workspaceId)
                .name(name)
                .icon(icon)
                .description(description)
                .inheritAccess(false)
                .inheritRoles(false)
                .build();
        folder.setParentType(ParentType.WORKSPACE);
        Folder saved = entityManager.createWorkspaceItem(folder, createdBy, LIVEKIT_SYSTEM_DEVICE_ID);
        accessManager.createRole(saved.getId(), createdBy, null, RoleType.mO, LIVEKIT_SYSTEM_DEVICE_ID);
        accessManager.createPermission(saved.getId(), createdBy, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), LIVEKIT_SYSTEM_DEVICE_ID);
        return saved;
    }

    /**
     * A name-based UUID from a fixed string, so the value is identical on every run and every
     * node.
     */
    private static final UUID LIVEKIT_SYSTEM_DEVICE_ID =
            UUID.nameUUIDFromBytes("layers-livekit-system".getBytes(StandardCharsets.UTF_8));

    /**
     * Every row written by this helper has source MANUAL and joinedAt set to the given time.
     */
    private GroupMember saveGroupMember(UUID roomId, UUID userId, GroupMemberRole role, UUID addedBy, Date when) {
        GroupMember m = GroupMember.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .userId(userId)
                .role(role)
                .membershipSource(GroupMembershipSource.MANUAL)
                .addedBy(addedBy)
                .joinedAt(when)
                .build();
        return groupMemberRepository.save(m);
    }

    public List<LiveKitRoom> listGroupsForUser(UUID userId) {
        if (userId == null || groupMemberRepository == null) {
            return List.of();
        }
        // Duplicate room ids are dropped before the batched lookup.
        List<UUID> roomIds = groupMemberRepository.findByUserId(userId).stream()
                .map(GroupMember::getRoomId)
                .distinct()
                .toList();
        if (roomIds.isEmpty()) {
            return List.of();
        }
        // Only GROUP rooms are kept. Memberships in other room types share this repository.
        return roomRepository.findAllById(roomIds).stream()
                .filter(r -> r != null && !r.isDeleted() && r.getType() == LiveKitRoomType.GROUP)
                .toList();
    }

    public List<GroupMember> listGroupMembers(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) {
            return List.of();
        }
        return groupMemberRepository.findByRoomId(roomId);
    }

    /**
     * Members of several rooms in one batched lookup, grouped by room id.
     */
    public Map<UUID, List<GroupMember>> listGroupMembersForRooms(List<UUID> roomIds) {
        // The empty result is immutable. Rooms with no members are absent from the map rather than
        // mapped to an empty list.
        if (roomIds == null || roomIds.isEmpty() || groupMemberRepository == null) {
            return Map.of();
        }
        Map<UUID, List<GroupMember>> byRoom = new HashMap<>();
        for (GroupMember m : groupMemberRepository.findByRoomIdIn(roomIds)) {
            byRoom.computeIfAbsent(m.getRoomId(), k -> new ArrayList<>()).add(m);
        }
        return byRoom;
    }

    /**
     * Add members to a group; idempotent per (room, user).
     *
     * <p>A manual add onto a workspace-sync row takes the member over (flips
     * the source to MANUAL); such members are not returned as added.</p>
     */
    @Transactional
    public List<UUID> addGroupMembers(UUID roomId, List<UUID> userIds, UUID addedBy) {
        if (roomId == null || userIds == null || groupMemberRepository == null) {
            return List.<UUID>of();
        }
        Date now = new Date();
        List<UUID> added = new ArrayList<>();
        for (UUID u : userIds) {
            if (u == null) {
                continue;
            }
            GroupMember existing = groupMemberRepository.findByRoomIdAndUserId(roomId, u).orElse(null);
            if (existing != null) {
                // A takeover only changes the source and the adder. It is neither mirrored nor
                // reported as added, and it touches the room on its own.
                if (existing.getMembershipSource() == GroupMembershipSource.WORKSPACE_SYNC) {
                    existing.setMembershipSource(GroupMembershipSource.MANUAL);
                    existing.setAddedBy(addedBy);
                    groupMemberRepository.save(existing);
                    touchRoom(roomId);
                }
                continue;
            }
            saveGroupMember(roomId, u, GroupMemberRole.MEMBER, addedBy, now);
            added.add(u);
            mirrorGrant(roomId, u, GroupMemberRole.MEMBER, addedBy);
        }
        // One touch covers all new adds in the batch.
        if (!added.isEmpty()) {
            touchRoom(roomId);
        }
        return added;
    }

    @Transactional
    public boolean removeGroupMember(UUID roomId, UUID userId) {
        if (roomId == null || userId == null || groupMemberRepository == null) {
            return false;
        }
        // The exists check makes the return value report an actual removal. It also skips the
        // mirror and the touch for non-members.
        if (!groupMemberRepository.existsByRoomIdAndUserId(roomId, userId)) {
            return false;
        }
        groupMemberRepository.deleteByRoomIdAndUserId(roomId, userId);
        // A null actor here; leaveGroup passes the leaver as the actor instead.
        mirrorRevoke(roomId, userId, null);
        touchRoom(roomId);
        return true;
    }

    /**
     * Leave a group. If the leaver is the OWNER and anyone remains, the heir
     * is the earliest-joined ADMIN, else the earliest-joined member of any
     * role. The group deletes itself when its last member leaves.
     *
     * @return the new owner's user id when an ownership transfer happened
     */
    @Transactional
    public UUID leaveGroup(UUID roomId, UUID userId) {
        if (roomId == null || userId == null || groupMemberRepository == null) {
            return null;
        }
        GroupMember leaving = groupMemberRepository.findByRoomIdAndUserId(roomId, userId).orElse(null);
        if (leaving == null) {
            return null;
        }
        // The leaver's row is deleted before the remaining members are read, so the leaver can
        // never be picked as heir.
        groupMemberRepository.deleteByRoomIdAndUserId(roomId, userId);
        mirrorRevoke(roomId, userId, userId);
        UUID newOwner = null;
        if (leaving.getRole() == GroupMemberRole.OWNER) {
            List<GroupMember> remaining = groupMemberRepository.findByRoomId(roomId);
            // Only reached when the OWNER leaves. When a non-owner leaves, the owner is still
            // present.
            if (remaining.isEmpty()) {
                deleteGroup(roomId); // last member left — the group deletes itself
                return null;
            }
            // Every remaining row needs a non-null joinedAt, because Comparator.comparing throws
            // on a null key.
            remaining.sort(Comparator.comparing(GroupMember::getJoinedAt));
            // Because the list is sorted, findFirst yields the earliest-joined ADMIN. Without an
            // ADMIN, the first row is the earliest-joined member.
            GroupMember heir = remaining.stream()
                    .filter(m -> m.getRole() == GroupMemberRole.ADMIN)
                    .findFirst()
                    .orElse(remaining.get(0));
            GroupMemberRole heirWas = heir.getRole();
            heir.setRole(GroupMemberRole.OWNER);
            // The heir is switched to MANUAL, as every role change in this class does.
            heir.setMembershipSource(GroupMembershipSource.MANUAL);
            groupMemberRepository.save(heir);
            mirrorGrant(roomId, heir.getUserId(), GroupMemberRole.OWNER, userId);
            logRole(roomId, heir.getUserId(), userId, heirWas, GroupMemberRole.OWNER, "HEIR");
            newOwner = heir.getUserId();
        }
        touchRoom(roomId);
        return newOwner;
    }

    @Transactional
    public void updateGroupMemberRole(UUID roomId, UUID userId, GroupMemberRole role) {
        updateGroupMemberRole(roomId, userId, role, null, "MANUAL");
    }

    @Transactional
    public void updateGroupMemberRole(UUID roomId, UUID userId, GroupMemberRole role, UUID actorId, String reason) {
        if (roomId == null || userId == null || role == null || groupMemberRepository == null) {
            return;
        }
        groupMemberRepository.findByRoomIdAndUserId(roomId, userId).ifPresent(m -> {
            GroupMemberRole was = m.getRole();
            // Logged before setRole so the old role is captured. logRole does nothing when the
            // role is unchanged.
            logRole(roomId, userId, actorId, was, role, reason);
            m.setRole(role);
            m.setMembershipSource(GroupMembershipSource.MANUAL);
            groupMemberRepository.save(m);
            mirrorGrant(roomId, userId, role, null);
        });
        touchRoom(roomId);
    }

    @Autowired(required = false)
    private WorkspaceGroupRosterService workspaceGroupRosterService;

    /**
     * Throws a contract error when roster support is absent, instead of silently doing nothing.
     */
    public WorkspaceGroupRosterService.SyncStats setWorkspaceRosterEnabled(UUID roomId, boolean enabled) {
        if (workspaceGroupRosterService == null) {
            throw new WorkspaceGroupRosterService.WorkspaceRosterContractException(
                    WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_REQUIRED);
        }
        return workspaceGroupRosterService.setEnabled(roomId, enabled);
    }

    /**
     * Toggle the room-wide "members cannot leave" flag. GROUP rooms only;
     * other rooms are returned unchanged.
     */
    @Transactional
    public LiveKitRoom setGroupMembersLeaveLocked(UUID roomId, boolean locked) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) {
            return room;
        }
        // An unchanged flag returns early, so updatedAt is not bumped.
        if (room.isMembersLeaveLocked() == locked) {
            return room;
        }
        room.setMembersLeaveLocked(locked);
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    /**
     * Returns false whenever roster support is absent.
     */
    public boolean isRequiredWorkspaceRosterMember(LiveKitRoom room, UUID userId) {
        return workspaceGroupRosterService != null && workspaceGroupRosterService.isRequiredWorkspaceMember(room, userId);
    }

    /** Couples a role change with its audit row. Audit failure never breaks
     * the actual role change.
     */
    private void logRole(UUID roomId, UUID userId, UUID actorId, GroupMemberRole from, GroupMemberRole to, String reason) {
        // Skipped when no audit repository is present or the role did not change. Only
        // RuntimeException is caught.
        if (roleLog == null || from == to) {
            return;
        }
        try {
            roleLog.save(TalksRoleLog.of(roomId, userId, actorId,
                    from == null ? null : from.name(), to.name(), reason));
        } catch (RuntimeException e) {
            loggingService.logException(e);
        }
    }

    private void mirrorGrant(UUID roomId, UUID userId, GroupMemberRole role, UUID actorId) {
        if (legacyChannelAclMirror == null) {
            return;
        }
        legacyChannelAclMirror.memberGranted(roomId, userId, role, actorId);
    }

    private void mirrorRevoke(UUID roomId, UUID userId, UUID actorId) {
        if (legacyChannelAclMirror == null) {
            return;
        }
        legacyChannelAclMirror.memberRevoked(roomId, userId, actorId);
    }

    /** Rename and/or re-emoji the group; null args keep the current value. */
    @Transactional
    public LiveKitRoom renameGroup(UUID roomId, String name, String icon, boolean clearAvatar) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) {
            return room;
        }
        // A blank name is ignored. A non-null icon, including an empty one, replaces the current
        // icon.
        if (name != null && !name.isBlank()) {
            room.setName(name.trim());
        }
        if (icon != null) {
            room.setIcon(icon);
        }
        // The avatar fields are always cleared together.
        if (clearAvatar) {
            room.setAvatarAssetId(null);
            room.setAvatarThumbUrl(null);
            room.setAvatarPreviewUrl(null);
            room.setAvatarUrl(null);
            room.setAvatarVersion(null);
        }
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    /** Delete the group: members and invitations go, the room row soft-deletes. */
    @Transactional
    public void deleteGroup(UUID roomId) {
        if (roomId == null) {
            return;
        }
        // Members and invitations are hard-deleted. The room row is kept with deleted=true, which
        // the list queries filter out.
        if (groupMemberRepository != null) {
            groupMemberRepository.deleteByRoomId(roomId);
        }
        if (groupInvitationRepository != null) {
            groupInvitationRepository.deleteByRoomId(roomId);
        }
        roomRepository.findById(roomId).ifPresent(room -> {
            room.setDeleted(true);
            room.setActive(false);
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    /**
     * Does nothing when the room row is missing.
     */
    private void touchRoom(UUID roomId) {
        roomRepository.findById(roomId).ifPresent(room -> {
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    /** Create a pending group invitation, valid for seven days, or return the
     * existing pending one for the same email.
     */
    @Transactional
    public GroupInvitation createGroupEmailInvitation(UUID roomId, String email, UUID inviterId) {
        // Missing arguments or a missing repository return null rather than throwing.
        if (roomId == null || email == null || groupInvitationRepository == null) {
            return null;
        }
        // The address is only trimmed, not case-folded, so addresses differing in case yield
        // separate invitations.
        String normalized = email.trim();
        GroupInvitation existing = groupInvitationRepository
                .findFirstByRoomIdAndEmailAndStatus(roomId, normalized, GroupInvitationStatus.PENDING)
                .orElse(null);
        if (existing != null) {
            return existing;
        }
        Date now = new Date();
        // The token is 32 hex characters taken from a random UUID. Expiry is 7 × 24 × 3600 × 1000
        // = 604,800,000 ms after creation.
        GroupInvitation inv = GroupInvitation.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .email(normalized)
                .invitedBy(inviterId)
                .status(GroupInvitationStatus.PENDING)
                .token(UUID.randomUUID().toString().replace("-", ""))
                .createdAt(now)
                .expiresAt(new Date(now.getTime() + 7L * 24 * 3600 * 1000))
                .build();
        return groupInvitationRepository.save(inv);
    }
}
