/*
 * Relays updates and awareness events written by any instance to this instance's WebSocket clients
 * by polling the database on fixed delays. Two instance-wide cursors track how far each table has
 * been read, while the per-session watermarks kept in YjsCollabHandler decide which session still
 * needs a row, so rows the handler already sent directly are skipped. A third task expires stale
 * awareness states and announces their removal both locally and through the event table.
 */
package com.eldanix.collab;

import com.eldanix.collab.model.AwarenessEntry;
import com.eldanix.collab.model.YjsUpdate;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * 跨实例消息中转 — 定时轮询 DB 增量 update / awareness，推送给本实例的 WebSocket 客户端。
 *
 * <p>只在 {@code server} profile 激活。</p>
 *
 * <h3>工作流程（updates）</h3>
 * <ol>
 *   <li>每 {@code poll-interval-ms}（默认 200ms）拉取一次新 updates</li>
 *   <li>对每条新 update，找到该 doc 在本实例的活跃 session</li>
 *   <li>检查该 session 的 {@code lastUpdateId}，只推送 DB id 更大的消息</li>
 *   <li>发送 SYNC_UPDATE 后更新 session 的 {@code lastUpdateId}</li>
 * </ol>
 *
 * <h3>工作流程（awareness）</h3>
 * <ol>
 *   <li>每 {@code poll-interval-ms} 拉取一次新 awareness events</li>
 *   <li>对每条新 event，找到该 doc 在本实例的活跃 session</li>
 *   <li>从 payload bytes 重建 Yjs awareness_update 消息</li>
 *   <li>只推送 DB id 更大的消息（避免重复）</li>
 *   <li>发送后更新 session 的 {@code lastAwarenessEventId}</li>
 * </ol>
 *
 * <p>per-session 的 lastId 避免重复推送 update/awareness。</p>
 */
@Component
@Profile("server")
public class YjsCollabPoller {

    private final YjsUpdateRepository updateRepo;
    private final YjsAwarenessRepository awarenessRepo;
    private final YjsCollabHandler collabHandler;
    private final CollabProperties props;

    /**
     * Both cursors start at 0, so the first runs after startup read each table from its lowest ids
     * in batches of the configured size. Rows for documents with no local session are passed over
     * without sending.
     */
    private final AtomicLong lastPolledUpdateId = new AtomicLong(0);
    private final AtomicLong lastPolledAwarenessEventId = new AtomicLong(0);

    public YjsCollabPoller(YjsUpdateRepository updateRepo,
                            YjsAwarenessRepository awarenessRepo,
                            YjsCollabHandler collabHandler,
                            CollabProperties props) {
        this.updateRepo = updateRepo;
        this.awarenessRepo = awarenessRepo;
        this.collabHandler = collabHandler;
        this.props = props;
    }

    /**
     * With a fixed delay, Spring starts the next run only after the previous one returns, so runs
     * of one method never overlap.
     */
    @Scheduled(fixedDelayString = "${layers.collab.poll-interval-ms:200}")
    public void pollUpdates() {
        try {
            List<YjsUpdate> updates =
                    updateRepo.loadAfterId(lastPolledUpdateId.get(), props.getPollBatchSize());
            if (updates.isEmpty()) return;

            // Rows are handled in returned order and the cursor advances per row. If an exception
            // escapes mid-batch, the next run resumes at the first unfinished row.
            for (YjsUpdate u : updates) {
                String docId = u.getDocId();
                Set<WebSocketSession> sessions = collabHandler.getSessionsForDoc(docId);
                if (sessions.isEmpty()) {
                    lastPolledUpdateId.set(Math.max(lastPolledUpdateId.get(), u.getId()));
                    continue;
                }

                byte[] msg = YjsProtocol.encodeSyncUpdate(u.getUpdateBytes());
                for (WebSocketSession s : sessions) {
                    Long sessLastId = collabHandler.getSessionLastUpdateId(s.getId());
                    // A session whose watermark is 57 receives rows 58 and up. A null watermark
                    // means the handler has not finished registering the session.
                    if (sessLastId == null || sessLastId >= u.getId()) {
                        continue; // 已推过或 session 尚未登记
                    }
                    if (s.isOpen()) {
                        try {
                            s.sendMessage(new BinaryMessage(msg));
                            // The watermark is raised only after a successful send.
                            collabHandler.setSessionLastUpdateId(s.getId(), u.getId());
                        } catch (Exception e) {
                            // 推送失败，关闭 session，使客户端重连后重新完整同步
                            try {
                                s.close(CloseStatus.SERVER_ERROR);
                            } catch (Exception ignored) {
                                // session 可能已断开
                            }
                        }
                    }
                }
                lastPolledUpdateId.set(Math.max(lastPolledUpdateId.get(), u.getId()));
            }
        } catch (Exception e) {
            System.err.println("[YjsCollabPoller] pollUpdates error: " + e.getMessage());
        }
    }

    /**
     * 定时轮询 awareness events 并推送给本实例的 WebSocket 客户端。
     */
    @Scheduled(fixedDelayString = "${layers.collab.poll-interval-ms:200}")
    public void pollAwarenessEvents() {
        try {
            List<YjsAwarenessRepository.AwarenessEvent> events =
                    awarenessRepo.loadEventsAfterId(lastPolledAwarenessEventId.get(),
                            props.getPollBatchSize());
            if (events.isEmpty()) return;

            for (YjsAwarenessRepository.AwarenessEvent e : events) {
                String docId = e.docId;
                Set<WebSocketSession> sessions = collabHandler.getSessionsForDoc(docId);
                if (sessions.isEmpty()) {
                    lastPolledAwarenessEventId.set(Math.max(lastPolledAwarenessEventId.get(), e.id));
                    continue;
                }

                // Wrap payload in Yjs awareness_update message
                byte[] msg = YjsProtocol.encodeAwareness(e.payloadBytes);

                // Works like the update loop, except that a failed send is ignored without closing
                // the session and without moving its watermark.
                for (WebSocketSession s : sessions) {
                    Long sessLastId = collabHandler.getSessionLastAwarenessEventId(s.getId());
                    if (sessLastId == null || sessLastId >= e.id) {
                        continue; // already delivered or session not yet registered
                    }
                    if (s.isOpen()) {
                        try {
                            s.sendMessage(new BinaryMessage(msg));
                            collabHandler.setSessionLastAwarenessEventId(s.getId(), e.id);
                        } catch (Exception ex) {
                            // Send failed, session may be disconnected
                        }
                    }
                }
                lastPolledAwarenessEventId.set(Math.max(lastPolledAwarenessEventId.get(), e.id));
            }
        } catch (Exception e) {
            System.err.println("[YjsCollabPoller] pollAwarenessEvents error: " + e.getMessage());
        }
    }

    /**
     * 定时清理过期 awareness 状态，并广播 remove 给客户端。
     */
    @Scheduled(fixedDelayString = "${layers.collab.awareness-cleanup-interval-ms:10000}")
    public void cleanupStaleAwareness() {
        // Runs every 10000 ms by default. deleteExpiredStates returns the rows it removed by TTL,
        // and each one triggers a remove message to the local sessions of its document plus an
        // appended event for other instances. Local watermarks are not advanced here, so
        // pollAwarenessEvents may send local sessions that event as well.
        try {
            List<AwarenessEntry> expired = awarenessRepo.deleteExpiredStates(props.getAwarenessTtlMs());
            for (AwarenessEntry entry : expired) {
                byte[] removePayload = YjsProtocol.buildAwarenessRemovePayload(entry.getClientId());
                byte[] msg = YjsProtocol.encodeAwareness(removePayload);
                collabHandler.broadcastToDoc(entry.getDocId(), msg, null);
                // Also persist remove event so other instances can pick it up.
                awarenessRepo.appendEvent(entry.getDocId(), removePayload);
            }
            if (!expired.isEmpty()) {
                System.err.println("[YjsCollabPoller] Cleaned up " + expired.size()
                        + " stale awareness entries");
            }
        } catch (Exception e) {
            System.err.println("[YjsCollabPoller] cleanupStaleAwareness error: " + e.getMessage());
        }
    }

}
