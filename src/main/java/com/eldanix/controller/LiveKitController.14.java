package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.channels.ChannelAction;
import com.eldanix.channels.ChannelActionPresentation;
import com.eldanix.channels.ChannelPostStats;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.channels.ChannelPrivacy;
import com.eldanix.device.ClientKind;
import com.eldanix.livekit.ChatMessagePlaceholders;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.Preview;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.User;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.ChatPageShareService;
import com.eldanix.service.LastSeenService;
import com.eldanix.service.LiveKitChatReceiptService;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.UserAvatarUrl;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@RequiredArgsConstructor
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    private final LiveKitService      liveKitService;
    private final LoggingService      loggingService;
    private final ObjectMapper        objectMapper;
    private final LiveKitEventBus     liveKitEventBus;
    private final AttachmentRepository attachmentRepository;

/**
 * These collaborators may be absent in some setups. Every use checks for null and leaves the
 * related data out.
 */
@Autowired(required = false)
    private ChatPageShareService chatPageShareService;

    @Autowired(required = false)
    private ChannelActionPresentation channelActionPresentation;

@Autowired(required = false)
    private LastSeenService lastSeenService;

    /** Optional: links meeting summary pages to their recordings. */
    @Autowired(required = false)
    private LiveKitRecordingRepository liveKitRecordingRepository;

    /** Optional: source of the preview processing status of attachments. */
    @Autowired(required = false)
    private ProcessingTaskRepository processingTaskRepository;

    @Autowired(required = false)
    private LiveKitChatReceiptService chatReceiptService;

    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;

    @Autowired(required = false)
    ChannelPostStats channelPostStats;

/**
 * Metadata without a client kind.
 */
private String buildUserMetadataJson(User user) {
        return buildUserMetadataJson(user, null);
    }

    /**
     * The client kind of the current request, or {@code null} outside a request or
     * when the user hides their devices. The activity is noted on the event bus either way.
     */
    private ClientKind callClientKind(UUID userId) {
        // This is null outside a web request, and then no activity is noted either.
        ClientKind kind = ClientKind.ofCurrentRequest();
        if (kind == null) return null;
        // Activity is noted even when the device kind is hidden from others.
        noteActivityQuietly(userId, kind);
        return deviceHidden(userId) ? null : kind;
    }

    /**
     * Notes device activity on the event bus; failures are logged and otherwise ignored.
     */
    private void noteActivityQuietly(UUID userId, ClientKind kind) {
        if (liveKitEventBus == null) return;
        try {
            liveKitEventBus.noteActivity(userId, kind);
        } catch (RuntimeException e) {
            // Presence is secondary to the call, so a bus failure is logged and the call
            // continues.
            loggingService.logInfo("[presence] noteActivity skipped: " + e.getMessage());
        }
    }

    private boolean deviceHidden(UUID userId) {
        if (lastSeenService == null || userId == null) return false;
        try {
            return lastSeenService.hidesDevice(userId);
        } catch (RuntimeException e) {
            // The preference lookup is broken: fail closed.
            return true;
        }
    }

    /**
     * The client kind the message was sent from, or {@code null} when the sender hides their devices.
     */
    private String visibleClientKind(LiveKitChatMessage msg) {
        final String kind = msg.getClientKind();
        // No preference lookup happens when the message carries no client kind or has no signed-in
        // sender.
        if (kind == null || msg.getSenderId() == null) return kind;
        return deviceHidden(msg.getSenderId()) ? null : kind;
    }

/**
 * Builds the participant metadata as a JSON object string; the avatar URL gets the base URL prefix
 * when one is set.
 */
private String buildUserMetadataJson(User user, ClientKind clientKind) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("userId",   user.getId().toString());
        meta.put("name",     user.getName());
        meta.put("nickname", user.getNickname());
        // A null or blank mood leaves the key out, while the other fields are written even when
        // null. Insertion order fixes the JSON key order.
        if (user.getMood() != null && !user.getMood().isBlank()) meta.put("mood", user.getMood());
        meta.put("lang",     user.getLang());
        meta.put("timeZone", user.getTimeZone());
        String avatarUrl = UserAvatarUrl.of(user);
        if (avatarUrl != null) {
            // Prefix the configured base URL when there is one.
            String b = avatarLinkBaseUrl();
            if (b != null && !b.isBlank()) {
                avatarUrl = b + avatarUrl;
            }
            meta.put("avatarUrl", avatarUrl);
        }
        // The clientKind key appears only when a kind is known and visible.
        if (clientKind != null) meta.put("clientKind", clientKind.getApiValue());
        try {
            return objectMapper.writeValueAsString(meta);
        } catch (Exception e) {
            // A serialization failure yields an object with no fields rather than an error.
            return "{}";
        }
    }

/**
     * Attaches the page given by {@code rawPageId} to the message and shares it with the room.
     * On an unparsable id, a page the sender may not share, or any failure, the message is
     * returned unchanged.
     */
    private LiveKitChatMessage attachPageToMessage(
            LiveKitChatMessage msg, Object rawPageId, LiveKitRoom room, UUID senderId) {
        final String raw = asString(rawPageId);
        if (raw == null || raw.isBlank() || chatPageShareService == null) {
            return msg;
        }
        final UUID pageId;
        try {
            // The id is trimmed first, and a malformed id leaves the message untouched instead of
            // failing the send.
            pageId = UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return msg;
        }
        try {
            // Only a page the sender can open may be posted: the pageId comes
            // straight off the request.
            if (!chatPageShareService.canShare(pageId, senderId)) {
                // A refused share is logged as an exception but otherwise handled like an absent
                // page.
                loggingService.logException(new IllegalStateException(
                        "Refusing to post a page the sender cannot open. pageId=" + pageId));
                return msg;
            }
            // A page with no preview is not attached.
            if (chatPageShareService.preview(pageId).isEmpty()) {
                return msg;
            }
            // The page id is set and saved before the room share, so sharing runs only for a
            // message that was stored.
            msg.setPageId(pageId);
            LiveKitChatMessage saved = liveKitService.saveChatMessage(msg);
            chatPageShareService.shareWithRoom(room, pageId, senderId, null);
            return saved;
        } catch (Exception e) {
            loggingService.logException(new IllegalStateException(
                    "Could not attach a page to a chat message. pageId=" + pageId, e));
            return msg;
        }
    }

    /** Chat-message DTO without avatars, reactions, attachments or receipts. */
    private Map<String, Object> chatMessageToDto(LiveKitChatMessage msg) {
        return chatMessageToDto(msg, Map.of(), Map.of(), Map.of(), Map.of());
    }

    /** Chat-message DTO with sender avatars only. */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg, Map<UUID, String> senderAvatars) {
        return chatMessageToDto(msg, senderAvatars, Map.of(), Map.of(), Map.of());
    }

    /**
     * The video and recording behind a meeting summary page.
     */
    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    /** Maps the page ids of the messages to the recordings whose summary page they are. */
    private Map<UUID, MeetingPageLink> loadMeetingLinksForMessages(
            Collection<LiveKitChatMessage> messages) {
        if (liveKitRecordingRepository == null || messages == null || messages.isEmpty()) {
            return Map.of();
        }
        // The set drops duplicate page ids, so many messages showing the same page cost one
        // lookup.
        final Set<UUID> pageIds = messages.stream()
                .map(LiveKitChatMessage::getPageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (pageIds.isEmpty()) {
            return Map.of();
        }
        try {
            // A single page is one lookup instead of an IN query.
            if (pageIds.size() == 1) {
                final UUID pageId = pageIds.iterator().next();
                // A recording without a video id gives no link, the same as no recording.
                return liveKitRecordingRepository.findBySummaryPageId(pageId)
                        .filter(r -> r.getVideoId() != null)
                        .map(r -> Map.<UUID, MeetingPageLink>of(
                                pageId, new MeetingPageLink(r.getVideoId(), r.getId())))
                        .orElseGet(Map::of);
            }
            final Map<UUID, MeetingPageLink> result = new HashMap<>();
            for (LiveKitRecording r : liveKitRecordingRepository.findAllBySummaryPageIdIn(pageIds)) {
                if (r.getSummaryPageId() != null && r.getVideoId() != null) {
                    // When several recordings share one summary page, the first one returned wins.
                    result.putIfAbsent(r.getSummaryPageId(),
                            new MeetingPageLink(r.getVideoId(), r.getId()));
                }
            }
            return result;
        } catch (Exception e) {
            // The link is decoration; the message must still render.
            return Map.of();
        }
    }

    /**
     * Meeting links are looked up for this one message only.
     */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage) {
        // The receipts map is empty here, so both receipt lists come out empty.
        return chatMessageToDto(
                msg, senderAvatars, reactionsByMessage, attachmentsByMessage, Map.of(),
                loadMeetingLinksForMessages(List.of(msg)));
    }

    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage,
            Map<UUID, List<Map<String, Object>>> receiptsByMessage) {
        // Meeting links are loaded for this message alone.
        return chatMessageToDto(
                msg, senderAvatars, reactionsByMessage, attachmentsByMessage, receiptsByMessage,
                loadMeetingLinksForMessages(List.of(msg)));
    }

    /** Chat-message DTO with already-loaded reactions, attachments, receipts and meeting links. */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage,
            Map<UUID, List<Map<String, Object>>> receiptsByMessage,
            Map<UUID, MeetingPageLink> meetingLinksByPage) {
        Map<String, Object> dto = new LinkedHashMap<>();
        // The message id and room id must be set; the remaining ids are written as null when
        // absent.
        dto.put("id", msg.getId().toString());
        dto.put("roomId", msg.getRoomId().toString());
        dto.put("callSessionId", msg.getCallSessionId() != null ? msg.getCallSessionId().toString() : null);
        dto.put("senderId", msg.getSenderId() != null ? msg.getSenderId().toString() : null);
        dto.put("guestId",  msg.getGuestId()  != null ? msg.getGuestId().toString()  : null);
        dto.put("senderName", msg.getSenderName());
        // Guest messages have no sender id and so never get an avatar.
        dto.put("senderAvatar",
                msg.getSenderId() != null && senderAvatars != null
                        ? senderAvatars.get(msg.getSenderId()) : null);
        // Resolve placeholders in the stored text.
        dto.put("message", ChatMessagePlaceholders.resolve(msg.getMessage()));
        dto.put("messageType", msg.getMessageType());
        if (msg.getChannelAction() != null) {
            // If parsing or enrichment yields null, none of the channel action keys are written.
            var channelAction = ChannelAction.fromJson(msg.getChannelAction());
            if (channelActionPresentation != null) {
                channelAction = channelActionPresentation.enrich(channelAction);
            }
            if (channelAction != null) {
                dto.put("channelAction", channelAction);
                dto.put("docTitle", channelAction.get("title"));
                // Marks channel posts that can be saved.
                if (channelPostStats != null && channelPostStats.savable(msg)) {
                    dto.put("savesEnabled", true);
                }
            }
        }
        Map<String, Object> sticker = stickerDtoForMessage(msg);
        Map<String, Object> gif     = gifDtoForMessage(msg);
        if (sticker != null) dto.put("sticker", sticker);
        if (gif     != null) dto.put("gif", gif);
        if (msg.getPageId() != null) {
            dto.put("pageId", msg.getPageId().toString());
            // A meeting summary page links to its recording: the video id and
            // the recording id.
            MeetingPageLink link = meetingLinksByPage.get(msg.getPageId());
            if (link != null) {
                dto.put("videoId", link.videoId().toString());
                // The single-page lookup always sets a recording id, so this check only guards
                // links built elsewhere.
                if (link.recordingId() != null) {
                    dto.put("recordingId", link.recordingId().toString());
                }
            }
            if (chatPageShareService != null) {
                Map<String, Object> previewPayload = chatPageShareService.previewPayload(msg.getPageId());
                // An empty preview payload leaves the pagePreview key out.
                if (!previewPayload.isEmpty()) dto.put("pagePreview", previewPayload);
            }
        }
        dto.put("clientMessageId", msg.getClientMessageId());
        dto.put("replyToId", msg.getReplyToId() != null ? msg.getReplyToId().toString() : null);
        dto.put("forwardedFromMessageId",
                msg.getForwardedFromMessageId() != null
                        ? msg.getForwardedFromMessageId().toString() : null);
        dto.put("forwardedFromRoomId",
                msg.getForwardedFromRoomId() != null
                        ? msg.getForwardedFromRoomId().toString() : null);
        dto.put("forwardedFromAuthor", msg.getForwardedFromAuthor());
        // Sender's device kind, unless the sender hides their devices.
        dto.put("clientKind", visibleClientKind(msg));
        dto.put("edited", msg.isEdited());
        dto.put("createdAt", msg.getCreatedAt());
        dto.put("updatedAt", msg.getCreatedAt());
        // Ids of the mentioned users.
        List<UUID> mentions = liveKitService.parseUuidList(msg.getMentions());
        dto.put("mentions", mentions.stream().map(UUID::toString).toList());
        List<Map<String, Object>> reactions = reactionsByMessage.get(msg.getId());
        // Messages absent from a batch map render an empty list, never null.
        dto.put("reactions", reactions != null ? reactions : List.of());
        List<Map<String, Object>> attachments = attachmentsByMessage.get(msg.getId());
        dto.put("attachments", attachments != null ? attachments : List.of());
        // Referenced attachments that could not be resolved; the message is still served.
        dto.put("missingAttachmentIds", missingAttachmentIdsFor(msg, attachments));
        // Delivery / read receipts: who received / read this message, and when.
        List<Map<String, Object>> receipts = receiptsByMessage.get(msg.getId());
        dto.put("deliveryReceipts", receipts != null ? receipts : List.of());
        // Read receipts are the subset of the same rows that carry a readAt value, so every read
        // receipt also appears among the delivery receipts.
        dto.put("readReceipts", receipts != null
                ? receipts.stream().filter(r -> r.get("readAt") != null).toList()
                : List.of());
        // Readers of a broadcast channel get a scrubbed view.
        final UUID viewer = currentViewer();
        // Scrubbing runs last so it sees every field added above, including receipts and
        // reactions.
        return channelReaderView(msg.getRoomId(), viewer)
                ? ChannelPrivacy.scrubMessage(dto, viewer) : dto;
    }

    private static UUID currentViewer() {
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous or non-UserPrincipal authentication gives a null viewer, which
        // channelReaderView treats as a reader.
        return auth != null && auth.getPrincipal() instanceof UserPrincipal p
                ? p.getId() : null;
    }

    /**
     * Whether {@code viewer} sees the room as a reader of a broadcast channel. A missing viewer
     * counts as a reader. The answer is cached on the current request.
     */
    private boolean channelReaderView(UUID roomId, UUID viewer) {
        if (channelPostingGuard == null || roomId == null) return false;
        // The key includes the viewer, so one room gives separate cached answers per viewer; a
        // null viewer yields its own key ending in "null".
        final String cacheKey = "channelReaderView:" + roomId + ":" + viewer;
        final RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // An absent attribute is null and fails the Boolean pattern, so only an earlier answer
        // from this request is reused. Outside a request nothing is cached and every call looks
        // the room up again.
        if (attrs != null && attrs.getAttribute(cacheKey,
                RequestAttributes.SCOPE_REQUEST) instanceof Boolean cached) {
            return cached;
        }
        // This short-circuits: isChannelReader runs only for a broadcast channel with a known
        // viewer. A missing room is never a reader view.
        final boolean reader = liveKitService.findRoomById(roomId)
                .map(this::isBroadcastChannel).orElse(false)
                && (viewer == null || liveKitService.isChannelReader(roomId, viewer));
        if (attrs != null) {
            attrs.setAttribute(cacheKey, reader, RequestAttributes.SCOPE_REQUEST);
        }
        return reader;
    }

    /**
     * Loads the receipts of a set of messages, grouped by message id. Empty map
     * when no receipt service is wired or no messages are given.
     */
    private Map<UUID, List<Map<String, Object>>> loadReceiptsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        // Null messages and messages without an id are skipped, and the receipt service is not
        // called when no ids remain.
        if (chatReceiptService == null || messages == null || messages.isEmpty()) return Map.of();
        List<UUID> ids = new ArrayList<>(messages.size());
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            ids.add(m.getId());
        }
        if (ids.isEmpty()) return Map.of();
        return chatReceiptService.receiptDtosByMessageIds(ids);
    }

    /**
     * Aggregates message reactions into DTO lists keyed by msgId.
     * Output: {@code [{emoji, count, users:[uuid…]}, …]} sorted by count desc.
     */
    private Map<UUID, List<Map<String, Object>>> loadReactionsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        // Only messages with an id are queried. Messages without reactions have no key, and
        // callers render an empty list.
        if (messages == null || messages.isEmpty()) return Map.of();
        List<UUID> ids = new ArrayList<>(messages.size());
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            ids.add(m.getId());
        }
        if (ids.isEmpty()) return Map.of();
        // Group by (msg → (emoji → users[])). LinkedHashMap preserves first-seen order,
        // which combined with the desc count sort stays deterministic.
        Map<UUID, Map<String, List<UUID>>> byMsgAndEmoji = new HashMap<>();
        for (MessageReaction r : liveKitService.getReactionsForMessages(ids)) {
            byMsgAndEmoji
                    .computeIfAbsent(r.getMessageId(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(r.getEmoji(), k -> new ArrayList<>())
                    .add(r.getUserId());
        }
        Map<UUID, List<Map<String, Object>>> out = new HashMap<>();
        byMsgAndEmoji.forEach((msgId, perEmoji) -> {
            List<Map<String, Object>> agg = new ArrayList<>(perEmoji.size());
            perEmoji.forEach((emoji, users) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("emoji", emoji);
                row.put("count", users.size());
                row.put("users", users.stream().map(UUID::toString).toList());
                agg.add(row);
            });
            // List.sort is stable, so emojis with equal counts keep their first-seen order.
            // Example: 👍 by 2 users, then ❤ by 3, then 😂 by 2 gives ❤, 👍, 😂.
            agg.sort((a, b) -> Integer.compare((Integer) b.get("count"), (Integer) a.get("count")));
            out.put(msgId, agg);
        });
        return out;
    }

    /**
     * Resolves attachment IDs linked to a batch of messages into DTO metadata
     * keyed by msgId. Deleted and unknown attachments are skipped; messages
     * left without attachments are not in the map.
     */
    private Map<UUID, List<Map<String, Object>>> loadAttachmentsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        if (messages == null || messages.isEmpty()) return Map.of();
        Map<UUID, List<UUID>> idsByMessage = new HashMap<>();
        Set<UUID> allIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            List<UUID> ids = liveKitService.parseUuidList(m.getAttachmentIds());
            if (ids.isEmpty()) continue;
            idsByMessage.put(m.getId(), ids);
            allIds.addAll(ids);
        }
        if (allIds.isEmpty()) return Map.of();

        Map<UUID, Attachment> byId = new HashMap<>();
        // Ids with no stored row are simply absent from the result, and deleted rows are dropped
        // here. Either way a message's row for them is skipped below.
        for (Attachment att : attachmentRepository.findAllById(allIds)) {
            if (att == null || att.isDeleted()) continue;
            byId.put(att.getId(), att);
        }

        // Previews and preview statuses are looked up for every referenced id, deleted ones
        // included. Durations are looked up only for live attachments.
        Map<UUID, List<Preview>> previewsByAttachment = loadPreviewRowsForAttachments(allIds);
        Map<UUID, Long> durationsByAttachment = loadAudioDurations(playableIds(byId.values()));
        Map<UUID, String> previewStatusesByAttachment = loadPreviewStatusesForAttachments(allIds);
        Map<UUID, List<Map<String, Object>>> out = new HashMap<>();
        idsByMessage.forEach((msgId, attIds) -> {
            List<Map<String, Object>> list = new ArrayList<>(attIds.size());
            // Rows follow the stored id order of each message, not the repository order.
            for (UUID attId : attIds) {
                Attachment a = byId.get(attId);
                if (a == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                List<Preview> previews = previewsByAttachment.getOrDefault(a.getId(), List.of());
                Map<String, Object> primaryPreview = primaryAttachmentPreviewDto(previews);
                row.put("id", a.getId().toString());
                row.put("name", a.getOriginalFileName());
                row.put("mime", a.getContentType());
                row.put("size", a.getFileSize());
                row.put("url", "/v1/attachments/" + a.getId());
                row.put("contentUrl", "/v1/attachments/" + a.getId());
                row.put("downloadUrl", "/v1/attachments/" + a.getId());
                // "ready" when a preview exists, otherwise the preview task's status.
                row.put("previewStatus", primaryPreview != null ? "ready"
                        : previewStatusesByAttachment.getOrDefault(a.getId(), "missing"));
                // Video attachments are only downloaded on request; everything else downloads
                // automatically.
                row.put("downloadPolicy", isVideoAttachment(a) ? "manual" : "auto");
                Long durationMs = attachmentDurationMs(a, durationsByAttachment);
                // Omitted when unknown.
                if (durationMs != null) row.put("durationMs", durationMs);
                row.put("previews", attachmentPreviewDtos(previews));
                if (primaryPreview != null) {
                    String previewUrl = String.valueOf(primaryPreview.get("url"));
                    row.put("thumbnailUrl", previewUrl);
                    row.put("previewUrl", previewUrl);
                    if (isVideoAttachment(a)) {
                        row.put("posterUrl", previewUrl);
                    }
                }
                list.add(row);
            }
            // A message whose ids all failed to resolve is left out. Callers then render an empty
            // attachment list and report every id as missing.
            if (!list.isEmpty()) out.put(msgId, list);
        });
        return out;
    }

    /**
     * Attachment IDs the message references that did not resolve to a live
     * attachment (see {@link #loadAttachmentsForMessages}) — surfaced as
     * {@code missingAttachmentIds}, kept separate from {@code attachments}.
     *
     * <p>Empty when nothing is stored or nothing is missing.
     */
    private List<String> missingAttachmentIdsFor(
            LiveKitChatMessage msg, List<Map<String, Object>> resolved
    ) {
        String stored = msg.getAttachmentIds();
        // A null, blank or "[]" value answers without parsing.
        if (stored == null || stored.isBlank() || "[]".equals(stored.trim())) return List.of();
        return missingAttachmentIds(liveKitService.parseUuidList(stored), resolved);
    }

    /**
     * The requested IDs with no resolved attachment behind them, in request order.
     */
    static List<String> missingAttachmentIds(
            List<UUID> requested, List<Map<String, Object>> resolved
    ) {
        if (requested == null || requested.isEmpty()) return List.of();
        Set<String> present = new HashSet<>();
        // A null or empty resolved list makes every requested id count as missing.
        if (resolved != null) {
            for (Map<String, Object> row : resolved) {
                Object id = row.get("id");
                if (id != null) present.add(id.toString());
            }
        }
        List<String> missing = new ArrayList<>();
        for (UUID id : requested) {
            // Ids are compared by their string form. Null ids are skipped and repeated ids are
            // each listed. Example: requested [a, b, a] with resolved [a] gives [b]; with nothing
            // resolved it gives [a, b, a].
            if (id != null && !present.contains(id.toString())) missing.add(id.toString());
        }
        return missing;
    }

    /** Preview status per attachment, taken from its video or else its image preview task. */
    private Map<UUID, String> loadPreviewStatusesForAttachments(Set<UUID> attachmentIds) {
        // Each attachment takes up to two queries. A failure on one attachment only drops that
        // attachment's status.
        if (processingTaskRepository == null || attachmentIds == null || attachmentIds.isEmpty()) return Map.of();
        Map<UUID, String> out = new HashMap<>();
        for (UUID attachmentId : attachmentIds) {
            if (attachmentId == null) continue;
            try {
                // A video preview task takes precedence; the image task is consulted only when no
                // video task exists.
                Optional<ProcessingTask> task = processingTaskRepository.findByAttachmentIdAndType(
                        attachmentId, TaskTypeAtt.VIDEO_PREVIEW);
                if (task.isEmpty()) {
                    task = processingTaskRepository.findByAttachmentIdAndType(
                            attachmentId, TaskTypeAtt.IMAGE_PREVIEW);
                }
                task.map(ProcessingTask::getStatus)
                        .map(this::attachmentPreviewStatus)
                        .ifPresent(status -> out.put(attachmentId, status));
            } catch (Exception ignored) {
                // Preview status is decoration; never block the chat message payload.
            }
        }
        return out;
    }

}
