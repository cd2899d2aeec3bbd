/*
 * Serves item-tree and breadcrumb reads by asking the user's server before any local copy; getTree
 * and getPath build the path and query, and read does the shared work. read finds the user's
 * active auth data, skips the call when that server's connectivity is offline, unreachable or
 * auth-failed, sends a bearer GET, and converts the JSON body to the wanted type. For trees it
 * also passes the raw body to the disk mirror service. Each outcome is recorded with eventLogger
 * as an event name plus a details map. An empty Optional means the caller should use local data; a
 * present one is either a 200 with the remote body or a bodiless 401/403.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.payload.response.BreadcrumbsResponse;
import com.eldanix.payload.response.ItemTreeEnvelopeResponse;
import com.eldanix.security.UserPrincipal;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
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

/**
 * Reads item trees and breadcrumbs from the server first on the desktop profile. An empty Optional
 * tells the caller to serve its local copy; 401/403 are passed through without a body.
 */
@Service
@Profile("desktop")
public class DesktopRemoteFirstItemTreeReadService {

    /**
     * These strings are used only as the endpoint label in event details; request paths are built
     * with pathSegment.
     */
    private static final String TREE_ENDPOINT = "/v1/items/tree/{rootId}";
    private static final String PATH_ENDPOINT = "/v1/items/tree/{leafId}/path";

    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final DesktopDiskMetadataMirrorService diskMetadataMirrorService;
    private final DeviceIdResolver deviceIdResolver;
    private final ObjectMapper objectMapper;

    public DesktopRemoteFirstItemTreeReadService(AuthDataService authDataService,
                                                 DesktopConnectivityStateService connectivityStateService,
                                                 RestTemplate restTemplate,
                                                 DesktopSyncEventLogger eventLogger,
                                                 DesktopDiskMetadataMirrorService diskMetadataMirrorService,
                                                 DeviceIdResolver deviceIdResolver,
                                                 ObjectMapper objectMapper) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.diskMetadataMirrorService = diskMetadataMirrorService;
        this.deviceIdResolver = deviceIdResolver;
        this.objectMapper = objectMapper;
    }

    /** Children of rootId from the server; the folders and attachments in it are mirrored locally. */
    public Optional<ResponseEntity<ItemTreeEnvelopeResponse>> getTree(UUID rootId,
                                                                      String parentType,
                                                                      List<String> entityTypes,
                                                                      String deletedFilter,
                                                                      String viewType,
                                                                      Integer limit,
                                                                      Integer offset,
                                                                      Integer depth,
                                                                      String sortBy,
                                                                      String order,
                                                                      UserPrincipal currentUser) {
        // Returns before read, where details would fail on itemId.toString() for a null id.
        if (rootId == null) {
            return Optional.empty();
        }
        // No scheme or host is set here; read prefixes the server URL after encoding the path and
        // query.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .pathSegment("v1", "items", "tree", rootId.toString());
        addQuery(builder, "parentType", parentType);
        // Each entity type becomes its own parameter, e.g. ["FOLDER","FILE"] gives
        // entityTypes=FOLDER&entityTypes=FILE.
        if (entityTypes != null) {
            for (String entityType : entityTypes) {
                addQuery(builder, "entityTypes", entityType);
            }
        }
        addQuery(builder, "deletedFilter", deletedFilter);
        addQuery(builder, "viewType", viewType);
        addQuery(builder, "limit", limit);
        addQuery(builder, "offset", offset);
        addQuery(builder, "depth", depth);
        addQuery(builder, "sortBy", sortBy);
        addQuery(builder, "order", order);
        // true makes read pass the tree body to the disk mirror.
        return read(TREE_ENDPOINT, rootId, builder, currentUser, ItemTreeEnvelopeResponse.class, true);
    }

    /** Breadcrumbs from the server; nothing is mirrored. */
    public Optional<ResponseEntity<BreadcrumbsResponse>> getPath(UUID leafId,
                                                                 String parentType,
                                                                 String deletedFilter,
                                                                 UserPrincipal currentUser) {
        if (leafId == null) {
            return Optional.empty();
        }
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .pathSegment("v1", "items", "tree", leafId.toString(), "path");
        addQuery(builder, "parentType", parentType);
        addQuery(builder, "deletedFilter", deletedFilter);
        // false because breadcrumbs are not mirrored.
        return read(PATH_ENDPOINT, leafId, builder, currentUser, BreadcrumbsResponse.class, false);
    }

    private <T> Optional<ResponseEntity<T>> read(String endpoint,
                                                 UUID itemId,
                                                 UriComponentsBuilder pathAndQuery,
                                                 UserPrincipal currentUser,
                                                 Class<T> type,
                                                 boolean mirror) {
        // Without a user id there is no auth data to look up, so the caller falls back to local
        // data.
        if (currentUser == null || currentUser.getId() == null) {
            return Optional.empty();
        }
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForUser(currentUser.getId());
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        // Trailing slashes are stripped so the URL joins cleanly with the path, and the same form
        // is used for the connectivity lookup and the event logs.
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Known-bad connectivity skips the network call entirely and logs why.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, details(endpoint, itemId,
                    "reason", "connectivity_not_online", "state", connectivity.state()));
            return Optional.empty();
        }

        eventLogger.record("remote_read_start", serverUrl, details(endpoint, itemId));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            // Encoded once here; the URI overload of exchange does not encode again.
            URI url = URI.create(serverUrl + pathAndQuery.build().encode().toUriString());

            // The body is read as plain JSON values so the same value can be converted to T and
            // also passed raw to the mirror.
            ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET, request, Object.class);
            // Covers a non-2xx status that reached here without an exception and a 2xx with no
            // body; both fall back to local data.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, details(endpoint, itemId,
                        "status", response.getStatusCode().value(), "fallback", "local_cache"));
                return Optional.empty();
            }
            // A body that does not fit the target type makes convertValue throw, and the last
            // catch turns that into a local fallback.
            T body = objectMapper.convertValue(response.getBody(), type);

            HttpHeaders outHeaders = new HttpHeaders();
            // The answer carries only these headers, not the server's, and marks the data as
            // coming from the remote server.
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, details(endpoint, itemId, "source", "remote"));
            if (mirror) {
                // Only getTree asks for this; the raw response body and the user id are what get
                // mirrored.
                diskMetadataMirrorService.mirrorHierarchyTreeAsync(serverUrl, response.getBody(),
                        currentUser.getId(), deviceIdResolver.resolve(null));
            }
            // The status is always 200, even when the server answered with another 2xx such as
            // 201.
            return Optional.of(new ResponseEntity<>(body, outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // Permission errors are passed through instead of serving possibly stale cached data.
            HttpHeaders outHeaders = new HttpHeaders();
            // The bodiless answer carries the auth-failed wire value so the client can tell a
            // permission failure apart.
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, itemId,
                    "status", e.getStatusCode().value(), "fallback", "none_permission_sensitive"));
            // The server's own 401 or 403 is kept as the status.
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, itemId,
                    "status", e.getStatusCode().value(), "fallback", "local_cache"));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, itemId,
                    "error", "resource_access", "fallback", "local_cache"));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, details(endpoint, itemId,
                    "error", e.getClass().getSimpleName(), "fallback", "local_cache"));
            return Optional.empty();
        }
    }

    /**
     * The extra arguments alternate key and value; a trailing odd element is dropped, e.g.
     * ("status", 404, "fallback") records only status.
     */
    private static Map<String, Object> details(String endpoint, UUID itemId, Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        out.put("endpoint", endpoint);
        out.put("itemId", itemId.toString());
        // The i + 1 bound stops before an unpaired last element instead of reading past the array.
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

    /**
     * A null URL gives the empty string, so the connectivity lookup and the request URL get no
     * host part.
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

    /**
     * Only these three states skip the call; any other value, including null or an unknown string,
     * still tries the server.
     */
    private static boolean shouldSkipRemoteRead(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
                || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
                || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }
}
