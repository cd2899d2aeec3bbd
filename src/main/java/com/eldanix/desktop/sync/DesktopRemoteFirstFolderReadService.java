/*
 * Reads folder metadata and folder contents from the user's remote server first, and returns an
 * empty Optional whenever the caller should serve its local cache instead. Both public methods
 * follow the same path: find the user's active auth data, normalize the server URL, and check the
 * connectivity state for that URL. They skip the network when that state is one of three failure
 * states; otherwise they send a bearer-authenticated GET through the shared RestTemplate. A good
 * body is returned with headers marking it as remote and is passed to the disk mirror service; 401
 * and 403 are returned as-is, and every other failure falls back. Each step is reported to the
 * event logger under the endpoint label and folder id.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.security.UserPrincipal;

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
 * Spring creates this bean only when the "desktop" profile is active.
 */
@Service
@Profile("desktop")
public class DesktopRemoteFirstFolderReadService {

    /**
     * These templates are only labels in logged events; the real request paths are built segment
     * by segment below.
     */
    private static final String FOLDER_ENDPOINT = "/v1/folders/{folderId}";
    private static final String CONTENTS_ENDPOINT = "/v1/folders/{folderId}/contents";

    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final DesktopDiskMetadataMirrorService diskMetadataMirrorService;
    private final DeviceIdResolver deviceIdResolver;

    public DesktopRemoteFirstFolderReadService(AuthDataService authDataService,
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

    // An empty result tells the caller to fall back to the local cache.
    public Optional<ResponseEntity<Object>> getFolderById(UUID folderId, UserPrincipal currentUser) {
        // Without a folder id or a user id no remote read is possible, so the caller is sent
        // straight to the cache without any event being logged.
        if (folderId == null || currentUser == null || currentUser.getId() == null) {
            return Optional.empty();
        }
        // No active authenticated session for this user also means a silent fallback; no skip
        // event is recorded in this case.
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForUser(currentUser.getId());
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        // Normalizing first means the connectivity lookup, the log entries and the URL builder all
        // see the same form, for example " base/ " becomes "base".
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Only the three states named in shouldSkipRemoteRead prevent the call; any other state,
        // including one this class does not know, goes ahead with the remote read.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "reason", "connectivity_not_online",
                "state", connectivity.state()
            ));
            return Optional.empty();
        }

        eventLogger.record("remote_read_start", serverUrl, Map.of(
            "endpoint", FOLDER_ENDPOINT,
            "folderId", folderId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            // pathSegment adds each value as its own path segment, so the folder id lands exactly
            // between "folders" and the end of the path.
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment("v1", "folders", folderId.toString());

            ResponseEntity<Object> response = restTemplate.exchange(
                builder.toUriString(),
                HttpMethod.GET,
                request,
                Object.class
            );

            // Statuses that reach this point without an exception count as a miss when they are
            // not 2xx. A 2xx reply with no body is also a miss, because neither the caller nor the
            // mirror can use it.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", FOLDER_ENDPOINT,
                    "folderId", folderId.toString(),
                    "status", response.getStatusCode().value(),
                    "fallback", "local_cache"
                ));
                return Optional.empty();
            }

            // The response is rebuilt with only these marker headers, so the server's own headers
            // are not forwarded, and any 2xx status from the server becomes 200.
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "source", "remote"
            ));
            // Mirroring is requested only after the body has passed the checks above, so the disk
            // mirror never receives a null or non-2xx body.
            diskMetadataMirrorService.mirrorFolderMetadataAsync(serverUrl, folderId, response.getBody(), currentUser.getId(), deviceIdResolver.resolve(null));

            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // Permission errors are passed through instead of serving possibly stale cached data.
            HttpHeaders outHeaders = new HttpHeaders();
            // The auth-failed wire value tells the client why there is no data; a non-empty
            // Optional here also stops the caller from falling back to the cache.
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "status", e.getStatusCode().value(),
                "fallback", "none_permission_sensitive"
            ));
            // The status is copied from the exception, so a 401 from the server stays 401 and a
            // 403 stays 403, with no body.
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "status", e.getStatusCode().value(),
                "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "error", "resource_access",
                "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", FOLDER_ENDPOINT,
                "folderId", folderId.toString(),
                "error", e.getClass().getSimpleName(),
                "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    /**
     * Follows the same steps and outcomes as getFolderById, but targets the contents endpoint and
     * forwards the listing options as query parameters.
     */
    public Optional<ResponseEntity<Object>> getFolderContents(UUID folderId,
                                                               String filterType,
                                                               String viewType,
                                                               String deletedFilter,
                                                               String sortBy,
                                                               String order,
                                                               int page,
                                                               int limit,
                                                               String search,
                                                               String kinds,
                                                               UserPrincipal currentUser) {
        if (folderId == null || currentUser == null || currentUser.getId() == null) {
            return Optional.empty();
        }
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForUser(currentUser.getId());
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }
        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "reason", "connectivity_not_online",
                "state", connectivity.state()
            ));
            return Optional.empty();
        }

        eventLogger.record("remote_read_start", serverUrl, Map.of(
            "endpoint", CONTENTS_ENDPOINT,
            "folderId", folderId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment("v1", "folders", folderId.toString(), "contents");
            // Null or blank string options are left out of the query, so the server applies its
            // own defaults for them.
            addQuery(builder, "type", filterType);
            addQuery(builder, "viewType", viewType);
            addQuery(builder, "deletedFilter", deletedFilter);
            addQuery(builder, "sortBy", sortBy);
            addQuery(builder, "order", order);
            // page and limit are int values and are always sent, even when they are zero or
            // negative.
            addQuery(builder, "page", page);
            addQuery(builder, "limit", limit);
            addQuery(builder, "search", search);
            addQuery(builder, "kinds", kinds);

            // Passing a java.net.URI stops RestTemplate from expanding URI templates, so a search
            // value that contains braces is sent literally. encode() percent-encodes characters
            // such as spaces, so a search of "q a" goes out as "q%20a".
            ResponseEntity<Object> response = restTemplate.exchange(
                builder.build().encode().toUri(),
                HttpMethod.GET,
                request,
                Object.class
            );

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", CONTENTS_ENDPOINT,
                    "folderId", folderId.toString(),
                    "status", response.getStatusCode().value(),
                    "fallback", "local_cache"
                ));
                return Optional.empty();
            }

            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");
            eventLogger.record("remote_read_completed", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "source", "remote"
            ));
            // The raw contents body is handed over, together with the same folder, user and device
            // values that the metadata path uses.
            diskMetadataMirrorService.mirrorFolderContentsAsync(serverUrl, folderId, response.getBody(), currentUser.getId(), deviceIdResolver.resolve(null));

            return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // Permission errors are passed through instead of serving possibly stale cached data.
            HttpHeaders outHeaders = new HttpHeaders();
            // As with the single-folder read, permission failures bypass the cache and carry the
            // auth-failed state to the client.
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "status", e.getStatusCode().value(),
                "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "status", e.getStatusCode().value(),
                "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "error", "resource_access",
                "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                "endpoint", CONTENTS_ENDPOINT,
                "folderId", folderId.toString(),
                "error", e.getClass().getSimpleName(),
                "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }

    /**
     * A value of "   " counts as blank and is dropped, just as null is.
     */
    private static void addQuery(UriComponentsBuilder builder, String key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        builder.queryParam(key, value);
    }

    /**
     * Without a null or blank case to check, the int overload adds the parameter every time.
     */
    private static void addQuery(UriComponentsBuilder builder, String key, int value) {
        builder.queryParam(key, value);
    }

    /**
     * Null becomes the empty string, so callers can always use the result without a null check.
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) {
            return "";
        }
        String out = url.trim();
        // The loop strips every trailing slash, not just one, so "base///" becomes "base" and
        // later path segments do not produce a double slash.
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * The state is compared by its wire string. equals returns false for a null state, so a null
     * state lets the remote read proceed.
     */
    private static boolean shouldSkipRemoteRead(String state) {
        return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
            || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
            || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
    }
}
