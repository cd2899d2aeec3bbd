/*
 * Sends a workspace leave request to the remote server first and tells the caller, through its
 * Optional result, whether to relay that response or fall back to local handling. leaveWorkspace
 * checks the workspace id, the active auth data and the connectivity state, then POSTs to the
 * leave endpoint with a bearer token and an optional deviceId query parameter. Successful
 * responses are relayed with a data-source header, client errors are relayed as they came, and
 * network or other failures are logged and turned into empty. Unlike the restore flow, nothing
 * local is updated here.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
public class DesktopRemoteFirstWorkspaceLeaveService {
    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;

    public DesktopRemoteFirstWorkspaceLeaveService(
            AuthDataService authDataService,
            DesktopConnectivityStateService connectivityStateService,
            RestTemplate restTemplate,
            DesktopSyncEventLogger eventLogger
    ) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
    }

    /**
     * A null workspaceId or missing auth returns empty without logging; deviceId may be null or
     * blank.
     */
    public Optional<ResponseEntity<Object>> leaveWorkspace(UUID workspaceId, String deviceId) {
        if (workspaceId == null) {
            return Optional.empty();
        }
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Offline, API-unreachable and auth-failed states skip the network call; any other state,
        // including null, proceeds.
        if (shouldSkipRemote(connectivity.state())) {
            eventLogger.record("remote_leave_skipped", serverUrl,
                    details(workspaceId, "reason", "connectivity_not_online", "state", connectivity.state()));
            return Optional.empty();
        }
        eventLogger.record("remote_leave_start", serverUrl, details(workspaceId));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "workspaces", workspaceId.toString(), "leave");
            // A blank deviceId is left out entirely rather than sent as an empty parameter.
            if (deviceId != null && !deviceId.isBlank()) {
                builder.queryParam("deviceId", deviceId);
            }
            ResponseEntity<Object> response = restTemplate.exchange(
                    builder.toUriString(),
                    HttpMethod.POST,
                    request,
                    Object.class
            );
            // Logs the real status even if the template returned a non-2xx response without
            // throwing; that response is still relayed.
            eventLogger.record("remote_leave_completed", serverUrl,
                    details(workspaceId, "status", response.getStatusCode().value()));
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, response.getStatusCode()));
        } catch (HttpClientErrorException e) {
            eventLogger.record("remote_leave_failed", serverUrl,
                    details(workspaceId, "status", e.getStatusCode().value(), "fallback", "relay_remote"));
            return Optional.of(new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode()));
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_leave_failed", serverUrl,
                    details(workspaceId, "error", "resource_access", "fallback", "local"));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_leave_failed", serverUrl,
                    details(workspaceId, "error", e.getClass().getSimpleName(), "fallback", "local"));
            return Optional.empty();
        }
    }

    /**
     * Builds the event details with the fixed leave endpoint and workspaceId, then adds pairs as
     * key, value; an odd trailing element is ignored and a repeated key replaces the earlier
     * value.
     */
    private static Map<String, Object> details(UUID workspaceId, Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        out.put("endpoint", "/v1/workspaces/{workspaceId}/leave");
        out.put("workspaceId", workspaceId.toString());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return out;
    }

    /**
     * Null gives an empty string; otherwise trims and removes every trailing slash, so "srv//"
     * becomes "srv".
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) return "";
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    private static boolean shouldSkipRemote(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }
}
