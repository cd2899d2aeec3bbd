/*
 * Records per-user delivery and read receipts for chat messages in a room, and reads them back
 * grouped by message. markDelivered and markRead default a missing timestamp to the current time
 * and pass it to upsertReceipts. That method picks target messages through resolveTargets, loads
 * the user's existing receipts for them, moves timestamps forward and saves every touched row in
 * one batch. receiptDtosByMessageIds returns stored receipts as string-keyed maps whose status
 * comes from whether readAt is set. The bean is not created when the desktop profile is active.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitChatMessageReceipt;
import com.eldanix.repository.LiveKitChatMessageReceiptRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("!desktop")
public class LiveKitChatReceiptService {

    private final LiveKitChatMessageRepository messageRepository;
    private final LiveKitChatMessageReceiptRepository receiptRepository;

    public LiveKitChatReceiptService(
            LiveKitChatMessageRepository messageRepository,
            LiveKitChatMessageReceiptRepository receiptRepository
    ) {
        this.messageRepository = messageRepository;
        this.receiptRepository = receiptRepository;
    }

    @Transactional
    public ReceiptUpdate markDelivered(
            UUID roomId,
            UUID userId,
            UUID deviceId,
            UUID lastMessageId,
            Collection<UUID> messageIds,
            Date deliveredAt
    ) {
        // Passing null as readAt means only deliveredAt can advance here.
        Date at = deliveredAt != null ? deliveredAt : new Date();
        return upsertReceipts(
                "delivered",
                roomId,
                userId,
                deviceId,
                lastMessageId,
                messageIds,
                at,
                null
        );
    }

    @Transactional
    public ReceiptUpdate markRead(
            UUID roomId,
            UUID userId,
            UUID deviceId,
            UUID lastMessageId,
            Collection<UUID> messageIds,
            Date readAt
    ) {
        // The same instant is passed as both deliveredAt and readAt, so marking read also stamps
        // delivery.
        Date at = readAt != null ? readAt : new Date();
        return upsertReceipts(
                "read",
                roomId,
                userId,
                deviceId,
                lastMessageId,
                messageIds,
                at,
                at
        );
    }

    @Transactional(readOnly = true)
    public Map<UUID, List<Map<String, Object>>> receiptDtosByMessageIds(Collection<UUID> messageIds) {
        // Null or empty input returns an immutable empty map without querying.
        List<UUID> ids = normalizeIds(messageIds);
        if (ids.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<Map<String, Object>>> result = new LinkedHashMap<>();
        // Messages that have no receipts are absent from the result rather than mapped to empty
        // lists; lists keep the repository's row order.
        for (LiveKitChatMessageReceipt receipt : receiptRepository.findByMessageIdIn(ids)) {
            if (receipt.getMessageId() == null) {
                continue;
            }
            result.computeIfAbsent(receipt.getMessageId(), ignored -> new ArrayList<>())
                    .add(toDto(receipt));
        }
        return result;
    }

    private ReceiptUpdate upsertReceipts(
            String status,
            UUID roomId,
            UUID userId,
            UUID deviceId,
            UUID lastMessageId,
            Collection<UUID> messageIds,
            Date deliveredAt,
            Date readAt
    ) {
        // Without a room or user nothing is written, but callers still get a ReceiptUpdate with
        // empty messageIds and updatedAt set to now.
        if (roomId == null || userId == null) {
            return new ReceiptUpdate(status, roomId, userId, deviceId, lastMessageId, List.of(), deliveredAt, readAt, new Date());
        }

        List<LiveKitChatMessage> targets = resolveTargets(roomId, userId, lastMessageId, messageIds);
        if (targets.isEmpty()) {
            return new ReceiptUpdate(status, roomId, userId, deviceId, lastMessageId, List.of(), deliveredAt, readAt, new Date());
        }

        List<UUID> targetIds = targets.stream()
                .map(LiveKitChatMessage::getId)
                .filter(Objects::nonNull)
                .toList();
        // If several receipts exist for one message and user, the first one returned is kept and
        // the rest are ignored.
        Map<UUID, LiveKitChatMessageReceipt> existingByMessageId = receiptRepository.findByMessageIdInAndUserId(targetIds, userId)
                .stream()
                .filter(receipt -> receipt.getMessageId() != null)
                .collect(Collectors.toMap(
                        LiveKitChatMessageReceipt::getMessageId,
                        Function.identity(),
                        (left, ignored) -> left,
                        LinkedHashMap::new
                ));

        Date updatedAt = new Date();
        List<LiveKitChatMessageReceipt> changed = new ArrayList<>();
        for (LiveKitChatMessage message : targets) {
            UUID messageId = message.getId();
            if (messageId == null) {
                continue;
            }
            LiveKitChatMessageReceipt receipt = existingByMessageId.get(messageId);
            if (receipt == null) {
                receipt = LiveKitChatMessageReceipt.builder()
                        .messageId(messageId)
                        .roomId(roomId)
                        .userId(userId)
                        .build();
            }
            // The device is overwritten and the row saved with a new updatedAt even when neither
            // timestamp advances.
            receipt.setDeviceId(deviceId);
            // A timestamp only moves forward: an existing deliveredAt of 10:00 stays when 09:00
            // arrives, while another 10:00 is written again because isNewer accepts equal times.
            if (deliveredAt != null && isNewer(deliveredAt, receipt.getDeliveredAt())) {
                receipt.setDeliveredAt(deliveredAt);
            }
            if (readAt != null && isNewer(readAt, receipt.getReadAt())) {
                receipt.setReadAt(readAt);
                // A read message is implicitly delivered as well
                if (receipt.getDeliveredAt() == null || isNewer(readAt, receipt.getDeliveredAt())) {
                    receipt.setDeliveredAt(readAt);
                }
            }
            receipt.setUpdatedAt(updatedAt);
            changed.add(receipt);
        }
        // New receipts are built but not persisted until this single batch save, which runs inside
        // the caller's transaction.
        receiptRepository.saveAll(changed);

        // Targets arrive in creation order, so the last id is the newest message touched; the
        // caller's lastMessageId is echoed back only when no target had an id.
        UUID resolvedLastMessageId = targetIds.isEmpty() ? lastMessageId : targetIds.get(targetIds.size() - 1);
        return new ReceiptUpdate(status, roomId, userId, deviceId, resolvedLastMessageId, targetIds, deliveredAt, readAt, updatedAt);
    }

    // Explicit message ids take precedence; otherwise all targets up to lastMessageId (or all, if none given)
    private List<LiveKitChatMessage> resolveTargets(
            UUID roomId,
            UUID userId,
            UUID lastMessageId,
            Collection<UUID> messageIds
    ) {
        // On this path, ids that match no message are silently dropped, and messages whose sender
        // is this user are excluded, while a null sender is kept.
        List<UUID> exactIds = normalizeIds(messageIds);
        if (!exactIds.isEmpty()) {
            return messageRepository.findAllById(exactIds).stream()
                    .filter(message -> message != null && !message.isDeleted())
                    .filter(message -> Objects.equals(roomId, message.getRoomId()))
                    .filter(message -> message.getSenderId() == null || !Objects.equals(userId, message.getSenderId()))
                    .sorted(Comparator.comparing(LiveKitChatMessage::getCreatedAt))
                    .toList();
        }

        Date cutoff = null;
        // An unknown boundary message, or one from another room, marks nothing instead of widening
        // to the whole room.
        if (lastMessageId != null) {
            LiveKitChatMessage boundary = messageRepository.findById(lastMessageId).orElse(null);
            if (boundary == null || !Objects.equals(roomId, boundary.getRoomId())) {
                return List.of();
            }
            cutoff = boundary.getCreatedAt();
        }

        // The boundary's creation time becomes the cutoff; with no lastMessageId the query without
        // a cutoff is used.
        return cutoff != null
                ? messageRepository.findReceiptTargetsUpTo(roomId, userId, cutoff)
                : messageRepository.findReceiptTargets(roomId, userId);
    }

    /**
     * Drops nulls and duplicates while keeping first-seen order, e.g. [a, null, b, a] becomes [a,
     * b].
     */
    private List<UUID> normalizeIds(Collection<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        return ids.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .toList();
    }

    // Equal timestamps count as newer
    private boolean isNewer(Date candidate, Date current) {
        // A null current value always counts as older, so the first timestamp for a receipt is
        // always accepted; only a null or strictly earlier candidate is rejected.
        return candidate != null && (current == null || candidate.after(current) || candidate.equals(current));
    }

    /**
     * Ids become strings and dates stay Date objects; status is "read" whenever readAt is set and
     * otherwise "delivered", even if deliveredAt is null.
     */
    private Map<String, Object> toDto(LiveKitChatMessageReceipt receipt) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("userId", receipt.getUserId() != null ? receipt.getUserId().toString() : null);
        dto.put("deviceId", receipt.getDeviceId() != null ? receipt.getDeviceId().toString() : null);
        dto.put("status", receipt.getReadAt() != null ? "read" : "delivered");
        dto.put("deliveredAt", receipt.getDeliveredAt());
        dto.put("readAt", receipt.getReadAt());
        dto.put("updatedAt", receipt.getUpdatedAt());
        return dto;
    }

    /**
     * The result of one upsert: status is the label passed in, messageIds are the ids actually
     * written, and deliveredAt and readAt are the requested times rather than the stored ones.
     */
    public record ReceiptUpdate(
            String status,
            UUID roomId,
            UUID userId,
            UUID deviceId,
            UUID lastMessageId,
            List<UUID> messageIds,
            Date deliveredAt,
            Date readAt,
            Date updatedAt
    ) {
    }
}
