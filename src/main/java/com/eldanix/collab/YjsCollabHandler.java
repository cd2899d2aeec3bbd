/*
 * Serves Yjs collaborative editing over binary WebSockets. Each connection is bound to one
 * document and one user by handshake attributes. Incoming sync and awareness frames are dispatched
 * by message type, then edits and awareness changes are appended to the database and relayed to
 * the other open sessions of the same document on this instance. Per-session maps keyed by
 * WebSocket session id hold the document, user, bound awareness client id, throttling state and
 * two delivery watermarks. The poller reads and writes those watermarks through the public getters
 * and setters, so rows this handler already sent directly are not pushed again from the database.
 */
package com.eldanix.collab;

import com.eldanix.collab.model.AwarenessEntry;
import com.eldanix.collab.model.YjsUpdate;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

/**
 * Server 侧 WebSocket 处理器（Yjs 同步协议）。
 *
 * <p>只在 {@code server} profile 激活。</p>
 *
 * <h3>核心职责</h3>
 * <ul>
 *   <li>扩展连接生命周期管理：按 docId 维护 WebSocketSession 集合</li>
 *   <li>处理 Yjs 协议消息：SYNC_STEP1 / SYNC_STEP2 / SYNC_UPDATE / AWARENESS</li>
 *   <li>SYNC_UPDATE / AWARENESS 消息：序列化写入 DB 后广播给同文档其他客户端</li>
 *   <li>SYNC_STEP1：发送空或已有增量更新</li>
 * </ul>
 */
@Component
@Profile("server")
public class YjsCollabHandler extends BinaryWebSocketHandler {

    private final YjsDocRepository docRepo;
    private final YjsUpdateRepository updateRepo;
    private final YjsAwarenessRepository awarenessRepo;
    private final MeterRegistry meterRegistry;
    private final Counter wsSyncStep1Counter;
    private final Counter wsSyncStep2Counter;
    private final Counter wsSyncUpdateCounter;
    private final Counter wsAwarenessCounter;

    // docId -> set of active WebSocketSessions
    private final ConcurrentHashMap<String, CopyOnWriteArraySet<WebSocketSession>>
            docSessions = new ConcurrentHashMap<>();

    // sessionId -> docId
    private final ConcurrentHashMap<String, String> sessionDocMap = new ConcurrentHashMap<>();

    // sessionId -> clientId (last known)
    private final ConcurrentHashMap<String, Long> sessionClientIdMap = new ConcurrentHashMap<>();

    // sessionId -> userId
    private final ConcurrentHashMap<String, UUID> sessionUserMap = new ConcurrentHashMap<>();

    // sessionId -> 最后已推送的 DB id（update）
    private final ConcurrentHashMap<String, Long> sessionLastUpdateId = new ConcurrentHashMap<>();
    // sessionId -> 最后已推送的 DB id（awareness event）
    private final ConcurrentHashMap<String, Long> sessionLastAwarenessEventId = new ConcurrentHashMap<>();
    // Awareness 限流（基于内存）
    private final ConcurrentHashMap<String, Long> sessionLastAwarenessTime = new ConcurrentHashMap<>();
    // Awareness 去重（基于 payload hash）
    private final ConcurrentHashMap<String, Integer> sessionLastAwarenessHash = new ConcurrentHashMap<>();

    /** Awareness rate-limit minimum interval in milliseconds. */
    private static final long AWARENESS_RATE_LIMIT_MS = 100;

    /** Maximum awareness payload size in bytes. */
    private static final int AWARENESS_MAX_PAYLOAD_BYTES = 4096; // 4KB

    /** Maximum binary message size (10MB) to prevent OOM attacks. */
    private static final int MAX_BINARY_MESSAGE_BYTES = 10 * 1024 * 1024;

    public YjsCollabHandler(YjsDocRepository docRepo, YjsUpdateRepository updateRepo,
                             YjsAwarenessRepository awarenessRepo,
                             MeterRegistry meterRegistry) {
        this.docRepo = docRepo;
        this.updateRepo = updateRepo;
        this.awarenessRepo = awarenessRepo;
        this.meterRegistry = meterRegistry;
        // All four counters share one meter name and differ only by the type tag; each known frame
        // kind is counted once before its handler runs.
        this.wsSyncStep1Counter = meterRegistry.counter(
                "layers_collab_ws_messages_total", "type", "sync_step1");
        this.wsSyncStep2Counter = meterRegistry.counter(
                "layers_collab_ws_messages_total", "type", "sync_step2");
        this.wsSyncUpdateCounter = meterRegistry.counter(
                "layers_collab_ws_messages_total", "type", "sync_update");
        this.wsAwarenessCounter = meterRegistry.counter(
                "layers_collab_ws_messages_total", "type", "awareness");
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // The handshake must have stored both attributes. A missing user, or a missing or blank
        // document id, closes the connection before any map entry exists, and closeReasonCode
        // later turns the "Auth failed" reason into auth_failed.
        UUID userId = (UUID) session.getAttributes().get("collab.userId");
        String docId = (String) session.getAttributes().get("collab.docId");
        if (userId == null || docId == null || docId.isBlank()) {
            session.close(CloseStatus.POLICY_VIOLATION.withReason("Auth failed"));
            return;
        }

        // Registration happens before the database calls below, so other sessions' broadcasts can
        // reach this session at once. The poller still skips it until its update watermark is set,
        // because a null watermark means not yet registered.
        sessionDocMap.put(session.getId(), docId);
        sessionUserMap.put(session.getId(), userId);
        docSessions.compute(docId, (k, set) -> {
            CopyOnWriteArraySet<WebSocketSession> target = set != null ? set : new CopyOnWriteArraySet<>();
            target.add(session);
            return target;
        });

        // 确保 doc 记录存在
        docRepo.createIfNotExists(docId);

        // Record the max update ID for this doc so the poller only pushes newer updates
        long maxId = updateRepo.findMaxIdByDoc(docId);
        // Starting at the current maximum means the poller pushes only rows stored later; older
        // content reaches the client through the SYNC_STEP1 reply instead. For example, maxId 57
        // makes the poller start at update 58.
        sessionLastUpdateId.put(session.getId(), maxId);

            // Send stored awareness states
            List<AwarenessEntry> awarenessEntries = awarenessRepo.loadStatesByDoc(docId);
            // Every stored awareness state of the document is replayed to the new client, one
            // awareness message per entry.
            for (AwarenessEntry entry : awarenessEntries) {
                byte[] payload = YjsProtocol.buildAwarenessSinglePayload(
                        entry.getClientId(), 1, entry.getStateJson());
                byte[] msg = YjsProtocol.encodeAwareness(payload);
                sendBinary(session, msg);
            }
            // Track max awareness event ID so poller doesn't replay on connect
            long maxAwarenessEventId = awarenessRepo.findMaxEventIdByDoc(docId);
            // Set after the replay, so the poller does not resend events up to this id, whose
            // effect the stored states already carry.
            sessionLastAwarenessEventId.put(session.getId(), maxAwarenessEventId);

            // The tag falls back to accepted_unknown when the handshake left no reason attribute.
            String handshakeReason = String.valueOf(
                    session.getAttributes().getOrDefault("collab.handshakeReason", "accepted_unknown"));
            meterRegistry.counter("layers_collab_ws_connection_total",
                    "event", "established", "reason", handshakeReason).increment();
            System.err.println("[YjsCollabHandler] Client connected: session=" + session.getId()
                + " docId=" + docId + " userId=" + userId + " maxUpdateId=" + maxId
                + " maxAwarenessEventId=" + maxAwarenessEventId
                + " reason=" + handshakeReason);
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        // A session without a document mapping was never registered, so the frame is refused and
        // the connection closed.
        String docId = sessionDocMap.get(session.getId());
        if (docId == null) {
            session.close(CloseStatus.BAD_DATA.withReason("No docId for session"));
            return;
        }

        // The payload is copied out of the buffer into a plain array that the protocol helpers
        // index from zero.
        ByteBuffer buf = message.getPayload();
        byte[] data = new byte[buf.remaining()];
        buf.get(data);

        // Empty frames are dropped silently and are not counted.
        if (data.length == 0) return;

        // Security: reject oversized messages to prevent OOM
        if (data.length > MAX_BINARY_MESSAGE_BYTES) {
            // Frames over 10 MB are logged and dropped, but the connection stays open.
            System.err.println("[YjsCollabHandler] Binary message too large: " + data.length
                    + " bytes (max=" + MAX_BINARY_MESSAGE_BYTES + "), session="
                    + session.getId() + " docId=" + docId);
            return;
        }

        // Any kind other than the four handled below is ignored without counting.
        YjsProtocol.MsgType msgType = YjsProtocol.parseMsgType(data);

        switch (msgType) {
            case SYNC_STEP1 -> {
                wsSyncStep1Counter.increment();
                handleSyncStep1(session, docId, data);
            }
            case SYNC_STEP2 -> {
                wsSyncStep2Counter.increment();
                handleSyncStep2(session, docId, data);
            }
            case SYNC_UPDATE -> {
                wsSyncUpdateCounter.increment();
                handleSyncUpdate(session, docId, data);
            }
            case AWARENESS -> {
                wsAwarenessCounter.increment();
                handleAwareness(session, docId, data);
            }
            default -> {
                // unknown msg type, ignore
            }
        }
    }

    /**
     * Answers a state request with the whole stored update log; the client's own payload is not
     * read, so every request gets the full history. An empty, never-bootstrapped document asks the
     * client to initialise it. An empty bootstrapped one gets an empty step-2 reply. Otherwise
     * updates go out in stored order, with the last one framed as step 2.
     */
    private void handleSyncStep1(WebSocketSession session, String docId, byte[] data) {
        List<YjsUpdate> updates = updateRepo.loadAllByDoc(docId);

        // 未 bootstrap 且 updates 为空时，要求客户端初始化文档
        boolean bootstrapped = docRepo.isBootstrapped(docId);
        // The JSON text frame goes before the binary reply, so the client learns it must seed the
        // document before its step 2 arrives. A send failure is only logged, and the binary reply
        // is still attempted.
        if (!bootstrapped && updates.isEmpty()) {
            // 通知客户端执行初始化
            try {
                session.sendMessage(new TextMessage(
                        "{\"shouldBootstrap\":true}"));
            } catch (IOException e) {
                System.err.println("[YjsCollabHandler] Failed to send shouldBootstrap signal: " + e.getMessage());
            }
            // Both empty cases use the same fixed two-byte payload.
            sendBinary(session, YjsProtocol.encodeSyncStep2(new byte[]{0, 0}));
        } else if (updates.isEmpty()) {
            // 空 bootstrapped 文档：发送空 update
            sendBinary(session, YjsProtocol.encodeSyncStep2(new byte[]{0, 0}));
        } else if (updates.size() == 1) {
            // 仅一条：直接 SYNC_STEP2
            sendBinary(session, YjsProtocol.encodeSyncStep2(updates.get(0).getUpdateBytes()));
        } else {
            // 多条：先发 SYNC_UPDATE x(n-1)，最后一条 SYNC_STEP2
            for (int i = 0; i < updates.size() - 1; i++) {
                // With three stored updates, indices 0 and 1 go out as SYNC_UPDATE and index 2 as
                // SYNC_STEP2, so the step-2 frame is always the last one the client receives.
                sendBinary(session, YjsProtocol.encodeSyncUpdate(updates.get(i).getUpdateBytes()));
            }
            sendBinary(session, YjsProtocol.encodeSyncStep2(updates.get(updates.size() - 1).getUpdateBytes()));
        }
    }

    /**
     * Treats a client's step-2 reply as an edit. View-only sessions are ignored, and a non-empty
     * payload is stored and relayed to peers, re-framed as SYNC_UPDATE. Unlike handleSyncUpdate,
     * it never marks the document bootstrapped.
     */
    private void handleSyncStep2(WebSocketSession session, String docId, byte[] data) {
        if (!canSessionEdit(session)) return;
        byte[] updateBytes = YjsProtocol.extractSyncPayload(data);
        if (updateBytes.length > 0) {
            // Reading the maximum id before the append lets advanceUpdateWatermark tell whether a
            // session was fully caught up when this update landed.
            long previousMaxId = updateRepo.findMaxIdByDoc(docId);
            long updateId = updateRepo.appendAndGetId(docId, updateBytes);
            advanceUpdateWatermark(session.getId(), previousMaxId, updateId);
            Set<String> deliveredSessionIds = broadcastToDocWithDelivery(
                    docId, YjsProtocol.encodeSyncUpdate(updateBytes), session.getId());
            // Only sessions that actually received the frame have their watermark advanced. A
            // failed send leaves the watermark where it was, so the poller can still deliver the
            // update from the database.
            for (String deliveredSessionId : deliveredSessionIds) {
                advanceUpdateWatermark(deliveredSessionId, previousMaxId, updateId);
            }
        }
    }

    /**
     * Stores a client edit and relays it. View-only sessions and empty payloads are ignored
     * without any reply.
     */
    private void handleSyncUpdate(WebSocketSession session, String docId, byte[] data) {
        if (!canSessionEdit(session)) return;
        byte[] updateBytes = YjsProtocol.extractSyncPayload(data);
        if (updateBytes.length == 0) return;

        // 写入 DB（Y.encodeStateAsUpdate(doc) 最小字节数为 2）
        long previousMaxId = updateRepo.findMaxIdByDoc(docId);
        long updateId = updateRepo.appendAndGetId(docId, updateBytes);
        // The sender already holds this update, so its own watermark moves past it and the poller
        // does not echo it back.
        advanceUpdateWatermark(session.getId(), previousMaxId, updateId);

        // 满足 updateBytes.length > 2 时才允许设置 bootstrapped=true
        if (updateBytes.length > 2) {
            // Only a payload longer than two bytes sets the flag; shorter ones are still stored
            // and relayed.
            docRepo.setBootstrappedIfFalse(docId);
        }

        // Peers get the client's original frame unchanged, unlike the re-framing done for step 2.
        Set<String> deliveredSessionIds = broadcastToDocWithDelivery(docId, data, session.getId());
        for (String deliveredSessionId : deliveredSessionIds) {
            advanceUpdateWatermark(deliveredSessionId, previousMaxId, updateId);
        }
    }

    /**
     * 处理 Awareness 消息 with rate limiting and payload size check.
     */
    private void handleAwareness(WebSocketSession session, String docId, byte[] data) {
        // Each check below drops the frame silently, with no reply: an empty payload, an oversized
        // one, a throttled one, or a repeat of the last accepted payload.
        byte[] payload = YjsProtocol.extractAwarenessPayload(data);
        if (payload.length == 0) return;

        // Payload size check
        if (payload.length > AWARENESS_MAX_PAYLOAD_BYTES) {
            // Payloads over 4096 bytes are dropped before any throttling state changes.
            System.err.println("[YjsCollabHandler] Awareness payload too large: " + payload.length
                    + " bytes, session=" + session.getId());
            return;
        }

        // Rate limiting (100ms minimum interval) (memory)
        long now = System.currentTimeMillis();
        // Throttling is per session. With a frame accepted at t=1000 ms, one at 1050 is dropped
        // (50 < 100) and one at 1100 passes. The time is recorded before the duplicate check, so a
        // duplicate still restarts the window.
        Long lastTime = sessionLastAwarenessTime.get(session.getId());
        if (lastTime != null && now - lastTime < AWARENESS_RATE_LIMIT_MS) {
            return;
        }
        sessionLastAwarenessTime.put(session.getId(), now);

        // Dedup check (memory)
        int payloadHash = Arrays.hashCode(payload);
        // Only the last accepted payload's hash is kept, so A, A sends one A, but A, B, A sends
        // all three. Payloads with equal hash values count as repeats.
        Integer lastHash = sessionLastAwarenessHash.get(session.getId());
        if (lastHash != null && lastHash == payloadHash) {
            return;
        }
        sessionLastAwarenessHash.put(session.getId(), payloadHash);

        // Bind the session to its own client id and persist only that client's
        // awareness state (replayed to new connections)
        try {
            YjsProtocol.AwarenessState[] states = YjsProtocol.parseAwarenessPayload(payload);
            // The session binds to the client id of the first non-removed state it ever sends;
            // putIfAbsent keeps an earlier binding if a concurrent frame set one first. States for
            // any other client id are neither stored nor deleted, although the whole frame is
            // still relayed.
            Long boundClientId = sessionClientIdMap.get(session.getId());
            if (boundClientId == null) {
                for (YjsProtocol.AwarenessState state : states) {
                    if (!state.isRemoved()) {
                        Long previous = sessionClientIdMap.putIfAbsent(session.getId(), state.clientId);
                        boundClientId = previous;
                        if (boundClientId == null) {
                            boundClientId = state.clientId;
                        }
                        break;
                    }
                }
            }
            for (YjsProtocol.AwarenessState state : states) {
                if (boundClientId == null || !boundClientId.equals(state.clientId)) {
                    continue;
                }
                // Removed states are deleted, others are upserted.
                if (state.isRemoved()) {
                    // The stored states are what afterConnectionEstablished replays to new
                    // connections.
                    awarenessRepo.deleteState(docId, state.clientId);
                } else {
                    awarenessRepo.upsertState(docId, state.clientId, state.stateJson);
                }
            }
        } catch (Exception e) {
            // Ignore parse errors
        }

        // Persist awareness event to DB (drives cross-instance polling).
        // Save payload bytes, reconstruct Yjs message at poll time.
        long awarenessEventId = awarenessRepo.appendEventAndGetId(docId, payload);
        // A parse failure only skips the state table; the event is still appended and relayed. The
        // sender's awareness watermark is set directly to the new id, not through the guarded
        // update logic, so the poller does not return the sender's own event.
        sessionLastAwarenessEventId.put(session.getId(), awarenessEventId);

        // Broadcast the original message to other sessions.
        Set<String> deliveredSessionIds = broadcastToDocWithDelivery(docId, data, session.getId());
        // Local peers that received the frame are marked as having this event, so the poller does
        // not send it again. Peers whose send failed still get it from the database.
        for (String deliveredSessionId : deliveredSessionIds) {
            sessionLastAwarenessEventId.put(deliveredSessionId, awarenessEventId);
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Every per-session entry is dropped, and the removed values supply the document and bound
        // client id used below. A session that never registered has no document, so it is only
        // logged and counted.
        String docId = sessionDocMap.remove(session.getId());
        sessionUserMap.remove(session.getId());
        sessionLastUpdateId.remove(session.getId());
        sessionLastAwarenessEventId.remove(session.getId());
        sessionLastAwarenessTime.remove(session.getId());
        sessionLastAwarenessHash.remove(session.getId());
        Long clientId = sessionClientIdMap.remove(session.getId());

        if (docId != null) {
            // Returning null from computeIfPresent deletes the mapping, so the document leaves
            // getActiveDocIds and hasActiveSessions once its last local session closes.
            docSessions.computeIfPresent(docId, (k, sessions) -> {
                sessions.remove(session);
                return sessions.isEmpty() ? null : sessions;
            });

            // Broadcast awareness remove on disconnect
            if (clientId != null) {
                // Only a session that bound a client id through awareness triggers this. Its
                // stored state is deleted, the remove message goes to every remaining local
                // session, and the payload is appended as an event so other instances' pollers
                // relay it too. A failure here is logged, and closing still completes.
                awarenessRepo.deleteState(docId, clientId);
                try {
                    byte[] removePayload = YjsProtocol.buildAwarenessRemovePayload(clientId);
                    byte[] msg = YjsProtocol.encodeAwareness(removePayload);
                    broadcastToDoc(docId, msg, null);
                    awarenessRepo.appendEvent(docId, removePayload);
                } catch (Exception e) {
                    System.err.println("[YjsCollabHandler] Failed to broadcast awareness remove: "
                            + e.getMessage());
                }
            }
        }

        System.err.println("[YjsCollabHandler] Client disconnected: session=" + session.getId()
                + " docId=" + docId + " clientId=" + clientId);
        // closeReasonCode reduces the close status to a small set of tag values.
        meterRegistry.counter("layers_collab_ws_connection_total", "event", "closed",
                "reason", closeReasonCode(status)).increment();
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        // Only logs and counts the error; no per-session state is removed here.
        System.err.println("[YjsCollabHandler] Transport error: session=" + session.getId()
                + " error=" + exception.getMessage());
        meterRegistry.counter("layers_collab_ws_connection_total", "event", "transport_error",
                "reason", "io").increment();
    }

    /**
     * 向同文档所有连接广播 binary 消息（默认排除指定 sessionId）。
     *
     * @param docId      文档 ID
     * @param binary     二进制消息
     * @param excludeSessionId 要排除的 sessionId；null 表示不需要排除
     */
    public void broadcastToDoc(String docId, byte[] binary, String excludeSessionId) {
        // Discards the delivery set, for callers that do not track watermarks, such as disconnect
        // handling and the poller's expiry cleanup.
        broadcastToDocWithDelivery(docId, binary, excludeSessionId);
    }

    /**
     * Sends one frame to each open session of the document except the excluded one, and returns
     * the ids whose send succeeded; an unknown document yields an empty set. Iterating the
     * copy-on-write set walks a snapshot, so sessions joining or leaving during the loop do not
     * disturb it.
     */
    private Set<String> broadcastToDocWithDelivery(String docId, byte[] binary, String excludeSessionId) {
        Set<String> deliveredSessionIds = new HashSet<>();
        CopyOnWriteArraySet<WebSocketSession> sessions = docSessions.get(docId);
        if (sessions == null) return deliveredSessionIds;

        for (WebSocketSession s : sessions) {
            if (!s.isOpen()) continue;
            if (excludeSessionId != null && s.getId().equals(excludeSessionId)) continue;
            if (sendBinary(s, binary)) {
                deliveredSessionIds.add(s.getId());
            }
        }
        return deliveredSessionIds;
    }

    /** 获取当前活跃的 docId 集合。 */
    public Set<String> getActiveDocIds() {
        // The view is live over the map's keys and reflects later joins and leaves, but it cannot
        // be modified.
        return Collections.unmodifiableSet(docSessions.keySet());
    }

    /** 获取/更新 session 的最后推送 DB id（供 poller 使用）。 */
    public Long getSessionLastUpdateId(String sessionId) {
        // A null result means the session has no watermark, because it is not yet registered or
        // already closed; the poller skips such sessions.
        return sessionLastUpdateId.get(sessionId);
    }

    public void setSessionLastUpdateId(String sessionId, long id) {
        // Overwrites the watermark unconditionally, unlike advanceUpdateWatermark.
        sessionLastUpdateId.put(sessionId, id);
    }

    public Long getSessionLastAwarenessEventId(String sessionId) {
        return sessionLastAwarenessEventId.get(sessionId);
    }

    public void setSessionLastAwarenessEventId(String sessionId, long id) {
        sessionLastAwarenessEventId.put(sessionId, id);
    }

    /** 获取某文档的活跃 session 集合。 */
    public Set<WebSocketSession> getSessionsForDoc(String docId) {
        CopyOnWriteArraySet<WebSocketSession> sessions = docSessions.get(docId);
        // Returns an unmodifiable view over the live set, or an empty set for a document with no
        // local sessions.
        return sessions != null ? Collections.unmodifiableSet(sessions) : Collections.emptySet();
    }

    /** 检查某文档是否有活跃 session。 */
    public boolean hasActiveSessions(String docId) {
        CopyOnWriteArraySet<WebSocketSession> sessions = docSessions.get(docId);
        return sessions != null && !sessions.isEmpty();
    }

    /**
     * Read-only 边界守卫：仅 collab.canEdit=true 的 session 可写入。
     */
    private boolean canSessionEdit(WebSocketSession session) {
        // A missing attribute counts as read-only. Rejected writes are logged and otherwise
        // dropped, with no reply to the client.
        Boolean canEdit = (Boolean) session.getAttributes().get("collab.canEdit");
        if (canEdit != null && canEdit) return true;
        System.err.println("[YjsCollabHandler] Write rejected for VIEW-only session=" + session.getId());
        return false;
    }

    private void advanceUpdateWatermark(String sessionId, long previousMaxId, long updateId) {
        // The watermark moves only if the session had already seen every update up to
        // previousMaxId; otherwise the poller must still fill the gap in id order. With
        // previousMaxId 40 and updateId 41, lastId 40 becomes 41, while lastId 38 stays 38 so the
        // poller still sends 39 and 40. Sessions without an entry are left unchanged.
        sessionLastUpdateId.computeIfPresent(sessionId,
                (k, lastId) -> lastId >= previousMaxId ? Math.max(lastId, updateId) : lastId);
    }

    private boolean sendBinary(WebSocketSession session, byte[] data) {
        try {
            // Returns false for a closed session or a logged I/O failure; no other exception is
            // caught here.
            if (!session.isOpen()) return false;
            session.sendMessage(new BinaryMessage(data));
            return true;
        } catch (IOException e) {
            System.err.println("[YjsCollabHandler] Send failed: session=" + session.getId()
                    + " dataSize=" + data.length + " error=" + e.getMessage());
            return false;
        }
    }

    private String closeReasonCode(CloseStatus status) {
        // Reason text, when present, wins over the numeric code and is matched by substring in
        // this order, so "Auth failed" yields auth_failed and any unrecognised text yields
        // with_reason. Without text, codes 1000, 1008 and 1002 get names, and any other code
        // becomes code_ plus its number, such as code_1011.
        if (status == null) return "unknown";
        String reason = status.getReason();
        if (reason != null && !reason.isBlank()) {
            String normalized = reason.toLowerCase(Locale.ROOT);
            if (normalized.contains("policy")) return "policy_violation";
            if (normalized.contains("auth")) return "auth_failed";
            if (normalized.contains("bad_data")) return "bad_data";
            return "with_reason";
        }
        Integer code = status.getCode();
        if (code == null) return "unknown";
        if (code == 1000) return "normal";
        if (code == 1008) return "policy_violation";
        if (code == 1002) return "protocol_error";
        return "code_" + code;
    }
}
