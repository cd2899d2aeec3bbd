package com.eldanix.service;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomPublishBan;
import com.eldanix.model.LiveKitRoomSpeaker;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.recordingpolicy.RecordingPolicy;
import com.eldanix.recordingpolicy.RoomRecordingPolicyRepository;
import com.eldanix.repository.ChannelJoinRequestRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitRoomPublishBanRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.LiveKitRoomSpeakerRepository;
import io.livekit.server.RoomServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import livekit.LivekitModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Not loaded under the desktop profile. Optional stores may be null, and methods then return
 * false, empty or 0 instead of failing.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

    private final LiveKitRoomRepository roomRepository;
    private final LiveKitParticipantEventRepository participantEventRepository;
    private final LiveKitChatMessageRepository chatMessageRepository;
    private final LoggingService loggingService;
    private final AccessManager accessManager;
    private final ChannelJoinRequestRepository joinRequestRepository;

    @Autowired(required = false)
    private GroupMemberRepository groupMemberRepository;

    /** Per-room co-speaker roster. May be absent. */
    @Autowired(required = false)
    private LiveKitRoomSpeakerRepository roomSpeakerRepository;

    /** Durable per-room mute/camera bans. May be absent. */
    @Autowired(required = false)
    private LiveKitRoomPublishBanRepository roomPublishBanRepository;

    private record LiveParticipantCounts(Map<String, Integer> counts, long atMillis) {}

    /**
     * Holds only the latest snapshot. Concurrent refreshes are not serialised, and the last set
     * wins.
     */
    private final AtomicReference<LiveParticipantCounts> liveParticipantCountsCache = new AtomicReference<>();

    /**
     * Within this age (default 2 000 ms), cached counts are served without calling LiveKit.
     */
    @Value("${livekit.live-counts.max-age-ms:2000}")
    private long liveParticipantCountsMaxAgeMs = 2_000L;

    Map<String, Integer> rememberLiveParticipantCounts(List<LivekitModels.Room> liveRooms) {
        Map<String, Integer> counts = new HashMap<>(Math.max(1, liveRooms.size()));
        for (LivekitModels.Room r : liveRooms) {
            if (r.getName() != null && !r.getName().isBlank()) {
                counts.put(r.getName(), r.getNumParticipants());
            }
        }
        // The snapshot is immutable, so callers cannot change the counts other readers get from
        // the cache. With duplicate room names, the last room listed wins.
        Map<String, Integer> snapshot = Map.copyOf(counts);
        liveParticipantCountsCache.set(new LiveParticipantCounts(snapshot, System.currentTimeMillis()));
        return snapshot;
    }

    public Optional<Map<String, Integer>> liveParticipantCountsSnapshot() {
        LiveParticipantCounts cached = liveParticipantCountsCache.get();
        // Example: counts stored at t=10_000 ms are served at 11_500 (age 1_500 ≤ 2_000). A read
        // at 12_001 fetches again.
        if (cached != null && System.currentTimeMillis() - cached.atMillis() <= liveParticipantCountsMaxAgeMs) {
            return Optional.of(cached.counts());
        }
        try {
            List<LivekitModels.Room> liveRooms = getRoomClient().listRooms().execute().body();
            // A null body leaves the cache untouched, so the next call retries. A stale snapshot
            // is never returned as a fallback.
            if (liveRooms == null) return Optional.empty();
            return Optional.of(rememberLiveParticipantCounts(liveRooms));
        } catch (RuntimeException | IOException e) {
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Batch live participants for a set of LiveKit room names. A room with no participants (or a
     * failed lookup response) maps to an empty list; a room whose lookup throws an IO error is
     * left out of the result.
     */
    public Map<String, List<LivekitModels.ParticipantInfo>> getLiveParticipantsForRooms(Collection<String> livekitRoomNames, int limit) {
        if (livekitRoomNames == null || livekitRoomNames.isEmpty()) return Map.of();
        // A negative limit becomes 0, which means no limit. Example: -5 returns every visible
        // participant.
        int safeLimit = Math.max(0, limit);
        Map<String, List<LivekitModels.ParticipantInfo>> out = new LinkedHashMap<>();
        RoomServiceClient client = getRoomClient();
        for (String name : livekitRoomNames) {
            // Null or blank names are skipped and absent from the result.
            if (name == null || name.isBlank()) continue;
            try {
                Response<List<LivekitModels.ParticipantInfo>> response = client.listParticipants(name).execute();
                // An unsuccessful response maps to an empty list, indistinguishable from a room
                // with nobody in it.
                List<LivekitModels.ParticipantInfo> body = response.isSuccessful() && response.body() != null
                        ? response.body() : List.of();
                if (body.isEmpty()) {
                    out.put(name, List.of());
                    continue;
                }
                // Keep only user-visible participants; a limit of 0 means no limit.
                List<LivekitModels.ParticipantInfo> trimmed = body.stream()
                        .filter(LiveKitService::isUserVisibleParticipant)
                        .limit(safeLimit == 0 ? Long.MAX_VALUE : safeLimit)
                        .toList();
                // The limit is applied after filtering, so it counts only user-visible
                // participants.
                out.put(name, List.copyOf(trimmed));
            } catch (IOException e) {
                loggingService.logException(e);
            }
        }
        return out;
    }

    /**
     * Best effort: IO failures are logged, not rethrown.
     */
    public void removeParticipant(String livekitRoomName, String identity) {
        try {
            getRoomClient().removeParticipant(livekitRoomName, identity).execute();
        } catch (IOException e) {
            loggingService.logException(e);
        }
    }

    /**
     * Best effort: IO failures are logged, not rethrown.
     */
    public void muteParticipant(String livekitRoomName, String identity, String trackSid, boolean mute) {
        try {
            getRoomClient().mutePublishedTrack(livekitRoomName, identity, trackSid, mute).execute();
        } catch (IOException e) {
            loggingService.logException(e);
        }
    }

    /**
     * Set the LiveKit publish permission for a participant with per-source granularity.
     * Mic/camera are controlled independently; screen share is always granted so a
     * mic- or camera-banned participant can still present. Name and metadata are left
     * untouched by passing nulls. Failures are rethrown as {@link RuntimeException}.
     */
    public void setPublishPermission(String livekitRoomName, String identity, boolean allowMic, boolean allowCamera) {
        LivekitModels.ParticipantPermission.Builder permission = LivekitModels.ParticipantPermission.newBuilder()
                .setCanPublish(true)
                .setCanSubscribe(true)
                .setCanPublishData(true);
        // Example: allowMic=false, allowCamera=true gives sources CAMERA, SCREEN_SHARE and
        // SCREEN_SHARE_AUDIO. allowMic=false, allowCamera=false gives only the two screen sources.
        // canPublish stays true in every case, so any restriction comes only from this source
        // list.
        if (!allowMic || !allowCamera) {
            // Only a partial/full revoke narrows the source list; a full grant leaves sources
            // unrestricted. Screen share stays allowed either way.
            if (allowMic) {
                permission.addCanPublishSources(LivekitModels.TrackSource.MICROPHONE);
            }
            if (allowCamera) {
                permission.addCanPublishSources(LivekitModels.TrackSource.CAMERA);
            }
            permission.addCanPublishSources(LivekitModels.TrackSource.SCREEN_SHARE);
            permission.addCanPublishSources(LivekitModels.TrackSource.SCREEN_SHARE_AUDIO);
        }
        // Unlike remove and mute, failures here propagate, including a non-2xx status, so callers
        // can react.
        try {
            Response<LivekitModels.ParticipantInfo> response = getRoomClient()
                    .updateParticipant(livekitRoomName, identity, null, null, permission.build())
                    .execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit updateParticipant (publish-permission) failed: "
                        + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit updateParticipant (publish-permission) IO error", e);
        }
    }

    /** Media sources that stay available to a banned participant so they can still present. */
    private static final List<String> SCREEN_SOURCES = List.of("screen_share", "screen_share_audio");

    /**
     * Restrict or restore publishing for a participant in a room and persist the change.
     * Granting both mic and camera removes the ban; otherwise the ban is created or updated
     * with the revoked sources.
     *
     * <p>Returns {@code true} when the ban store was updated, {@code false} when there is
     * no room/user or the ban store is unavailable.
     */
    @org.springframework.transaction.annotation.Transactional
    public boolean restrictPublishing(LiveKitRoom room, UUID userId,
                                      boolean allowMic, boolean allowCamera, UUID actorId) {
        // Returns false and stores nothing when the ban store is absent.
        if (room == null || userId == null || roomPublishBanRepository == null) {
            return false;
        }
        // The existing row is looked up first, so repeat restrictions update one row per room and
        // user. The createdAt of the first ban is kept.
        Optional<LiveKitRoomPublishBan> existing =
                roomPublishBanRepository.findByRoomIdAndUserId(room.getId(), userId);
        // One timestamp is used, so a new row gets equal createdAt and updatedAt.
        Date now = new Date();
        // Returns true even when there was no ban to delete.
        if (allowMic && allowCamera) {
            // Grant everything → clear the ban row entirely (the default is unbanned).
            existing.ifPresent(roomPublishBanRepository::delete);
        } else {
            LiveKitRoomPublishBan ban = existing.orElseGet(() ->
                    LiveKitRoomPublishBan.builder()
                            .id(UUID.randomUUID())
                            .roomId(room.getId())
                            .userId(userId)
                            .createdAt(now)
                            .build());
            // Both flags are overwritten on every call, so the row holds the latest request, not a
            // union of bans. Example: a mic ban followed by allowMic=true, allowCamera=false
            // leaves only the camera banned.
            ban.setMicBanned(!allowMic);
            ban.setCameraBanned(!allowCamera);
            // The latest actor replaces the previous one and may be null.
            ban.setBannedBy(actorId);
            ban.setUpdatedAt(now);
            // This only updates the store. The live LiveKit permission is not changed here.
            roomPublishBanRepository.save(ban);
        }
        return true;
    }

    /** The durable mic/camera ban for a user in a room, or empty if unbanned / unsupported. */
    public Optional<LiveKitRoomPublishBan> findPublishBan(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null || roomPublishBanRepository == null) return Optional.empty();
        return roomPublishBanRepository.findByRoomIdAndUserId(room.getId(), userId);
    }

    /** All durable mic/camera bans in a room. */
    public List<LiveKitRoomPublishBan> listPublishBans(UUID roomId) {
        if (roomId == null || roomPublishBanRepository == null) return List.of();
        return roomPublishBanRepository.findByRoomId(roomId);
    }

    /**
     * The media sources a partially banned participant may still publish: mic/camera when not
     * banned, plus screen share. Empty when the user is unbanned, fully silenced, or has no
     * surviving mic or camera.
     */
    public List<String> allowedPublishSources(LiveKitRoom room, UUID userId) {
        // An empty result means either no ban or nothing left to publish. Callers must check the
        // ban to tell the two apart.
        Optional<LiveKitRoomPublishBan> banOpt = findPublishBan(room, userId);
        if (banOpt.isEmpty() || banOpt.get().silencesCompletely()) {
            return List.of();
        }
        LiveKitRoomPublishBan ban = banOpt.get();
        List<String> allowed = new ArrayList<>();
        if (!ban.isMicBanned()) allowed.add("microphone");
        if (!ban.isCameraBanned()) allowed.add("camera");
        // When mic and camera are both banned, the result is empty rather than screen share alone.
        // Example: mic banned, camera allowed gives ["camera", "screen_share",
        // "screen_share_audio"].
        if (allowed.isEmpty()) return List.of();
        allowed.addAll(SCREEN_SOURCES);
        return allowed;
    }

    /**
     * May {@code userId} publish any media in {@code room} right now?
     *
     * <ul>
     *   <li>A complete ban always blocks.</li>
     *   <li>When the room's call mode restricts publishing, only the host and the
     *       co-speaker roster may publish.</li>
     * </ul>
     */
    public boolean canPublishInRoom(LiveKitRoom room, UUID userId) {
        if (room == null) return false;
        // A user fully silenced in this room must not regain publish at the next join.
        if (findPublishBan(room, userId).filter(LiveKitRoomPublishBan::silencesCompletely).isPresent()) {
            return false;
        }
        // The ban check runs before the call-mode check, so a complete ban blocks even the host.
        // With an unrestricted call mode, a null userId also gets true here.
        if (!room.effectiveCallMode().restrictsPublishing()) return true;
        if (userId == null) return false;
        // The host (and co-hosts) always hold the publish grant.
        if (isRoomHost(room, userId)) return true;
        // Without the speaker store, only hosts may publish in restricted rooms.
        return roomSpeakerRepository != null
                && roomSpeakerRepository.existsByRoomIdAndUserId(room.getId(), userId);
    }

    /** Room creator or invite creator. */
    private boolean isRoomHost(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null) return false;
        return userId.equals(room.getCreatedBy()) || userId.equals(room.getInviteCreatedBy());
    }

    /** Co-speakers allowed to publish in a room. */
    public List<LiveKitRoomSpeaker> listSpeakers(UUID roomId) {
        if (roomId == null || roomSpeakerRepository == null) return List.of();
        return roomSpeakerRepository.findByRoomId(roomId);
    }

    /**
     * Grant a co-speaker the ability to publish, and apply the change to their live publish
     * permission immediately. Idempotent: an existing grant is returned unchanged.
     */
    @org.springframework.transaction.annotation.Transactional
    public LiveKitRoomSpeaker grantSpeaker(LiveKitRoom room, UUID userId, UUID grantedBy) {
        // Returns null, not an empty grant, when input or the speaker store is missing.
        if (room == null || userId == null || roomSpeakerRepository == null) return null;
        Optional<LiveKitRoomSpeaker> existing =
                roomSpeakerRepository.findByRoomIdAndUserId(room.getId(), userId);
        // An existing grant returns early without re-applying the live permission.
        if (existing.isPresent()) {
            return existing.get();
        }
        LiveKitRoomSpeaker speaker = LiveKitRoomSpeaker.builder()
                .id(UUID.randomUUID())
                .roomId(room.getId())
                .userId(userId)
                .grantedBy(grantedBy)
                .createdAt(new Date())
                .build();
        LiveKitRoomSpeaker saved = roomSpeakerRepository.save(speaker);
        // The live update runs after the save. Its failure is only logged, and the saved grant
        // stays.
        applyLivePublishPermission(room, userId, true);
        return saved;
    }

    @org.springframework.transaction.annotation.Transactional
    public void revokeSpeaker(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null || roomSpeakerRepository == null) return;
        roomSpeakerRepository.findByRoomIdAndUserId(room.getId(), userId)
                .ifPresent(roomSpeakerRepository::delete);
        // Hosts always keep publish.
        if (!isRoomHost(room, userId)) {
            // The live permission is revoked even when no speaker row existed.
            applyLivePublishPermission(room, userId, false);
        }
    }

    /** Best-effort live LiveKit publish-permission grant; failure is non-fatal. */
    private void applyLivePublishPermission(LiveKitRoom room, UUID userId, boolean allowed) {
        // Without a LiveKit room name, no live update is attempted.
        if (room == null || !hasText(room.getLivekitRoomName()) || userId == null) return;
        try {
            LivekitModels.ParticipantPermission permission = LivekitModels.ParticipantPermission.newBuilder()
                    .setCanPublish(allowed)
                    .setCanSubscribe(true)
                    .setCanPublishData(true)
                    .build();
            // The LiveKit identity is the user UUID string, as also matched by isInLiveCall.
            getRoomClient().updateParticipant(room.getLivekitRoomName(), userId.toString(), null, null, permission).execute();
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    public List<LiveKitParticipantEvent> getParticipantHistory(UUID roomId) {
        return participantEventRepository.findByRoomIdOrderByCreatedAtDesc(roomId);
    }

    public void saveRoom(LiveKitRoom room) {
        roomRepository.save(room);
    }

    public Optional<LiveKitRoom> findRoomById(UUID roomId) {
        return roomRepository.findById(roomId);
    }

    public Optional<LiveKitRoom> findRoomByLivekitName(String livekitRoomName) {
        return roomRepository.findByLivekitRoomName(livekitRoomName);
    }

    public boolean canAccessRoom(UUID userId, UUID roomId) {
        if (roomId == null) return false;
        // An unknown room id denies access.
        return findRoomById(roomId).map(room -> canAccessRoom(userId, room)).orElse(false);
    }

    /** Call chat attachments are served only to users who can access the message's room. */
    public boolean canAccessChatMessageAttachment(UUID userId, UUID messageId) {
        if (userId == null || messageId == null) return false;
        // A deleted message denies access even to room members.
        return chatMessageRepository.findById(messageId)
                .filter(msg -> !msg.isDeleted())
                .map(msg -> canAccessRoom(userId, msg.getRoomId()))
                .orElse(false);
    }

    public boolean canAccessRoom(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;

        // A missing type is treated as GROUP, so access falls to group membership.
        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        if (type == LiveKitRoomType.DM) {
            return userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB());
        }
        if (type == LiveKitRoomType.SELF) {
            return userId.equals(room.getDmUserA());
        }
        // Only user A may access a network DM, unlike DM, which admits both users.
        if (type == LiveKitRoomType.NETWORK_DM) {
            return userId.equals(room.getDmUserA());
        }
        if (type == LiveKitRoomType.GROUP) {
            return isGroupMember(userId, room.getId());
        }
        if (type == LiveKitRoomType.INVITE) {
            return userId.equals(room.getCreatedBy()) || userId.equals(room.getInviteCreatedBy());
        }
        // Other rooms: VIEW access to the linked item or the workspace.
        return (room.getLinkedItemId() != null && hasViewAccess(userId, room.getLinkedItemId()))
                || (room.getWorkspaceId() != null && hasViewAccess(userId, room.getWorkspaceId()));
    }

    /**
     * Read access to call chat: room access, or an accepted join request for the room's
     * active call session.
     */
    public boolean canAccessCallChat(UUID userId, LiveKitRoom room) {
        if (canAccessRoom(userId, room)) return true;
        // Repeated because canAccessRoom returns false both for missing input and for denied
        // access.
        if (userId == null || room == null || room.isDeleted()) return false;
        UUID activeSession = room.getActiveCallSessionId();
        if (activeSession == null) return false;
        // Only an acceptance tied to the current call session counts. Once the session id changes,
        // earlier acceptances no longer grant chat access.
        return joinRequestRepository.existsByRequesterUserIdAndRoomIdAndStatusAndCallSessionId(
                userId, room.getId(), JoinRequestStatus.ACCEPTED, activeSession);
    }

    private boolean hasViewAccess(UUID userId, UUID itemId) {
        try {
            // Any exception from the access check is logged and counts as denied.
            return accessManager.hasPermission(userId.toString(), itemId, AccessRight.VIEW);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    public boolean isGroupMember(UUID userId, UUID roomId) {
        if (userId == null || roomId == null || groupMemberRepository == null) return false;
        return groupMemberRepository.existsByRoomIdAndUserId(roomId, userId);
    }

    /** Role of {@code userId} in a group, or empty if not a member. */
    public Optional<GroupMemberRole> groupMemberRole(UUID userId, UUID roomId) {
        if (userId == null || roomId == null || groupMemberRepository == null) return Optional.empty();
        return groupMemberRepository.findByRoomIdAndUserId(roomId, userId).map(GroupMember::getRole);
    }

    /** OWNER and ADMIN members of a group. */
    public List<com.eldanix.model.GroupMember> listGroupAuthors(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return List.of();
        return groupMemberRepository.findByRoomIdAndRoleIn(
                roomId, List.of(GroupMemberRole.OWNER, GroupMemberRole.ADMIN));
    }

    /** Total member count of a group; 0 when unavailable. */
    public int countGroupMembers(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return 0;
        // The long count is narrowed to int.
        return (int) groupMemberRepository.countByRoomId(roomId);
    }

    /**
     * Batch member counts for many group rooms in one query instead of one
     * {@link #countGroupMembers} per group. Rooms with no members are absent from the result.
     */
    public Map<UUID, Integer> countGroupMembersForRooms(Collection<UUID> roomIds) {
        if (roomIds == null || roomIds.isEmpty() || groupMemberRepository == null) return Map.of();
        Map<UUID, Integer> counts = new HashMap<>();
        for (Object[] row : groupMemberRepository.countByRoomIds(roomIds)) {
            // Rows are expected as [roomId, count]. Short or null rows are skipped, and with a
            // duplicate room id the last row wins.
            if (row == null || row.length < 2 || row[0] == null || row[1] == null) continue;
            // The count is read through Number, so any numeric type the query returns works.
            counts.put((UUID) row[0], ((Number) row[1]).intValue());
        }
        return counts;
    }

    /** User ids of the members of a group. */
    public List<UUID> listGroupMemberUserIds(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return List.of();
        return groupMemberRepository.findMemberUserIdsByRoomId(roomId);
    }

    /**
     * Who may receive room chat: DM participants, the self room's user, group members; other
     * rooms fall back to {@link #canAccessRoom(UUID, LiveKitRoom)}.
     */
    public boolean canReceiveRoomChat(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return false;
        return findRoomById(roomId).map(room -> canReceiveRoomChat(userId, room)).orElse(false);
    }

    private boolean canReceiveRoomChat(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;

        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        if (type == LiveKitRoomType.DM) {
            return userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB());
        }
        if (type == LiveKitRoomType.SELF) {
            return userId.equals(room.getDmUserA());
        }
        if (type == LiveKitRoomType.GROUP) {
            return isGroupMember(userId, room.getId());
        }
        return canAccessRoom(userId, room);
    }

    /** Has this user any participant event recorded in an INVITE room? */
    public boolean wasInviteMeetingParticipant(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        if (room.getType() != LiveKitRoomType.INVITE) return false;
        return participantEventRepository.existsByRoomIdAndUserId(room.getId(), userId);
    }

    /**
     * Ids of the {@code recordings} during which {@code userId} attended the call, judged
     * against the room's participant event history.
     */
    public Set<UUID> attendedRecordingIds(UUID userId, LiveKitRoom room, List<LiveKitRecording> recordings) {
        if (userId == null || room == null || recordings == null || recordings.isEmpty()) return Set.of();
        // Events are loaded once and shared by all recordings.
        List<LiveKitParticipantEvent> events =
                participantEventRepository.findByRoomIdOrderByCreatedAtDesc(room.getId());
        Set<UUID> attended = new HashSet<>();
        for (LiveKitRecording recording : recordings) {
            if (recording == null || recording.getId() == null) continue;
            // Falls back to createdAt when the start time is missing. A null end time is passed on
            // as is.
            Date from = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
            if (MeetingCallAttendees.during(
                    events, from, recording.getEndedAt(), LiveKitParticipantEvent::getUserId).contains(userId)) {
                attended.add(recording.getId());
            }
        }
        return attended;
    }

    public boolean canModerateRoom(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        if (room.getType() == LiveKitRoomType.DM) return false;
        if (room.getType() == LiveKitRoomType.SELF) return false;
        // Group moderation depends on role alone, so a group creator without OWNER or ADMIN cannot
        // moderate.
        if (room.getType() == LiveKitRoomType.GROUP) {
            return groupMemberRole(userId, room.getId())
                    .map(r -> r == GroupMemberRole.OWNER || r == GroupMemberRole.ADMIN)
                    .orElse(false);
        }

        if (userId.equals(room.getCreatedBy())) return true;
        if (room.getType() == LiveKitRoomType.INVITE) {
            return userId.equals(room.getInviteCreatedBy());
        }
        return false;
    }

    /**
     * Off by default, so any call participant may start a recording unless the room policy says
     * otherwise.
     */
    @Value("${livekit.recording.start.moderators-only:false}")
    private boolean recordingStartModeratorsOnly = false;

    /** Per-room recording policy store. May be absent. */
    @Autowired(required = false)
    private RoomRecordingPolicyRepository roomRecordingPolicyRepository;

    /**
     * Overrides the configured moderators-only value.
     */
    void setRecordingStartModeratorsOnly(boolean moderatorsOnly) {
        this.recordingStartModeratorsOnly = moderatorsOnly;
    }

    /** Rooms that can be recorded: everything except self rooms and network DMs. */
    private static boolean recordableRoom(LiveKitRoom room) {
        if (room == null || room.isDeleted()) return false;
        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        // A missing type counts as GROUP and is recordable.
        return type != LiveKitRoomType.SELF && type != LiveKitRoomType.NETWORK_DM;
    }

    /** Personal calls are 1:1 {@code DM} rooms. */
    private static boolean isPersonalCall(LiveKitRoom room) {
        return room != null && room.getType() == LiveKitRoomType.DM;
    }

    /**
     * Whether {@code userId} is currently among the live participants of the room's LiveKit call,
     * matched by identity (the user UUID).
     */
    public boolean isInLiveCall(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        String roomName = room.getLivekitRoomName();
        if (roomName == null || roomName.isBlank()) return false;
        String identity = userId.toString();
        return listLiveParticipants(roomName).stream()
                .anyMatch(participant -> identity.equals(participant.getIdentity()));
    }

    /** A user who can access the room or is currently in its live call. */
    public boolean isCallParticipant(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        // canAccessRoom runs first, so the live LiveKit lookup happens only when access is denied.
        return canAccessRoom(userId, room) || isInLiveCall(userId, room);
    }

    /**
     * Who may start a recording: in a personal call, anyone who can access the room. Otherwise
     * the room's {@link RecordingPolicy} applies: NOBODY denies everyone, a moderator always
     * qualifies, HOST denies non-moderators, and when the moderators-only switch is off any
     * call participant may start.
     */
    public boolean canStartRecording(UUID userId, LiveKitRoom room) {
        // Order matters. NOBODY is checked before the moderator test, so it denies moderators too.
        // HOST is checked after it, so moderators still pass. Example: with the policy neither
        // NOBODY nor HOST and the switch on, only moderators may start; with the switch off, any
        // call participant may.
        if (userId == null || !recordableRoom(room)) return false;
        if (isPersonalCall(room)) {
            // Personal calls never consult the room policy, so even NOBODY does not block them.
            return canAccessRoom(userId, room);
        }
        RecordingPolicy policy = recordingPolicyOf(room.getId());
        if (policy == RecordingPolicy.NOBODY) return false;
        if (canModerateRoom(userId, room)) return true;
        if (policy == RecordingPolicy.HOST) return false;
        if (recordingStartModeratorsOnly) return false;
        return isCallParticipant(userId, room);
    }

}
