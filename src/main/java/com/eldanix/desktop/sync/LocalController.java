/*
 * Local desktop endpoints for triggering a sync and reporting connectivity. Manual sync is gated
 * on stored authentication for the given server. The connectivity endpoints combine the optional
 * connectivity monitor, when one exists, with a reachability fallback through the sync service,
 * and reduce both to a single state string per server. The all-servers variant builds its server
 * list from the authenticated entries held by the auth service.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;

import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/local")
@Profile("desktop")
public class LocalController {
    private final LocalSyncService localSyncService;
    private final AuthDataService authDataService;
    /**
     * Held as an ObjectProvider so the controller still starts when no monitor bean exists; every
     * use checks for null.
     */
    private final ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider;

    @Autowired
    public LocalController(LocalSyncService localSyncService,
                          AuthDataService authDataService,
                          ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider) {
        this.localSyncService = localSyncService;
        this.authDataService = authDataService;
        this.connectivityMonitorProvider = connectivityMonitorProvider;
    }

    @PostMapping("/manualSync")
    public ResponseEntity<String> manualSync(@RequestParam String serverUrl) {
        AuthData authData = authDataService.getAuthData(serverUrl).orElse(null);
        // A missing row, an unauthenticated row or a row without a token all produce the same 401
        // plain-text reply, and no sync is started.
        if (authData == null || !authData.isAuthenticated() || authData.getToken() == null) {
            return ResponseEntity.status(401).body("Not authenticated");
        }
        localSyncService.syncNow(serverUrl, SyncMode.PUSH_THEN_PULL);
        return ResponseEntity.ok("Manual sync triggered");
    }

    @GetMapping("/status")
    public ResponseEntity<String> status(@RequestParam String serverUrl) {
        // Returns plain text rather than JSON, and takes its answer only from the sync service,
        // without consulting the monitor.
        boolean network = localSyncService.isNetworkAvailable(serverUrl);
        return ResponseEntity.ok(network ? "Online" : "Offline");
    }

    /**
     * Detailed connectivity status for UI hints.
     */
    @GetMapping("/connectivity")
    public ResponseEntity<ConnectivityStatusResponse> connectivity(@RequestParam String serverUrl) {
        DesktopConnectivityMonitor monitor = connectivityMonitorProvider.getIfAvailable();

        String normalized = normalizeServerUrl(serverUrl);
        // Without a monitor, the local network is assumed up, the check time falls back to the
        // epoch and the per-server check time is null.
        boolean localUp = monitor != null ? monitor.isLocalNetworkUp() : true;
        Boolean serverUp = resolveServerReachable(monitor, normalized);
        Instant checkedAt = monitor != null ? monitor.getLastCheckedAt() : Instant.EPOCH;
        Instant serverCheckedAt = monitor != null ? monitor.getServerLastCheckedAt(normalized) : null;

        // A down local network takes precedence over the server result, and a null server result
        // becomes UNKNOWN; for example, localUp true and serverUp false gives SERVER_UNREACHABLE.
        String state;
        if (!localUp) {
            state = "NO_LOCAL_NETWORK";
        } else if (serverUp == null) {
            state = "UNKNOWN";
        } else if (Boolean.TRUE.equals(serverUp)) {
            state = "OK";
        } else {
            state = "SERVER_UNREACHABLE";
        }

        return ResponseEntity.ok(new ConnectivityStatusResponse(normalized, localUp, serverUp, state, checkedAt, serverCheckedAt));
    }

    /**
     * Connectivity status for all known authenticated servers.
     */
    @GetMapping("/connectivity/all")
    public ResponseEntity<List<ConnectivityStatusResponse>> connectivityAll() {
        DesktopConnectivityMonitor monitor = connectivityMonitorProvider.getIfAvailable();

        boolean localUp = monitor != null ? monitor.isLocalNetworkUp() : true;
        Instant checkedAt = monitor != null ? monitor.getLastCheckedAt() : Instant.EPOCH;

        List<AuthData> authRows;
        // A failure while listing auth rows is treated as no servers, giving an empty list instead
        // of an error.
        try {
            authRows = authDataService.listAllAuthDataWithoutChangingActive();
        } catch (Exception e) {
            authRows = List.of();
        }

        List<String> serverUrls = authRows.stream()
                .filter(a -> a != null && a.isAuthenticated())
                .map(AuthData::getServerUrl)
                .filter(u -> u != null && !u.isBlank())
                .map(LocalController::normalizeServerUrl)
                .distinct()
                .toList();

        List<ConnectivityStatusResponse> result = serverUrls.stream()
                .map(u -> {
                    Boolean serverUp = resolveServerReachable(monitor, u);
                    Instant serverCheckedAt = monitor != null ? monitor.getServerLastCheckedAt(u) : null;
                    String state;
                    if (!localUp) {
                        state = "NO_LOCAL_NETWORK";
                    } else if (serverUp == null) {
                        state = "UNKNOWN";
                    } else if (Boolean.TRUE.equals(serverUp)) {
                        state = "OK";
                    } else {
                        state = "SERVER_UNREACHABLE";
                    }
                    return new ConnectivityStatusResponse(u, localUp, serverUp, state, checkedAt, serverCheckedAt);
                })
                .toList();

        return ResponseEntity.ok(result);
    }

    public record ConnectivityStatusResponse(
            String serverUrl,
            boolean localNetworkUp,
            Boolean serverReachable,
            String state,
            Instant checkedAt,
            Instant serverCheckedAt
    ) {
    }

    private static String normalizeServerUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Passes true, the monitor's cached answer (or null when there is no monitor) and a deferred
     * probe through the sync service; how these are weighed is decided by
     * DesktopServerReachability.
     */
    private Boolean resolveServerReachable(DesktopConnectivityMonitor monitor, String serverUrl) {
        return DesktopServerReachability.resolve(
                true,
                monitor != null ? monitor.isServerReachable(serverUrl) : null,
                () -> localSyncService.isNetworkAvailable(serverUrl));
    }
}
