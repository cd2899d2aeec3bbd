package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.InMemoryMultipartFile;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller is registered only when the desktop profile is not active.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {
    /**
     * This fixed device id is stamped on the attachment, the owner role and both permissions
     * created for a public avatar.
     */
    private static final UUID LIVEKIT_AVATAR_DEVICE_ID =
            UUID.fromString("00000000-0000-0000-0000-000000000021");

    private final LiveKitService liveKitService;
    private final AccessManager accessManager;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;
    private final AttachmentService attachmentService;

    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    /**
     * Builds a DM call entry from a chat message whose text holds a JSON payload. The message id
     * is reused as id, callId and eventId. Duration fields stay null because no start and end pair
     * is passed.
     */
    private Map<String, Object> callEventToDto(
            LiveKitChatMessage event,
            LiveKitRoom room,
            UUID me,
            Map<UUID, User> usersById
    ) {
        Map<String, Object> payload = parseCallEventPayload(event.getMessage());
        // A missing key becomes "" and a JSON null becomes "null". Both fail UUID parsing and
        // yield null.
        UUID callerId = parseUuidOrNull(String.valueOf(payload.getOrDefault("callerId", "")));
        UUID calleeId = parseUuidOrNull(String.valueOf(payload.getOrDefault("calleeId", "")));
        UUID other = dmCounterpartyId(room, me);
        User otherUser = other != null ? usersById.get(other) : null;
        Map<String, Object> dto = baseMobileCallDto(room, other, otherUser);
        dto.put("id", event.getId().toString());
        dto.put("callId", event.getId().toString());
        dto.put("eventId", event.getId().toString());
        dto.put("status", normalizeCallStatus(payload.get("status")));
        // The call counts as outgoing only when the viewer matches a parsed callerId. An
        // unparseable caller reads as incoming.
        dto.put("direction", me != null && me.equals(callerId) ? "outgoing" : "incoming");
        // If the id does not parse as a UUID, the raw payload value is passed through unchanged.
        dto.put("callerId", callerId != null ? callerId.toString() : payload.get("callerId"));
        dto.put("calleeId", calleeId != null ? calleeId.toString() : payload.get("calleeId"));
        // The payload timestamp is taken as epoch millis. Without it, the start time falls back to
        // the message creation time.
        dto.put("startedAt", timestampDate(payload.get("timestamp"), event.getCreatedAt()));
        dto.put("endedAt", event.getCreatedAt());
        dto.put("updatedAt", event.getCreatedAt());
        putDurationFields(dto, null, null);
        return dto;
    }

    /**
     * Group sessions use the same key set as DM entries so clients can read one shape. The
     * counterparty fields are null and eventId is null.
     */
    private Map<String, Object> channelCallSessionToDto(LiveKitCallSession session, LiveKitRoom room) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", session.getId().toString());
        dto.put("callId", session.getId().toString());
        dto.put("eventId", null);
        dto.put("sessionId", session.getId().toString());
        dto.put("roomId", room.getId().toString());
        dto.put("workspaceId", room.getWorkspaceId() != null ? room.getWorkspaceId().toString() : null);
        dto.put("roomName", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("type", "GROUP");
        dto.put("roomType", "GROUP");
        dto.put("title", room.getName());
        dto.put("avatar", room.getIcon());
        dto.put("contactId", null);
        dto.put("counterpartyId", null);
        dto.put("counterpartyName", null);
        dto.put("counterpartyAvatar", null);
        // A session with no end time is reported as ongoing.
        dto.put("status", session.getEndedAt() != null ? "ended" : "ongoing");
        dto.put("direction", "group");
        dto.put("startedAt", session.getStartedAt());
        dto.put("endedAt", session.getEndedAt());
        // The last change is the end time once the session has ended, otherwise the start time.
        dto.put("updatedAt", session.getEndedAt() != null ? session.getEndedAt() : session.getStartedAt());
        putDurationFields(dto, session.getStartedAt(), session.getEndedAt());
        return dto;
    }

    private Map<String, Object> baseMobileCallDto(LiveKitRoom room, UUID other, User otherUser) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", room.getId().toString());
        dto.put("roomName", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("type", "DM");
        // The title falls back to the room name when the counterparty is unknown or has no name.
        dto.put("title", otherUser != null && otherUser.getName() != null ? otherUser.getName() : room.getName());
        dto.put("avatar", senderAvatarFor(otherUser));
        dto.put("contactId", other != null ? other.toString() : null);
        dto.put("counterpartyId", other != null ? other.toString() : null);
        dto.put("counterpartyName", otherUser != null ? otherUser.getName() : null);
        dto.put("counterpartyAvatar", senderAvatarFor(otherUser));
        dto.put("counterpartyMood", otherUser != null ? otherUser.getMood() : null);
        return dto;
    }

    /**
     * Returns an empty, immutable map for blank input, for JSON that is not an object, or for any
     * parse error. Keys are stringified and null keys are dropped.
     */
    private Map<String, Object> parseCallEventPayload(String raw) {
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            Object parsed = objectMapper.readValue(raw, Map.class);
            if (!(parsed instanceof Map<?, ?> map)) return Map.of();
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null) continue;
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return out;
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * A missing sessionId, or any value that is not a UUID, gives null.
     */
    private UUID callSessionIdFromPayload(String raw) {
        try {
            Object sid = parseCallEventPayload(raw).get("sessionId");
            if (sid == null) return null;
            return UUID.fromString(sid.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or blank status means "ended". Other values are trimmed and lowercased with
     * Locale.ROOT, so " Ended " becomes "ended".
     */
    private String normalizeCallStatus(Object status) {
        if (status == null) return "ended";
        String value = String.valueOf(status).trim().toLowerCase(Locale.ROOT);
        return value.isBlank() ? "ended" : value;
    }

    /**
     * Accepts epoch millis as a Number or a numeric string. A Number 1.5 truncates to 1, while the
     * string "1.5" and other text give the fallback.
     */
    private Date timestampDate(Object value, Date fallback) {
        if (value instanceof Number number) return new Date(number.longValue());
        if (value == null) return fallback;
        try {
            return new Date(Long.parseLong(String.valueOf(value)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private Date mobileCallUpdatedAt(Map<String, Object> dto) {
        Object updatedAt = dto != null ? dto.get("updatedAt") : null;
        return updatedAt instanceof Date date ? date : null;
    }

    /**
     * The same millis value goes under two keys. Seconds are truncated, so 61_999 ms gives 61 s.
     */
    private void putDurationFields(Map<String, Object> dto, Date startedAt, Date endedAt) {
        Long durationMillis = durationMillis(startedAt, endedAt);
        Long durationSeconds = durationMillis != null ? durationMillis / 1000L : null;
        dto.put("durationSeconds", durationSeconds);
        dto.put("durationMs", durationMillis);
        dto.put("durationMillis", durationMillis);
    }

    /**
     * Null when either end is missing. A negative span, where the end is before the start, is
     * clamped to 0.
     */
    private Long durationMillis(Date startedAt, Date endedAt) {
        if (startedAt == null || endedAt == null) return null;
        return Math.max(0L, endedAt.getTime() - startedAt.getTime());
    }

    /**
     * Returns whichever DM member is not the viewer. A viewer who is neither member gets dmUserA.
     * A viewer equal to dmUserA gets dmUserB.
     */
    private UUID dmCounterpartyId(LiveKitRoom room, UUID me) {
        if (room == null || me == null) return null;
        return !me.equals(room.getDmUserA()) ? room.getDmUserA() : room.getDmUserB();
    }

    private UUID parseUuidOrNull(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Date roomUpdatedAtOrCreatedAt(LiveKitRoom room) {
        if (room == null) return null;
        return room.getUpdatedAt() != null ? room.getUpdatedAt() : room.getCreatedAt();
    }

    public Attachment savePublicImageAttachment(MultipartFile file, UUID userId)
            throws IOException, IllegalAccessException {
        return savePublicChannelAvatarAttachment(file, userId);
    }

    /**
     * The attachment is saved first because its id is needed for the role and permissions. A
     * failure in a later step does not undo the earlier ones here.
     */
    private Attachment savePublicChannelAvatarAttachment(MultipartFile file, UUID userId)
            throws IOException, IllegalAccessException {
        Attachment saved = attachmentService.saveAttachmentIncremental(
                file, userId, ParentType.USER.name(), userId, LIVEKIT_AVATAR_DEVICE_ID);

        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, LIVEKIT_AVATAR_DEVICE_ID);
        accessManager.createPermission(
                saved.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), LIVEKIT_AVATAR_DEVICE_ID);
        // The null user together with PUBLIC access makes the image viewable by anyone, while
        // editing stays with the owner.
        accessManager.createPermission(
                saved.getId(), null, null, AccessRight.VIEW, AccessType.PUBLIC,
                List.of(AccessMethod.NONE), LIVEKIT_AVATAR_DEVICE_ID);
        return saved;
    }

    /**
     * Builds a square JPEG rendition. For "photo.png", suffix "thumb" and size 128, the file name
     * is "photo-thumb-128.jpg".
     */
    private MultipartFile avatarRenditionMultipart(
            MultipartFile sourceFile,
            BufferedImage source,
            int size,
            String suffix) throws IOException {
        BufferedImage rendition = centerCropAndScale(source, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rendition, "jpg", out);
        String baseName = safeAvatarBaseName(sourceFile.getOriginalFilename());
        return new InMemoryMultipartFile(
                "file",
                baseName + "-" + suffix + "-" + size + ".jpg",
                "image/jpeg",
                out.toByteArray());
    }

    /**
     * Crops the largest centred square and scales it to size x size. For 400x300 the crop is 300
     * with cropX 50 and cropY 0. Sources smaller than size are upscaled.
     */
    private BufferedImage centerCropAndScale(BufferedImage source, int size) {
        int sourceWidth = Math.max(1, source.getWidth());
        int sourceHeight = Math.max(1, source.getHeight());
        int cropSize = Math.min(sourceWidth, sourceHeight);
        int cropX = Math.max(0, (sourceWidth - cropSize) / 2);
        int cropY = Math.max(0, (sourceHeight - cropSize) / 2);
        // RGB has no alpha channel, which JPEG cannot store. Transparent source areas end up over
        // the black initial fill.
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = out.createGraphics();
        try {
            graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(
                    source,
                    0,
                    0,
                    size,
                    size,
                    cropX,
                    cropY,
                    cropX + cropSize,
                    cropY + cropSize,
                    null);
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            graphics.dispose();
        }
        return out;
    }

    /**
     * Runs of disallowed characters become one "-" and the last extension is cut. "my photo
     * (1).png" gives "my-photo-1-". A leading-dot name like ".png" is kept whole. The result is
     * capped at 80 characters.
     */
    private String safeAvatarBaseName(String originalFilename) {
        if (originalFilename == null || originalFilename.isBlank()) return "channel-avatar";
        String name = originalFilename.replaceAll("[^A-Za-z0-9._-]+", "-");
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        if (name.isBlank()) return "channel-avatar";
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    private String attachmentContentUrl(UUID attachmentId) {
        return "/v1/attachments/" + attachmentId + "/content";
    }

    private Map<String, Object> roomToDto(LiveKitRoom room) {
        return roomToDto(room, Map.of());
    }

    /**
     * Non-group rooms always count as live. Group rooms count only while a call session is active.
     */
    private boolean callIsLive(LiveKitRoom room) {
        if (room == null) return false;
        return room.getType() != LiveKitRoomType.GROUP
                || room.getActiveCallSessionId() != null;
    }

    /**
     * An unavailable upstream snapshot gives an empty map, so participantCount becomes null rather
     * than 0. Rooms not in the snapshot get 0, and rooms without a LiveKit name are skipped.
     */
    private Map<String, Integer> liveCallCounts(Collection<LiveKitRoom> rooms) {
        if (rooms == null || rooms.isEmpty()) return Map.of();
        Optional<Map<String, Integer>> snapshot = liveKitService.liveParticipantCountsSnapshot();
        if (snapshot.isEmpty()) return Map.of();
        Map<String, Integer> upstream = snapshot.get();
        Map<String, Integer> counts = new HashMap<>();
        for (LiveKitRoom room : rooms) {
            if (room == null) continue;
            String name = room.getLivekitRoomName();
            if (name == null || name.isBlank()) continue;
            counts.put(name, upstream.getOrDefault(name, 0));
        }
        return counts;
    }

    private Map<String, Object> pinToDto(UUID roomId, Date pinnedAt) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", roomId.toString());
        dto.put("pinned", pinnedAt != null);
        // Unlike other DTO dates, this is sent as epoch millis.
        dto.put("pinnedAt", pinnedAt != null ? pinnedAt.getTime() : null);
        return dto;
    }

    /**
     * type and roomType carry the same value, and so do avatar and avatarUrl. createdBy must be
     * non-null because it is converted without a check.
     */
    private Map<String, Object> roomToDto(LiveKitRoom room, Map<String, Integer> liveCounts) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", room.getId().toString());
        dto.put("workspaceId", room.getWorkspaceId() != null ? room.getWorkspaceId().toString() : null);
        dto.put("type", room.getType() != null ? room.getType().name() : null);
        dto.put("selfChat", room.getType() == LiveKitRoomType.SELF);
        dto.put("roomType", room.getType() != null ? room.getType().name() : null);
        dto.put("callMode", room.effectiveCallMode().name());
        dto.put("orgLabel", room.getType() == LiveKitRoomType.NETWORK_DM ? room.getDmRemoteOrg() : null);
        dto.put("dmRemoteRef", room.getDmRemoteRef());
        dto.put("dmRemoteNodeId", room.getDmRemoteNodeId());
        dto.put("dmRemoteOrg", room.getDmRemoteOrg());
        dto.put("channelNetworkId", room.getChannelNetworkId());
        dto.put("channelHomeNodeId", room.getChannelHomeNodeId());
        dto.put("name", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("channelType", room.getChannelType());
        dto.put("icon", room.getIcon());
        dto.put("avatarAssetId", room.getAvatarAssetId() != null ? room.getAvatarAssetId().toString() : null);
        dto.put("avatarThumbUrl", room.getAvatarThumbUrl());
        dto.put("avatarPreviewUrl", room.getAvatarPreviewUrl());
        dto.put("avatarUrl", room.getAvatarUrl());
        dto.put("avatar", room.getAvatarUrl());
        dto.put("avatarVersion", room.getAvatarVersion());
        dto.put("description", room.getDescription());
        dto.put("topic", room.getTopic());
        dto.put("persistent", room.isPersistent());
        dto.put("workspaceRosterEnabled", room.isWorkspaceRosterEnabled());
        dto.put("linkedItemId", room.getLinkedItemId() != null ? room.getLinkedItemId().toString() : null);
        dto.put("linkedItemType", room.getLinkedItemType());
        dto.put("createdBy", room.getCreatedBy().toString());
        dto.put("maxParticipants", room.getMaxParticipants());
        dto.put("active", room.isActive());
        dto.put("activeCallSessionId",
                room.getActiveCallSessionId() != null ? room.getActiveCallSessionId().toString() : null);
        dto.put("createdAt", room.getCreatedAt());
        dto.put("endedAt", room.getEndedAt());
        dto.put("dmUserA", room.getDmUserA() != null ? room.getDmUserA().toString() : null);
        dto.put("dmUserB", room.getDmUserB() != null ? room.getDmUserB().toString() : null);
        dto.put("publicSlug", room.getPublicSlug());
        dto.put("publicLinkEnabled", room.isPublicLinkEnabled());
        dto.put("guestCallSlug", room.getGuestCallSlug());
        dto.put("guestAccessEnabled", room.isGuestAccessEnabled());
        dto.put("requireApproval", room.isRequireApproval());
        dto.put("inviteSlug", room.getInviteSlug());
        Integer count = liveCounts != null && room.getLivekitRoomName() != null
                ? liveCounts.get(room.getLivekitRoomName()) : null;
        // A room that is not live reports 0 even if upstream still lists participants. A live room
        // with no known count reports null.
        if (!callIsLive(room)) count = 0;
        dto.put("participantCount", count);
        return dto;
    }

    private String savedMessagesName(UUID viewerId) {
        // An unknown viewer or a missing language falls back to English.
        return savedMessagesName(userRepository.findById(viewerId).map(User::getLang).orElse(null));
    }

    /**
     * Matches on the language prefix, so "ru-RU" and "es_MX" are both recognised.
     */
    static String savedMessagesName(String language) {
        String normalized = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ru")) return "Избранное";
        if (normalized.startsWith("es")) return "Mensajes guardados";
        return "Saved messages";
    }

    private Map<String, Object> roomToDto(
            LiveKitRoom room,
            Map<String, Integer> liveCounts,
            Map<UUID, long[]> messageCounts) {
        return roomToDto(room, liveCounts, messageCounts, Map.of());
    }

    private Map<String, Object> roomToDto(
            LiveKitRoom room,
            Map<String, Integer> liveCounts,
            Map<UUID, long[]> messageCounts,
            Map<UUID, Integer> memberCounts) {
        Map<String, Object> dto = roomToDto(room, liveCounts);
        // memberCount is omitted rather than zeroed when no count is known.
        if (memberCounts != null && memberCounts.containsKey(room.getId())) {
            dto.put("memberCount", memberCounts.get(room.getId()));
        }
        // Each array holds the count followed by the latest message time in epoch millis. A
        // non-positive time gives null. A supplied map that lacks the room gives 0 and null. A
        // null map omits both keys.
        if (messageCounts != null) {
            long[] mc = messageCounts.get(room.getId());
            if (mc != null) {
                dto.put("messageCount", mc[0]);
                dto.put("latestMessageAt", mc[1] > 0 ? new Date(mc[1]) : null);
            } else {
                dto.put("messageCount", 0);
                dto.put("latestMessageAt", null);
            }
        }
        return dto;
    }

    /**
     * Only GROUP rooms are counted, with one member lookup per room.
     */
    private Map<UUID, Integer> channelMemberCounts(List<LiveKitRoom> rooms) {
        if (rooms == null || rooms.isEmpty()) return Map.of();
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (LiveKitRoom room : rooms) {
            Integer count = channelMemberCount(room);
            if (count != null) counts.put(room.getId(), count);
        }
        return counts;
    }

    private Integer channelMemberCount(LiveKitRoom room) {
        if (room == null || room.getId() == null || room.getType() != LiveKitRoomType.GROUP) return null;
        return liveKitService.listGroupMemberUserIds(room.getId()).size();
    }

    public record ParticipantDto(String identity, String name, String avatarUrl, boolean micOn, boolean cameraOn) {}

    /**
     * Blank or unparseable metadata, or a non-string or blank avatarUrl, gives null.
     */
    private String extractAvatarUrl(String metadataJson) {
        if (metadataJson == null || metadataJson.isBlank()) return null;
        try {
            Map<?, ?> parsed = objectMapper.readValue(metadataJson, Map.class);
            Object v = parsed.get("avatarUrl");
            return v instanceof String s && !s.isBlank() ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String asString(Object v) {
        return v instanceof String s ? s : (v != null ? v.toString() : null);
    }

    private static boolean asBoolean(Object v, boolean defaultVal) {
        if (v instanceof Boolean b) return b;
        // Only "true", in any case, parses as true, so "yes" is false.
        if (v instanceof String s) return Boolean.parseBoolean(s);
        return defaultVal;
    }

    private static Integer asInteger(Object v) {
        // Wider numbers are narrowed by intValue. Unparseable strings such as "12.5" give null.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try { return Integer.parseInt(s); } catch (Exception e) { return null; }
        }
        return null;
    }

    public List<Map<String, Object>> talksMessageDtos(List<LiveKitChatMessage> messages, boolean feed) {
        return talksMessageDtos(messages, feed, null);
    }

    /**
     * Every lookup is loaded once for the whole list before mapping. The result is always a
     * mutable list, even for empty input, and thread, call and call-thread enrichment run only for
     * feeds.
     */
    public List<Map<String, Object>> talksMessageDtos(
            List<LiveKitChatMessage> messages, boolean feed, UUID viewer) {
        if (messages == null || messages.isEmpty()) return new ArrayList<>();
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingVideoIds = loadMeetingLinksForMessages(messages);
        List<Map<String, Object>> dtos = new ArrayList<>(messages.stream()
                .map(msg -> chatMessageToDto(
                        msg, senderAvatars, reactions, attachments, receipts, meetingVideoIds))
                .toList());
        if (feed) {
            enrichThreadSummaries(dtos, messages);
            enrichCallMetadata(dtos, messages);
            enrichCallThreadCounts(dtos, messages);
        }
        enrichChannelPostStats(dtos, viewer);
        return dtos;
    }

    // Steps the cursor back five seconds so changes close to the snapshot time are picked up again.
    static long nextChangesSince(long snapshotAt) {
        // Clamped at zero, so 3_000 gives 0 and 12_000 gives 7_000.
        return Math.max(0L, snapshotAt - 5_000L);
    }
}
