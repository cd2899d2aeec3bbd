package com.eldanix.controller;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.ArchivedChatRoom;
import com.eldanix.model.ChatRoomPin;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.ArchivedChatRoomRepository;
import com.eldanix.repository.ChatFolderRoomRepository;
import com.eldanix.repository.ChatRoomPinRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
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
 * This controller is not registered while the desktop profile is active.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

  private static final ResponseEntity<Object> LIVEKIT_DISABLED =
      ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
          .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
  /**
   * This shared instance is also returned when the caller lacks access to a room, so callers get
   * the same response for a missing room as for one they cannot reach.
   */
  private static final ResponseEntity<Object> ROOM_NOT_FOUND =
      ResponseEntity.status(HttpStatus.NOT_FOUND)
          .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

  private final LiveKitService liveKitService;
  private final ChatRoomPinRepository chatRoomPinRepository;
  private final LoggingService loggingService;
  private final UserRepository userRepository;
  private final ArchivedChatRoomRepository archivedChatRoomRepository;
  private final ConnectMetrics connectMetrics;
  private final ChatFolderRoomRepository chatFolderRoomRepository;

  @PostMapping("/rooms")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Create a LiveKit room for a workspace")
  public ResponseEntity<Object> createRoom(
      @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
    if (!isAvailable()) return LIVEKIT_DISABLED;
    String workspaceId = asString(body.get("workspaceId"));
    String name = asString(body.get("name"));
    // Only missing values are rejected. Blank strings get through this check.
    if (workspaceId == null || name == null)
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
    // This parse runs before the try block, so a malformed workspaceId never reaches the ERR03
    // handler below.
    UUID wsId = UUID.fromString(workspaceId);
    UUID callerId = currentUser.getId();
    if (!hasWorkspaceAccess(callerId, wsId)) return forbiddenResponse();
    try {
      String channelType = asString(body.get("channelType"));
      String linkedItemId = asString(body.get("linkedItemId"));
      String linkedItemType = asString(body.get("linkedItemType"));
      Integer maxParticipants = asInteger(body.get("maxParticipants"));
      Integer emptyTimeoutSec = asInteger(body.get("emptyTimeoutSec"));
      String icon = asString(body.get("icon"));
      String description = asString(body.get("description"));
      LiveKitRoom room =
          liveKitService.createRoom(
              wsId,
              name,
              callerId,
              linkedItemId != null ? UUID.fromString(linkedItemId) : null,
              linkedItemType,
              maxParticipants,
              emptyTimeoutSec);
      // Apply fields that require a save after creation
      boolean dirty = false;
      // A blank channelType or icon is ignored, but description is applied even when it is an
      // empty string.
      if (channelType != null && !channelType.isBlank()) {
        room.setChannelType(channelType);
        dirty = true;
      }
      if (icon != null && !icon.isBlank()) {
        room.setIcon(icon);
        dirty = true;
      }
      if (description != null) {
        room.setDescription(description);
        dirty = true;
      }
      // The second save only runs when one of the optional fields was set.
      if (dirty) liveKitService.saveRoom(room);
      return ResponseEntity.ok(roomToDto(room));
    } catch (Exception e) {
      loggingService.logException(e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
          .body(new ApiErrorResponse(false, "Failed to create room", "ERR03"));
    }
  }

  @GetMapping("/rooms")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "List LiveKit rooms for a workspace")
  public ResponseEntity<Object> listRooms(
      @RequestParam UUID workspaceId,
      @RequestParam(defaultValue = "true") boolean activeOnly,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    List<LiveKitRoom> rooms = liveKitService.listRooms(workspaceId, activeOnly);
    // Live counts are fetched once for the whole list rather than once per room.
    Map<String, Integer> liveCounts = liveKitService.getLiveParticipantCounts();
    // Annotate each row with the caller's pin; one query covers every row below.
    Map<UUID, Date> pinnedAt = pinnedAtByRoom(currentUser.getId());
    return ResponseEntity.ok(
        rooms.stream()
            .map(room -> withPin(roomToDto(room, liveCounts), pinnedAt.get(room.getId())))
            .toList());
  }

  /**
   * The caller's room pins keyed by room id. If a user has more than one pin row for a room,
   * the first one wins so the map collector never throws on them.
   */
  private Map<UUID, Date> pinnedAtByRoom(UUID userId) {
    return chatRoomPinRepository.findByUserId(userId).stream()
        .collect(
            Collectors.toMap(
                ChatRoomPin::getRoomId, ChatRoomPin::getPinnedAt, (first, second) -> first));
  }

  private Map<String, Object> withPin(Map<String, Object> dto, Date pinnedAt) {
    // This writes into the map it is given, so roomToDto must return a mutable map. The value is
    // epoch milliseconds, or null when the caller has no pin on the room.
    dto.put("pinnedAt", pinnedAt != null ? pinnedAt.getTime() : null);
    return dto;
  }

  @GetMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Get room details")
  public ResponseEntity<Object> getRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    // An inaccessible room is answered like a missing one, not with 403.
    if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
    // DM rooms get a DTO built for the viewer, not the shared room DTO.
    if (room.getType() == LiveKitRoomType.DM) {
      return ResponseEntity.ok(dmDtoForViewer(room, currentUser.getId()));
    }
    return ResponseEntity.ok(roomToDto(room));
  }

  @GetMapping("/rooms/{roomId}/permissions")
  @PreAuthorize("isAuthenticated()")
  @Operation(
      summary = "Authorization flags for the current user on this room",
      description =
          "Returns the set of moderation rights the caller has on the room. Drives "
              + "frontend visibility of moderator UI (accept/reject join requests, "
              + "kick, force-mute, edit). Backend endpoints enforce the same rights "
              + "authoritatively — this is purely a hint for the UI to avoid "
              + "rendering buttons that would 403.")
  public ResponseEntity<Object> getRoomPermissions(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    // The room is looked up by id alone, because this endpoint takes no workspaceId.
    Optional<LiveKitRoom> permRoomOpt = liveKitService.findRoomById(roomId);
    if (permRoomOpt.isEmpty() || permRoomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var permRoom = permRoomOpt.get();
    // A user who is live in the room's call may read the flags even without regular room access.
    if (!liveKitService.canAccessRoom(currentUser.getId(), permRoom)
        && !liveKitService.isInLiveCall(currentUser.getId(), permRoom)) return ROOM_NOT_FOUND;
    boolean canModerate = liveKitService.canModerateRoom(currentUser.getId(), permRoom);
    boolean canRecord = liveKitService.canStartRecording(currentUser.getId(), permRoom);
    boolean canStopRecordings = liveKitService.canStopAnyRecording(currentUser.getId(), permRoom);
    return ResponseEntity.ok(
        Map.of(
            "canModerate", canModerate,
            "canRecord", canRecord,
            "canStopRecordings", canStopRecordings));
  }

  @PatchMapping("/rooms/{roomId}/lobby")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Turn the host approval lobby of an invite call on or off")
  public ResponseEntity<Object> setInviteLobby(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isAvailable()) return LIVEKIT_DISABLED;
    Object raw = body.get("requireApproval");
    // Only a JSON boolean passes this check. A string "true", a number or a missing key all get a
    // 400.
    if (!(raw instanceof Boolean requireApproval)) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "requireApproval is required", "ERR_BAD_REQUEST"));
    }
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    // Non-moderators get an explicit 403 here, while updateRoom and deleteRoom answer them with
    // 404.
    if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .body(new ApiErrorResponse(false, "Forbidden", "ERR_403"));
    }
    try {
      LiveKitRoom room = liveKitService.setInviteRequireApproval(roomId, requireApproval);
      return ResponseEntity.ok(Map.of("requireApproval", room.isRequireApproval()));
    } catch (RuntimeException e) {
      // The service reports a room that is not an invite call only through a RuntimeException
      // whose message is exactly "NOT_AN_INVITE". Any other exception is rethrown, so changing
      // that message on the service side turns the 400 into an unhandled error.
      if ("NOT_AN_INVITE".equals(e.getMessage())) {
        return ResponseEntity.badRequest()
            .body(new ApiErrorResponse(false, "Not an invite call", "NOT_AN_INVITE"));
      }
      throw e;
    }
  }

  @PatchMapping("/rooms/{roomId}/pin")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Pin or unpin a room for the caller")
  public ResponseEntity<Object> updateRoomPin(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return ROOM_NOT_FOUND;
    // The fallback passed here is false, so a body that yields no value unpins the room.
    boolean pinned = asBoolean(body.get("pinned"), false);
    Optional<ChatRoomPin> existing =
        chatRoomPinRepository.findByRoomIdAndUserId(roomId, currentUser.getId());
    if (!pinned) {
      // Unpinning a room that has no pin row does nothing and still returns 200.
      existing.ifPresent(chatRoomPinRepository::delete);
      return ResponseEntity.ok(pinToDto(roomId, null));
    }
    Date now = new Date();
    // Re-pinning a room that is already pinned keeps the original pinnedAt and only moves
    // updatedAt, so repeated pin requests leave the pin order unchanged.
    ChatRoomPin pin =
        existing.orElseGet(
            () ->
                ChatRoomPin.builder()
                    .roomId(roomId)
                    .userId(currentUser.getId())
                    .pinnedAt(now)
                    .createdAt(now)
                    .build());
    pin.setUpdatedAt(now);
    chatRoomPinRepository.save(pin);
    return ResponseEntity.ok(pinToDto(roomId, pin.getPinnedAt()));
  }

  @PatchMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Update room name or metadata")
  public ResponseEntity<Object> updateRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    var roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
    // The containsKey checks make a key sent with a null value clear the field, while an absent
    // key leaves it unchanged.
    if (body.containsKey("name")) room.setName(asString(body.get("name")));
    if (body.containsKey("metadata")) room.setMetadata(asString(body.get("metadata")));
    if (body.containsKey("icon")) room.setIcon(asString(body.get("icon")));
    if (body.containsKey("description")) room.setDescription(asString(body.get("description")));
    if (body.containsKey("topic")) room.setTopic(asString(body.get("topic")));
    // updatedAt is bumped and the room is saved even when the body contains none of the keys
    // above.
    room.setUpdatedAt(new Date());
    liveKitService.saveRoom(room);
    return ResponseEntity.ok(roomToDto(room));
  }

  /** The webinar rostrum: who may publish in this room, and who is the host. */
  @GetMapping("/rooms/{roomId}/speakers")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Who may publish in this room (webinar rostrum)")
  public ResponseEntity<Object> listSpeakers(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    // Unlike most room endpoints here, an inaccessible room gets 403 here rather than 404.
    if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  @PostMapping("/rooms/{roomId}/speakers")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Give a participant the floor in a webinar")
  public ResponseEntity<Object> addSpeaker(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
    UUID speakerId;
    try {
      // A missing userId reaches UUID.fromString as null and throws just like a malformed one, so
      // both cases fall into the same 400 response.
      speakerId = UUID.fromString(asString(body.get("userId")));
    } catch (Exception e) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "userId is required", "ERR_BAD_REQUEST"));
    }
    liveKitService.grantSpeaker(room, speakerId, currentUser.getId());
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  @DeleteMapping("/rooms/{roomId}/speakers/{userId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Take the floor back from a webinar speaker")
  public ResponseEntity<Object> removeSpeaker(
      @PathVariable UUID roomId, @PathVariable UUID userId, @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
    liveKitService.revokeSpeaker(room, userId);
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  private Map<String, Object> speakersDto(LiveKitRoom room, UUID viewerId) {
    List<Map<String, Object>> speakers =
        liveKitService.listSpeakers(room.getId()).stream()
            .map(
                speaker -> {
                  Map<String, Object> item = new LinkedHashMap<>();
                  item.put("userId", speaker.getUserId().toString());
                  // Each speaker costs one user lookup. A speaker with no matching user gets a
                  // null name.
                  item.put(
                      "name",
                      userRepository.findById(speaker.getUserId()).map(User::getName).orElse(null));
                  item.put(
                      "grantedBy",
                      speaker.getGrantedBy() != null ? speaker.getGrantedBy().toString() : null);
                  item.put("createdAt", speaker.getCreatedAt());
                  return item;
                })
            .toList();
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("roomId", room.getId().toString());
    out.put("callMode", room.effectiveCallMode().name());
    // The host is the room's creator, or null when the room has no creator.
    out.put("hostUserId", room.getCreatedBy() != null ? room.getCreatedBy().toString() : null);
    out.put("speakers", speakers);
    out.put("canPublish", liveKitService.canPublishInRoom(room, viewerId));
    return out;
  }

  // ── Room archives ────────────────────────────────────────────────────────────────────

  @GetMapping("/room-archives")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "List my archived chat rooms, most recently archived first")
  public ResponseEntity<Object> listArchivedRooms(@CurrentUser UserPrincipal currentUser) {
    List<Map<String, Object>> archives =
        archivedChatRoomRepository.findByUserIdOrderByArchivedAtDesc(currentUser.getId()).stream()
            .map(
                archive -> {
                  Map<String, Object> dto = new LinkedHashMap<>();
                  dto.put("roomId", archive.getRoomId().toString());
                  dto.put("archivedAt", archive.getArchivedAt().getTime());
                  return dto;
                })
            .toList();
    return ResponseEntity.ok(archives);
  }

  @PostMapping("/rooms/{roomId}/archive")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Move a chat into my archive (idempotent)")
  public ResponseEntity<Object> archiveRoom(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
    Optional<ArchivedChatRoom> existing =
        archivedChatRoomRepository.findByUserIdAndRoomId(currentUser.getId(), roomId);
    // Archiving is idempotent. A repeat call returns the first archivedAt and does not increment
    // the counter again.
    Date archivedAt = existing.map(ArchivedChatRoom::getArchivedAt).orElse(null);
    if (existing.isEmpty()) {
      archivedAt = new Date();
      archivedChatRoomRepository.save(
          ArchivedChatRoom.builder()
              .userId(currentUser.getId())
              .roomId(roomId)
              .archivedAt(archivedAt)
              .build());
      connectMetrics.chatRoomArchivedCounter.increment();
    }
    return ResponseEntity.ok(Map.of("roomId", roomId.toString(), "archivedAt", archivedAt.getTime()));
  }

  @DeleteMapping("/rooms/{roomId}/archive")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Restore a chat from my archive (idempotent)")
  public ResponseEntity<Object> unarchiveRoom(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    boolean restored =
        archivedChatRoomRepository.findByUserIdAndRoomId(currentUser.getId(), roomId).isPresent();
    // The counter moves only when a row actually existed. Restoring a room that is not archived
    // still returns 200, with success set to false.
    if (restored) {
      archivedChatRoomRepository.deleteByUserIdAndRoomId(currentUser.getId(), roomId);
      connectMetrics.chatRoomUnarchivedCounter.increment();
    }
    return ResponseEntity.ok(Map.of("success", restored));
  }

  @DeleteMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Delete (end) a LiveKit room")
  public ResponseEntity<Object> deleteRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    var roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return ROOM_NOT_FOUND;
    // The room is deleted first. If either cleanup call below throws, the room is already gone.
    liveKitService.deleteRoom(roomId, workspaceId);
    // Drop every user's archive and folder entries for this room.
    archivedChatRoomRepository.deleteByRoomId(roomId);
    chatFolderRoomRepository.deleteByRoomId(roomId);
    return ResponseEntity.ok(Map.of("success", true));
  }

}
