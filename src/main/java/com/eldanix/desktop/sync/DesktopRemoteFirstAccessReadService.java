/*
 * Serves three access-control reads from the server before local data: the roles on an item, the
 * detailed groups of a workspace, and an item's inheritance. Each public method gets the current
 * user's auth data, normalizes its server URL, and checks the stored connectivity state for that
 * URL. If the read is not skipped, it sends an authenticated GET through RestTemplate and logs a
 * start, skip, completion or failure event. An empty Optional tells the caller to fall back to
 * local data. A 401, and a 403 with no unsynced local mutation behind it, come back as a body-less
 * response with an auth-failed connectivity header, so cached data never hides a permission error.
 * Successful role reads are also saved into the local store.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.RoleDTO;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChangeLogService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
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

/**
 * The bean exists only when the desktop Spring profile is active, so code that injects it must run
 * under that profile too.
 */
@Service
@Profile("desktop")
public class DesktopRemoteFirstAccessReadService {

    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    /**
     * Used only by hasPendingLocalChange, to decide whether a 403 may still fall back to local
     * data.
     */
    private final ChangeLogRepository changeLogRepository;
    /**
     * This field and accessManager are used only by writeRolesThroughCache, when remote roles are
     * written into the local store.
     */
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final ObjectMapper objectMapper;

    public DesktopRemoteFirstAccessReadService(
            AuthDataService authDataService,
            DesktopConnectivityStateService connectivityStateService,
            RestTemplate restTemplate,
            DesktopSyncEventLogger eventLogger,
            ChangeLogRepository changeLogRepository,
            EntityManager entityManager,
            AccessManager accessManager,
            ObjectMapper objectMapper
    ) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.changeLogRepository = changeLogRepository;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.objectMapper = objectMapper;
    }

    /**
     * Optional.empty() means "use the local cache". That covers a null id, no authenticated user,
     * a skipped read, a non-2xx status or null body, a 404, an I/O error, any other exception, and
     * a 403 while an unsynced local mutation exists. A present value is either the remote body
     * with status 200, or a null body carrying the 401/403 status.
     */
    public Optional<ResponseEntity<Object>> getRoles(UUID workspaceItemId) {
        if (workspaceItemId == null) return Optional.empty();
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) return Optional.empty();

        AuthData auth = authOpt.get();
        // Normalizing first means the connectivity lookup and every log entry use the same key. A
        // stored URL with trailing spaces and two trailing slashes loses all of them.
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // States are compared as wire strings. Any state other than the three listed, including an
        // unknown one, still makes the remote call.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "reason", "connectivity_not_online",
                    "state", connectivity.state()
            ));
            return Optional.empty();
        }
        eventLogger.record("remote_read_start", serverUrl, Map.of(
                "endpoint", "/v1/access/roles",
                "workspaceItemId", workspaceItemId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> entity = new HttpEntity<>(headers);

            // pathSegment appends after any path already in the base URL. The UUID is rendered
            // into the query string in its standard text form.
            var builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "access", "roles")
                    .queryParam("workspaceItemId", workspaceItemId);

            // The body is read as a plain Object, so it is handed on as whatever generic structure
            // the message converter produced. Under RestTemplate's default error handler, 4xx and
            // 5xx replies are thrown rather than returned, and land in the catch blocks below.
            ResponseEntity<Object> response = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, entity, Object.class);
            // This reaches a 2xx reply with no body, or any non-error status that the error
            // handler lets through. Both fall back, and the status is logged for diagnosis.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", "/v1/access/roles",
                        "workspaceItemId", workspaceItemId.toString(),
                        "status", response.getStatusCode().value(),
                        "fallback", "local_cache"
                ));
                return Optional.empty();
            }

            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "source", "remote"
            ));
            // The cache write runs on the calling thread before returning, and it catches its own
            // exceptions. A failed local save is only logged and never turns a good remote read
            // into a fallback.
            writeRolesThroughCache(serverUrl, workspaceItemId, response.getBody(), auth);
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized e) {
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            // The status is copied from the exception, so the caller sees the real 401. The header
            // tells it the connection state is auth-failed.
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.Forbidden e) {
            // Permission-sensitive: never fall through to local cache unless there is a
            // pending local mutation that has not been pushed/acknowledged yet.
            if (hasPendingLocalChange(workspaceItemId)) {
                // The distinct fallback tag separates this pending-change case in the logs from an
                // ordinary cache fallback.
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", "/v1/access/roles",
                        "workspaceItemId", workspaceItemId.toString(),
                        "status", e.getStatusCode().value(),
                        "fallback", "local_cache_pending_change"
                ));
                return Optional.empty();
            }
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "error", "resource_access",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "workspaceItemId", workspaceItemId.toString(),
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    /**
     * Follows the same flow as getRoles, keyed by workspace id, with two differences. Both 401 and
     * 403 are always returned as auth-failed responses, with no pending-change check. A successful
     * body is passed through without any cache write.
     */
    public Optional<ResponseEntity<Object>> getGroupsDetailed(UUID workspaceId) {
        if (workspaceId == null) return Optional.empty();
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) return Optional.empty();

        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        // This templated string serves only as a log label. The real URL is built from path
        // segments below, with the workspace id in place of the placeholder.
        String endpoint = "/v1/access/workspaces/{workspaceId}/groups/detailed";
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceId", workspaceId.toString(),
                    "reason", "connectivity_not_online",
                    "state", connectivity.state()
            ));
            return Optional.empty();
        }
        eventLogger.record("remote_read_start", serverUrl, Map.of(
                "endpoint", endpoint,
                "workspaceId", workspaceId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> entity = new HttpEntity<>(headers);

            var builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "access", "workspaces", workspaceId.toString(), "groups", "detailed");

            ResponseEntity<Object> response = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, entity, Object.class);
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", endpoint,
                        "workspaceId", workspaceId.toString(),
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
                    "workspaceId", workspaceId.toString(),
                    "source", "remote"
            ));
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceId", workspaceId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceId", workspaceId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceId", workspaceId.toString(),
                    "error", "resource_access",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceId", workspaceId.toString(),
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    /**
     * Mirrors getRoles, including the 403 pending-change fallback, but keyed by the item in the
     * path and with no cache write on success.
     */
    public Optional<ResponseEntity<Object>> getInheritance(UUID workspaceItemId) {
        if (workspaceItemId == null) return Optional.empty();
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) return Optional.empty();

        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        // This is a log label only. The request path is assembled from segments further down.
        String endpoint = "/v1/access/items/{itemId}/inherit";
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "reason", "connectivity_not_online",
                    "state", connectivity.state()
            ));
            return Optional.empty();
        }
        eventLogger.record("remote_read_start", serverUrl, Map.of(
                "endpoint", endpoint,
                "workspaceItemId", workspaceItemId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> entity = new HttpEntity<>(headers);

            var builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "access", "items", workspaceItemId.toString(), "inherit");

            ResponseEntity<Object> response = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, entity, Object.class);
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", endpoint,
                        "workspaceItemId", workspaceItemId.toString(),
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
                    "workspaceItemId", workspaceItemId.toString(),
                    "source", "remote"
            ));
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized e) {
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.Forbidden e) {
            // The item id doubles as the change-log entity id. A 403 falls back only while a
            // recent unsynced create, update or upsert for it exists.
            if (hasPendingLocalChange(workspaceItemId)) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", endpoint,
                        "workspaceItemId", workspaceItemId.toString(),
                        "status", e.getStatusCode().value(),
                        "fallback", "local_cache_pending_change"
                ));
                return Optional.empty();
            }
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "error", "resource_access",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", endpoint,
                    "workspaceItemId", workspaceItemId.toString(),
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    /**
     * A null URL becomes "". Otherwise surrounding whitespace is trimmed and every trailing slash
     * is removed in a loop, so "x//" becomes "x", not "x/".
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) return "";
        String out = url.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Only these three states skip the network. Putting the constants on the left keeps the check
     * null-safe: a null state returns false and the read is tried.
     */
    private static boolean shouldSkipRemoteRead(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }

    /**
     * Looks at up to five of the entity's non-local-only change-log entries, in the order the
     * repository returns them. It returns true if any entry is unsynced and counts as a local
     * mutation. For example, [synced UPDATE, unsynced DELETE] gives false and [unsynced CREATE]
     * gives true. An unsynced mutation past the fifth entry is not seen. A repository failure
     * gives false, which selects the strict auth-failed response rather than the cache.
     */
    private boolean hasPendingLocalChange(UUID entityId) {
        try {
            return changeLogRepository.findByEntityIdAndLocalOnlyFalseOrderBySeqDesc(entityId, PageRequest.of(0, 5))
                    .stream()
                    .anyMatch(entry -> !entry.isSynced() && isLocalMutation(entry));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Converts the remote body to RoleDTO objects and saves them locally. A null or empty list
     * writes nothing, so an empty server answer does not clear local roles. Any failure, including
     * a body that does not match RoleDTO, is logged as cache_write_failed and swallowed.
     */
    private void writeRolesThroughCache(String serverUrl, UUID workspaceItemId, Object body, AuthData auth) {
        if (workspaceItemId == null || body == null) return;
        try {
            List<RoleDTO> roles = objectMapper.convertValue(body, new TypeReference<List<RoleDTO>>() {
            });
            if (roles == null || roles.isEmpty()) return;

            // A missing or malformed user id in the auth data falls back to a fixed id instead of
            // aborting the write.
            UUID userId = activeUserId(auth);
            UUID deviceId = bootstrapDeviceId();

            // The save and the inheritance notifications both run inside
            // ChangeLogService.withLocalOnly, so they share whatever change-logging mode it
            // applies.
            ChangeLogService.withLocalOnly(() -> {
                entityManager.saveOrUpdateRoles(roles, userId, deviceId);
                // Roles can name items other than the requested one. distinct() notifies each item
                // once: three roles over two items give two calls to onInheritFlagsChanged. Roles
                // with a null item id are dropped here.
                roles.stream()
                        .map(RoleDTO::getWorkspaceItemId)
                        .filter(Objects::nonNull)
                        .distinct()
                        .forEach(accessManager::onInheritFlagsChanged);
            });

            // The count logged is the number of converted roles written, not the size of the raw
            // body.
            eventLogger.record("remote_read_cache_write", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "entity", "ROLE",
                    "workspaceItemId", workspaceItemId.toString(),
                    "roles", roles.size()
            ));
        } catch (Exception e) {
            eventLogger.record("remote_read_cache_write_failed", serverUrl, Map.of(
                    "endpoint", "/v1/access/roles",
                    "entity", "ROLE",
                    "workspaceItemId", workspaceItemId.toString(),
                    "error", e.getClass().getSimpleName()
            ));
        }
    }

    /**
     * Parses the auth data's user id. A null auth, a null or blank id, or a string that is not a
     * UUID all return the same fixed constant UUID.
     */
    private static UUID activeUserId(AuthData auth) {
        try {
            if (auth != null && auth.getUserId() != null && !auth.getUserId().isBlank()) {
                return UUID.fromString(auth.getUserId());
            }
        } catch (Exception ignored) {
            // Keep the desktop bootstrap fallback below.
        }
        return UUID.fromString("00000000-0000-0000-0000-000000000002");
    }

    /**
     * Returns the same constant UUID on every call. All cache writes from this class are therefore
     * attributed to one device id.
     */
    private static UUID bootstrapDeviceId() {
        return UUID.fromString("00000000-0000-0000-0000-000000000001");
    }

    /**
     * The operation name is matched case-insensitively, so "upsert" counts. A null operation also
     * counts as a mutation, while any other value, such as DELETE, does not.
     */
    private static boolean isLocalMutation(ChangeLogEntry entry) {
        String operation = entry.getOperation();
        return operation == null
                || "CREATE".equalsIgnoreCase(operation)
                || "UPDATE".equalsIgnoreCase(operation)
                || "UPSERT".equalsIgnoreCase(operation);
    }
}
