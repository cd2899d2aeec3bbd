/*
 * Builds JSON change notifications and pushes them over each target user's open WebSocket
 * sessions, which it obtains from OnlineUserService. notifyUsers sends one shared message under a
 * given root, while notifyUsersUserRoot builds a separate message per user whose root is that
 * user's own ID; both skip the initiating user and send only to sessions OnlineUserService reports
 * as subscribed to the root, entity type and entity ID. pushNotificationPoke and pushBadgeUpdate
 * bypass subscriptions and send to every open session of one user. Serialization and send failures
 * go to LoggingService instead of propagating.
 */
package com.eldanix.socket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class NotificationSocketService {

    /**
     * Injected lazily by field, so it is resolved on first use; every caught exception in this
     * class is reported through it.
     */
    @Lazy
    @Autowired
    private LoggingService loggingService;

    // Sentinel root used for notifications when no root ID is given.
    private static final UUID GLOBAL_PUBLIC_ROOT = UUID.fromString("00000000-0000-0000-0000-000000000001");

    private final OnlineUserService onlineUserService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public NotificationSocketService(OnlineUserService onlineUserService) {
        this.onlineUserService = onlineUserService;
    }

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe; output is
     * UTC with milliseconds in the form yyyy-MM-ddTHH:mm:ss.SSS followed by a literal Z.
     */
    private String nowUtcIso() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return sdf.format(new java.util.Date());
    }

    /**
     * Notify multiple users about a change in an entity's attribute
     * under a specified root. If the root ID is null, uses the default
     * global public root sentinel.
     *
     * @param userIds             list of user UUIDs to receive a message
     * @param eventEntityType     type of entity
     * @param eventEntityId       ID of the entity (may be null)
     * @param attributeChanged    name of the changed attribute
     * @param field               optional contextual field
     * @param oldValue            old value
     * @param newValue            new value
     * @param eventRootId         root ID (if null, uses global public root)
     * @param initiatorUserId     the userId performing the action (may be null)
     */
    public void notifyUsers(List<UUID> userIds,
                                          String eventEntityType,
                                          UUID eventEntityId,
                                          String attributeChanged,
                                          String field,
                                          Object oldValue,
                                          Object newValue,
                                          UUID eventRootId,
                                          UUID initiatorUserId) {
        // The sentinel replaces a null root before the subscription check, so only sessions
        // subscribed to the sentinel root receive rootless notifications.
        if (eventRootId == null) {
            eventRootId = GLOBAL_PUBLIC_ROOT;
        }
        Map<String, Object> changesMap = new HashMap<>();
        changesMap.put("attribute", attributeChanged);
        // field is added only when non-null, whereas oldValue and newValue are always written, so
        // clients see explicit nulls for them.
        if (field != null) changesMap.put("field", field);
        changesMap.put("oldValue", oldValue);
        changesMap.put("newValue", newValue);

        Map<String, Object> notificationData = new HashMap<>();
        notificationData.put("rootId", eventRootId);
        notificationData.put("type", "attribute_update");
        notificationData.put("entityType", eventEntityType);
        // entityId goes out as a string or null; the UUID form is still used for the subscription
        // check.
        notificationData.put("entityId", eventEntityId != null ? eventEntityId.toString() : null);
        notificationData.put("changes", changesMap);
        notificationData.put("timestamp", nowUtcIso());

        try {
            // Serialized once, so every recipient gets identical text with one shared timestamp.
            String jsonMessage = objectMapper.writeValueAsString(notificationData);
            // A null userIds list throws here and lands in the outer catch, so it is only logged;
            // the initiator is skipped and never receives its own change.
            for (UUID userId : userIds) {
                if (initiatorUserId != null && initiatorUserId.equals(userId)) {
                    continue;
                }
                List<WebSocketSession> sessions = onlineUserService.getUserSessions(userId);
                for (WebSocketSession session : sessions) {
                    if (session.isOpen()) {
                        boolean subscribed = onlineUserService.isSessionSubscribed(session.getId(), eventRootId, eventEntityType, eventEntityId);
                        if (subscribed) {
                            // Each send has its own catch so one failing session does not stop
                            // delivery to the rest.
                            try {
                                session.sendMessage(new TextMessage(jsonMessage));
                            } catch (Exception e) {
                                loggingService.logException(e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Notify users on their own user root (rootId = userId) with entity type "USER".
     */
    public void notifyUsersUserRoot(
            List<UUID> userIds,
            String attributeChanged,
            String field,
            Object oldValue,
            Object newValue,
            UUID initiatorUserId) {
        notifyUsersUserRoot(userIds, "USER", null, attributeChanged, field, oldValue, newValue, initiatorUserId);
    }

    public void notifyUsersUserRoot(
            List<UUID> userIds,
            String eventEntityType,
            UUID eventEntityId,
            String attributeChanged,
            String field,
            Object oldValue,
            Object newValue,
            UUID initiatorUserId) {
        // Unlike notifyUsers, a null or empty list returns quietly without logging.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        for (UUID userId : userIds) {
            if (initiatorUserId != null && initiatorUserId.equals(userId)) {
                continue;
            }

            // Maps and JSON are rebuilt per user because rootId and the default entityId differ
            // for each recipient.
            Map<String, Object> changesMap = new HashMap<>();
            changesMap.put("attribute", attributeChanged);
            if (field != null) changesMap.put("field", field);
            changesMap.put("oldValue", oldValue);
            changesMap.put("newValue", newValue);

            Map<String, Object> notificationData = new HashMap<>();
            // Each user's own root is their userId; fan out to their sessions.
            notificationData.put("rootId", userId);
            notificationData.put("type", "attribute_update");
            // A null entity type defaults to USER and a null entity ID to the recipient's ID, e.g.
            // null entity ID for user U puts U.toString() in entityId.
            notificationData.put("entityType", eventEntityType == null ? "USER" : eventEntityType);
            notificationData.put("entityId", eventEntityId == null ? userId.toString() : eventEntityId.toString());
            notificationData.put("changes", changesMap);
            notificationData.put("timestamp", nowUtcIso());

            try {
                String jsonMessage = objectMapper.writeValueAsString(notificationData);
                List<WebSocketSession> sessions = onlineUserService.getUserSessions(userId);
                for (WebSocketSession session : sessions) {
                    if (session.isOpen()) {
                        // The check uses the user's ID as root and the resolved entity type, but
                        // passes eventEntityId as given, which may be null even when the payload
                        // carries the user's ID.
                        boolean subscribed = onlineUserService.isSessionSubscribed(
                                session.getId(),
                                userId,
                                (String) notificationData.get("entityType"),
                                eventEntityId
                        );
                        if (subscribed) {
                            // Sends share the per-user catch: a failing session skips that user's
                            // remaining sessions, while later users are still processed.
                            session.sendMessage(new TextMessage(jsonMessage));
                        }
                    }
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    /**
     * A null target is ignored and a null objectId gives a null entityId; Map.of rejects null
     * values, so a null notificationType throws NullPointerException to the caller.
     */
    public void pushNotificationPoke(UUID targetUserId, UUID objectId, String notificationType) {
        if (targetUserId == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("rootId", targetUserId);
        payload.put("type", "notification_created");
        payload.put("entityType", "NOTIFICATION");
        payload.put("entityId", objectId != null ? objectId.toString() : null);
        payload.put("changes", Map.of(
                "attribute", "create",
                "notificationType", notificationType
        ));
        payload.put("timestamp", nowUtcIso());
        sendToAllUserSessions(targetUserId, payload);
    }

    /**
     * Badge counts go to every open session with no subscription check, and this payload carries
     * no entityId key.
     */
    public void pushBadgeUpdate(UUID targetUserId, long allUnread, long mentionsUnread) {
        if (targetUserId == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("rootId", targetUserId);
        payload.put("type", "notification_badge_update");
        payload.put("entityType", "NOTIFICATION");
        payload.put("changes", Map.of(
                "allUnread", allUnread,
                "mentionsUnread", mentionsUnread
        ));
        payload.put("timestamp", nowUtcIso());
        sendToAllUserSessions(targetUserId, payload);
    }

    /**
     * Serialization and sends share one catch, so the first failing send stops delivery to the
     * user's remaining sessions.
     */
    private void sendToAllUserSessions(UUID userId, Map<String, Object> payload) {
        try {
            String jsonMessage = objectMapper.writeValueAsString(payload);
            List<WebSocketSession> sessions = onlineUserService.getUserSessions(userId);
            for (WebSocketSession session : sessions) {
                if (session.isOpen()) {
                    session.sendMessage(new TextMessage(jsonMessage));
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }
}
