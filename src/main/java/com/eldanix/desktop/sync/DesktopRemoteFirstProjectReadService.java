/*
 * Fetches projects and sprints, in normal and raw form, from the server for the desktop client. It
 * applies gates like the page read: active authenticated auth data, no unsynced change-log entry
 * for the id, and a connectivity state that allows remote reads. The four public methods differ
 * only in endpoint template, the key the id is logged under and the entity label, and all delegate
 * to getEntity. Successful bodies are returned unchanged with data-source headers and are not
 * written to any local store here. A 401 or 403 comes back as a bodiless auth-failed response, and
 * every other failure as an empty Optional.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.repository.ChangeLogRepository;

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
public class DesktopRemoteFirstProjectReadService {
    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final ChangeLogRepository changeLogRepository;

    public DesktopRemoteFirstProjectReadService(AuthDataService authDataService,
                                                DesktopConnectivityStateService connectivityStateService,
                                                RestTemplate restTemplate,
                                                DesktopSyncEventLogger eventLogger,
                                                ChangeLogRepository changeLogRepository) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.changeLogRepository = changeLogRepository;
    }


    /**
     * Each of the four public getters passes the same UUID as both the requested id and the
     * pending-change id. Sprint reads log the id under sprintId with entity label sprint.
     */
    public Optional<ResponseEntity<Object>> getProject(UUID projectId) {
        return getEntity(projectId, "/v1/project/{id}", "projectId", "project", projectId);
    }


    public Optional<ResponseEntity<Object>> getRawProject(UUID projectId) {
        return getEntity(projectId, "/v1/project/raw/{id}", "projectId", "project", projectId);
    }


    public Optional<ResponseEntity<Object>> getSprint(UUID sprintId) {
        return getEntity(sprintId, "/v1/project/sprint/{id}", "sprintId", "sprint", sprintId);
    }


    public Optional<ResponseEntity<Object>> getRawSprint(UUID sprintId) {
        return getEntity(sprintId, "/v1/project/sprint/raw/{id}", "sprintId", "sprint", sprintId);
    }

    /**
     * The endpoint string is both the URL template and the literal endpoint value in every event.
     * idKey becomes a map key, so it must differ from the fixed keys such as endpoint, reason,
     * status, error and entity, or Map.of throws on the duplicate.
     */
    private Optional<ResponseEntity<Object>> getEntity(UUID entityId,
                                                      String endpoint,
                                                      String idKey,
                                                      String entityKind,
                                                      UUID pendingChangeId) {
        if (entityId == null) {
            return Optional.empty();
        }

        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }

        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());

        // Only the change log is consulted here; there is no recent-local-change check as in the
        // page read, and a 403 is never turned into a local fallback.
        if (hasPendingLocalChange(pendingChangeId)) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "reason", "pending_local_change",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }

        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Offline, API-unreachable and auth-failed states skip the request; any other state value
        // proceeds.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "reason", "connectivity_not_online",
                    "state", connectivity.state()
            ));
            return Optional.empty();
        }

        eventLogger.record("remote_read_start", serverUrl, Map.of(
                "endpoint", endpoint,
                idKey, entityId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);

            ResponseEntity<Object> response = restTemplate.exchange(
                    targetUrl(serverUrl, endpoint, entityId),
                    HttpMethod.GET,
                    request,
                    Object.class
            );

            // A non-2xx status the template returned without throwing, or a 2xx with a null body,
            // is logged and treated as a miss.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", endpoint,
                        idKey, entityId.toString(),
                        "status", response.getStatusCode().value(),
                        "fallback", "local_cache"
                ));
                return Optional.empty();
            }

            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");

            eventLogger.record("remote_read_completed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "entity", entityKind,
                    "source", "remote"
            ));

            // The remote body is returned unchanged but with its status normalized to 200, so any
            // successful 2xx is reported to the caller as 200.
            return Optional.of(new ResponseEntity<>(
                    response.getBody(),
                    outHeaders,
                    HttpStatus.OK
            ));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // A 401 or 403 skips the local fallback entirely: the caller gets the server's status,
            // no body and the auth-failed connectivity header.
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            // A 404 yields empty, like a network error, rather than a response.
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "error", "resource_access",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            // Every other exception, including 4xx statuses besides 401, 403 and 404 and thrown
            // 5xx errors, yields empty with the exception class name logged.
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    idKey, entityId.toString(),
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    // Expands the endpoint template into path segments under the server URL.
    private static String targetUrl(String serverUrl, String endpoint, UUID entityId) {
        String path = endpoint.replace("{id}", entityId.toString()).replaceFirst("^/", "");
        return org.springframework.web.util.UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment(path.split("/"))
                .toUriString();
    }

    /**
     * Same normalization as the page service: trailing slashes are removed and null becomes the
     * empty string.
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) {
            return "";
        }
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    private static boolean shouldSkipRemoteRead(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }

    /**
     * A repository exception is swallowed and reported as no pending change, so the remote read
     * goes ahead.
     */
    private boolean hasPendingLocalChange(UUID entityId) {
        try {
            return changeLogRepository.existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(entityId);
        } catch (Exception ignored) {
            return false;
        }
    }
}
