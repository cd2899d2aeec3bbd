/*
 * Accepts WebSocket connections and keeps each one pending until the client sends an auth message
 * with a token. It then binds the session to a user ID and forwards heartbeat, presence and
 * subscription messages to OnlineUserService. Three concurrent maps keyed by session ID hold the
 * shared state: pending start times, pending session objects, and session-to-user bindings. Auth
 * moves an entry from the first two maps into the third, and closing a connection removes it from
 * all three. Each incoming text is size-checked, parsed as a JSON map and dispatched on its "type"
 * field, and a scheduled job closes sessions that stay pending past the auth timeout.
 */
package com.eldanix.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.device.ClientKind;
import com.eldanix.log.LoggingService;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.security.SignatureException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket handler for handling authentication (via first message),
 * heartbeat (PING/PONG) and user subscriptions.
 */
@Component
public class PingHandler extends TextWebSocketHandler {

    /**
     * Injected lazily by field rather than through the constructor; every log call in the handler
     * goes through it.
     */
    @Lazy
    @Autowired
    private LoggingService loggingService;

    private final OnlineUserService onlineUserService;

    /**
     * One mapper both parses incoming payloads into maps and serializes every ack sent back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Stores the timestamp at which a session was placed into "pending" state (before auth).
    private final ConcurrentMap<String, Long> pendingSessions = new ConcurrentHashMap<>();

    /**
     * Holds the session object for each pending ID, so the scheduled cleanup can close a session
     * it finds only by ID; it is filled and emptied together with pendingSessions.
     */
    private final ConcurrentMap<String, WebSocketSession> pendingSessionObjects = new ConcurrentHashMap<>();

    /**
     * Milliseconds a session may stay pending before closeStalePendingSessions closes it; defaults
     * to 15000.
     */
    @Value("${layers.ws.auth-timeout-ms:15000}")
    private long authTimeoutMs;

    /**
     * Limit compared against the payload length of each incoming text message; defaults to 16384.
     */
    @Value("${layers.ws.max-message-bytes:16384}")
    private int maxMessageBytes;

    // Maps session ID to the corresponding user UUID once authenticated.
    private final ConcurrentMap<String, UUID> sessionToUserIdMap = new ConcurrentHashMap<>();

    @Autowired
    public PingHandler(OnlineUserService onlineUserService) {
        this.onlineUserService = onlineUserService;
    }

    /**
     * Size of the pending map at the moment of the call; other threads may change it right after.
     */
    public int pendingSessionCount() {
        return pendingSessions.size();
    }

    /**
     * Counts sessions bound to a user, not distinct users, since the map is keyed by session ID.
     */
    public int authenticatedSessionCount() {
        return sessionToUserIdMap.size();
    }

    public long authTimeoutMs() {
        return authTimeoutMs;
    }

    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    //region Connection lifecycle

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // New session starts as "pending".
        pendingSessions.put(session.getId(), System.currentTimeMillis());
        // The session object is stored beside its timestamp so the cleanup job can close it later.
        pendingSessionObjects.put(session.getId(), session);
        loggingService.logInfo("New WebSocket connection established: " + session.getId());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        loggingService.logInfo("WebSocket closed: " + session.getId() + ", status=" + status);
        // The session is removed from all three maps, and removing an absent key does nothing.
        // Only an authenticated session has a user ID, so only then is the service told to
        // unregister it.
        pendingSessions.remove(session.getId());
        pendingSessionObjects.remove(session.getId());
        UUID userId = sessionToUserIdMap.remove(session.getId());
        if (userId != null) {
            onlineUserService.unregisterSession(userId, session);
        }
    }

    @Override
    public void handleTextMessage(WebSocketSession session, TextMessage message) {
        // Oversized messages are rejected before parsing. With the default limit, a 20000-byte
        // payload closes the session with POLICY_VIOLATION, and its content is never read.
        if (message.getPayloadLength() > maxMessageBytes) {
            try {
                session.close(CloseStatus.POLICY_VIOLATION.withReason("Message too large"));
            } catch (Exception e) {
                loggingService.logException(e);
            }
            return;
        }

        // Parse incoming JSON message into a Map
        String payload = message.getPayload();
        try {
            // A top-level JSON array or scalar cannot map to a Map and fails with a
            // JsonProcessingException. A "type" that is not a string fails on the cast below and
            // reaches the generic catch.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = objectMapper.readValue(payload, Map.class);
            String type = (String) data.get("type");

            loggingService.logInfo("WS message received: type=" + type + ", session=" + session.getId());

            // Handle different message types
            if ("auth".equals(type)) {
                handleAuth(session, data);
            } else if ("pong".equals(type)) {
                handlePong(session);
            } else if ("subscribe".equals(type)) {
                handleSubscribe(session, data);
            } else if ("unsubscribe".equals(type)) {
                handleUnsubscribe(session, data);
            } else if ("list_subscribers".equals(type)) {
                handleListSubscribers(session, data);
            } else if ("foreground".equals(type) || "presence_foreground".equals(type)) {
                handlePresence(session, "online", "available", true);
            } else if ("background".equals(type) || "presence_background".equals(type)) {
                handlePresence(session, "away", "away", true);
            } else {
                loggingService.logInfo("Unknown message type: " + type);
            }
        } catch (JsonProcessingException jsonEx) {
            // Malformed JSON closes with BAD_DATA. Any other exception, including a failed ack
            // send or a ClassCastException from a non-string field, closes with SERVER_ERROR.
            loggingService.logInfo("JSON parse error for session=" + session.getId() + ": " + jsonEx.getMessage());
            closeSession(session, CloseStatus.BAD_DATA.withReason("Invalid JSON format"));
        } catch (Exception e) {
            loggingService.logException(e);
            closeSession(session, CloseStatus.SERVER_ERROR.withReason("Internal server error"));
        }
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        loggingService.logInfo("Transport error on session=" + session.getId() + ": " + exception.getMessage());
        // The maps are not touched here; their entries are cleared in afterConnectionClosed.
        closeSession(session, CloseStatus.SERVER_ERROR);
    }

    //endregion

    //region Private Helpers

    /**
     * Safely closes a session.
     * 
     * @param session the session to close.
     * @param status  the closing status.
     */
    private void closeSession(WebSocketSession session, CloseStatus status) {
        // Close failures are logged and not rethrown, so a caller already inside a catch block
        // does not raise a second exception.
        try {
            session.close(status);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Handles authentication messages from the client.
     * Expects a JSON object with a "token" field.
     *
     * @param session the WebSocket session.
     * @param data    incoming JSON data parsed into a Map.
     * @throws Exception if an error occurs while closing or sending messages.
     */
    private void handleAuth(WebSocketSession session, Map<String, Object> data) throws Exception {
        // A missing token closes with NOT_ACCEPTABLE. A token that is not a string throws a
        // ClassCastException, which handleTextMessage turns into a SERVER_ERROR close.
        String token = (String) data.get("token");
        if (token == null) {
            loggingService.logInfo("No token provided, closing session=" + session.getId());
            session.close(CloseStatus.NOT_ACCEPTABLE.withReason("No token"));
            return;
        }
        try {
            // Validate the token and get the corresponding user ID.
            UUID userId = onlineUserService.getUserIdFromToken(token);
            // Remove from pending sessions once authenticated.
            pendingSessions.remove(session.getId());
            pendingSessionObjects.remove(session.getId());
            sessionToUserIdMap.put(session.getId(), userId);
            // Registration, status, a default subscription and presence are applied in order. The
            // auth_ack is sent only if none of these calls throws.
            onlineUserService.registerSession(userId, session, clientKindOf(session, data));
            onlineUserService.updateUserStatus(session.getId(), true);
            // The default subscription uses the user's own ID as rootId, entity type "USER" and no
            // entity ID.
            onlineUserService.addSubscription(session.getId(), new SubscriptionInfo(userId, "USER", null));
            onlineUserService.updateMobilePresence(session.getId(), "online", "available", true);
            loggingService.logInfo("User " + userId + " authenticated, session=" + session.getId());
            var ack = new HashMap<String, Object>();
            ack.put("type", "auth_ack");
            ack.put("status", "ok");
            ack.put("userId", userId.toString());
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(ack)));
        } catch (SignatureException se) {
            loggingService.logInfo("Invalid token signature for session=" + session.getId());
            session.close(CloseStatus.NOT_ACCEPTABLE.withReason("Invalid token signature"));
        } catch (ExpiredJwtException expired) {
            loggingService.logInfo("Expired token for session=" + session.getId());
            session.close(CloseStatus.NOT_ACCEPTABLE.withReason("Expired token"));
        } catch (IllegalArgumentException | SecurityException tokenEx) {
            loggingService.logInfo("Invalid token for session=" + session.getId());
            session.close(CloseStatus.NOT_ACCEPTABLE.withReason("Invalid token"));
        }
    }

    /**
     * A string "client" field that ClientKind.parse turns into a non-null kind takes precedence.
     * Otherwise the handshake headers decide, and null is returned when they cannot be read. For
     * example, {"client": 5} is not a string, so with header X-Layers-Mobile-WebView set to "1"
     * the result is MOBILE whatever the User-Agent says.
     */
    static ClientKind clientKindOf(WebSocketSession session, Map<String, Object> authMessage) {
        Object declared = authMessage != null ? authMessage.get("client") : null;
        ClientKind kind = declared instanceof String d ? ClientKind.parse(d) : null;
        if (kind != null) return kind;
        HttpHeaders headers;
        try {
            headers = session.getHandshakeHeaders();
        } catch (RuntimeException e) {
            // A runtime failure while reading the headers gives the same null result as having no
            // headers.
            return null;
        }
        if (headers == null) return null;
        if ("1".equals(headers.getFirst("X-Layers-Mobile-WebView"))) return ClientKind.MOBILE;
        return ClientKind.of(headers.getFirst("X-Layers-Client"), headers.getFirst("User-Agent"));
    }

    /**
     * Handles PONG messages from the client.
     * 
     * @param session the WebSocket session.
     */
    private void handlePong(WebSocketSession session) {
        // Pongs from unauthenticated sessions are dropped without any reply.
        UUID userId = sessionToUserIdMap.get(session.getId());
        if (userId != null) {
            onlineUserService.handlePong(userId);
            onlineUserService.updateUserStatus(session.getId(), true);
        }
    }

    /**
     * Only authenticated sessions forward presence. Both callers pass online=true, so a background
     * message still leaves the session online, with "away" presence.
     */
    private void handlePresence(WebSocketSession session, String presence, String availability, boolean online) {
        UUID userId = sessionToUserIdMap.get(session.getId());
        if (userId != null) {
            onlineUserService.updateMobilePresence(session.getId(), presence, availability, online);
        }
    }

    /**
     * Handles subscription messages from the client.
     * Expects a JSON object with "rootId", "entityType", and "entityId" fields.
     * 
     * @param session the WebSocket session.
     * @param data    incoming JSON data parsed into a Map.
     * @throws Exception if an error occurs while sending messages.
     */
    private void handleSubscribe(WebSocketSession session, Map<String, Object> data) throws Exception {
        UUID userId = sessionToUserIdMap.get(session.getId());
        if (userId == null) {
            // An unauthenticated subscribe gets an error ack with null echo fields instead of a
            // close.
            sendSubscribeAck(session, null, null, null, "error", "Not authenticated");
            return;
        }

        String rootIdStr = (String) data.get("rootId");
        String entityType = (String) data.get("entityType");
        String entityIdStr = (String) data.get("entityId");

        // A missing or blank ID stays null, so a subscription may name only an entity type. A
        // malformed value gets an error ack: rootId "abc" yields "Invalid rootId", while rootId ""
        // yields a null root and still succeeds.
        UUID rootId = null;
        if (rootIdStr != null && !rootIdStr.isBlank()) {
            try {
                rootId = UUID.fromString(rootIdStr);
            } catch (IllegalArgumentException iae) {
                sendSubscribeAck(session, rootIdStr, entityType, entityIdStr, "error", "Invalid rootId");
                return;
            }
        }

        UUID entityId = null;
        if (entityIdStr != null && !entityIdStr.isBlank()) {
            try {
                entityId = UUID.fromString(entityIdStr);
            } catch (IllegalArgumentException iae) {
                sendSubscribeAck(session, rootIdStr, entityType, entityIdStr, "error", "Invalid entityId");
                return;
            }
        }

        // entityType is passed on as sent, possibly null or blank.
        SubscriptionInfo sub = new SubscriptionInfo(rootId, entityType, entityId);
        onlineUserService.addSubscription(session.getId(), sub);
        sendSubscribeAck(session, rootIdStr, entityType, entityIdStr, "ok", null);
    }

    /**
     * Handles unsubscription messages from the client.
     * Expects an optional JSON object with "rootId", "entityType", and "entityId" fields.
     *
     * @param session the WebSocket session.
     * @param data    incoming JSON data parsed into a Map.
     * @throws Exception if an error occurs while sending messages.
     */
    private void handleUnsubscribe(WebSocketSession session, Map<String, Object> data) throws Exception {
        UUID userId = sessionToUserIdMap.get(session.getId());
        if (userId == null) {
            sendUnsubscribeAck(session, "error", "Not authenticated");
            return;
        }

        String rootIdStr = (String) data.get("rootId");
        String entityType = (String) data.get("entityType");
        String entityIdStr = (String) data.get("entityId");

        // When all three fields are missing or blank, every subscription of the session is
        // removed, including the default USER one added at auth.
        if ((rootIdStr == null || rootIdStr.isBlank())
                && (entityType == null || entityType.isBlank())
                && (entityIdStr == null || entityIdStr.isBlank())) {
            onlineUserService.removeAllSubscriptions(session.getId());
            sendUnsubscribeAck(session, "ok", null);
            return;
        }

        UUID rootId = null;
        if (rootIdStr != null && !rootIdStr.isBlank()) {
            try {
                rootId = UUID.fromString(rootIdStr);
            } catch (IllegalArgumentException iae) {
                sendUnsubscribeAck(session, "error", "Invalid rootId");
                return;
            }
        }

        UUID entityId = null;
        if (entityIdStr != null && !entityIdStr.isBlank()) {
            try {
                entityId = UUID.fromString(entityIdStr);
            } catch (IllegalArgumentException iae) {
                sendUnsubscribeAck(session, "error", "Invalid entityId");
                return;
            }
        }

        // Once removeSubscription returns, this method sends "ok" without checking whether
        // anything was removed.
        SubscriptionInfo sub = new SubscriptionInfo(rootId, entityType, entityId);
        onlineUserService.removeSubscription(session.getId(), sub);
        sendUnsubscribeAck(session, "ok", null);
    }

    private void sendSubscribeAck(WebSocketSession session, String rootId, String entityType,
                                  String entityId, String status, String reason) throws Exception {
        // The raw request strings are echoed back so the client can match the ack to its request.
        // Null values stay in the map and are serialized as JSON null, while "reason" is left out
        // when it is null.
        Map<String, Object> ack = new HashMap<>();
        ack.put("type", "subscribe_ack");
        ack.put("rootId", rootId);
        ack.put("entityType", entityType);
        ack.put("entityId", entityId);
        ack.put("status", status);
        if (reason != null) {
            ack.put("reason", reason);
        }
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(ack)));
    }

    private void sendUnsubscribeAck(WebSocketSession session, String status, String reason) throws Exception {
        Map<String, Object> ack = new HashMap<>();
        ack.put("type", "unsubscribe_ack");
        ack.put("status", status);
        if (reason != null) {
            ack.put("reason", reason);
        }
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(ack)));
    }

    /**
     * Handles list subscribers requests from authenticated clients.
     * Expects a JSON object with a "rootId" field.
     * Returns the list of active user IDs subscribed to that rootId.
     *
     * @param session the WebSocket session.
     * @param data    incoming JSON data parsed into a Map.
     * @throws Exception if an error occurs while sending messages.
     */
    private void handleListSubscribers(WebSocketSession session, Map<String, Object> data) throws Exception {
        UUID userId = sessionToUserIdMap.get(session.getId());
        if (userId == null) {
            // Map.of is usable here because every value is a non-null literal; it rejects null
            // values.
            var resp = Map.of(
                    "type", "list_subscribers_ack",
                    "status", "error",
                    "reason", "Not authenticated"
            );
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(resp)));
            return;
        }

        String rootIdStr = (String) data.get("rootId");
        if (rootIdStr == null || rootIdStr.isBlank()) {
            var resp = Map.of(
                    "type", "list_subscribers_ack",
                    "status", "error",
                    "reason", "No rootId"
            );
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(resp)));
            return;
        }

        UUID rootId;
        try {
            rootId = UUID.fromString(rootIdStr);
        } catch (IllegalArgumentException e) {
            var resp = Map.of(
                    "type", "list_subscribers_ack",
                    "status", "error",
                    "reason", "Invalid rootId format"
            );
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(resp)));
            return;
        }

        // "count" equals the set size, and the order of "userIds" follows the set's iteration
        // order.
        Set<UUID> activeUserIds = onlineUserService.getActiveUserIdsByRootId(rootId);

        Map<String, Object> result = new HashMap<>();
        result.put("type", "list_subscribers_ack");
        // The rootId is echoed exactly as sent, not in its normalized UUID form.
        result.put("rootId", rootIdStr);
        result.put("count", activeUserIds.size());

        List<String> userIdStrings = new ArrayList<>();
        for (UUID uid : activeUserIds) {
            userIdStrings.add(uid.toString());
        }
        result.put("userIds", userIdStrings);
        result.put("status", "ok");

        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(result)));
    }

    /**
     * Scheduled job that closes sessions still in pending state
     * if the authentication timeout has been reached.
     */
    @Scheduled(fixedDelayString = "${layers.ws.pending-cleanup-interval-ms:5000}")
    public void closeStalePendingSessions() {
        // Runs with a fixed delay between passes (default 5000 ms), so a timeout fires only on a
        // later pass. With the defaults, a session opened at t=0 survives a pass at t=15000
        // because 15000 is not greater than 15000, and is closed by the next pass near t=20000.
        long now = System.currentTimeMillis();
        // Removing entries while iterating a ConcurrentHashMap entry set is allowed; the iteration
        // is weakly consistent and does not throw.
        for (var e : pendingSessions.entrySet()) {
            String sessionId = e.getKey();
            Long startedAt = e.getValue();
            if (startedAt == null) continue;
            if ((now - startedAt) > authTimeoutMs) {
                WebSocketSession session = pendingSessionObjects.get(sessionId);
                // A session that is already closed is not closed again, but its entries are still
                // dropped below.
                if (session != null && session.isOpen()) {
                    try {
                        session.close(CloseStatus.POLICY_VIOLATION.withReason("Auth timeout"));
                    } catch (Exception ex) {
                        loggingService.logException(ex);
                    }
                }
                // Entries are removed even when the close failed, so the same ID is not revisited
                // on the next pass.
                pendingSessions.remove(sessionId);
                pendingSessionObjects.remove(sessionId);
                sessionToUserIdMap.remove(sessionId);
            }
        }
    }

    //endregion
}
