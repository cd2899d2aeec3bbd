package com.eldanix.socket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.device.ClientKind;
import com.eldanix.device.PresenceDevices;
import com.eldanix.log.LoggingService;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.LastSeenService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class OnlineUserService {

    // LoggingService is resolved lazily: @Lazy defers that dependency until
    // first actually used.
    @Lazy
    @Autowired
    private LoggingService loggingService;

    // Solo para registro temporal en handshake (sessionId → UUID)
    private final Map<String, UUID> sessionToUserIdMap = new ConcurrentHashMap<>();

    // Estado de online por UUID
    private final Map<UUID, Boolean> userOnlineStatus = new ConcurrentHashMap<>();

    // Última actividad (ping/pong) por UUID
    private final Map<UUID, Long> userLastActivity = new ConcurrentHashMap<>();

    // Sesiones WS por UUID
    private final Map<UUID, List<WebSocketSession>> userSessions = new ConcurrentHashMap<>();

    // Declared device platform & last-activity timestamp by WebSocket session id.
    private final Map<String, ClientKind> sessionKinds = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionActivity = new ConcurrentHashMap<>();

    // Subscripciones por sessionId (cada una con contexto opcional)
    private final Map<String, Set<SubscriptionInfo>> sessionSubscriptions = new ConcurrentHashMap<>();

    private final JwtTokenProvider jwtTokenProvider;
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Optional: when no LastSeenService is available, the last-seen hooks are no-ops.
    @Autowired
    private ObjectProvider<LastSeenService> lastSeenProvider;

    @Autowired
    public OnlineUserService(JwtTokenProvider jwtTokenProvider) {
        this.jwtTokenProvider = jwtTokenProvider;
    }

    /** Mark a user as active in the last-seen store (no-op when unavailable). */
    private void touchLastSeen(UUID userId) {
        // getIfAvailable returns null when no LastSeenService bean exists. The field check covers
        // the case where no provider was injected at all.
        LastSeenService svc = lastSeenProvider == null ? null : lastSeenProvider.getIfAvailable();
        if (svc != null) {
            svc.touch(userId);
        }
    }

    private void stampLastSeen(UUID userId) {
        LastSeenService svc = lastSeenProvider == null ? null : lastSeenProvider.getIfAvailable();
        if (svc != null) {
            svc.markOffline(userId);
        }
    }

    public UUID getUserIdFromToken(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Missing token");
        }
        // A blank token is rejected with IllegalArgumentException before validation. A token that
        // fails validation raises SecurityException, and the id is read only from a validated
        // token.
        if (!jwtTokenProvider.validateToken(token)) {
            throw new SecurityException("Invalid token");
        }
        return jwtTokenProvider.getUserIdFromJWT(token);
    }

    public UUID getUserIdFromSessionId(String sessionId) {
        return sessionToUserIdMap.get(sessionId);
    }

    // ------------------ Registro de sesiones ------------------

    public void registerSession(UUID userId, WebSocketSession session) {
        registerSession(userId, session, null);
    }

    /**
     * Registers a session, additionally capturing its device platform when known.
     * Sessions without a platform are not listed among the user's devices.
     */
    public void registerSession(UUID userId, WebSocketSession session, ClientKind clientKind) {
        // Only sessions that declare a platform get kind and activity entries. devicesOf skips
        // every session without a kind.
        if (clientKind != null) {
            sessionKinds.put(session.getId(), clientKind);
            sessionActivity.put(session.getId(), System.currentTimeMillis());
        }

        // CopyOnWriteArrayList lets sendPing, devicesOf and hasAnotherOpenSession iterate while
        // other threads add or remove sessions, without ConcurrentModificationException.
        userSessions.compute(userId, (k, v) -> {
            List<WebSocketSession> list = v != null ? v : new CopyOnWriteArrayList<>();
            list.add(session);
            userOnlineStatus.put(userId, true);
            return list;
        });
        userLastActivity.put(userId, System.currentTimeMillis());
        sessionToUserIdMap.put(session.getId(), userId);
        // This replaces any subscription set already stored under this session id, so a
        // re-registered session starts with no subscriptions.
        sessionSubscriptions.put(session.getId(), ConcurrentHashMap.newKeySet());
        touchLastSeen(userId);

        loggingService.logInfo("Registered session " + session.getId() + " for userId=" + userId);
    }

    public void unregisterSession(UUID userId, WebSocketSession session) {
        // Capture the roots this session was observing before tearing the
        // subscriptions down, so peers in those roots see the offline immediately.
        Set<UUID> roots = subscribedRoots(session.getId());

        List<WebSocketSession> sessions = userSessions.get(userId);
        boolean lastSession = false;
        if (sessions != null) {
            sessions.remove(session);
            // The empty list is removed, not left in place, because onlineUserCount counts the
            // keys of userSessions.
            boolean[] emptied = {false};
            userSessions.computeIfPresent(userId, (k, v) -> {
                if (!v.isEmpty()) {
                    return v;
                }
                userOnlineStatus.put(userId, false);
                emptied[0] = true;
                return null;
            });
            lastSession = emptied[0];
        }
        sessionSubscriptions.remove(session.getId());
        sessionToUserIdMap.remove(session.getId());
        sessionKinds.remove(session.getId());
        sessionActivity.remove(session.getId());

        // Only broadcast when the user's last connection drops — if they still
        // hold another session they stay online, so there is no offline
        // transition to report.
        if (lastSession) {
            stampLastSeen(userId);
            // The roots were read before the subscriptions were removed. The closing session's own
            // subscription set is already gone by now, so it is never among the recipients of its
            // own offline update.
            broadcastPresence(userId, false, "offline", "offline", roots);
        }
    }

    // ------------------ Estado de usuarios ------------------

    public boolean isUserOnline(UUID userId) {
        // Users never seen are reported offline.
        return userOnlineStatus.getOrDefault(userId, false);
    }

    /**
     * Epoch millis of the user's most recent recorded activity (registration,
     * pong or online presence), or null when none is recorded.
     */
    public Long getLastActivityMillis(UUID userId) {
        return userLastActivity.get(userId);
    }

    /**
     * The user's connected devices as presence entries, merged by
     * PresenceDevices, each carrying the session's last activity. Omits closed
     * sessions and sessions that never declared a platform.
     */
    public List<PresenceDevices.Entry> devicesOf(UUID userId) {
        if (userId == null) {
            return List.of();
        }
        List<WebSocketSession> sessions = userSessions.get(userId);
        if (sessions == null || sessions.isEmpty()) {
            return List.of();
        }
        List<PresenceDevices.Entry> out = new ArrayList<>();
        for (WebSocketSession s : sessions) {
            if (s == null || !s.isOpen()) {
                continue;
            }
            ClientKind kind = sessionKinds.get(s.getId());
            if (kind == null) {
                continue;
            }
            Long at = sessionActivity.get(s.getId());
            // A session with a kind but no recorded activity yields an entry with a null time.
            out.add(new PresenceDevices.Entry(kind, at == null ? null : Instant.ofEpochMilli(at)));
        }
        return PresenceDevices.merge(out);
    }

    public List<WebSocketSession> getUserSessions(UUID userId) {
        // This returns the stored list itself. Unknown users get an immutable empty list.
        return userSessions.getOrDefault(userId, Collections.emptyList());
    }

    public int onlineUserCount() {
        return userSessions.size();
    }

    public int totalSessionCount() {
        // This counts sessions across all users, so one user with three tabs adds three.
        return userSessions.values().stream().mapToInt(List::size).sum();
    }

    public int subscriptionCount() {
        return sessionSubscriptions.values().stream().mapToInt(Set::size).sum();
    }

    // ------------------ Actividad y Ping ------------------

    public void handlePong(UUID userId) {
        userLastActivity.put(userId, System.currentTimeMillis());
        touchLastSeen(userId);
    }

    public void updateUserStatus(String sessionId, boolean isOnline) {
        UUID userId = sessionToUserIdMap.get(sessionId);
        if (userId != null) {
            userOnlineStatus.put(userId, isOnline);
            if (isOnline) {
                userLastActivity.put(userId, System.currentTimeMillis());
            } else {
                userLastActivity.remove(userId);
                // Going offline here drops the user's last activity. The session list and the
                // session-to-user mapping are kept.
            }
        }
    }

    /**
     * Applies the presence a client declared for a session and broadcasts it
     * through the shared presence pipeline:
     *
     *   - online  → refreshes activity and last-seen, broadcasts the update.
     *   - offline → unless the user holds another open session, marks the user
     *     offline, stamps last-seen and broadcasts the offline update.
     */
    public void updateMobilePresence(String sessionId, String presence, String availability, boolean online) {
        UUID userId = sessionToUserIdMap.get(sessionId);
        if (userId == null) {
            return;
        }

        // Keep this device's activity fresh when it reports online and has a
        // declared platform.
        if (online && "online".equals(presence) && sessionKinds.containsKey(sessionId)) {
            sessionActivity.put(sessionId, System.currentTimeMillis());
        }

        if (online) {
            userOnlineStatus.put(userId, true);
            userLastActivity.put(userId, System.currentTimeMillis());
            touchLastSeen(userId);
            broadcastPresence(userId, true, presence, availability, subscribedRoots(sessionId));
        } else {
            // Only go offline once the user has no other open session.
            if (hasAnotherOpenSession(userId, sessionId)) {
                return;
            }
            userOnlineStatus.put(userId, false);
            userLastActivity.remove(userId);
            stampLastSeen(userId);
            broadcastPresence(userId, false, presence, availability, subscribedRoots(sessionId));
        }
    }

    private boolean hasAnotherOpenSession(UUID userId, String currentSessionId) {
        List<WebSocketSession> sessions = userSessions.get(userId);
        if (sessions == null || sessions.isEmpty()) {
            return false;
        }
        // Sessions are compared by id, and closed or null entries do not count. Example: the user
        // has sessions A (closing) and B (closed), so the result is false and the user goes
        // offline.
        return sessions.stream()
                .anyMatch(session -> session != null
                        && !Objects.equals(session.getId(), currentSessionId)
                        && session.isOpen());
    }

    // ------------------ Subscripciones ------------------

    public void addSubscription(String sessionId, SubscriptionInfo subscription) {
        // This creates the set when the session has none, for example after
        // removeAllSubscriptions, so subscribing never depends on registration order.
        Set<SubscriptionInfo> subs = sessionSubscriptions.computeIfAbsent(sessionId,
                s -> ConcurrentHashMap.newKeySet());
        subs.add(subscription);
        loggingService.logInfo("Session " + sessionId + " subscribed to " + subscription);
        // Prime the new observer with the current online status of the roster so
        // they don't have to wait for the next status change to see who's on.
        sendPresenceSnapshot(sessionId, subscription);
    }

    public void removeSubscription(String sessionId, SubscriptionInfo subscription) {
        Set<SubscriptionInfo> subs = sessionSubscriptions.get(sessionId);
        if (subs != null) {
            subs.remove(subscription);
            loggingService.logInfo("Session " + sessionId + " unsubscribed from " + subscription);
        }
    }

    public void removeAllSubscriptions(String sessionId) {
        sessionSubscriptions.remove(sessionId);
        loggingService.logInfo("Session " + sessionId + " unsubscribed from all");
    }

    public boolean isSessionSubscribed(String sessionId, UUID eventRootId, String eventEntityType, UUID eventEntityId) {
        Set<SubscriptionInfo> subs = sessionSubscriptions.get(sessionId);
        if (subs == null || subs.isEmpty())
            return false;

        for (SubscriptionInfo sub : subs) {
            if (matchesSubscription(sub, eventRootId, eventEntityType, eventEntityId)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesSubscription(SubscriptionInfo sub, UUID eventRootId, String eventEntityType,
            UUID eventEntityId) {
        // rootId check
        if (sub.getRootId() != null && !sub.getRootId().equals(eventRootId))
            return false;

        // entityType check (ANY matches everything)
        if (sub.getEntityType() != null && !"ANY".equalsIgnoreCase(sub.getEntityType())) {
            if (!sub.getEntityType().equalsIgnoreCase(eventEntityType))
                return false;
        }

        // entityId check (null means all entities)
        if (sub.getEntityId() != null) {
            return sub.getEntityId().equals(eventEntityId);
        }

        return true;
    }

    // ------------------ Tareas periódicas ------------------

    @Scheduled(fixedRate = 30000)
    public void checkInactiveUsers() {
        System.currentTimeMillis();
    }

    @Scheduled(fixedRate = 15000)
    public void sendPing() {
        userSessions.forEach((userId, sessions) -> {
            for (WebSocketSession session : sessions) {
                try {
                    if (session.isOpen()) {
                        session.sendMessage(new TextMessage("{\"type\": \"ping\"}"));
                    }
                } catch (Exception e) {
                    // Each session has its own try block, so one failed ping does not skip the
                    // user's other sessions or other users.
                    loggingService.logException(e);
                }
            }
        });
    }

    // ------------------ Utilidades adicionales ------------------

    public Set<UUID> getActiveUserIdsByRootId(UUID rootId) {
        Set<UUID> result = new HashSet<>();

        for (Map.Entry<String, Set<SubscriptionInfo>> entry : sessionSubscriptions.entrySet()) {
            String sessionId = entry.getKey();
            Set<SubscriptionInfo> subs = entry.getValue();

            // Only the exact root is matched, whatever the entity type. rootId must be non-null
            // because equals is called on it.
            boolean hasSubscription = subs.stream().anyMatch(si -> rootId.equals(si.getRootId()));

            if (hasSubscription) {
                UUID userId = sessionToUserIdMap.get(sessionId);
                if (userId != null) {
                    result.add(userId);
                }
            }
        }

        return result;
    }

    /**
     * Pushes a presence_update for {@code userId} to every subscribed session that
     * can see it.
     *
     * Audience = sessions subscribed to {@code userId} as a USER entity under any
     * of the supplied {@code roots} or under the user's own id as root.
     *
     * While a user is online the payload is sent as-is. On the offline transition
     * each recipient gets their own copy carrying a {@code lastSeenAt} timestamp
     * (null when not visible to that recipient).
     *
     * @param roots roots the user's session was subscribed to; may be null or empty
     */
    private void broadcastPresence(UUID userId, boolean online, String presence, String availability, Set<UUID> roots) {
        if (userId == null)
            return;

        Set<UUID> targetRoots = new LinkedHashSet<>();
        if (roots != null) {
            targetRoots.addAll(roots);
        }
        // The user's own id is always a target root, so sessions subscribed with rootId equal to
        // this user receive the update even when the caller passes no roots. The LinkedHashSet
        // drops duplicates when that id is also in roots.
        targetRoots.add(userId);

        // Resolve the distinct recipient sessions once.
        Map<String, UUID> recipients = new LinkedHashMap<>();
        for (Map.Entry<String, Set<SubscriptionInfo>> entry : sessionSubscriptions.entrySet()) {
            String sessionId = entry.getKey();
            UUID sessionUserId = sessionToUserIdMap.get(sessionId);
            // Sessions with no mapped user are skipped because sendToSession can only reach a
            // session through its user's session list.
            if (sessionUserId == null)
                continue;
            boolean subscribed = targetRoots.stream()
                    .anyMatch(root -> isSessionSubscribed(sessionId, root, "USER", userId));
            if (subscribed) {
                recipients.put(sessionId, sessionUserId);
            }
        }
        if (recipients.isEmpty())
            return;

        Map<String, Object> payload = presencePayload(userId, online, presence, availability);

        if (online) {
            // No last-seen gate needed online — nothing is hidden yet.
            for (Map.Entry<String, UUID> r : recipients.entrySet()) {
                sendToSession(r.getKey(), r.getValue(), payload);
            }
            return;
        }

        // Offline transition: resolve, per recipient, the visible last-seen
        // timestamp with one lookup for the whole audience.
        LastSeenService.Audience audience = lastSeenAudience(userId, new LinkedHashSet<>(recipients.values()));
        for (Map.Entry<String, UUID> r : recipients.entrySet()) {
            // Each recipient gets its own copy of the shared payload, so one recipient's
            // lastSeenAt never ends up in another recipient's message.
            Map<String, Object> personal = new LinkedHashMap<>(payload);
            Instant at = audience.visibleTo(r.getValue());
            personal.put("lastSeenAt", at == null ? null : at.toString());
            sendToSession(r.getKey(), r.getValue(), personal);
        }
    }

    /** Sends the snapshot for every user in a newly-subscribed root to one session. */
    private void sendPresenceSnapshot(String sessionId, SubscriptionInfo subscription) {
        // A snapshot is sent only for root-scoped subscriptions whose type is null, USER or ANY.
        // Any other entity type would never match a presence update.
        if (subscription == null || subscription.getRootId() == null)
            return;
        if (subscription.getEntityType() != null
                && !"USER".equalsIgnoreCase(subscription.getEntityType())
                && !"ANY".equalsIgnoreCase(subscription.getEntityType())) {
            return;
        }

        UUID recipientUserId = sessionToUserIdMap.get(sessionId);
        if (recipientUserId == null)
            return;

        // This includes every user with any session subscribed to the root, the recipient
        // included, and only those whose session still has a user mapping.
        Set<UUID> known = getActiveUserIdsByRootId(subscription.getRootId());

        // Batch-resolve last-seen timestamps for every offline member of the root
        // up front, so each emitter uses an O(1) lookup.
        Set<UUID> offline = new LinkedHashSet<>();
        for (UUID userId : known) {
            if (!isUserOnline(userId))
                offline.add(userId);
        }
        Map<UUID, Instant> visible = visibleLastSeenOf(recipientUserId, offline);

        for (UUID userId : known) {
            boolean online = isUserOnline(userId);
            // Snapshot entries carry the default presence strings, not the last presence or
            // availability a client declared.
            Map<String, Object> payload = presencePayload(userId, online, online ? "online" : "offline",
                    online ? "available" : "offline");
            // Offline members carry the last-seen timestamp visible to the recipient.
            if (!online) {
                Instant at = visible.get(userId);
                payload.put("lastSeenAt", at == null ? null : at.toString());
            }
            sendToSession(sessionId, recipientUserId, payload);
        }
    }

    /** The distinct, non-null roots a session is currently subscribed to. */
    private Set<UUID> subscribedRoots(String sessionId) {
        Set<SubscriptionInfo> subs = sessionSubscriptions.get(sessionId);
        if (subs == null || subs.isEmpty())
            return Collections.emptySet();
        Set<UUID> roots = new LinkedHashSet<>();
        for (SubscriptionInfo sub : subs) {
            if (sub.getRootId() != null)
                roots.add(sub.getRootId());
        }
        return roots;
    }

    private Map<String, Object> presencePayload(UUID userId, boolean online, String presence, String availability) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "presence_update");
        payload.put("entityType", "USER");
        payload.put("userId", userId.toString());
        payload.put("online", online);
        // Null presence or availability falls back to a default that follows the online flag.
        payload.put("presence", presence != null ? presence : (online ? "online" : "offline"));
        payload.put("availability", availability != null ? availability : (online ? "available" : "offline"));
        // Devices appear only in online payloads. Offline payloads carry lastSeenAt instead.
        if (online) {
            // The user's connected devices, unless the user hides their devices.
            PresenceDevices.putInto(payload, visibleDevicesOf(userId));
        }
        // Event timestamp for client-side freshness ordering.
        payload.put("timestamp", Instant.now().toString());
        return payload;
    }

    private LastSeenService.Audience lastSeenAudience(UUID userId, Set<UUID> recipientUserIds) {
        try {
            LastSeenService svc = lastSeenProvider == null ? null : lastSeenProvider.getIfAvailable();
            // A missing or failing last-seen service falls back to Audience.NOTHING, so the
            // offline update is still delivered.
            return svc == null ? LastSeenService.Audience.NOTHING
                    : svc.audienceFor(userId, recipientUserIds);
        } catch (RuntimeException ignore) {
            return LastSeenService.Audience.NOTHING;
        }
    }

    /**
     * The user's live devices, or none when the user hides their devices.
     * With no last-seen service the live list is returned unchanged; on failure
     * nothing is returned.
     */
    private List<PresenceDevices.Entry> visibleDevicesOf(UUID userId) {
        List<PresenceDevices.Entry> live = devicesOf(userId);
        if (live.isEmpty()) {
            return live;
        }
        try {
            LastSeenService svc = lastSeenProvider == null ? null : lastSeenProvider.getIfAvailable();
            // With no last-seen service, devices are never hidden.
            if (svc == null || !svc.hidesDevice(userId)) {
                return live;
            }
            // The user hides their entire device signal — broadcast nothing.
            return List.of();
        } catch (RuntimeException ignore) {
            return List.of();
        }
    }

    /**
     * Batch variant — one lookup for the whole batch; empty when the service is
     * unavailable or fails.
     */
    private Map<UUID, Instant> visibleLastSeenOf(UUID recipientUserId, Set<UUID> userIds) {
        // An empty batch returns without calling the service.
        if (userIds.isEmpty())
            return Map.of();
        try {
            LastSeenService svc = lastSeenProvider == null ? null : lastSeenProvider.getIfAvailable();
            if (svc == null)
                return Map.of();
            return svc.visibleLastSeenOf(recipientUserId, userIds);
        } catch (RuntimeException ignore) {
            return Map.of();
        }
    }

    private void sendToSession(String sessionId, UUID recipientUserId, Map<String, Object> payload) {
        // The session is reached through the recipient user's own list. If the session is already
        // gone from that list, nothing is sent. Session ids are unique, so the loop stops at the
        // first match.
        for (WebSocketSession session : getUserSessions(recipientUserId)) {
            if (sessionId.equals(session.getId())) {
                try {
                    if (session.isOpen()) {
                        // Send and serialization errors are logged and swallowed, so one failing
                        // recipient does not stop the rest of a broadcast or snapshot loop.
                        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(payload)));
                    }
                } catch (Exception e) {
                    loggingService.logException(e);
                }
                break;
            }
        }
    }
}
