package com.eldanix.controller;
import com.eldanix.channels.ChannelPrivacy;
import com.eldanix.livekit.ChatMessagePlaceholders;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.Attachment;
import com.eldanix.model.GroupMember;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.Preview;
import com.eldanix.model.RoomNotificationPref;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationPrefsService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.StickerCatalogService;
import com.eldanix.service.VideoWaveformService;
import com.eldanix.util.UserAvatarUrl;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller is not registered when the desktop profile is active.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final AttachmentService attachmentService;
    private final LiveKitEventBus liveKitEventBus;
    private final ConnectMetrics connectMetrics;
    private final AttachmentRepository attachmentRepository;
    private final Executor dataChannelExecutor;
    private final NotificationService notificationService;
    private final NotificationPrefsService notificationPrefsService;
    /**
     * These optional beans may be null, and each use checks for that before calling them.
     */
    @Autowired(required = false)
    private PreviewRepository previewRepository;
    @Autowired(required = false)
    private VideoWaveformRepository videoWaveformRepository;
    @Autowired(required = false)
    private VideoWaveformService videoWaveformService;
    @Autowired
    private ObjectProvider<StickerCatalogService> stickerCatalogServiceProvider;

    /**
     * A finished task maps to "missing" and a failed one to "error". Null and every other status
     * read as "processing".
     */
    private String attachmentPreviewStatus(TaskStatusAtt status) {
        if (status == null) return "processing";
        if (status == TaskStatusAtt.DONE) return "missing";
        if (status == TaskStatusAtt.ERROR) return "error";
        return "processing";
    }

    /**
     * Build the attachmentId -> durationMs map from the audio-duration lookup
     * rows. Non-positive durations are treated as absent; the first row for
     * an id wins.
     */
    static Map<UUID, Long> audioDurationsFromRows(List<Object[]> rows) {
        // Rows [(a, 0), (a, 1500), (b, -1)] give {a=1500}. A non-positive row does not block a
        // later positive one for the same id. The empty result is immutable.
        if (rows == null || rows.isEmpty()) return Map.of();
        Map<UUID, Long> out = new HashMap<>();
        for (Object[] row : rows) {
            // Short or malformed rows are skipped instead of failing the whole lookup.
            if (row == null || row.length < 2) continue;
            if (!(row[0] instanceof UUID id) || !(row[1] instanceof Number duration)) continue;
            // Any Number is accepted; longValue drops a fraction, so 1500.9 becomes 1500.
            long millis = duration.longValue();
            if (millis > 0) out.putIfAbsent(id, millis);
        }
        return out;
    }

    /**
     * Measures waveforms for the given audio/video attachments in the
     * background; failures are logged per attachment.
     */
    private void measureAudioAttachmentsAsync(List<UUID> attachmentIds) {
        if (videoWaveformService == null || attachmentIds == null || attachmentIds.isEmpty()) return;
        // Filtering happens on the calling thread. The copy gives the background task its own
        // list.
        List<UUID> playable = new ArrayList<>(playableIds(attachmentRepository.findAllById(attachmentIds)));
        if (playable.isEmpty()) return;
        // The work runs on dataChannelExecutor, and the caller does not wait for it.
        CompletableFuture.runAsync(() -> {
            for (UUID id : playable) {
                try {
                    // Each attachment is reloaded inside the task, so one deleted in the meantime
                    // is skipped.
                    Attachment att = attachmentRepository.findById(id).orElse(null);
                    if (att == null) continue;
                    videoWaveformService.findOrMeasureForAttachment(id, att.getContentType());
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            }
        }, dataChannelExecutor);
    }

    /**
     * The attachment's own duration wins; otherwise the measured duration is
     * used. Non-positive values count as absent and yield null.
     */
    static Long attachmentDurationMs(Attachment attachment, Map<UUID, Long> measured) {
        // Declared 3000 gives 3000. Declared 0 with a measured 2400 gives 2400. Both missing or
        // non-positive gives null.
        if (attachment == null || attachment.getId() == null) return null;
        Long declared = attachment.getDurationMs();
        if (declared != null && declared > 0) return declared;
        Long fromWaveform = measured == null ? null : measured.get(attachment.getId());
        return fromWaveform != null && fromWaveform > 0 ? fromWaveform : null;
    }

    /**
     * The ids of attachments whose content type is audio/* or video/*.
     */
    private static Collection<UUID> playableIds(Collection<Attachment> attachments) {
        List<UUID> out = new ArrayList<>();
        for (Attachment att : attachments) {
            if (att == null || att.getId() == null) continue;
            String mime = att.getContentType();
            if (mime == null) continue;
            // Locale.ROOT keeps case folding independent of the server locale, so "Audio/MP3"
            // counts as playable.
            mime = mime.toLowerCase(Locale.ROOT);
            boolean playable = mime.startsWith("audio/") || mime.startsWith("video/");
            if (!playable) continue;
            out.add(att.getId());
        }
        return out;
    }

    /** Bulk-loads measured durations by attachment id. */
    private Map<UUID, Long> loadAudioDurations(Collection<UUID> attachmentIds) {
        // A missing repository or a failed query yields an empty map, so callers go on without
        // measured durations.
        if (videoWaveformRepository == null || attachmentIds == null || attachmentIds.isEmpty()) return Map.of();
        try {
            return audioDurationsFromRows(videoWaveformRepository.findDurationsByAttachmentIds(attachmentIds));
        } catch (Exception e) {
            loggingService.logException(e);
            return Map.of();
        }
    }

    private Map<UUID, List<Preview>> loadPreviewRowsForAttachments(Set<UUID> attachmentIds) {
        if (previewRepository == null || attachmentIds == null || attachmentIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<Preview>> out = new HashMap<>();
        for (UUID attachmentId : attachmentIds) {
            if (attachmentId == null) continue;
            // One query is made per attachment id.
            List<Preview> rows = previewRepository.findByAttachmentIdOrderByOrderNumber(attachmentId);
            if (rows == null || rows.isEmpty()) continue;
            List<Preview> normalized = rows.stream()
                    .filter(Objects::nonNull)
                    .filter(p -> p.getId() != null)
                    .filter(p -> p.getOrderNumber() == null || p.getOrderNumber() >= 0)
                    .sorted(Comparator.comparing(p -> p.getOrderNumber() == null ? Integer.MAX_VALUE : p.getOrderNumber()))
                    .toList();
            if (!normalized.isEmpty()) {
                out.put(attachmentId, normalized);
            }
        }
        return out;
    }

    private List<Map<String, Object>> attachmentPreviewDtos(List<Preview> previews) {
        if (previews == null || previews.isEmpty()) return List.of();
        List<Map<String, Object>> out = new ArrayList<>(previews.size());
        for (Preview preview : previews) {
            if (preview == null || preview.getId() == null) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", preview.getId().toString());
            row.put("order", preview.getOrderNumber());
            row.put("type", "thumbnail");
            // Both URLs are built from the preview id only. hoverUrl appears only when a hover
            // storage path is non-blank.
            row.put("url", "/v1/previews/" + preview.getId());
            if (preview.getHoverStoragePath() != null && !preview.getHoverStoragePath().isBlank()) {
                row.put("hoverUrl", "/v1/previews/" + preview.getId() + "/hover");
            }
            out.add(row);
        }
        return out;
    }

    /**
     * The first preview DTO, or null when there is none.
     */
    private Map<String, Object> primaryAttachmentPreviewDto(List<Preview> previews) {
        List<Map<String, Object>> rows = attachmentPreviewDtos(previews);
        // For lists from loadPreviewRowsForAttachments, this is the preview with the lowest order
        // number.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private boolean isVideoAttachment(Attachment attachment) {
        String contentType = attachment == null ? null : attachment.getContentType();
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("video/")) {
            return true;
        }
        String name = attachment == null ? null : attachment.getOriginalFileName();
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".m4v") || lower.endsWith(".webm");
    }

    private List<UUID> adoptChatAttachments(List<UUID> requested, UUID messageId, UUID userId) {
        if (requested == null || requested.isEmpty()) return List.of();
        // Links the requested orphan attachments to the chat message.
        return attachmentService.relinkOrphansToChatMessage(requested, messageId, userId);
    }

    private String normalizeChatMessageType(String raw) {
        // Blank or unknown types become MESSAGE instead of being rejected; " gif " becomes "GIF".
        if (raw == null || raw.isBlank()) return "MESSAGE";
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "MESSAGE", "SYSTEM", "REPLY", "REACTION", "CALL_EVENT", "VOICE", "PAGE", "MEETING_SUMMARY",
                    "STICKER", "GIF" -> normalized;
            default -> "MESSAGE";
        };
    }

    /**
     * Returns null when the payload is acceptable, and otherwise the error response to send. A
     * sticker counts as not found when the catalog service is unavailable.
     */
    private ResponseEntity<Object> validateRichChatPayload(
            String messageType, Map<String, Object> stickerPayload, Map<String, Object> gifPayload) {
        if ("STICKER".equals(messageType)) {
            if (stickerPayload == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Sticker payload is required", "INVALID_STICKER_PAYLOAD"));
            }
            StickerCatalogService stickerCatalogService = stickerCatalogService();
            if (stickerCatalogService == null || stickerCatalogService.findSticker(
                    asString(stickerPayload.get("packId")),
                    asString(stickerPayload.get("id"))) == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Sticker is not available", "STICKER_NOT_FOUND"));
            }
        }
        if ("GIF".equals(messageType) && gifPayload == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "GIF payload is required", "INVALID_GIF_PAYLOAD"));
        }
        return null;
    }

    private String persistedRichChatMessageText(
            String message, String messageType, Map<String, Object> stickerPayload, Map<String, Object> gifPayload) {
        if ("STICKER".equals(messageType) && stickerPayload != null) {
            // The stored text has the form layers:sticker:packId/id; for example, pack "basic"
            // with id "wave" becomes "layers:sticker:basic/wave". stickerDtoForMessage parses this
            // format back, so both places must change together.
            return "layers:sticker:" + asString(stickerPayload.get("packId")) + "/" + asString(stickerPayload.get("id"));
        }
        if ("GIF".equals(messageType) && gifPayload != null) {
            String url = asString(gifPayload.get("url"));
            // Only the URL is persisted for a GIF. The id, title, previewUrl, source and
            // attribution from the request are not kept in the message text.
            return url == null ? "" : url;
        }
        // Placeholders are resolved only for ordinary text. Sticker and GIF text is stored without
        // resolving.
        return message == null ? "" : ChatMessagePlaceholders.resolve(message);
    }

    private Map<String, Object> normalizeStickerPayload(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        String packId = asString(map.get("packId"));
        String id = asString(map.get("id"));
        if (packId == null || packId.isBlank() || id == null || id.isBlank()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // The ids are normalized at intake so the stored text matches what the catalog lookup
        // expects when the message is read back.
        out.put("packId", com.eldanix.service.StickerCatalogService.normalizeId(packId));
        out.put("id", com.eldanix.service.StickerCatalogService.normalizeId(id));
        String emoji = asString(map.get("emoji"));
        String title = asString(map.get("title"));
        if (emoji != null && !emoji.isBlank()) out.put("emoji", emoji.trim());
        if (title != null && !title.isBlank()) out.put("title", title.trim());
        return out;
    }

    private Map<String, Object> normalizeGifPayload(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        String url = asString(map.get("url"));
        if (!isSafeHttpUrl(url)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", trimToNull(asString(map.get("id"))));
        out.put("url", url.trim());
        out.put("previewUrl", safeNullableHttpUrl(asString(map.get("previewUrl"))));
        out.put("title", trimToNull(asString(map.get("title"))));
        String source = trimToNull(asString(map.get("source")));
        // When no source is given, it defaults to "giphy".
        out.put("source", source == null ? "giphy" : source);
        out.put("attribution", trimToNull(asString(map.get("attribution"))));
        return out;
    }

    private Map<String, Object> stickerDtoForMessage(LiveKitChatMessage msg) {
        if (msg == null || !"STICKER".equalsIgnoreCase(msg.getMessageType())) return null;
        String text = msg.getMessage();
        if (text == null || !text.startsWith("layers:sticker:")) return null;
        // With a split limit of 2, everything after the first "/" stays in the sticker id. A pack
        // id that contains "/" would therefore be parsed wrongly.
        String[] parts = text.substring("layers:sticker:".length()).split("/", 2);
        StickerCatalogService stickerCatalogService = stickerCatalogService();
        if (parts.length != 2 || stickerCatalogService == null) return null;
        return stickerCatalogService.toDto(stickerCatalogService.findSticker(parts[0], parts[1]));
    }

    private StickerCatalogService stickerCatalogService() {
        try {
            // getIfAvailable gives null when no bean exists. Runtime errors while resolving it are
            // logged and treated as no service.
            return stickerCatalogServiceProvider == null ? null : stickerCatalogServiceProvider.getIfAvailable();
        } catch (RuntimeException e) {
            loggingService.logException(e);
            return null;
        }
    }

    private Map<String, Object> gifDtoForMessage(LiveKitChatMessage msg) {
        if (msg == null || !"GIF".equalsIgnoreCase(msg.getMessageType())) return null;
        String url = msg.getMessage();
        if (!isSafeHttpUrl(url)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // These fields are rebuilt from the stored URL alone: previewUrl repeats the url, and
        // source and mimeType are fixed values.
        out.put("url", url.trim());
        out.put("previewUrl", url.trim());
        out.put("source", "giphy");
        out.put("mimeType", "image/gif");
        return out;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String safeNullableHttpUrl(String value) {
        return isSafeHttpUrl(value) ? value.trim() : null;
    }

    private static boolean isSafeHttpUrl(String value) {
        if (value == null || value.isBlank()) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("https://") || normalized.startsWith("http://");
    }

    private List<UUID> filterAuthorizedMentions(Object raw, LiveKitRoom room, UUID actorId) {
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        UUID roomId = room.getId();
        LinkedHashSet<UUID> requested = new LinkedHashSet<>();
        boolean mentionAll = false;
        for (Object o : list) {
            String s = asString(o);
            if (s == null || s.isBlank()) continue;
            s = s.trim();
            // "all" in any letter case turns on expansion and is not kept as an id.
            if ("all".equalsIgnoreCase(s)) {
                mentionAll = true;
                continue;
            }
            try {
                requested.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // skip malformed entries
            }
        }
        if (mentionAll) {
            List<UUID> roomMembers = roomMemberIds(room);
            // The cap of 1000 counts only members newly added by @all. Explicit mentions, the
            // actor and null ids do not count toward it. With 1500 members, the first 1000 new
            // ones in listing order are kept, and the rest are dropped after this log line.
            if (roomMembers.size() > 1000) {
                loggingService.logInfo("@all expansion capped for room " + roomId
                        + ": " + roomMembers.size() + " members > cap 1000");
            }
            int added = 0;
            for (UUID member : roomMembers) {
                if (added >= 1000) break;
                if (member == null || member.equals(actorId)) continue;
                if (requested.add(member)) added++;
            }
        }
        // Every mention target, from the client or from the @all expansion,
        // must pass the chat-receive gate for the room.
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        // Client-supplied ids and @all members both go through this check, one call per candidate.
        // The LinkedHashSet keeps explicit mentions first, then expansion order, with no
        // duplicates.
        for (UUID uid : requested) {
            if (liveKitService.canReceiveRoomChat(uid, roomId)) out.add(uid);
        }
        return new ArrayList<>(out);
    }

    private List<UUID> roomMemberIds(LiveKitRoom room) {
        // @all expands only for group rooms.
        if (room.getType() == LiveKitRoomType.GROUP) return liveKitService.listGroupMemberUserIds(room.getId());
        return List.of();
    }

    private List<UUID> parseAttachmentIdList(Object raw) {
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        List<UUID> out = new ArrayList<>();
        for (Object o : list) {
            String s = asString(o);
            if (s == null || s.isBlank()) continue;
            try {
                out.add(UUID.fromString(s.trim()));
            } catch (IllegalArgumentException ignored) {
                // skip malformed entries
            }
        }
        return out;
    }

    private void publishChatEvent(String type, LiveKitRoom room, Map<String, Object> data) {
        if (room == null) return;
        // Non-DM, non-SELF rooms carry their name and icon in the event payload.
        // putIfAbsent: an explicit value already in `data` wins over the room row.
        if (data != null
                && room.getType() != LiveKitRoomType.DM
                && room.getType() != LiveKitRoomType.SELF
                && room.getName() != null) {
            // This writes into the caller's map, so the added roomName and roomIcon are also in
            // the payload every recipient gets. A null data map skips this step.
            data.putIfAbsent("roomName", room.getName());
            if (room.getIcon() != null) data.putIfAbsent("roomIcon", room.getIcon());
        }
        try {
            if (room.getType() == LiveKitRoomType.DM) {
                // Both participants get the event, the sender included
                if (room.getDmUserA() != null)
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserA(), room.getId(), data));
                // When both DM slots hold the same user, that user gets the event once.
                if (room.getDmUserB() != null && !Objects.equals(room.getDmUserA(), room.getDmUserB()))
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserB(), room.getId(), data));
            } else if (room.getType() == LiveKitRoomType.SELF) {
                if (room.getDmUserA() != null)
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserA(), room.getId(), data));
            } else if (room.getType() == LiveKitRoomType.GROUP) {
                // Fan out to each member by user id. In broadcast channels only
                // authors get the raw payload; everyone else gets a scrubbed one.
                Set<UUID> authors = null;
                // authors stays null for other group rooms, and then every member gets the same
                // raw data map. In broadcast channels ChannelPrivacy.scrubEvent builds a payload
                // per non-author member.
                if (isBroadcastChannel(room)) {
                    authors = new HashSet<>();
                    for (GroupMember m : liveKitService.listGroupAuthors(room.getId())) {
                        authors.add(m.getUserId());
                    }
                }
                for (UUID memberId : liveKitService.listGroupMemberUserIds(room.getId())) {
                    if (memberId == null) continue;
                    Map<String, Object> payload = authors == null || authors.contains(memberId)
                            ? data
                            : ChannelPrivacy.scrubEvent(type, data, memberId);
                    // A null payload here means the member gets nothing for this event, and the
                    // loop moves on to the next member.
                    if (payload == null) continue; // fail closed: raw frame withheld, no scrubbed substitute
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, memberId, room.getId(), payload));
                }
            } else if (room.getWorkspaceId() != null) {
                // Any other room type goes out as one workspace-scoped event with no user id.
                // Without a workspace id nothing is published.
                liveKitEventBus.publish(new LiveKitEventBus.Event(type, room.getWorkspaceId(), null, room.getId(), data));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Publish a `chat_mention` event and a mention notification to each
     * mentioned user, skipping the actor and users whose room notification
     * level is NONE.
     */
    private void publishMentions(
            List<UUID> mentionedUserIds,
            LiveKitRoom room,
            UUID messageId,
            String senderName,
            String preview,
            UUID actorId) {
        if (mentionedUserIds == null || mentionedUserIds.isEmpty() || room == null) return;
        boolean isDm = room.getType() == LiveKitRoomType.DM;
        for (UUID uid : mentionedUserIds) {
            if (uid == null) continue;
            // Never notify the actor even if they @-mentioned themselves.
            if (actorId != null && uid.equals(actorId)) continue;
            // Honour the per-room notification pref.
            if (notificationPrefsService.getEffectiveLevel(uid, room.getId())
                    == RoomNotificationPref.NotificationLevel.NONE) continue;
            try {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("messageId", messageId != null ? messageId.toString() : null);
                payload.put("roomId", room.getId().toString());
                // When the room has no type, the payload reports "GROUP".
                payload.put("roomType", room.getType() != null ? room.getType().name() : "GROUP");
                payload.put("senderName", senderName);
                payload.put("preview", preview);
                liveKitEventBus.publish(new LiveKitEventBus.Event(
                        "chat_mention", /*workspaceId*/ null, uid, room.getId(), payload));
                // The counter counts published mention events. A failed notification below is
                // caught separately, so the event and the count still stand.
                connectMetrics.chatMentionSentCounter.increment();
                try {
                    notificationService.notifyChatMention(
                            uid,
                            actorId,
                            room.getId(),
                            room.getWorkspaceId(),
                            room.getName(),
                            isDm);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            } catch (Exception ex) {
                loggingService.logException(ex);
            }
        }
    }

    private Map<UUID, String> loadSenderAvatars(List<LiveKitChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return Map.of();
        // Sender ids are de-duplicated so all users are loaded in one findAllById call.
        Set<UUID> senderIds = new LinkedHashSet<>();
        for (LiveKitChatMessage msg : messages) {
            if (msg != null && msg.getSenderId() != null) senderIds.add(msg.getSenderId());
        }
        if (senderIds.isEmpty()) return Map.of();
        Map<UUID, String> avatars = new HashMap<>();
        for (User user : userRepository.findAllById(senderIds)) {
            if (user != null && user.getId() != null) {
                // Deleted or access-disabled users map to a null avatar. Senders not found in the
                // repository have no entry at all.
                avatars.put(user.getId(), senderAvatarFor(user));
            }
        }
        return avatars;
    }

    private String senderAvatarFor(User user) {
        if (user == null) return null;
        if (user.isDeletedOrAccessDisabled()) return null;
        return UserAvatarUrl.of(user);
    }

    private Map<String, Object> activeCallToDto(LiveKitRoom room, UUID me, Map<UUID, User> usersById) {
        Date updatedAt = roomUpdatedAtOrCreatedAt(room);
        UUID other = dmCounterpartyId(room, me);
        User otherUser = other != null ? usersById.get(other) : null;
        Map<String, Object> dto = baseMobileCallDto(room, other, otherUser);
        // id and callId both carry the room id. An active call has no event id and no end time.
        dto.put("id", room.getId().toString());
        dto.put("callId", room.getId().toString());
        dto.put("eventId", null);
        dto.put("status", "ongoing");
        dto.put("direction", "active");
        dto.put("startedAt", room.getCreatedAt());
        dto.put("endedAt", null);
        dto.put("updatedAt", updatedAt);
        putDurationFields(dto, room.getCreatedAt(), null);
        return dto;
    }

}
