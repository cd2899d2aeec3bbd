/*
 * Answers a desktop page read from the server when it can, and otherwise returns an empty
 * Optional, which its events record as a fallback to local_cache. getPage first checks several
 * gates in order: the current user's active authenticated auth data, any unsynced or recent local
 * change for the page, and the connectivity state for the server URL. Only then does it issue a
 * bearer-authenticated GET, logging each outcome through the event logger. A fetched page is
 * compared with the local mirror; if the local one is preferred the result is empty, otherwise the
 * page is saved locally through LocalSyncService and returned. A 401 or 403 is passed back as an
 * auth-failed response, except a 403 on a page with a recent local change.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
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

/**
 * Registered as a Spring bean only when the desktop profile is active.
 */
@Service
@Profile("desktop")
public class DesktopRemoteFirstPageReadService {
    private final AuthDataService authDataService;
    private final DesktopConnectivityStateService connectivityStateService;
    private final RestTemplate restTemplate;
    private final DesktopSyncEventLogger eventLogger;
    private final ChangeLogRepository changeLogRepository;
    /**
     * Used to detect recent local edits, to decide whether the local page mirror should win over
     * the remote body, and to store the remote page.
     */
    private final LocalSyncService localSyncService;
    /**
     * Converts the untyped response body, which arrives as Object, into a String-keyed map for the
     * mirror comparison and the cache write.
     */
    private final ObjectMapper objectMapper;

    public DesktopRemoteFirstPageReadService(AuthDataService authDataService,
                                             DesktopConnectivityStateService connectivityStateService,
                                             RestTemplate restTemplate,
                                             DesktopSyncEventLogger eventLogger,
                                             ChangeLogRepository changeLogRepository,
                                             LocalSyncService localSyncService,
                                             ObjectMapper objectMapper) {
        this.authDataService = authDataService;
        this.connectivityStateService = connectivityStateService;
        this.restTemplate = restTemplate;
        this.eventLogger = eventLogger;
        this.changeLogRepository = changeLogRepository;
        this.localSyncService = localSyncService;
        this.objectMapper = objectMapper;
    }


    /**
     * Returns empty in every case where remote data is not used: no id, no active auth, a pending
     * local change, a blocking connectivity state, a non-2xx or empty response, a 404, a network
     * or other error, or a preferred local page. A present value is either a 200 with the remote
     * body or a bodiless 401/403 carrying the auth-failed connectivity header.
     */
    public Optional<ResponseEntity<Object>> getPage(UUID pageId,
                                                    String pin,
                                                    String otp) {
        if (pageId == null) {
            return Optional.empty();
        }

        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return Optional.empty();
        }

        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());

        // This runs before the connectivity check, so a page with unsynced or recent local edits
        // is not fetched even when online, and the remote copy cannot overwrite that local work.
        if (hasPendingLocalChange(pageId)) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "reason", "pending_local_change",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }

        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Only the offline, API-unreachable and auth-failed states block the read; any other state
        // value lets the request go ahead.
        if (shouldSkipRemoteRead(connectivity.state())) {
            eventLogger.record("remote_read_skipped", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "reason", "connectivity_not_online",
                    "state", connectivity.state()
            ));
            return Optional.empty();
        }

        eventLogger.record("remote_read_start", serverUrl, Map.of(
                "endpoint", "/v1/pages/{pageId}",
                "pageId", pageId.toString()
        ));

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);

            var builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "pages", pageId.toString());
            addQuery(builder, "pin", pin);
            addQuery(builder, "otp", otp);

            ResponseEntity<Object> response = restTemplate.exchange(
                    builder.toUriString(),
                    HttpMethod.GET,
                    request,
                    Object.class
            );

            // This is reached only for statuses the RestTemplate returned without throwing; a 2xx
            // with a null body is also treated as a miss.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                eventLogger.record("remote_read_failed", serverUrl, Map.of(
                        "endpoint", "/v1/pages/{pageId}",
                        "pageId", pageId.toString(),
                        "status", response.getStatusCode().value(),
                        "fallback", "local_cache"
                ));
                return Optional.empty();
            }

            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Data-Source", "remote");
            outHeaders.add("X-Layers-Cache-Write", "background-sync");

            eventLogger.record("remote_read_completed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "source", "remote"
            ));

            // If the local mirror is preferred, the fetched body is discarded and nothing is
            // cached; the reason string only ends up in the fallback event.
            if (shouldServeLocalMirror(serverUrl, pageId, response.getBody(), "local_page_is_newer")) {
                return Optional.empty();
            }

            // Failures inside the cache write are logged there and never stop the remote body from
            // being returned.
            writeThroughCache(serverUrl, pageId, response.getBody(), auth);

            return Optional.of(new ResponseEntity<>(
                    response.getBody(),
                    outHeaders,
                    HttpStatus.OK
            ));
        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // A 403 on a page with a recent local change falls back to the local copy. A 401, or a
            // 403 without such a change, is returned to the caller with the server's status and
            // the auth-failed state header.
            if (e.getStatusCode() == HttpStatus.FORBIDDEN && localSyncService.hasRecentLocalDomainChange(pageId)) {
                eventLogger.record("remote_read_fallback", serverUrl, Map.of(
                        "endpoint", "/v1/pages/{pageId}",
                        "pageId", pageId.toString(),
                        "status", e.getStatusCode().value(),
                        "fallback", "local_cache",
                        "reason", "recent_local_change"
                ));
                return Optional.empty();
            }
            HttpHeaders outHeaders = new HttpHeaders();
            outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "none_permission_sensitive"
            ));
            return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
        } catch (HttpClientErrorException.NotFound e) {
            // Unlike 401/403, a 404 produces no response, only an empty result.
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "status", e.getStatusCode().value(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (ResourceAccessException e) {
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "error", "resource_access",
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        } catch (Exception e) {
            // This catches every other failure and logs only the exception's simple class name.
            // That includes 4xx statuses other than 401, 403 and 404, thrown 5xx errors, and
            // errors from the mirror check.
            eventLogger.record("remote_read_failed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "pageId", pageId.toString(),
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_cache"
            ));
            return Optional.empty();
        }
    }


    /**
     * Converts the body to a map and asks LocalSyncService whether the local mirror should win. An
     * empty map or any exception during conversion or the check counts as using the remote copy. A
     * fallback event is logged only when the result is true.
     */
    private boolean shouldServeLocalMirror(String serverUrl, UUID pageId, Object body, String reason) {
        try {
            Map<String, Object> item = objectMapper.convertValue(body, new TypeReference<Map<String, Object>>() {
            });
            if (item == null || item.isEmpty()) {
                return false;
            }
            boolean preferLocal = localSyncService.shouldPreferLocalPageMirror(pageId, item);
            if (preferLocal) {
                eventLogger.record("remote_read_fallback", serverUrl, Map.of(
                        "endpoint", "/v1/pages/{pageId}",
                        "entity", "PAGE",
                        "pageId", pageId.toString(),
                        "fallback", "local_cache",
                        "reason", reason
                ));
            }
            return preferLocal;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Adds the parameter only when it has non-whitespace content, so a null or blank pin or otp
     * never appears in the URL.
     */
    private static void addQuery(org.springframework.web.util.UriComponentsBuilder builder, String key, String value) {
        if (value != null && !value.isBlank()) {
            builder.queryParam(key, value);
        }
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

    /**
     * True if the change log holds an unsynced entry for this id that is not local-only, or
     * LocalSyncService reports a recent local change. Any exception is swallowed and reported as
     * no pending change, so a failing lookup lets the remote read proceed.
     */
    private boolean hasPendingLocalChange(UUID pageId) {
        try {
            return changeLogRepository.existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(pageId)
                    || localSyncService.hasRecentLocalDomainChange(pageId);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The save is guarded by its own prefer-local check, separate from the one in getPage.
     * Conversion and save errors are logged as remote_read_cache_write_failed and not rethrown.
     */
    private void writeThroughCache(String serverUrl, UUID pageId, Object body, AuthData auth) {
        if (pageId == null || body == null) {
            return;
        }
        try {
            Map<String, Object> item = objectMapper.convertValue(body, new TypeReference<Map<String, Object>>() {
            });
            if (item == null || item.isEmpty()) {
                return;
            }
            if (localSyncService.shouldPreferLocalPageMirror(pageId, item)) {
                eventLogger.record("remote_read_cache_write_skipped", serverUrl, Map.of(
                        "endpoint", "/v1/pages/{pageId}",
                        "entity", "PAGE",
                        "pageId", pageId.toString(),
                        "reason", "local_page_is_newer"
                ));
                return;
            }
            // The stored item's id and type are forced to the requested page id and PAGE,
            // overriding whatever the remote body carried under those keys.
            item.put("id", pageId.toString());
            item.put("type", "PAGE");
            // The save is attributed to the auth's user id, or its fixed fallback, and to a fixed
            // device id.
            localSyncService.saveOrUpdateItem(item, activeUserId(auth), bootstrapDeviceId());
            eventLogger.record("remote_read_cache_write", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "entity", "PAGE",
                    "pageId", pageId.toString()
            ));
        } catch (Exception e) {
            eventLogger.record("remote_read_cache_write_failed", serverUrl, Map.of(
                    "endpoint", "/v1/pages/{pageId}",
                    "entity", "PAGE",
                    "pageId", pageId.toString(),
                    "error", e.getClass().getSimpleName()
            ));
        }
    }

    // Falls back to a fixed user id when the auth data has no parsable user id.
    private static UUID activeUserId(AuthData auth) {
        // A malformed user id string also reaches the fallback, because the exception from
        // UUID.fromString is swallowed.
        try {
            if (auth != null && auth.getUserId() != null && !auth.getUserId().isBlank()) {
                return UUID.fromString(auth.getUserId());
            }
        } catch (Exception ignored) {
        }
        return UUID.fromString("00000000-0000-0000-0000-000000000002");
    }

    /**
     * Returns the same UUID on every call; it serves as the device id for every cache write made
     * in this class.
     */
    private static UUID bootstrapDeviceId() {
        return UUID.fromString("00000000-0000-0000-0000-000000000001");
    }
}
