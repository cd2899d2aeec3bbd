/*
 * Reads a workspace's member list from the remote server first, returning empty whenever the
 * caller should serve its local cache instead. getWorkspaceMembers checks the workspace id, the
 * active auth data and the connectivity state, then GETs the members endpoint with a bearer token.
 * A 2xx with a body is returned as 200 with source headers. A 401 or 403 is returned with no body
 * and an auth-failed connectivity header, so permission errors are not answered from the cache. A
 * 404, a non-2xx response, a missing body, a network error and any other failure all give empty.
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
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
public class DesktopRemoteFirstWorkspaceMembersReadService {
    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;

    public DesktopRemoteFirstWorkspaceMembersReadService(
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
     * A null id or missing auth returns empty without logging, which sends the caller to the local
     * cache.
     */
    public Optional<ResponseEntity<Object>> getWorkspaceMembers(UUID workspaceId) {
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
        // The same three states as the write services skip the read; a null or other state
        // proceeds.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl,
                    details(workspaceId, "reason", "connectivity_not_online", "state", connectivity.state()));
            return Optional.empty();
        }
        eventLogger.record("remote_read_start", serverUrl,
                details(workspaceId, "endpoint", "/v1/custom/workspaces/{workspaceId}/members"));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            org.springframework.http.HttpEntity<Void> request = new org.springframework.http.HttpEntity<>(headers);
            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "custom", "workspaces", workspaceId.toString(), "members")
                    .toUriString();
            ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET, request, Object.class);
            // Handles non-2xx responses the template returns without throwing, and 2xx responses
            // with no body, such as a 204.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl,
                        details(workspaceId, "status", response.getStatusCode().value(), "fallback", "local_cache"));
                return Optional.empty();
            }
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, details(workspaceId, "source", "remote"));
            // The status is always reported as 200 here, so a 201 or other 2xx from the server is
            // relayed as 200.
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl,
                    details(workspaceId, "status", e.getStatusCode().value(),
                            "fallback", "none_permission_sensitive"));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl,
                    details(workspaceId, "status", e.getStatusCode().value(), "fallback", "local_cache"));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl,
                    details(workspaceId, "error", "resource_access", "fallback", "local_cache"));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl,
                    details(workspaceId, "error", e.getClass().getSimpleName(), "fallback", "local_cache"));
            return Optional.empty();
        }
    }

    /**
     * Always sets the members endpoint and workspaceId first, then adds pairs as key, value; a
     * pair with an existing key, such as "endpoint", replaces that value, and an odd trailing
     * element is ignored.
     */
    private static Map<String, Object> details(UUID workspaceId, Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        out.put("endpoint", "/v1/custom/workspaces/{workspaceId}/members");
        out.put("workspaceId", workspaceId.toString());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return out;
    }

    /**
     * Null gives an empty string; otherwise trims and strips every trailing slash, so " srv/ "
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

    /**
     * Matching uses equals against each wire value, so a null state returns false and the read
     * proceeds.
     */
    private static boolean shouldSkipRemoteRead(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }
}
