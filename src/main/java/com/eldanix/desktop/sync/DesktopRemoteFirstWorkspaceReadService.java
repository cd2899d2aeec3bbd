package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.security.UserPrincipal;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

/**
 * Reads the workspace list and workspace hierarchies from the server first on the desktop
 * profile. An empty Optional tells the caller to serve its local copy; 401/403 are passed through
 * without a body. The remote workspace list is kept briefly per server and user, and dropped when a
 * remote write changes the list.
 */
@Service
@Profile("desktop")
public class DesktopRemoteFirstWorkspaceReadService {

    private static final String LIST_ENDPOINT = "/v1/workspaces";
    private static final String HIERARCHY_ENDPOINT = "/v1/workspaces/items/hierarchy/tree/multiple/{id}";
    private static final long LIST_CACHE_TTL_MS = 15_000L;

    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final DesktopDiskMetadataMirrorService diskMetadataMirrorService;
    private final DeviceIdResolver deviceIdResolver;

    private final Map<String, CachedList> workspacesCache = new ConcurrentHashMap<>();

    private record CachedList(Object body, long fetchedAtMs) {}

    public DesktopRemoteFirstWorkspaceReadService(AuthDataService authDataService,
                                                  DesktopConnectivityStateService connectivityStateService,
                                                  RestTemplate restTemplate,
                                                  DesktopSyncEventLogger eventLogger,
                                                  DesktopDiskMetadataMirrorService diskMetadataMirrorService,
                                                  DeviceIdResolver deviceIdResolver) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.diskMetadataMirrorService = diskMetadataMirrorService;
        this.deviceIdResolver = deviceIdResolver;
    }

    /** Drops every cached workspace list, so the next list read goes to the server. */
    public void invalidateWorkspacesCache() {
        workspacesCache.clear();
    }

    public Optional<ResponseEntity<Object>> getAllUserWorkspaces(UserPrincipal currentUser) {
        Optional<AuthData> authOpt = activeAuth(currentUser);
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        if (!shouldTryRemote(serverUrl, LIST_ENDPOINT, null)) {
            return Optional.empty();
        }
        String cacheKey = serverUrl + "|" + currentUser.getId();
        CachedList cached = workspacesCache.get(cacheKey);
        if (cached != null && System.currentTimeMillis() - cached.fetchedAtMs() < LIST_CACHE_TTL_MS) {
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote-cache");
            return Optional.of(new ResponseEntity<>(cached.body(), outHeaders, HttpStatus.OK));
        }
        URI uri = URI.create(serverUrl + UriComponentsBuilder.newInstance()
                .pathSegment("v1", "workspaces").build().encode().toUriString());
        Optional<ResponseEntity<Object>> result = fetch(auth, serverUrl, uri, LIST_ENDPOINT, null);
        result.filter(r -> r.getStatusCode().is2xxSuccessful() && r.getBody() != null)
                .ifPresent(r -> workspacesCache.put(cacheKey, new CachedList(r.getBody(), System.currentTimeMillis())));
        return result;
    }

    /** The workspace hierarchy from the server; the folders and attachments in it are mirrored locally. */
    public Optional<ResponseEntity<Object>> getWorkspaceHierarchyTreeByIdMultiple(UUID workspaceId,
                                                                                  Integer depth,
                                                                                  List<String> entityTypes,
                                                                                  String deletedFilter,
                                                                                  String filterScope,
                                                                                  String parentTypeStr,
                                                                                  UserPrincipal currentUser) {
        if (workspaceId == null) {
            return Optional.empty();
        }
        Optional<AuthData> authOpt = activeAuth(currentUser);
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        if (!shouldTryRemote(serverUrl, HIERARCHY_ENDPOINT, workspaceId)) {
            return Optional.empty();
        }
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .pathSegment("v1", "workspaces", "items", "hierarchy", "tree", "multiple", workspaceId.toString());
        addQuery(builder, "depth", depth);
        if (entityTypes != null) {
            for (String entityType : entityTypes) {
                addQuery(builder, "entityTypes", entityType);
            }
        }
        addQuery(builder, "deletedFilter", deletedFilter);
        addQuery(builder, "filterScope", filterScope);
        addQuery(builder, "parentType", parentTypeStr);
        URI uri = URI.create(serverUrl + builder.build().encode().toUriString());
        Optional<ResponseEntity<Object>> result = fetch(auth, serverUrl, uri, HIERARCHY_ENDPOINT, workspaceId);
        result.filter(r -> r.getStatusCode().is2xxSuccessful() && r.getBody() != null)
                .ifPresent(r -> diskMetadataMirrorService.mirrorHierarchyTreeAsync(serverUrl, r.getBody(),
                        currentUser.getId(), deviceIdResolver.resolve(null)));
        return result;
    }

    private Optional<AuthData> activeAuth(UserPrincipal currentUser) {
        if (currentUser == null || currentUser.getId() == null) {
            return Optional.empty();
        }
        return authDataService.getActiveAuthenticatedAuthDataForUser(currentUser.getId());
    }

    private boolean shouldTryRemote(String serverUrl, String endpoint, UUID workspaceId) {
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, details(endpoint, workspaceId,
                    "reason", "connectivity_not_online", "state", connectivity.state()));
            return false;
        }
        return true;
    }

    private Optional<ResponseEntity<Object>> fetch(AuthData auth, String serverUrl, URI uri,
                                                   String endpoint, UUID workspaceId) {
        eventLogger.record("remote_read_start", serverUrl, details(endpoint, workspaceId));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            ResponseEntity<Object> response = restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<Void>(headers), Object.class);
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, details(endpoint, workspaceId,
                        "status", response.getStatusCode().value(), "fallback", "local_cache"));
                return Optional.empty();
            }
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, details(endpoint, workspaceId, "source", "remote"));
            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // Permission errors are passed through instead of serving possibly stale cached data.
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, workspaceId,
                    "status", e.getStatusCode().value(), "fallback", "none_permission_sensitive"));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, workspaceId,
                    "status", e.getStatusCode().value(), "fallback", "local_cache"));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, workspaceId,
                    "error", "resource_access", "fallback", "local_cache"));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, workspaceId,
                    "error", e.getClass().getSimpleName(), "fallback", "local_cache"));
            return Optional.empty();
        }
    }

    private static Map<String, Object> details(String endpoint, UUID workspaceId, Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        out.put("endpoint", endpoint);
        if (workspaceId != null) {
            out.put("workspaceId", workspaceId.toString());
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return out;
    }

    private static void addQuery(UriComponentsBuilder builder, String key, Object value) {
        // Null and blank values add no parameter, so the server's own default applies.
        if (value == null || (value instanceof String s && s.isBlank())) {
            return;
        }
        builder.queryParam(key, value);
    }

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
}
