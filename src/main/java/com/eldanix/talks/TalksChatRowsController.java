package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Talks: one call returns what the chat list paints a row for — the latest message preview, the
 * caller's own delivery status on it, and the ongoing call of its room.
 *
 * <p>{@code roomIds} (repeated or one comma-separated parameter) limits the rooms; without it the
 * response covers every room the caller is a member of.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: chat list rows")
public class TalksChatRowsController {

  /** Most room ids one request may ask for; more is a bad request. */
  static final int MAX_ROOM_IDS = 50;

  /** Most call participants resolved to users; the rest are only counted. */
  static final int CALL_FACES = 3;

  private final LiveKitService liveKitService;
  private final TalksChatRowsService rowsService;
  private final TalksCallInfoService callInfo;
  private final TalksChatSpaceRepository spaces;
  private final AttachmentRepository attachmentRepository;
  private final UserRepository userRepository;
  private final AccessManager accessManager;
  private final ExternalConfig config;

  @Value("${network.users.enabled:false}")
  private boolean networkUsersEnabled;

  public TalksChatRowsController(
      LiveKitService liveKitService,
      TalksChatRowsService rowsService,
      TalksCallInfoService callInfo,
      TalksChatSpaceRepository spaces,
      AttachmentRepository attachmentRepository,
      UserRepository userRepository,
      AccessManager accessManager,
      ExternalConfig config) {
    this.liveKitService = liveKitService;
    this.rowsService = rowsService;
    this.callInfo = callInfo;
    this.spaces = spaces;
    this.attachmentRepository = attachmentRepository;
    this.userRepository = userRepository;
    this.accessManager = accessManager;
    this.config = config;
  }

  // ---- /v1/livekit/chats (Talks) -------------------------------------------------------------

  @GetMapping("/rows")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Chat list rows: preview without service lines, my ticks, ongoing call")
  public ResponseEntity<Object> rows(
      @RequestParam(value = "roomIds", required = false) List<String> roomIdsParam,
      @CurrentUser UserPrincipal currentUser) {
    // Without LiveKit configured, every endpoint answers 503 before it reads any data.
    if (!config.isLivekitConfigured()) return disabled();

    UUID me = currentUser.getId();
    // Only rooms the caller is a member of are returned; any other requested id is dropped.
    Map<UUID, LiveKitRoom> mine = myRooms(me);

    Set<UUID> roomIds;
    // An absent or empty parameter means all of my rooms, in the order myRooms collected them.
    if (roomIdsParam == null || roomIdsParam.isEmpty()) {
      roomIds = mine.keySet();
    } else {
      // Insertion order is kept and duplicates are dropped, so items follow each id's first
      // appearance in the request.
      roomIds = new LinkedHashSet<>();
      for (String raw : roomIdsParam) {
        for (String part : raw.split(",")) {
          // Blank or malformed parts are skipped silently, so "a,,junk" yields at most the one
          // valid id.
          UUID id = parseUuid(part);
          if (id != null) roomIds.add(id);
        }
      }
      // The cap counts distinct valid ids before non-member rooms are dropped, so 51 distinct ids
      // are rejected even if only 2 of them are mine.
      if (roomIds.size() > MAX_ROOM_IDS)
        return ResponseEntity.badRequest()
            .body(new ApiErrorResponse(false, "Too many chats", "TOO_MANY_CHATS"));
      roomIds.retainAll(mine.keySet());
    }

    Map<UUID, TalksChatRowsService.Row> rows = rowsService.rows(me, roomIds);

    // One batch for attachments and one for my delivery statuses, picked across every room.
    Set<UUID> myMessageIds = new HashSet<>();
    // This call also fills myMessageIds, so it must run before the status lookup below.
    Map<UUID, Attachment> attachments = attachmentsOf(rows.values(), myMessageIds, me);
    Map<UUID, String> statuses = rowsService.myStatus(me, myMessageIds);

    List<Map<String, Object>> items = new ArrayList<>();
    for (UUID roomId : roomIds) {
      // A room with no row still gets an item, with a null preview and a null sortAt.
      TalksChatRowsService.Row row = rows.get(roomId);
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("roomId", roomId.toString());

      TalksChatRowsService.Msg p = row != null ? row.preview() : null;
      item.put("preview", p != null ? previewDto(p, attachments) : null);
      // Delivery status of the preview message, known only when I sent it.
      item.put("myLastStatus", p != null && p.id() != null ? statuses.get(p.id()) : null);
      item.put("sortAt", row != null ? row.sortAt() : null);
      item.put("call", callDto(mine.get(roomId)));
      items.add(item);
    }
    return ResponseEntity.ok(Map.of("items", items));
  }

  // ---- spaces: which space each of my chats is shown in ---------------------------------------

  @GetMapping("/spaces")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Which space each of my groups is shown in (absent = every space)")
  public ResponseEntity<Object> listSpaces(@CurrentUser UserPrincipal currentUser) {
    if (!config.isLivekitConfigured()) return disabled();
    Set<UUID> roomIds = myRooms(currentUser.getId()).keySet();
    List<Map<String, Object>> items = new ArrayList<>();
    // With no rooms the lookup is skipped and the list stays empty.
    if (!roomIds.isEmpty()) {
      for (TalksChatSpace s : spaces.findByRoomIdIn(roomIds))
        items.add(
            Map.of("roomId", s.getRoomId().toString(), "spaceId", s.getSpaceId().toString()));
    }
    return ResponseEntity.ok(Map.of("items", items));
  }

  @PutMapping("/{roomId}/space")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Show a group only in one space; spaceId null shows it everywhere again")
  public ResponseEntity<Object> setSpace(
      @PathVariable UUID roomId,
      @RequestBody(required = false) Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!config.isLivekitConfigured()) return disabled();
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    // A deleted room answers the same as a missing one.
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return notFound();
    LiveKitRoom room = roomOpt.get();
    UUID me = currentUser.getId();
    // A room the caller cannot access is reported as not found.
    if (!liveKitService.canAccessRoom(me, room)) return notFound();
    // Filing a group into a space affects everyone in it, so only moderators may do it.
    if (room.getType() != LiveKitRoomType.GROUP || !liveKitService.canModerateRoom(me, room))
      return forbidden();
    // A missing body, a missing key, a non-string value or a malformed id all count as null, which
    // clears the filing instead of failing.
    UUID spaceId = parseUuid(body != null ? body.get("spaceId") : null);
    if (spaceId == null) {
      spaces.deleteById(roomId);
    } else {
      // The caller must be able to view the target space.
      if (!accessManager.hasPermission(me.toString(), spaceId, AccessRight.VIEW))
        return forbidden();
      // Records who filed the group and when.
      spaces.save(new TalksChatSpace(roomId, spaceId, me, new Date()));
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("roomId", roomId.toString());
    out.put("spaceId", spaceId != null ? spaceId.toString() : null);
    return ResponseEntity.ok(out);
  }

  // ---- helpers ---------------------------------------------------------------------------------

  /**
   * The ongoing call of a room, or {@code null}. Faces are resolved for at most {@link #CALL_FACES}
   * participants, with names taken from the user directory when known.
   */
  Map<String, Object> callDto(LiveKitRoom room) {
    if (room == null || room.getActiveCallSessionId() == null) return null;
    UUID sessionId = room.getActiveCallSessionId();
    LiveKitCallSession session = liveKitService.findCallSessionsByIds(Set.of(sessionId)).get(sessionId);
    // The room may still point at a session that is missing or already ended.
    if (session == null || session.getEndedAt() != null) return null;
    // Only people in the room since this session started count.
    List<TalksCallInfoService.InCall> people = callInfo.inCallNow(room.getId(), session.getStartedAt());
    // Nobody is in the call any more.
    if (people.isEmpty()) return null;

    // Face ids are the first three people who have a user id. The list below takes the first three
    // people regardless, so the two can differ: for people [guest, A, B, C], participantIds is [A,
    // B, C] while participants is [guest, A, B].
    List<UUID> faceIds = new ArrayList<>();
    for (TalksCallInfoService.InCall p : people) {
      if (p.userId() != null && faceIds.size() < CALL_FACES) faceIds.add(p.userId());
    }
    Map<UUID, User> users = new HashMap<>();
    for (User u : userRepository.findAllById(faceIds)) users.put(u.getId(), u);
    List<Map<String, Object>> participants = new ArrayList<>();
    for (TalksCallInfoService.InCall p : people) {
      if (participants.size() >= CALL_FACES) break;
      User u = p.userId() != null ? users.get(p.userId()) : null;
      Map<String, Object> dto = new LinkedHashMap<>();
      dto.put("userId", p.userId() != null ? p.userId().toString() : null);
      // Falls back to the name reported by the call when the user is unknown or has no name.
      dto.put("name", u != null && u.getName() != null ? u.getName() : p.name());
      // No avatar for deleted or access-disabled users.
      dto.put("avatar", u != null && !u.isDeletedOrAccessDisabled() ? UserAvatarUrl.of(u) : null);
      participants.add(dto);
    }
    Map<String, Object> call = new LinkedHashMap<>();
    call.put("active", true);
    call.put("sessionId", sessionId.toString());
    call.put(
        "participantIds",
        faceIds.stream().map(UUID::toString).toList());
    call.put("participants", participants);
    // Counts everyone in the call, including people beyond the faces.
    call.put("participantCount", people.size());
    call.put("startedAt", session.getStartedAt());
    return call;
  }

  private Map<String, Object> previewDto(TalksChatRowsService.Msg m, Map<UUID, Attachment> attachments) {
    Map<String, Object> p = new LinkedHashMap<>();
    p.put("messageId", m.id() != null ? m.id().toString() : null);
    p.put("senderId", m.senderId() != null ? m.senderId().toString() : null);
    p.put("senderName", m.senderName());
    p.put("messageType", m.messageType());
    p.put("text", previewText(m.text()));
    List<Map<String, Object>> files = new ArrayList<>();
    String mediaKind = null;
    // Files follow the message's own attachment order, and attachments that are missing or deleted
    // are left out.
    for (UUID attId : liveKitService.parseUuidList(m.attachmentIds())) {
      Attachment att = attachments.get(attId);
      if (att == null) continue;
      // Only the first available attachment decides the kind.
      if (mediaKind == null) mediaKind = mediaKind(att.getContentType(), m.messageType());
      Map<String, Object> f = new LinkedHashMap<>();
      f.put("name", att.getOriginalFileName());
      f.put("mime", att.getContentType());
      files.add(f);
    }
    // A voice message stays "voice" even when none of its attachments is available.
    if (mediaKind == null && "VOICE".equals(m.messageType())) mediaKind = "voice";
    p.put("mediaKind", mediaKind);
    p.put("attachments", files);
    p.put("createdAt", m.createdAt());
    return p;
  }

  /** What kind of media a preview represents, by its message type and first attachment's MIME. */
  static String mediaKind(String mime, String messageType) {
    // The message type wins over any MIME type, and GIF is checked before the general image
    // prefix.
    if ("VOICE".equals(messageType)) return "voice";
    if (mime == null) return "file";
    if (mime.equals("image/gif")) return "gif";
    if (mime.startsWith("image/")) return "photo";
    if (mime.startsWith("video/")) return "video";
    if (mime.startsWith("audio/")) return "voice";
    return "file";
  }

  /** Batches attachment metadata for the previews and collects my own message ids. */
  private Map<UUID, Attachment> attachmentsOf(
      Collection<TalksChatRowsService.Row> rows, Set<UUID> myMessageIds, UUID me) {
    Set<UUID> ids = new HashSet<>();
    for (TalksChatRowsService.Row r : rows) {
      TalksChatRowsService.Msg p = r.preview();
      if (p == null) continue;
      if (me.equals(p.senderId()) && p.id() != null) myMessageIds.add(p.id());
      ids.addAll(liveKitService.parseUuidList(p.attachmentIds()));
    }
    Map<UUID, Attachment> out = new HashMap<>();
    if (ids.isEmpty()) return out;
    for (Attachment att : attachmentRepository.findAllById(ids)) {
      // Deleted attachments are left out, so their previews show no file for them.
      if (att != null && !att.isDeleted()) out.put(att.getId(), att);
    }
    return out;
  }

  /** Every room the caller is a member of, DMs included. */
  Map<UUID, LiveKitRoom> myRooms(UUID me) {
    Map<UUID, LiveKitRoom> out = new LinkedHashMap<>();
    for (LiveKitRoom r : liveKitService.listDmsForUser(me)) {
      // Only entries of type DM are kept from this list.
      if (r != null && r.getType() == LiveKitRoomType.DM) out.put(r.getId(), r);
    }
    // A room listed again overwrites its entry but keeps its first position, because the map keeps
    // insertion order.
    liveKitService.listSelfChatsForUser(me).forEach(r -> out.put(r.getId(), r));
    liveKitService.listGroupsForUser(me).forEach(r -> out.put(r.getId(), r));
    if (networkUsersEnabled) {
      liveKitService.listNetworkDmsForUser(me).forEach(r -> out.put(r.getId(), r));
      liveKitService.listNetworkChannelsForUser(me).forEach(r -> out.put(r.getId(), r));
    }
    // Drops an entry stored under a null room id.
    out.remove(null);
    return out;
  }

  /** Preview text flattened to one line and capped at 200 code points. */
  static String previewText(String message) {
    if (message == null) return null;
    // Any run of whitespace, including newlines, becomes one space, so "a\n\n  b " becomes "a b".
    String oneLine = message.replaceAll("\\s+", " ").strip();
    // The count is in code points, so a surrogate pair is never split. With 201 code points, the
    // first 200 are kept and "…" is added.
    if (oneLine.codePointCount(0, oneLine.length()) <= 200) return oneLine;
    return oneLine.substring(0, oneLine.offsetByCodePoints(0, 200)) + "…";
  }

  static UUID parseUuid(Object value) {
    // Non-string values, blank strings and unparsable strings all give null instead of an
    // exception.
    if (value instanceof String s && !s.isBlank()) {
      try {
        return UUID.fromString(s.trim());
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  private static ResponseEntity<Object> disabled() {
    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
        .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
  }

  private static ResponseEntity<Object> notFound() {
    return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
  }

  private static ResponseEntity<Object> forbidden() {
    return ResponseEntity.status(HttpStatus.FORBIDDEN)
        .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
  }
}
