package com.eldanix.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.repository.ChannelJoinRequestRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitRoomPublishBanRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.LiveKitRoomSpeakerRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import livekit.LivekitModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Spring service that is not created under the "desktop" profile. It holds two short-lived
 * in-memory caches: participant lists per room for one second, and audience snapshots per room and
 * host for two seconds.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

  public record LiveAudienceSnapshot(int participantCount, int viewerCount, int speakerCount) {}

  private record LiveAudienceCacheEntry(long capturedAtMs, LiveAudienceSnapshot snapshot) {}

  private final Map<String, LiveAudienceCacheEntry> liveAudienceCache = new ConcurrentHashMap<>();

  private record ParticipantsCacheEntry(long capturedAtMs, List<LivekitModels.ParticipantInfo> participants) {}

  private final Map<String, ParticipantsCacheEntry> participantsCache = new ConcurrentHashMap<>();
  private final ExternalConfig config;
  @Autowired(required = false)
  private FrontendEnvConfigService frontendEnvConfigService;
  private final LiveKitRoomRepository roomRepository;
  private final LiveKitParticipantEventRepository participantEventRepository;
  private final LoggingService loggingService;
  private final LiveKitSseFanoutService liveKitSseFanoutService;
  private final ChannelJoinRequestRepository joinRequestRepository;
  private final LiveKitEventBus eventBus;
  private final UserRepository userRepository;
  @Autowired(required = false)
  private LiveKitRoomSpeakerRepository roomSpeakerRepository;
  @Autowired(required = false)
  private LiveKitRoomPublishBanRepository roomPublishBanRepository;
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Validate slug, confirm group+guestAccessEnabled, return the ROOM.
   */
  private LiveKitRoom resolveGuestCallLink(String slug) {
    LiveKitRoom room = roomRepository.findByGuestCallSlug(slug)
        .orElseThrow(() -> new RuntimeException("GROUP_NOT_FOUND"));
    if (room.isDeleted() || room.getType() != LiveKitRoomType.GROUP || !room.isGuestAccessEnabled()) {
      throw new RuntimeException("GROUP_NOT_FOUND");
    }
    return room;
  }

  private String avatarLinkBaseUrl() {
    return frontendEnvConfigService != null
        ? frontendEnvConfigService.getAvatarLinkBaseUrl()
        : config.getResolvedFrontendAppUrl();
  }

  /**
   * Mint a guest token for a join request. Disposable identity
   * {@code "guest-<joinRequestId>"}; guests are tagged in metadata.
   */
  private String mintGuestToken(LiveKitRoom room, ChannelJoinRequest req) {
    // A null requester id marks a fully anonymous guest. The identity is derived from the join
    // request id, so each request gets its own identity.
    boolean fullyAnonymous = req.getRequesterUserId() == null;
    String identity = "guest-" + req.getId();
    // Look up the requester's profile fields for logged-in guests.
    User authedUser = fullyAnonymous
        ? null
        : userRepository.findById(req.getRequesterUserId()).orElse(null);
    String formName = req.getDisplayName() != null && !req.getDisplayName().isBlank()
        ? req.getDisplayName() : null;
    // Precedence: anonymous guests use the form name, then "Guest". Logged-in guests use their
    // profile name, then the form name, then "User". Blank names count as absent.
    String displayName;
    if (fullyAnonymous) {
      displayName = formName != null ? formName : "Guest";
    } else if (authedUser != null && authedUser.getName() != null && !authedUser.getName().isBlank()) {
      displayName = authedUser.getName();
    } else {
      displayName = formName != null ? formName : "User";
    }

    Map<String, Object> meta = new java.util.LinkedHashMap<>();
    // The flag is true only for anonymous guests. Logged-in requesters are stored as false even
    // though their identity also starts with "guest-".
    meta.put("guest", fullyAnonymous);
    // Surface the slug that matches the room type: invite rooms keep theirs in inviteSlug.
    if (room.getType() == LiveKitRoomType.INVITE) {
      meta.put("inviteSlug", room.getInviteSlug());
    } else {
      meta.put("guestCallSlug", room.getGuestCallSlug());
    }
    meta.put("requestId", req.getId().toString());
    if (!fullyAnonymous) {
      meta.put("externalUserId", req.getRequesterUserId().toString());
      // Also expose the requester id under the "userId" key.
      meta.put("userId", req.getRequesterUserId().toString());
      if (authedUser != null) {
        if (authedUser.getName() != null) meta.put("name", authedUser.getName());
        if (authedUser.getNickname() != null) meta.put("nickname", authedUser.getNickname());
        String avatarUrl = UserAvatarUrl.of(authedUser);
        if (avatarUrl != null) {
          // The base URL is prepended only when it is non-blank. Otherwise the value from
          // UserAvatarUrl is stored unchanged.
          String baseUrl = avatarLinkBaseUrl();
          if (baseUrl != null && !baseUrl.isBlank()) {
            avatarUrl = baseUrl + avatarUrl;
          }
          meta.put("avatarUrl", avatarUrl);
        }
      }
    }
    String metadata;
    // If serialization fails, the token still carries the guest flag, but every other metadata
    // field is lost.
    try { metadata = objectMapper.writeValueAsString(meta); }
    catch (Exception e) { metadata = "{\"guest\":" + String.valueOf(fullyAnonymous) + "}"; }

    // A TTL of 2 * 60 * 60 gives 7200 seconds. Publish rights and allowed sources are looked up
    // with the requester id, which is null for anonymous guests.
    return createToken(room.getLivekitRoomName(), identity, displayName,
        canPublishInRoom(room, req.getRequesterUserId()),
        /* canSubscribe= */ true,
        metadata,
        /* ttlSeconds= */ 2 * 60 * 60,
        allowedPublishSources(room, req.getRequesterUserId()));
  }

  /**
   * Publish a lobby event to every member of a group, OR the creator and invite creator of an
   * invite room, over the in-process {@code LiveKitEventBus}.
   */
  private void publishLobbyEvent(String type, LiveKitRoom room, ChannelJoinRequest req) {
    Map<String, Object> data = new java.util.LinkedHashMap<>();
    data.put("roomId", room.getId().toString());
    data.put("requestId", req.getId().toString());
    data.put("displayName", req.getDisplayName());
    data.put("requesterUserId", req.getRequesterUserId() != null ? req.getRequesterUserId().toString() : null);
    data.put("status", req.getStatus().name());
    data.put("pendingCount", joinRequestRepository.countByRoomIdAndStatus(room.getId(), JoinRequestStatus.PENDING));

    // The set removes the duplicate when the creator and the invite creator are the same user.
    // Null ids can enter the set and are skipped in the loop.
    Collection<UUID> recipients = (room.getType() == LiveKitRoomType.INVITE)
        ? new LinkedHashSet<>(Arrays.asList(room.getCreatedBy(), room.getInviteCreatedBy()))
        : listGroupMemberUserIds(room.getId());

    for (UUID memberId : recipients) {
      if (memberId == null) continue;
      eventBus.publish(new LiveKitEventBus.Event(type, null, memberId, room.getId(), data));
    }
  }

  /**
   * Get room, scoped to the workspace when one is given. Channel-type rooms (DM / GROUP) are
   * also found outside the given workspace.
   */
  public Optional<LiveKitRoom> getRoom(UUID roomId, UUID workspaceId) {
    // A null workspace means an unscoped lookup. The cross-workspace fallback accepts only DM and
    // GROUP rooms, not NETWORK_DM or NETWORK_CHANNEL.
    if (workspaceId == null) return roomRepository.findById(roomId);
    Optional<LiveKitRoom> scoped = roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
    if (scoped.isPresent()) return scoped;
    return roomRepository.findById(roomId)
        .filter(r -> r.getType() == LiveKitRoomType.DM || r.getType() == LiveKitRoomType.GROUP);
  }

  @Transactional
  public void deleteRoom(UUID roomId, UUID workspaceId) {
    // Unlike getRoom, this has no cross-workspace fallback. A room outside the workspace, or an
    // unknown id, is a silent no-op.
    Optional<LiveKitRoom> roomOpt = roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
    if (roomOpt.isEmpty()) return;
    LiveKitRoom room = roomOpt.get();
    if (room.isActive()) {
      // Best-effort: tell LiveKit to drop the SFU-side room. If LiveKit is unreachable the DB row
      // still gets soft-deleted.
      try {
        // Only IOException is caught. An HTTP error status from LiveKit does not throw and still
        // lets the soft delete go ahead.
        getRoomClient().deleteRoom(room.getLivekitRoomName()).execute();
      } catch (IOException e) {
        loggingService.logException(e);
      }
    }
    room.setDeleted(true);
    room.setActive(false);
    room.setEndedAt(new Date());
    room.setUpdatedAt(new Date());
    roomRepository.save(room);
    // These repositories are optional beans. When present, ban and speaker rows are hard-deleted
    // along with the soft-deleted room.
    if (roomPublishBanRepository != null) {
      roomPublishBanRepository.deleteByRoomId(room.getId());
    }
    if (roomSpeakerRepository != null) {
      roomSpeakerRepository.deleteByRoomId(room.getId());
    }
  }

  /**
   * Reconcile DB rooms with the actual LiveKit state.
   * Fixes two drift modes:
   *  - DB says active=false, LiveKit has the room → mark active=true
   *  - DB says active=true, LiveKit does NOT have the room → mark inactive
   * Returns the count of rows fixed.
   */
  @Transactional
  public int reconcileActiveRooms() {
    List<LiveKitRoom> dbActive = roomRepository.findByActiveTrueAndDeletedFalse();
    List<LivekitModels.Room> liveRooms;
    try {
      liveRooms = getRoomClient().listRooms().execute().body();
      // A null body also covers a non-success response. Returning here matters: treating it as an
      // empty list would send every active row through Case B and end it.
      if (liveRooms == null) {
        loggingService.logInfo("[reconciler] livekit listRooms returned null — skip");
        return 0;
      }
    } catch (IOException e) {
      loggingService.logInfo("[reconciler] livekit listRooms failed: " + e.getMessage());
      return 0;
    }
    // Remember the live participant counts from the same listRooms response.
    rememberLiveParticipantCounts(liveRooms);
    Map<String, LivekitModels.Room> liveByName = new LinkedHashMap<>();
    for (LivekitModels.Room r : liveRooms) {
      // Blank names are dropped. If two rooms share a name, the later one wins.
      if (r.getName() == null || r.getName().isBlank()) continue;
      liveByName.put(r.getName(), r);
    }
    Set<String> liveNames = liveByName.keySet();

    Map<String, LiveKitRoom> dbByLiveName = new LinkedHashMap<>();
    // Skips the IN query when LiveKit reports no named rooms.
    if (!liveNames.isEmpty()) {
      for (LiveKitRoom room : roomRepository.findByLivekitRoomNameInAndDeletedFalse(liveNames)) {
        if (room.getLivekitRoomName() == null) continue;
        dbByLiveName.put(room.getLivekitRoomName(), room);
      }
    }

    int fixed = 0;
    long now = System.currentTimeMillis();

    // Case A: live but not flagged active.
    for (LiveKitRoom room : dbByLiveName.values()) {
      if (!room.isActive()) {
        // Empty-room grace: an empty live room whose row ended less than a minute ago
        // is left alone.
        LivekitModels.Room liveRoom = liveByName.get(room.getLivekitRoomName());
        int numParticipants = liveRoom != null ? liveRoom.getNumParticipants() : 0;
        Date endedAt = room.getEndedAt();
        // Example: zero participants and endedAt 30 s ago means the row is skipped. At 90 s ago,
        // or with a null endedAt, the room is marked active again.
        boolean ghost = numParticipants == 0
            && endedAt != null
            && (now - endedAt.getTime()) < 60_000L;
        if (ghost) continue;

        // A group room with participants but no authenticated one is deleted on LiveKit
        // instead of being marked active.
        if (room.getType() == LiveKitRoomType.GROUP && numParticipants > 0
            && !hasAuthedParticipant(room.getLivekitRoomName())) {
          try {
            getRoomClient().deleteRoom(room.getLivekitRoomName()).execute();
          } catch (Exception e) {
            loggingService.logException(e);
          }
          continue;
        }

        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        publishRoomLifecycle(room, "room_started", true);
        loggingService.logInfo("[reconciler] marked live room active: " + room.getLivekitRoomName()
            + " (roomId=" + room.getId() + ", workspace=" + room.getWorkspaceId() + ")");
        fixed++;
      }

      // Reconcile participants for every live DB room, whether or not the `active`
      // flag just flipped.
      List<LivekitModels.ParticipantInfo> parts = listLiveParticipants(room.getLivekitRoomName());
      fixed += reconcileParticipantsForRoom(room, parts);

      // Let an open group call session react to the live participant count.
      if (room.getType() == LiveKitRoomType.GROUP && room.getActiveCallSessionId() != null) {
        // parts.size() counts every live participant, including "EG_" system identities. The count
        // passed in reconcileParticipantsForRoom leaves them out.
        onCallParticipantLeft(room, parts.size());
      }
    }

    // Case B: DB says active, but LiveKit doesn't have it.
    // DMs/groups/invites updated within the last 15s are skipped.
    if (!dbActive.isEmpty()) {
      for (LiveKitRoom room : dbActive) {
        String name = room.getLivekitRoomName();
        if (name == null || liveNames.contains(name)) continue;
        // The 15 s skip covers only DM, INVITE and GROUP rooms with a non-null updatedAt. Other
        // room types go inactive on the first run that misses them.
        if ((room.getType() == LiveKitRoomType.DM
            || room.getType() == LiveKitRoomType.INVITE
            || room.getType() == LiveKitRoomType.GROUP)
            && room.getUpdatedAt() != null
            && now - room.getUpdatedAt().getTime() < 15_000L) {
          continue;
        }
        // Reconcile participants BEFORE deactivating the room, so any stale
        // `joined` rows get a reconciled LEFT event; then end the room.
        fixed += reconcileParticipantsForRoom(room, java.util.List.of());
        markRoomInactiveFromReconcile(room);
        loggingService.logInfo("[reconciler] marked stale room inactive: " + name
            + " (roomId=" + room.getId() + ", workspace=" + room.getWorkspaceId()
            + ", type=" + (room.getType() != null ? room.getType() : LiveKitRoomType.GROUP) + ")");
        fixed++;
      }
    }

    return fixed;
  }

  /**
   * Mark a room inactive from the reconciler's LiveKit-poll path, closing any open
   * call session and publishing the room lifecycle events.
   */
  private void markRoomInactiveFromReconcile(LiveKitRoom room) {
    // Close the call session first, while the room row is still active.
    forceCloseCallSession(room, "ROOM_FINISHED");
    room.setActive(false);
    room.setEndedAt(new Date());
    room.setUpdatedAt(new Date());
    roomRepository.save(room);
    // A null type is treated as GROUP. The switch has no default, so adding a room type will not
    // compile until it gets a case here.
    String eventType = switch (room.getType() != null ? room.getType() : LiveKitRoomType.GROUP) {
      case DM, GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
      case INVITE -> "room_finished";
    };
    publishRoomLifecycle(room, eventType, true);
    // Rooms that got channel_vacated also get room_finished.
    if (!"room_finished".equals(eventType)) {
      publishRoomLifecycle(room, "room_finished", true);
    }
  }

  private void publishRoomLifecycle(LiveKitRoom room, String eventType, boolean reconciled) {
    // The same map instance is shared by every event published below.
    Map<String, Object> data = new HashMap<>();
    data.put("roomId", room.getId().toString());
    if (reconciled) {
      data.put("reconciled", true);
    }
    // Group rooms notify each member one by one on the event bus. Every other room type goes out
    // once through the workspace SSE fanout.
    if (room.getType() == LiveKitRoomType.GROUP) {
      for (UUID memberId : listGroupMemberUserIds(room.getId())) {
        if (memberId == null) continue;
        eventBus.publish(new LiveKitEventBus.Event(eventType, null, memberId, room.getId(), data));
      }
      return;
    }
    liveKitSseFanoutService.publish(
        new LiveKitEventBus.Event(eventType, room.getWorkspaceId(), room.getId(), data));
  }

  /** Reconcile DB-vs-LiveKit participant drift for a single room from a caller-supplied
   * live participant list: live identities without an active local event get a JOINED
   * event, locally active identities missing from LiveKit get a LEFT event.
   *
   * @return number of drift fixes applied
   */
  int reconcileParticipantsForRoom(
      LiveKitRoom room,
      List<LivekitModels.ParticipantInfo> liveParticipants
  ) {
    // A null room or id returns 0 with no writes.
    if (room == null || room.getId() == null) return 0;

    Map<String, LivekitModels.ParticipantInfo> liveByIdentity = new LinkedHashMap<>();
    for (LivekitModels.ParticipantInfo p :
        (liveParticipants != null ? liveParticipants : List.<LivekitModels.ParticipantInfo>of())) {
      String id = p.getIdentity();
      // Blank and "EG_" system identities are ignored on both the live side and the stored side.
      if (id == null || id.isBlank() || isSystemParticipantIdentity(id)) continue;
      liveByIdentity.put(id, p);
    }

    Map<String, LiveKitParticipantEvent> latestByIdentity = new LinkedHashMap<>();
    // Events come back newest first, so putIfAbsent keeps only the latest event for each identity.
    // Reading them oldest first would judge activity from stale events.
    for (LiveKitParticipantEvent e : participantEventRepository
        .findByRoomIdOrderByCreatedAtDesc(room.getId())) {
      if (e.getIdentity() == null || e.getIdentity().isBlank()) continue;
      if (isSystemParticipantIdentity(e.getIdentity())) continue;
      latestByIdentity.putIfAbsent(e.getIdentity(), e);
    }

    Set<String> locallyActive = new LinkedHashSet<>();
    for (Map.Entry<String, LiveKitParticipantEvent> e : latestByIdentity.entrySet()) {
      // An identity is locally active only when its latest event is JOINED or RECONNECTED.
      if (isParticipantActiveEvent(e.getValue())) locallyActive.add(e.getKey());
    }

    int changed = 0;
    int leftEmitted = 0;
    Date now = new Date();

    for (LivekitModels.ParticipantInfo livePart : liveByIdentity.values()) {
      String identity = livePart.getIdentity();
      if (locallyActive.contains(identity)) continue;
      recordParticipantEvent(room, identity, livePart.getName(), livePart.getMetadata(), "JOINED", now);
      openOrReuseCallSession(room, parseUuidOrNull(identity));
      publishParticipantFanout(room, identity, livePart.getName(), livePart.getMetadata(), "JOINED", now, true);
      changed++;
    }

    // The DM grace period holds back LEFT events only. JOINED events are still written during it.
    boolean dmGracePeriod = room.getType() == LiveKitRoomType.DM
        && room.getUpdatedAt() != null
        && (now.getTime() - room.getUpdatedAt().getTime()) < 15_000;
    for (String identity : locallyActive) {
      if (liveByIdentity.containsKey(identity)) continue;
      if (dmGracePeriod) continue;
      LiveKitParticipantEvent latest = latestByIdentity.get(identity);
      // The LEFT event reuses the display name and metadata from the identity's latest stored
      // event.
      recordParticipantEvent(room, identity,
          latest != null ? latest.getDisplayName() : null,
          latest != null ? latest.getMetadata() : null, "LEFT", now);
      publishParticipantFanout(room, identity,
          latest != null ? latest.getDisplayName() : null,
          latest != null ? latest.getMetadata() : null, "LEFT", now, true);
      maybeEndDmCall(room, identity);
      changed++;
      leftEmitted++;
    }

    // Runs only if a LEFT was written, and passes the count of non-system live participants.
    if (leftEmitted > 0) {
      onCallParticipantLeft(room, liveByIdentity.size());
    }
    return changed;
  }

  private boolean isParticipantActiveEvent(LiveKitParticipantEvent e) {
    return e != null && ("JOINED".equals(e.getEventType()) || "RECONNECTED".equals(e.getEventType()));
  }

  public static boolean isSystemParticipantIdentity(String identity) {
    // Leading whitespace is trimmed, and the prefix match is case-sensitive.
    return identity != null && identity.trim().startsWith("EG_");
  }

  public static boolean isUserVisibleParticipant(LivekitModels.ParticipantInfo participant) {
    return participant != null && !isSystemParticipantIdentity(participant.getIdentity());
  }

  /** Fetch live participants for a room from LiveKit, memoized per room for one second. */
  public List<LivekitModels.ParticipantInfo> listLiveParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) return List.of();
    long now = System.currentTimeMillis();
    ParticipantsCacheEntry cached = participantsCache.get(livekitRoomName);
    // The window includes exactly 1000 ms. Failures are never cached and return an empty list, so
    // callers cannot tell an unreachable LiveKit from an empty room.
    if (cached != null && now - cached.capturedAtMs() <= 1000L) {
      return cached.participants();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> resp =
          getRoomClient().listParticipants(livekitRoomName).execute();
      if (!resp.isSuccessful() || resp.body() == null) return List.of();
      List<LivekitModels.ParticipantInfo> participants = resp.body();
      participantsCache.put(livekitRoomName, new ParticipantsCacheEntry(now, participants));
      return participants;
    } catch (IOException e) {
      loggingService.logException(e);
      return List.of();
    }
  }

  /** Count live SFU participants that represent real users (system participants excluded). */
  Optional<Integer> countLiveUserParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) {
      return Optional.empty();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> resp =
          getRoomClient().listParticipants(livekitRoomName).execute();
      if (!resp.isSuccessful() || resp.body() == null) {
        return Optional.empty();
      }
      return Optional.of((int) resp.body().stream()
          .filter(LiveKitService::isUserVisibleParticipant)
          .count());
    } catch (IOException unreachable) {
      loggingService.logException(unreachable);
      return Optional.empty();
    }
  }

  /** Drop the cached participant list for a room. */
  public void forgetParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) return;
    participantsCache.remove(livekitRoomName);
  }

  public LiveAudienceSnapshot getLiveAudienceSnapshot(String livekitRoomName, String hostIdentity) {
    String normalizedRoomName = livekitRoomName == null ? null : livekitRoomName.trim();
    // A null or blank room name returns null, and nothing is cached.
    if (normalizedRoomName == null || normalizedRoomName.isEmpty()) return null;
    String normalizedHostIdentity = hostIdentity == null ? "" : hostIdentity.trim();
    // The NUL separator keeps different room and host pairs apart: room "ab" with host "c" and
    // room "a" with host "bc" get different keys.
    String cacheKey = normalizedRoomName + '\0' + normalizedHostIdentity;
    long now = System.currentTimeMillis();
    LiveAudienceCacheEntry cached = liveAudienceCache.get(cacheKey);
    // On a failed call, any earlier snapshot is returned no matter how old it is.
    if (cached != null && (now - cached.capturedAtMs()) <= 2000L) {
      return cached.snapshot();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> response =
          getRoomClient().listParticipants(normalizedRoomName).execute();
      if (!response.isSuccessful() || response.body() == null) {
        return cached == null ? null : cached.snapshot();
      }
      LiveAudienceSnapshot snapshot = summarizeLiveAudience(response.body(), normalizedHostIdentity);
      liveAudienceCache.put(cacheKey, new LiveAudienceCacheEntry(now, snapshot));
      return snapshot;
    } catch (IOException e) {
      loggingService.logException(e);
      return cached == null ? null : cached.snapshot();
    }
  }

  static LiveAudienceSnapshot summarizeLiveAudience(List<LivekitModels.ParticipantInfo> participants,
      String hostIdentity) {
    int participantCount = 0;
    int viewerCount = 0;
    int speakerCount = 0;
    String normalizedHostIdentity = hostIdentity == null ? "" : hostIdentity.trim();
    for (LivekitModels.ParticipantInfo participant : (participants == null ? List.<LivekitModels.ParticipantInfo>of() : participants)) {
      if (!isUserVisibleParticipant(participant)) continue;
      participantCount++;
      String identity = participant.getIdentity() == null ? "" : participant.getIdentity().trim();
      // The host counts as a participant but not as a viewer. Example: three visible participants
      // including the host gives participantCount 3 and viewerCount 2.
      if (!identity.equals(normalizedHostIdentity)) {
        viewerCount++;
      }
      // Only an explicit canPublish=false excludes someone. Participants without a permission
      // block count as speakers.
      if (participant.hasPermission() && !participant.getPermission().getCanPublish()) {
        continue;
      }
      speakerCount++;
    }
    return new LiveAudienceSnapshot(participantCount, viewerCount, speakerCount);
  }

  /** Whether an AUTHENTICATED user is present in the LiveKit room — guests, anonymous
   * and system identities don't count. */
  private boolean hasAuthedParticipant(String livekitRoomName) {
    if (livekitRoomName == null) return false;
    for (LivekitModels.ParticipantInfo p : listLiveParticipants(livekitRoomName)) {
      String id = p.getIdentity();
      if (id == null || id.isBlank()) continue;
      // Tokens from mintGuestToken always use a "guest-" identity, so even logged-in requesters
      // admitted through the lobby do not count as authenticated here.
      if (id.startsWith("guest-") || id.startsWith("anon_")) continue;
      if (isSystemParticipantIdentity(id)) continue;
      return true;
    }
    return false;
  }

  /** LiveKit roomName → live participant count, from a fresh listRooms call. */
  public Map<String, Integer> getLiveParticipantCounts() {
    try {
      List<LivekitModels.Room> liveRooms = getRoomClient().listRooms().execute().body();
      // An empty room list returns an empty map without updating the stored counts. A failed call
      // also returns an empty map.
      if (liveRooms == null || liveRooms.isEmpty()) return java.util.Map.of();
      return rememberLiveParticipantCounts(liveRooms);
    } catch (IOException e) {
      loggingService.logException(e);
      return java.util.Map.of();
    }
  }

  private record LiveParticipantCounts(Map<String, Integer> counts, long atMillis) {}

  private final AtomicReference<LiveParticipantCounts> liveParticipantCountsCache = new AtomicReference<>();
}
