/*
 * Builds a connectivity snapshot for one server from three sources: the monitor's cached local and
 * server reachability, a LocalSyncService fallback, and local auth data. The result is classified
 * into exactly one state with a reason code. The conditions are tested in a fixed order, so the
 * first one that fails decides the state: local network, server not checked, health check failed,
 * then auth. Every call with a non-blank URL records a connectivity_check_result event; nothing
 * here starts a probe.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopConnectivityStateService {

    private final DesktopConnectivityMonitor connectivityMonitor;
    private final LocalSyncService localSyncService;
    private final AuthDataService authDataService;
    private final DesktopSyncEventLogger eventLogger;

    public DesktopConnectivityStateService(
        DesktopConnectivityMonitor connectivityMonitor,
        LocalSyncService localSyncService,
        AuthDataService authDataService,
        DesktopSyncEventLogger eventLogger
    ) {
        this.connectivityMonitor = connectivityMonitor;
        this.localSyncService = localSyncService;
        this.authDataService = authDataService;
        this.eventLogger = eventLogger;
    }

    public DesktopConnectivityStateDTO getState(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        Instant checkedAt = connectivityMonitor.getLastCheckedAt();
        Instant serverCheckedAt = connectivityMonitor.getServerLastCheckedAt(normalized);

        // A blank URL returns UNKNOWN with localNetworkUp forced to true and logs no event. The
        // monitor lookups above already return null for it.
        if (normalized.isBlank()) {
            return dto(normalized, DesktopConnectivityState.UNKNOWN, true, null, false, checkedAt, null, "blank_server_url");
        }

        boolean localUp = connectivityMonitor.isLocalNetworkUp();
        // Receives the monitor's tri-state value and a lazily evaluated LocalSyncService lookup;
        // the result may be null, which the branch below reports as not checked yet.
        Boolean serverUp = DesktopServerReachability.resolve(
            localUp,
            connectivityMonitor.isServerReachable(normalized),
            () -> localSyncService.isNetworkAvailable(normalized)
        );
        AuthData auth = authDataService.getActiveAuthenticatedAuthData(normalized).orElse(null);
        // Requires the authenticated flag plus a non-blank token and user id; a stored entry with
        // an empty token counts as unauthenticated.
        boolean authenticated = auth != null
            && auth.isAuthenticated()
            && auth.getToken() != null
            && !auth.getToken().isBlank()
            && auth.getUserId() != null
            && !auth.getUserId().isBlank();

        DesktopConnectivityState state;
        String reason;
        // Example: local up, server reachable, but blank token gives AUTH_FAILED with reason
        // missing_or_invalid_local_auth.
        if (!localUp) {
            state = DesktopConnectivityState.OFFLINE;
            reason = "local_network_down";
        } else if (serverUp == null) {
            state = DesktopConnectivityState.UNKNOWN;
            reason = "server_not_checked_yet";
        } else if (!serverUp) {
            state = DesktopConnectivityState.API_UNREACHABLE;
            reason = "health_check_failed";
        } else if (!authenticated) {
            state = DesktopConnectivityState.AUTH_FAILED;
            reason = "missing_or_invalid_local_auth";
        } else {
            state = DesktopConnectivityState.ONLINE;
            reason = "health_check_ok";
        }

        DesktopConnectivityStateDTO out = dto(normalized, state, localUp, serverUp, authenticated, checkedAt, serverCheckedAt, reason);
        // A HashMap is used because serverReachable can be null.
        Map<String, Object> details = new HashMap<>();
        details.put("state", state.wireValue());
        details.put("localNetworkUp", localUp);
        details.put("serverReachable", serverUp);
        details.put("authenticated", authenticated);
        details.put("reason", reason);
        eventLogger.record("connectivity_check_result", normalized, details);
        return out;
    }

    private static DesktopConnectivityStateDTO dto(
        String serverUrl,
        DesktopConnectivityState state,
        boolean localNetworkUp,
        Boolean serverReachable,
        boolean authenticated,
        Instant checkedAt,
        Instant serverCheckedAt,
        String reason
    ) {
        // A null state is written as the UNKNOWN wire value.
        return new DesktopConnectivityStateDTO(
            serverUrl,
            state == null ? DesktopConnectivityState.UNKNOWN.wireValue() : state.wireValue(),
            localNetworkUp,
            serverReachable,
            authenticated,
            checkedAt,
            serverCheckedAt,
            reason
        );
    }

    /**
     * Same trimming and trailing-slash stripping as the monitor, so lookups into its maps find the
     * same keys.
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) return "";
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
