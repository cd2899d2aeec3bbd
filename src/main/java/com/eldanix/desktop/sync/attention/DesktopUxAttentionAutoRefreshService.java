/*
 * Polls each authenticated server's Attention snapshot on a fixed delay and publishes an
 * attention_changed event to that server's stream whenever a compact signature of the snapshot
 * differs from the last one seen. The feature flag and the client bean are checked on every tick,
 * and signatures are remembered per server URL in a concurrent map.
 */
package com.eldanix.desktop.sync.attention;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.sync.DesktopUxNowFlags;
import com.eldanix.desktop.sync.DesktopUxStreamService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Auto-refresh trigger for "Attention" (Now).
 *
 * <p>Implemented as a lightweight poller that calls the snapshot endpoint
 * and publishes an {@code attention_changed} event to the renderer when the snapshot signature changes.</p>
 */
@Slf4j
@Service
@Profile("desktop")
public class DesktopUxAttentionAutoRefreshService {

    private final AuthDataService authDataService;
    private final DesktopUxNowFlags flags;
    private final ObjectProvider<DesktopServerAttentionSnapshotClient> clientProvider;
    private final DesktopUxStreamService stream;

    /**
     * Last signature per server URL; entries are never removed, and a server without an entry
     * always publishes on its first poll.
     */
    private final ConcurrentHashMap<String, String> lastSigByServer = new ConcurrentHashMap<>();

    public DesktopUxAttentionAutoRefreshService(AuthDataService authDataService,
                                                DesktopUxNowFlags flags,
                                                ObjectProvider<DesktopServerAttentionSnapshotClient> clientProvider,
                                                DesktopUxStreamService stream) {
        this.authDataService = authDataService;
        this.flags = flags;
        this.clientProvider = clientProvider;
        this.stream = stream;
    }

    /**
     * Poll interval is configurable. Defaults to ~8.5s.
     */
    @Scheduled(fixedDelayString = "${layers.desktop.ux.now.attentionRefresh.pollMs:8500}")
    public void tick() {
        // Checked on every tick, so changing the flag takes effect without a restart.
        if (!flags.useServerAttentionSnapshot()) return;

        DesktopServerAttentionSnapshotClient client = clientProvider.getIfAvailable();
        if (client == null) return;

        authDataService.getAllAuthData().forEach(auth -> {
            // Accounts without a token or a server URL are skipped rather than polled.
            if (auth == null || !auth.isAuthenticated() || auth.getToken() == null || auth.getToken().isBlank()) return;
            String serverUrl = auth.getServerUrl();
            if (serverUrl == null || serverUrl.isBlank()) return;

            // Exceptions are caught per server, so one unreachable server does not stop polling of
            // the others.
            try {
                // Fetch minimal payload (we only need a signature + counts).
                var snap = client.fetch(serverUrl, null, null, 1);
                String sig = signature(snap);

                // put returns the previous value in one step; the new signature is stored whether
                // or not it matches.
                String prev = lastSigByServer.put(serverUrl, sig);
                if (prev != null && prev.equals(sig)) {
                    return;
                }

                // Some values may be null, so a null-tolerant map is used.
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("at", Instant.now().toString());
                payload.put("serverUrl", serverUrl);
                payload.put("signature", sig);
                payload.put("cursorNext", snap == null ? null : snap.cursorNext());
                payload.put("needAttentionCount", snap == null || snap.pulse() == null ? null : snap.pulse().needAttentionCount());
                // List counts fall back to 0 when a list is missing, unlike needAttentionCount,
                // which stays null.
                payload.put("inboxActionCount", snap == null || snap.inboxAction() == null ? 0 : snap.inboxAction().size());
                payload.put("inboxInfoCount", snap == null || snap.inboxInfo() == null ? 0 : snap.inboxInfo().size());
                stream.publishForServer(serverUrl, "attention_changed", payload);
            } catch (Exception e) {
                // best-effort
                log.debug("[ux-stream] attention poll failed for {}: {}", serverUrl, e.toString());
            }
        });
    }

    /**
     * Joins cursorNext, the createdAt of the first action item and of the first info item, and
     * needAttentionCount with "|". Example: cursor "c7", empty lists and a count of 3 give
     * "c7|null|null|3"; a new top item or a different count changes the string. A null snapshot
     * gives "null".
     */
    private static String signature(DesktopServerAttentionSnapshotDTO snap) {
        if (snap == null) return "null";

        // Use top items' createdAt as a cheap signature. If lists are empty, still change when totals differ.
        String actionHead = null;
        if (snap.inboxAction() != null && !snap.inboxAction().isEmpty()) {
            actionHead = snap.inboxAction().get(0).createdAt() == null ? null : snap.inboxAction().get(0).createdAt().toString();
        }
        String infoHead = null;
        if (snap.inboxInfo() != null && !snap.inboxInfo().isEmpty()) {
            infoHead = snap.inboxInfo().get(0).createdAt() == null ? null : snap.inboxInfo().get(0).createdAt().toString();
        }
        long need = 0L;
        if (snap.pulse() != null) {
            need = snap.pulse().needAttentionCount();
        }

        return snap.cursorNext() + "|" + actionHead + "|" + infoHead + "|" + need;
    }
}
