/*
 * Restores a version on the remote server before any local handling, and reports through its
 * Optional result whether a remote response should be returned or the caller should fall back to
 * local handling. restoreVersion checks the version id, the active auth data and the connectivity
 * state, then POSTs to the restore endpoint with a bearer token. After a 2xx it refreshes the
 * local copy of a PAGE through reconcileLocalMirrorAfterRestore. Client errors are relayed;
 * network and other failures become empty. Each outcome records an event built by details.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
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
public class DesktopRemoteFirstVersionRestoreService {
    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final LocalSyncService localSyncService;
    private final ObjectMapper objectMapper;

    public DesktopRemoteFirstVersionRestoreService(
            AuthDataService authDataService,
            DesktopConnectivityStateService connectivityStateService,
            RestTemplate restTemplate,
            DesktopSyncEventLogger eventLogger,
            LocalSyncService localSyncService,
            ObjectMapper objectMapper
    ) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.localSyncService = localSyncService;
        this.objectMapper = objectMapper;
    }

    /**
     * An empty result means "not handled remotely, use the local path"; a present result is
     * returned as is. entityId and entityType are used only for the page reconciliation after a
     * successful restore.
     */
    public Optional<ResponseEntity<Object>> restoreVersion(UUID versionId, UUID entityId, String entityType) {
        if (versionId == null) {
            return Optional.empty();
        }
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        // The normalized URL is both the connectivity lookup key and the base for the request, so
        // trailing slashes must not differ between the two.
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Only the offline, API-unreachable and auth-failed states skip the call; any other state,
        // including null, goes on to the network.
        if (shouldSkipRemote(connectivity.state())) {
            eventLogger.record("remote_version_restore_skipped", serverUrl,
                    details(versionId, "reason", "connectivity_not_online", "state", connectivity.state()));
            return Optional.empty();
        }
        eventLogger.record("remote_version_restore_start", serverUrl, details(versionId));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            // pathSegment adds the separators, giving serverUrl followed by
            // /v1/versions/{versionId}/restore.
            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "versions", versionId.toString(), "restore")
                    .toUriString();
            ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.POST, request, Object.class);
            // Logged as completed with the real status even when the template hands back a non-2xx
            // response instead of throwing.
            eventLogger.record("remote_version_restore_completed", serverUrl,
                    details(versionId, "status", response.getStatusCode().value()));
            // Reconciliation catches its own exceptions, so a failure there still lets the restore
            // response below be returned.
            if (response.getStatusCode().is2xxSuccessful()) {
                reconcileLocalMirrorAfterRestore(serverUrl, auth, versionId, entityId, entityType);
            }
            // Only the data-source header is set; headers from the server response are not carried
            // over.
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, response.getStatusCode()));
        } catch (HttpClientErrorException e) {
            eventLogger.record("remote_version_restore_failed", serverUrl,
                    details(versionId, "status", e.getStatusCode().value(), "fallback", "relay_remote"));
            return Optional.of(new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode()));
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_version_restore_failed", serverUrl,
                    details(versionId, "error", "resource_access", "fallback", "local"));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_version_restore_failed", serverUrl,
                    details(versionId, "error", e.getClass().getSimpleName(), "fallback", "local"));
            return Optional.empty();
        }
    }

    /**
     * After server-side restore, refresh the local mirror so the document matches the restored version
     * (server wins). Best-effort; never fails the HTTP restore response.
     */
    private void reconcileLocalMirrorAfterRestore(
            String serverUrl,
            AuthData auth,
            UUID versionId,
            UUID entityId,
            String entityType
    ) {
        // Only pages are reconciled, and the type is matched case-insensitively, so "page"
        // qualifies too.
        if (entityId == null || entityType == null || !"PAGE".equalsIgnoreCase(entityType)) {
            return;
        }
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "pages", entityId.toString())
                    .toUriString();
            ResponseEntity<Object> page = restTemplate.exchange(url, HttpMethod.GET, request, Object.class);
            if (!page.getStatusCode().is2xxSuccessful() || page.getBody() == null) {
                return;
            }
            // A body that is not a JSON object makes the conversion throw, which ends in the
            // reconcile_failed event below.
            @SuppressWarnings("unchecked")
            Map<String, Object> item = objectMapper.convertValue(page.getBody(), Map.class);
            if (item == null || item.isEmpty()) {
                return;
            }
            // The id and type come from the caller's arguments and overwrite whatever the server
            // payload held, so the local write targets the requested page.
            item.put("id", entityId.toString());
            item.put("type", "PAGE");
            localSyncService.forceAdoptItemServerWins(item);
            eventLogger.record("remote_version_restore_local_reconciled", serverUrl,
                    details(versionId, "entityId", entityId.toString(), "entityType", "PAGE"));
        } catch (Exception e) {
            eventLogger.record("remote_version_restore_local_reconcile_failed", serverUrl,
                    details(versionId, "error", e.getClass().getSimpleName()));
        }
    }

    /**
     * Builds the event details: the fixed endpoint and versionId, then pairs read as key, value.
     * Example: (id, "status", 200) gives endpoint, versionId and status=200. A trailing unpaired
     * element is dropped, and a repeated key overwrites the earlier value.
     */
    private static Map<String, Object> details(UUID versionId, Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        out.put("endpoint", "/v1/versions/{versionId}/restore");
        out.put("versionId", versionId.toString());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return out;
    }

    /**
     * Null becomes an empty string; otherwise trims and strips every trailing slash, so "
     * srv/api// " becomes "srv/api".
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
     * Compares wire values with equals on the constant side, so a null state returns false and the
     * remote call proceeds.
     */
    private static boolean shouldSkipRemote(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }
}
