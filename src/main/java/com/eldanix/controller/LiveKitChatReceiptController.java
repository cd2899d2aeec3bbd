/*
 * Accepts delivered and read receipts for messages in a LiveKit room, records them through the
 * receipt service, and sends a receipt event to the users who should see it. Both endpoints run
 * the same steps in the same order: check that LiveKit is configured, load the room, check the
 * caller's access, then read loosely typed fields from an optional JSON body. The body readers
 * accept several key spellings and drop any value that does not parse. The service's ReceiptUpdate
 * is turned into a map twice: once for the HTTP reply and once as the event payload. Read receipts
 * also tell the mobile push service to stop retrying the acknowledged messages.
 */
package com.eldanix.controller;

import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.config.ExternalConfig;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.GroupMember;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitChatReceiptService;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is not created under the desktop profile, so these routes do not exist there.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/rooms/{roomId}")
@Tag(name = "LiveKit", description = "Chat delivery/read receipts")
public class LiveKitChatReceiptController {

    /**
     * Both error responses are built once and returned unchanged by both endpoints, so their
     * bodies carry no request-specific data.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final LiveKitChatReceiptService receiptService;
    private final LiveKitEventBus eventBus;
    private final ExternalConfig config;
    private final MobilePushService mobilePushService;

    /**
     * Optional dependency. When it is absent, isBroadcastChannel is false, so group rooms fall
     * through to the workspace-wide publish branch.
     */
    @Autowired(required = false)
    ChannelRoomRepository channelRoomRepository;

    public LiveKitChatReceiptController(LiveKitService liveKitService,
                                        LiveKitChatReceiptService receiptService,
                                        LiveKitEventBus eventBus,
                                        ExternalConfig config,
                                        MobilePushService mobilePushService) {
        this.liveKitService = liveKitService;
        this.receiptService = receiptService;
        this.eventBus = eventBus;
        this.config = config;
        this.mobilePushService = mobilePushService;
    }

    /**
     * The order matters: the configuration check, room lookup and access check all return before
     * the body is read or anything is written. So a missing room or a denied caller never records
     * a receipt.
     */
    @PostMapping({"/delivered", "/messages/delivered"})
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Mark room messages delivered to this device")
    public ResponseEntity<Object> markDelivered(@PathVariable UUID roomId,
                                                @RequestBody(required = false) Map<String, Object> body,
                                                @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader,
                                                @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }

        // The header wins over the body because firstUuid returns the first value that parses. If
        // the header is not a UUID, for example "abc", the body's deviceId is used instead. If
        // neither parses, the device id is null.
        UUID deviceId = firstUuid(deviceIdHeader, readString(body, "deviceId"));
        LiveKitChatReceiptService.ReceiptUpdate update = receiptService.markDelivered(
                roomId,
                currentUser.getId(),
                deviceId,
                firstUuid(readString(body, "lastMessageId"), readString(body, "last_message_id")),
                readUuidList(body, "messageIds", "messages", "ids"),
                readDate(body, "deliveredAt", "delivered_at")
        );
        // The event is only sent when the service reports at least one message id (see
        // publishReceiptEvent). An empty update is still returned to the caller with 200.
        publishReceiptEvent("chat_message_delivered", room, update);
        return ResponseEntity.ok(receiptResponse(update));
    }

    @PostMapping({"/read", "/messages/read"})
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Mark room messages read by this user")
    public ResponseEntity<Object> markRead(@PathVariable UUID roomId,
                                           @RequestBody(required = false) Map<String, Object> body,
                                           @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader,
                                           @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }

        // Same device resolution as markDelivered: a header that parses as a UUID beats the body's
        // deviceId.
        UUID deviceId = firstUuid(deviceIdHeader, readString(body, "deviceId"));
        LiveKitChatReceiptService.ReceiptUpdate update = receiptService.markRead(
                roomId,
                currentUser.getId(),
                deviceId,
                firstUuid(readString(body, "lastMessageId"), readString(body, "last_message_id")),
                readUuidList(body, "messageIds", "messages", "ids"),
                readDate(body, "readAt", "read_at", "seenAt", "seen_at")
        );
        // Retry suppression uses the ids the service returned in the update, not the raw ids from
        // the request body.
        mobilePushService.suppressReadMessageRetries(
                currentUser.getId(),
                roomId,
                update.messageIds()
        );
        publishReceiptEvent("chat_message_read", room, update);
        return ResponseEntity.ok(receiptResponse(update));
    }

    private ResponseEntity<Object> forbiddenResponse() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
    }

    /**
     * Routing depends on the room type. A DM goes to each participant, sent once if both sides are
     * the same user. A broadcast channel goes to its authors plus the acknowledging user. Any
     * other room with a workspace gets one workspace-scoped event. A room with no workspace gets
     * nothing.
     */
    private void publishReceiptEvent(String eventType,
                                     LiveKitRoom room,
                                     LiveKitChatReceiptService.ReceiptUpdate update) {
        if (room == null || update == null || update.messageIds().isEmpty()) {
            return;
        }
        Map<String, Object> payload = receiptResponse(update);
        // The payload is a fresh map from receiptResponse, so adding "type" here does not alter
        // the HTTP body. A status of "read" gives read_receipt; any other status gives
        // delivery_receipt.
        payload.put("type", "read".equals(update.status()) ? "read_receipt" : "delivery_receipt");
        if (room.getType() == LiveKitRoomType.DM) {
            if (room.getDmUserA() != null) {
                eventBus.publish(new LiveKitEventBus.Event(
                        eventType, null, room.getDmUserA(), room.getId(), payload));
            }
            // The second check skips a duplicate event when both DM slots hold the same user.
            if (room.getDmUserB() != null && !Objects.equals(room.getDmUserA(), room.getDmUserB())) {
                eventBus.publish(new LiveKitEventBus.Event(
                        eventType, null, room.getDmUserB(), room.getId(), payload));
            }
        } else if (isBroadcastChannel(room)) {
            // The LinkedHashSet removes the reader if they are also an author and keeps the
            // authors' listing order. Only authors and the reader are notified, not every channel
            // member.
            Set<UUID> to = new LinkedHashSet<>();
            for (GroupMember m : liveKitService.listGroupAuthors(room.getId())) {
                to.add(m.getUserId());
            }
            if (update.userId() != null) {
                to.add(update.userId());
            }
            for (UUID userId : to) {
                eventBus.publish(new LiveKitEventBus.Event(
                        eventType, null, userId, room.getId(), payload));
            }
        } else if (room.getWorkspaceId() != null) {
            // A workspace-scoped event: the user argument is null, and the workspace id is the
            // scope.
            eventBus.publish(new LiveKitEventBus.Event(
                    eventType, room.getWorkspaceId(), null, room.getId(), payload));
        }
    }

    /**
     * False when the repository is not wired, when the room is not a GROUP, or when no channel row
     * exists for the room id.
     */
    private boolean isBroadcastChannel(LiveKitRoom room) {
        return channelRoomRepository != null
                && room.getType() == LiveKitRoomType.GROUP
                && channelRoomRepository.findById(room.getId())
                .map(c -> c.isBroadcast())
                .orElse(false);
    }

    /**
     * LinkedHashMap keeps the JSON keys in insertion order. Id fields are sent as strings, or null
     * when absent. messageIds must be non-null, because it is streamed without a check.
     */
    private Map<String, Object> receiptResponse(LiveKitChatReceiptService.ReceiptUpdate update) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ok", true);
        payload.put("status", update.status());
        payload.put("roomId", update.roomId() != null ? update.roomId().toString() : null);
        payload.put("userId", update.userId() != null ? update.userId().toString() : null);
        payload.put("deviceId", update.deviceId() != null ? update.deviceId().toString() : null);
        payload.put("lastMessageId", update.lastMessageId() != null ? update.lastMessageId().toString() : null);
        payload.put("messageIds", update.messageIds().stream().map(UUID::toString).toList());
        payload.put("deliveredAt", update.deliveredAt());
        payload.put("readAt", update.readAt());
        payload.put("updatedAt", update.updatedAt());
        return payload;
    }

    /**
     * Only String values count. They are trimmed, and a blank result becomes null. Numbers,
     * booleans and nested objects under the key are ignored.
     */
    private String readString(Map<String, Object> body, String key) {
        if (body == null) return null;
        Object value = body.get(key);
        if (value instanceof String string) {
            String trimmed = string.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Tries each candidate in argument order and returns the first that parses. It returns null
     * when none does, including when every argument is null.
     */
    private UUID firstUuid(String... values) {
        for (String value : values) {
            UUID parsed = parseUuid(value);
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * Malformed input yields null instead of an exception, so a bad client field degrades to
     * "absent" rather than failing the request.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Merges every listed key rather than stopping at the first one, and keeps duplicates.
     * Example: {"messageIds":[u1], "ids":u2} gives [u1, u2]. Non-string collection items and
     * unparseable strings are skipped.
     */
    private List<UUID> readUuidList(Map<String, Object> body, String... keys) {
        if (body == null) return List.of();
        List<UUID> out = new java.util.ArrayList<>();
        for (String key : keys) {
            Object value = body.get(key);
            if (value instanceof String string) {
                UUID parsed = parseUuid(string);
                if (parsed != null) {
                    out.add(parsed);
                }
            } else if (value instanceof java.util.Collection<?> collection) {
                for (Object item : collection) {
                    UUID parsed = item instanceof String string ? parseUuid(string) : null;
                    if (parsed != null) {
                        out.add(parsed);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns the first key whose value parses with Instant.parse. A malformed value moves on to
     * the next key. With no body or no usable key, the server's current time is used, so the
     * result is never null.
     */
    private Date readDate(Map<String, Object> body, String... keys) {
        if (body != null) {
            for (String key : keys) {
                Object value = body.get(key);
                if (value instanceof String string && !string.isBlank()) {
                    try {
                        return Date.from(Instant.parse(string.trim()));
                    } catch (Exception ignored) {
                        // Keep accepted receipt update even if provided client timestamp is malformed.
                    }
                }
            }
        }
        return new Date();
    }
}
