package com.eldanix.mobilepush;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.channels.ChannelPushPolicy;
import com.eldanix.model.Device;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.MobilePushDeliveryAttempt;
import com.eldanix.model.User;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.MobilePushDeliveryAttemptRepository;
import com.eldanix.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Native pushes to a user's registered devices (Expo, APNs, APNs VoIP, FCM). Every send to a device is
 * kept as a {@link MobilePushDeliveryAttempt}; a device that already got an idempotency key is skipped,
 * temporary failures are retried with backoff, Expo tickets are resolved from receipts, and tokens the
 * provider reports as unregistered are switched off on the device.
 */
@Service
public class MobilePushService {
    private static final Logger log = LoggerFactory.getLogger(MobilePushService.class);

    static final String SENT = "SENT";
    static final String TICKETED = "TICKETED";
    static final String DELIVERED = "DELIVERED";
    static final String RETRY = "RETRY";
    static final String FAILED = "FAILED";
    static final String DEVICE_NOT_REGISTERED = "DEVICE_NOT_REGISTERED";
    static final String PROVIDER_SKIPPED = "PROVIDER_SKIPPED";
    static final String SUPPRESSED = "SUPPRESSED";
    static final int MAX_RETRIES = 5;
    private static final int BODY_MAX = 180;

    private final DeviceRepository devices;
    private final MobilePushDeliveryAttemptRepository attempts;
    private final UserRepository users;
    private final GroupMemberRepository groupMembers;
    private final ExpoPushGateway expo;
    private final ApnsPushGateway apns;
    private final FcmPushGateway fcm;
    private final ObjectProvider<ChannelPushPolicy> channelPolicy;
    private final ObjectMapper objectMapper;

    @Value("${mobile.push.enabled:true}")
    private boolean enabled = true;

    public MobilePushService(DeviceRepository devices, MobilePushDeliveryAttemptRepository attempts,
                             UserRepository users, GroupMemberRepository groupMembers,
                             ExpoPushGateway expo, ApnsPushGateway apns, FcmPushGateway fcm,
                             ObjectProvider<ChannelPushPolicy> channelPolicy, ObjectMapper objectMapper) {
        this.devices = devices;
        this.attempts = attempts;
        this.users = users;
        this.groupMembers = groupMembers;
        this.expo = expo;
        this.apns = apns;
        this.fcm = fcm;
        this.channelPolicy = channelPolicy;
        this.objectMapper = objectMapper;
    }

    /** The recipient's profile language (raw), for {@link PushTexts#t}. */
    public String recipientLang(UUID userId) {
        return userId == null ? null : users.findById(userId).map(User::getLang).orElse(null);
    }

    // ------------------------------------------------------------------ chat

    public void pushChatMessage(LiveKitRoom room, LiveKitChatMessage message, UUID senderId, String senderName,
                                List<UUID> mentions) {
        if (room == null || message == null || message.isDeleted()) return;
        Set<UUID> recipients = new LinkedHashSet<>(roomAudience(room));
        if (mentions != null) recipients.addAll(mentions);
        recipients.remove(senderId);
        ChannelPushPolicy policy = channelPolicy.getIfAvailable();
        ChannelPushPolicy.Channel channel = policy == null ? null : policy.channel(room.getId(), room.getName());
        Instant now = Instant.now();
        for (UUID uid : recipients) {
            if (uid == null) continue;
            if (channel != null && policy.quietHours(uid, channel, now)) {
                policy.defer(uid, room.getId(), message.getId(), policy.morning(uid, channel, now));
                continue;
            }
            boolean mention = mentions != null && mentions.contains(uid);
            sendChat(uid, room, message, senderName, mention, channel == null ? null : channel.handle());
        }
    }

    /** A channel post held back over the recipient's quiet hours, delivered in the morning. */
    public void pushChannelPostMorning(LiveKitRoom room, LiveKitChatMessage message, UUID userId) {
        if (room == null || message == null || userId == null) return;
        ChannelPushPolicy policy = channelPolicy.getIfAvailable();
        ChannelPushPolicy.Channel channel = policy == null ? null : policy.channel(room.getId(), room.getName());
        sendChat(userId, room, message, message.getSenderName(), false, channel == null ? null : channel.handle());
    }

    private void sendChat(UUID uid, LiveKitRoom room, LiveKitChatMessage message, String senderName,
                          boolean mention, String channelHandle) {
        boolean dm = room.getType() == LiveKitRoomType.DM || room.getType() == LiveKitRoomType.NETWORK_DM;
        String name = senderName != null ? senderName : message.getSenderName();
        String text = blank(message.getMessage())
                ? PushTexts.t(recipientLang(uid), "chat.attachment") : cut(message.getMessage());
        String title = dm || blank(room.getName()) ? name : room.getName();
        String body = dm || blank(name) ? text : name + ": " + text;
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(mention ? MobilePushType.MENTION : MobilePushType.MESSAGE)
                .idempotencyKey("message:" + message.getId() + ":" + uid)
                .roomId(str(room.getId()))
                .messageId(str(message.getId()))
                .workspaceId(str(room.getWorkspaceId()))
                .title(title)
                .channelHandle(channelHandle)
                .build();
        deliver(uid, payload, title, body, true, null);
    }

    /** Stops pending retries of message pushes the user has now read. */
    public void suppressReadMessageRetries(UUID userId, UUID roomId, Collection<UUID> messageIds) {
        if (userId == null || roomId == null || messageIds == null || messageIds.isEmpty()) return;
        Set<String> ids = new LinkedHashSet<>();
        messageIds.forEach(id -> ids.add(str(id)));
        for (MobilePushDeliveryAttempt a : attempts.findByUserIdAndStatus(userId, RETRY)) {
            Map<String, Object> data = stored(a).data();
            if (data != null && str(roomId).equals(data.get("roomId")) && ids.contains(data.get("messageId"))) {
                a.setStatus(SUPPRESSED);
                a.setNextRetryAt(null);
                a.setUpdatedAt(new Date());
                attempts.save(a);
            }
        }
    }

    // ------------------------------------------------------------------ calls

    public void pushIncomingCall(LiveKitRoom room, UUID callerId, UUID calleeId, String callerName,
                                 String callerAvatar, UUID ringingId, Date expiresAt) {
        ring(room, calleeId, callerName, callerAvatar, ringingId, expiresAt, null, "call.incoming");
    }

    public void pushCareCall(LiveKitRoom room, UUID callerId, UUID calleeId, String callerName,
                             String callerAvatar, UUID ringingId, Date expiresAt) {
        ring(room, calleeId, callerName, callerAvatar, ringingId, expiresAt, "care", "call.care");
    }

    private void ring(LiveKitRoom room, UUID calleeId, String callerName, String avatar, UUID ringingId,
                      Date expiresAt, String kind, String textKey) {
        if (room == null || calleeId == null) return;
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(MobilePushType.INCOMING_CALL)
                .idempotencyKey("call:incoming:" + ringingId + ":" + calleeId)
                .roomId(str(room.getId()))
                .workspaceId(str(room.getWorkspaceId()))
                .ringingId(str(ringingId))
                .title(callerName)
                .avatar(avatar)
                .kind(kind)
                .expiresAt(expiresAt == null ? null : expiresAt.toInstant().toString())
                .build();
        deliver(calleeId, payload, callerName, PushTexts.t(recipientLang(calleeId), textKey), true, null);
    }

    public void pushCallCancelled(LiveKitRoom room, UUID fromUserId, UUID toUserId, UUID ringingId) {
        pushCallCancelled(room, fromUserId, toUserId, ringingId, null);
    }

    /** Silences the ring on {@code toUserId}'s devices, except the device that acted. */
    public void pushCallCancelled(LiveKitRoom room, UUID fromUserId, UUID toUserId, UUID ringingId,
                                  String exceptDeviceId) {
        if (room == null || toUserId == null) return;
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(MobilePushType.CALL_CANCELLED)
                .idempotencyKey("call:cancelled:" + ringingId + ":" + toUserId)
                .roomId(str(room.getId()))
                .ringingId(str(ringingId))
                .quiet(true)
                .build();
        deliver(toUserId, payload, null, null, true, exceptDeviceId);
    }

    public void pushMissedCall(LiveKitRoom room, UUID callerId, UUID calleeId, UUID ringingId) {
        if (room == null || calleeId == null) return;
        String name = displayName(callerId);
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(MobilePushType.MISSED_CALL)
                .idempotencyKey("call:missed:" + ringingId + ":" + calleeId)
                .roomId(str(room.getId()))
                .workspaceId(str(room.getWorkspaceId()))
                .ringingId(str(ringingId))
                .title(name)
                .build();
        deliver(calleeId, payload, name, PushTexts.t(recipientLang(calleeId), "call.missed"), true, null);
    }

    /** Tells the other side of the call that it ended. */
    public void pushCallEnded(LiveKitRoom room, UUID endedBy) {
        if (room == null) return;
        String key = "call:ended:" + room.getId() + ":" + System.currentTimeMillis();
        for (UUID uid : roomAudience(room)) {
            if (uid == null || uid.equals(endedBy)) continue;
            MobilePushPayload payload = MobilePushPayload.builder()
                    .type(MobilePushType.CALL_ENDED)
                    .idempotencyKey(key + ":" + uid)
                    .roomId(str(room.getId()))
                    .quiet(true)
                    .build();
            deliver(uid, payload, null, null, true, null);
        }
    }

    public void pushIncomingRemoteCall(UUID ownerUserId, String callerName, String remoteOrg, UUID callId,
                                       Date expiresAt) {
        if (ownerUserId == null || callId == null) return;
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(MobilePushType.INCOMING_CALL)
                .idempotencyKey("network-call:incoming:" + callId)
                .roomId(str(callId))
                .ringingId(str(callId))
                .title(callerName)
                .kind("network")
                .callerSystem(remoteOrg)
                .expiresAt(expiresAt == null ? null : expiresAt.toInstant().toString())
                .build();
        deliver(ownerUserId, payload, callerName, PushTexts.t(recipientLang(ownerUserId), "call.incoming"), true, null);
    }

    public void pushMissedRemoteCall(UUID ownerUserId, String callerName, String remoteOrg, UUID callId) {
        if (ownerUserId == null || callId == null) return;
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(MobilePushType.MISSED_CALL)
                .idempotencyKey("network-call:missed:" + callId)
                .roomId(str(callId))
                .ringingId(str(callId))
                .title(callerName)
                .kind("network")
                .callerSystem(remoteOrg)
                .build();
        deliver(ownerUserId, payload, callerName, PushTexts.t(recipientLang(ownerUserId), "call.missed"), true, null);
    }

    public void pushRecordingStarted(LiveKitRoom room, UUID startedBy, UUID recordingId, UUID calendarEventId) {
        if (room == null) return;
        for (UUID uid : roomAudience(room)) {
            if (uid == null || uid.equals(startedBy)) continue;
            event(uid, "recording.started", "recording:started:" + recordingId + ":" + uid,
                    room.getName(), PushTexts.t(recipientLang(uid), "recording.started"),
                    b -> b.roomId(str(room.getId())).workspaceId(str(room.getWorkspaceId()))
                            .calendarEventId(str(calendarEventId)));
        }
    }

    // ------------------------------------------------------------------ contacts

    public void pushContactRequest(UUID recipientId, UUID contactId, UUID requesterId) {
        contact(MobilePushType.CONTACT_REQUEST, "contact.request", recipientId, contactId, requesterId);
    }

    public void pushContactAccepted(UUID recipientId, UUID contactId, UUID accepterId) {
        contact(MobilePushType.CONTACT_ACCEPTED, "contact.accepted", recipientId, contactId, accepterId);
    }

    private void contact(MobilePushType type, String textKey, UUID recipientId, UUID contactId, UUID actorId) {
        if (recipientId == null || contactId == null) return;
        String name = displayName(actorId);
        MobilePushPayload payload = MobilePushPayload.builder()
                .type(type)
                .idempotencyKey(type.contractValue() + ":" + contactId)
                .contactId(str(contactId))
                .title(name)
                .build();
        deliver(recipientId, payload, name, PushTexts.t(recipientLang(recipientId), textKey), true, null);
    }

    // ------------------------------------------------------------------ workspace events

    public void pushTaskEvent(UUID userId, String event, UUID workspaceId, UUID taskId, String title, String body,
                              Instant dueAt, String idempotencyKey) {
        event(userId, event, idempotencyKey, title, body, b -> b.workspaceId(str(workspaceId))
                .taskId(str(taskId)).dueAt(dueAt == null ? null : dueAt.toString()));
    }

    public void pushCalendarEvent(UUID userId, String event, UUID workspaceId, UUID calendarEventId, String title,
                                  String body, Instant startAt, String joinUrl, Instant previousStartAt,
                                  Instant previousEndAt, String idempotencyKey, boolean joinTarget) {
        event(userId, event, idempotencyKey, title, body, b -> b.workspaceId(str(workspaceId))
                .calendarEventId(str(calendarEventId))
                .startAt(startAt == null ? null : startAt.toString())
                .joinUrl(joinUrl)
                .route(joinTarget && !blank(joinUrl) ? "join" : "calendar")
                .previousStartAt(previousStartAt == null ? null : previousStartAt.toString())
                .previousEndAt(previousEndAt == null ? null : previousEndAt.toString()));
    }

    public void pushCardEvent(UUID userId, String event, String kind, String date, String title, String body,
                              String idempotencyKey) {
        event(userId, event, idempotencyKey, title, body, b -> b.kind(kind).date(date));
    }

    public void pushDailyDigest(UUID userId, UUID workspaceId, String title, String body, String idempotencyKey) {
        event(userId, "digest.daily", idempotencyKey, title, body, b -> b.workspaceId(str(workspaceId)));
    }

    public void pushAttentionItem(UUID userId, UUID factId, UUID workspaceId, UUID pageId, String title,
                                  String body, String idempotencyKey) {
        event(userId, "attention.promise", idempotencyKey, title, body, b -> b.factId(str(factId))
                .workspaceId(str(workspaceId)).pageId(str(pageId)));
    }

    public void pushLiveStarted(UUID viewerId, UUID authorId, UUID storyId, UUID storyItemId, String liveTitle) {
        String author = displayName(authorId);
        String body = blank(liveTitle) ? PushTexts.t(recipientLang(viewerId), "live.started") : cut(liveTitle);
        event(viewerId, MobilePushPayload.EVENT_LIVE_STARTED, "story:live:" + storyItemId + ":" + viewerId,
                author, body, b -> b.storyId(str(storyId)).storyItemId(str(storyItemId)));
    }

    public void pushMailboxReceived(UUID userId, UUID accountId, UUID messageId, String fromName, String fromEmail,
                                    String subject, String preview) {
        String title = !blank(fromName) ? fromName : fromEmail;
        String body = !blank(subject) ? cut(subject) : cut(preview);
        event(userId, "mail.received", "mail:received:" + messageId, title, body,
                b -> b.mailAccountId(str(accountId)).mailMessageId(str(messageId)));
    }

    public void pushMailboxSnoozeReturned(UUID userId, UUID accountId, UUID messageId, String sender,
                                          String subject) {
        String title = PushTexts.t(recipientLang(userId), "mail.snoozeReturned");
        String body = blank(sender) ? cut(subject) : blank(subject) ? sender : sender + ": " + cut(subject);
        event(userId, "mail.snooze.returned", "mail:snooze:" + messageId + ":" + System.currentTimeMillis(),
                title, body, b -> b.mailAccountId(str(accountId)).mailMessageId(str(messageId)));
    }

    public void pushDocumentOpened(UUID ownerUserId, UUID workspaceId, UUID sendId, UUID sendLinkId,
                                   UUID documentId, String title, String body) {
        event(ownerUserId, "sendlink.opened", "sendlink:opened:" + sendLinkId + ":" + documentId, title, body,
                b -> b.workspaceId(str(workspaceId)).sendId(str(sendId)).sendLinkId(str(sendLinkId))
                        .documentId(str(documentId)));
    }

    public void pushBookingCreated(UUID staffUserId, UUID workspaceId, UUID appointmentId, Instant startAt,
                                   String body) {
        event(staffUserId, "booking.created", "booking:created:" + appointmentId,
                PushTexts.t(recipientLang(staffUserId), "booking.created"), body,
                b -> b.workspaceId(str(workspaceId)).appointmentId(str(appointmentId))
                        .startAt(startAt == null ? null : startAt.toString()));
    }

    private void event(UUID userId, String event, String idempotencyKey, String title, String body,
                       java.util.function.UnaryOperator<MobilePushPayload.MobilePushPayloadBuilder> fields) {
        if (userId == null) return;
        MobilePushPayload payload = fields.apply(MobilePushPayload.builder()
                .type(MobilePushType.WORKSPACE_EVENT)
                .event(event)
                .idempotencyKey(idempotencyKey)
                .title(title)).build();
        deliver(userId, payload, title, body, false, null);
    }

    // ------------------------------------------------------------------ delivery

    /** What is kept in payload_json so a retry can send the same message again. */
    record Stored(String title, String body, Map<String, Object> data, boolean highPriority) {
    }

    private void deliver(UUID userId, MobilePushPayload payload, String title, String body, boolean highPriority,
                         String exceptDeviceId) {
        if (!enabled || userId == null) return;
        Map<String, Object> data = payload.toDataMap();
        MobilePushType type = payload.getType();
        String key = payload.getIdempotencyKey();
        List<ExpoPushMessage> expoMessages = new ArrayList<>();
        List<MobilePushDeliveryAttempt> expoAttempts = new ArrayList<>();
        for (Device device : devices.findByUserIdAndRevokedAtIsNullAndPushDisabledAtIsNullAndPushTokenIsNotNull(userId)) {
            if (exceptDeviceId != null && exceptDeviceId.equals(device.getDeviceId())) continue;
            String provider = device.getPushProvider();
            // VoIP tokens only ring: everything else goes to the device's ordinary token.
            if ("apns_voip".equals(provider) && type != MobilePushType.INCOMING_CALL) continue;
            String deviceKey = deviceKey(device);
            if (attempts.existsByDeviceIdAndIdempotencyKey(deviceKey, key)) continue;
            MobilePushDeliveryAttempt attempt = new MobilePushDeliveryAttempt();
            attempt.setUserId(userId);
            attempt.setDeviceId(deviceKey);
            attempt.setPushType(type.contractValue());
            attempt.setIdempotencyKey(key);
            attempt.setProvider(provider == null ? "unknown" : provider);
            attempt.setEnvironment(device.getPushEnvironment());
            attempt.setTokenHash(sha256(device.getPushToken()));
            attempt.setPayloadJson(json(new Stored(title, body, data, highPriority)));
            if ("expo".equals(provider)) {
                expoMessages.add(new ExpoPushMessage(device.getPushToken(), title, body, data,
                        type.androidChannelId(), type.category()));
                expoAttempts.add(attempt);
                continue;
            }
            NativePushResult result = sendNative(device, title, body, data, key, highPriority, type);
            record(attempt, result, device);
        }
        if (!expoMessages.isEmpty()) {
            List<ExpoPushTicket> tickets = expo.send(expoMessages);
            for (int i = 0; i < expoAttempts.size(); i++) {
                MobilePushDeliveryAttempt attempt = expoAttempts.get(i);
                ExpoPushTicket ticket = i < tickets.size() ? tickets.get(i) : null;
                if (ticket != null && ticket.ok()) {
                    attempt.setStatus(TICKETED);
                    attempt.setExpoTicketId(ticket.id());
                } else {
                    attempt.setStatus(ticket != null && "DeviceNotRegistered".equals(ticket.error())
                            ? DEVICE_NOT_REGISTERED : FAILED);
                    attempt.setExpoError(ticket == null ? "NoTicket" : cutTo(ticket.error(), 160));
                    if (DEVICE_NOT_REGISTERED.equals(attempt.getStatus())) disableToken(userId, attempt.getDeviceId());
                }
                attempt.setExpoStatus(ticket == null ? null : cutTo(ticket.status(), 32));
                attempts.save(attempt);
            }
        }
    }

    private NativePushResult sendNative(Device device, String title, String body, Map<String, Object> data,
                                        String key, boolean highPriority, MobilePushType type) {
        String provider = device.getPushProvider();
        boolean voip = "apns_voip".equals(provider);
        NativePushMessage message = new NativePushMessage(device.getPushToken(), device.getPushEnvironment(),
                device.getPushAppId(), title, body, data, type.androidChannelId(), type.category(), key,
                highPriority, voip);
        try {
            if ("apns".equals(provider) || voip) return apns.send(message);
            if ("fcm".equals(provider)) return fcm.send(message);
        } catch (RuntimeException e) {
            return NativePushResult.temporary("PROVIDER_ERROR", e.getClass().getSimpleName());
        }
        return NativePushResult.skipped(PROVIDER_SKIPPED, "Unknown push provider " + provider);
    }

    private void record(MobilePushDeliveryAttempt attempt, NativePushResult result, Device device) {
        Date now = new Date();
        attempt.setExpoStatus(cutTo(result.status(), 32));
        attempt.setExpoError(cutTo(result.error(), 160));
        if (result.ok()) {
            attempt.setStatus(SENT);
            attempt.setNextRetryAt(null);
        } else if (result.deviceNotRegistered()) {
            attempt.setStatus(DEVICE_NOT_REGISTERED);
            attempt.setNextRetryAt(null);
            if (device != null) disable(device);
        } else if (result.temporary() && attempt.getRetryCount() < MAX_RETRIES) {
            attempt.setStatus(RETRY);
            // 30 s, 1, 2, 4, 8 minutes.
            attempt.setNextRetryAt(new Date(now.getTime() + 30_000L * (1L << attempt.getRetryCount())));
        } else {
            attempt.setStatus(result.status() != null && result.status().endsWith("_DISABLED")
                    || result.status() != null && result.status().endsWith("_CONFIG_MISSING")
                    || PROVIDER_SKIPPED.equals(result.status()) ? PROVIDER_SKIPPED : FAILED);
            attempt.setNextRetryAt(null);
        }
        attempt.setUpdatedAt(now);
        attempts.save(attempt);
    }

    /** Sends due retries of native pushes that failed for a temporary reason. */
    @Scheduled(fixedDelayString = "${mobile.push.retry-ms:30000}", initialDelayString = "${mobile.push.retry-ms:30000}")
    public void retryDue() {
        if (!enabled) return;
        for (MobilePushDeliveryAttempt attempt : attempts.findByStatusAndNextRetryAtBefore(RETRY, new Date())) {
            try {
                Device device = activeDevice(attempt.getUserId(), attempt.getDeviceId());
                if (device == null || !attempt.getTokenHash().equals(sha256(device.getPushToken()))) {
                    attempt.setStatus(FAILED);
                    attempt.setNextRetryAt(null);
                    attempt.setUpdatedAt(new Date());
                    attempts.save(attempt);
                    continue;
                }
                Stored stored = stored(attempt);
                MobilePushType type = typeOf(attempt.getPushType());
                attempt.setRetryCount(attempt.getRetryCount() + 1);
                record(attempt, sendNative(device, stored.title(), stored.body(), stored.data(),
                        attempt.getIdempotencyKey(), stored.highPriority(), type), device);
            } catch (RuntimeException e) {
                log.warn("mobile push retry {} failed: {}", attempt.getId(), e.toString());
            }
        }
    }

    /** Resolves Expo tickets through their receipts. */
    @Scheduled(fixedDelayString = "${mobile.push.expo.receipts-ms:60000}", initialDelayString = "${mobile.push.expo.receipts-ms:60000}")
    public void checkExpoReceipts() {
        if (!enabled) return;
        List<MobilePushDeliveryAttempt> pending = attempts.findByStatusAndExpoTicketIdIsNotNull(TICKETED);
        if (pending.isEmpty()) return;
        Map<String, ExpoPushReceipt> receipts = expo.receipts(
                pending.stream().map(MobilePushDeliveryAttempt::getExpoTicketId).toList());
        for (MobilePushDeliveryAttempt attempt : pending) {
            ExpoPushReceipt receipt = receipts.get(attempt.getExpoTicketId());
            if (receipt == null) continue;
            attempt.setExpoStatus(cutTo(receipt.status(), 32));
            if (receipt.ok()) {
                attempt.setStatus(DELIVERED);
            } else {
                attempt.setExpoError(cutTo(receipt.error(), 160));
                if ("DeviceNotRegistered".equals(receipt.error())) {
                    attempt.setStatus(DEVICE_NOT_REGISTERED);
                    disableToken(attempt.getUserId(), attempt.getDeviceId());
                } else {
                    attempt.setStatus(FAILED);
                }
            }
            attempt.setUpdatedAt(new Date());
            attempts.save(attempt);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Who is in the room: both sides of a DM, the members of a group. */
    private Collection<UUID> roomAudience(LiveKitRoom room) {
        Set<UUID> out = new LinkedHashSet<>();
        if (room.getDmUserA() != null) out.add(room.getDmUserA());
        if (room.getDmUserB() != null) out.add(room.getDmUserB());
        if (room.getType() != LiveKitRoomType.DM && room.getType() != LiveKitRoomType.SELF
                && room.getType() != LiveKitRoomType.NETWORK_DM) {
            out.addAll(groupMembers.findMemberUserIdsByRoomId(room.getId()));
        }
        return out;
    }

    private Device activeDevice(UUID userId, String deviceKey) {
        for (Device d : devices.findByUserIdAndRevokedAtIsNullAndPushDisabledAtIsNullAndPushTokenIsNotNull(userId)) {
            if (Objects.equals(deviceKey(d), deviceKey)) return d;
        }
        return null;
    }

    private void disableToken(UUID userId, String deviceKey) {
        Device device = activeDevice(userId, deviceKey);
        if (device != null) disable(device);
    }

    private void disable(Device device) {
        device.setPushDisabledAt(new Date());
        devices.save(device);
    }

    private static String deviceKey(Device device) {
        return device.getDeviceId() != null ? device.getDeviceId() : device.getId().toString();
    }

    private static MobilePushType typeOf(String contractValue) {
        for (MobilePushType t : MobilePushType.values()) {
            if (t.contractValue().equals(contractValue)) return t;
        }
        return MobilePushType.WORKSPACE_EVENT;
    }

    private Stored stored(MobilePushDeliveryAttempt attempt) {
        try {
            return objectMapper.readValue(attempt.getPayloadJson(), new TypeReference<Stored>() {
            });
        } catch (Exception e) {
            return new Stored(null, null, new LinkedHashMap<>(), false);
        }
    }

    private String json(Stored stored) {
        try {
            return objectMapper.writeValueAsString(stored);
        } catch (Exception e) {
            throw new IllegalStateException("mobile push payload is not serialisable", e);
        }
    }

    private String displayName(UUID userId) {
        if (userId == null) return null;
        return users.findById(userId).map(u -> {
            if (!blank(u.getDisplayName())) return u.getDisplayName();
            String full = ((u.getFirstName() == null ? "" : u.getFirstName()) + " "
                    + (u.getLastName() == null ? "" : u.getLastName())).trim();
            if (!full.isEmpty()) return full;
            return !blank(u.getName()) ? u.getName() : u.getUsername();
        }).orElse(null);
    }

    static String sha256(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(token).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cut(String s) {
        return cutTo(s, BODY_MAX);
    }

    private static String cutTo(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
