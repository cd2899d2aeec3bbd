/*
 * Fetches a workspace's favorites from the server for the signed-in user, or returns empty so the
 * caller can fall back to its local cache. getFavorites takes credentials from AuthDataService and
 * asks the connectivity service for the server's state. It then calls GET
 * /v1/favorites/workspace/{id} with the bearer token and records each outcome through the sync
 * event logger. A successful body is re-wrapped with headers marking it as remote, while 401 and
 * 403 are passed back with an auth-failed state header and no fallback.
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
public class DesktopRemoteFirstFavoritesReadService {

  private final AuthDataService authDataService;
  private final DesktopConnectivityStateService connectivityStateService;
  private final RestTemplate restTemplate;
  private final DesktopSyncEventLogger eventLogger;

  public DesktopRemoteFirstFavoritesReadService(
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
   * Returns empty for a null workspace, no active auth, a skip state, a non-2xx status or null
   * body, a 404, a network error or any other exception; a present value is either the remote body
   * or an auth failure.
   */
  public Optional<ResponseEntity<Object>> getFavorites(UUID workspaceId, String parentType) {
    if (workspaceId == null) {
      return Optional.empty();
    }
    Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForCurrentUser();
    if (authOpt.isEmpty()) {
      return Optional.empty();
    }
    AuthData auth = authOpt.get();
    // Trailing slashes are stripped, so "host/" and "host" give the same connectivity lookup key
    // and base URL.
    String serverUrl = normalizeServerUrl(auth.getServerUrl());
    DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
    if (shouldSkipRemoteRead(connectivity.state())) {
      eventLogger.record("remote_read_skipped", serverUrl, details(workspaceId, parentType,
          "reason", "connectivity_not_online",
          "state", connectivity.state()));
      return Optional.empty();
    }

    eventLogger.record("remote_read_start", serverUrl, details(workspaceId, parentType,
        "endpoint", "/v1/favorites/workspace/{workspaceId}"));
    try {
      HttpHeaders headers = new HttpHeaders();
      headers.setBearerAuth(auth.getToken());
      HttpEntity<Void> request = new HttpEntity<>(headers);
      UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(serverUrl)
          .pathSegment("v1", "favorites", "workspace", workspaceId.toString());
      addQuery(builder, "parentType", parentType);
      ResponseEntity<Object> response = restTemplate.exchange(
          builder.toUriString(),
          HttpMethod.GET,
          request,
          Object.class);
      // A non-2xx status that comes back as a response rather than an exception, or a null body,
      // falls back to the local cache.
      if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
        eventLogger.record("remote_read_failed", serverUrl, details(workspaceId, parentType,
            "status", response.getStatusCode().value(),
            "fallback", "local_cache"));
        return Optional.empty();
      }
      // Upstream headers are not forwarded; the caller sees only these markers and status 200.
      HttpHeaders outHeaders = new HttpHeaders();
      outHeaders.add("X-Layers-Data-Source", "remote");
      outHeaders.add("X-Layers-Cache-Write", "background-sync");
      eventLogger.record("remote_read_completed", serverUrl, details(workspaceId, parentType,
          "source", "remote"));
      return Optional.of(new ResponseEntity<>(response.getBody(), outHeaders, HttpStatus.OK));
    } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
      HttpHeaders outHeaders = new HttpHeaders();
      outHeaders.add("X-Layers-Connectivity-State", DesktopConnectivityState.AUTH_FAILED.wireValue());
      eventLogger.record("remote_read_failed", serverUrl, details(workspaceId, parentType,
          "status", e.getStatusCode().value(),
          "fallback", "none_permission_sensitive"));
      return Optional.of(new ResponseEntity<>(null, outHeaders, e.getStatusCode()));
    } catch (HttpClientErrorException.NotFound e) {
      eventLogger.record("remote_read_failed", serverUrl, details(workspaceId, parentType,
          "status", e.getStatusCode().value(),
          "fallback", "local_cache"));
      return Optional.empty();
    } catch (ResourceAccessException e) {
      eventLogger.record("remote_read_failed", serverUrl, details(workspaceId, parentType,
          "error", "resource_access",
          "fallback", "local_cache"));
      return Optional.empty();
    } catch (Exception e) {
      // Unexpected failures log only the exception's class name before falling back.
      eventLogger.record("remote_read_failed", serverUrl, details(workspaceId, parentType,
          "error", e.getClass().getSimpleName(),
          "fallback", "local_cache"));
      return Optional.empty();
    }
  }

  private static void addQuery(UriComponentsBuilder builder, String name, String value) {
    if (value != null && !value.isBlank()) {
      builder.queryParam(name, value);
    }
  }

  /**
   * Extra arguments are read as alternating key and value, and an odd trailing element is ignored;
   * a pair whose key is "endpoint" overwrites the fixed value.
   */
  private static Map<String, Object> details(UUID workspaceId, String parentType, Object... pairs) {
    Map<String, Object> out = new HashMap<>();
    out.put("endpoint", "/v1/favorites/workspace/{workspaceId}");
    out.put("workspaceId", workspaceId.toString());
    if (parentType != null && !parentType.isBlank()) {
      out.put("parentType", parentType);
    }
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      out.put(String.valueOf(pairs[i]), pairs[i + 1]);
    }
    return out;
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

  /**
   * Only OFFLINE, API_UNREACHABLE and AUTH_FAILED skip the call; any other state, including an
   * unrecognised one, tries the server.
   */
  private static boolean shouldSkipRemoteRead(String state) {
    return DesktopConnectivityState.OFFLINE.wireValue().equals(state)
        || DesktopConnectivityState.API_UNREACHABLE.wireValue().equals(state)
        || DesktopConnectivityState.AUTH_FAILED.wireValue().equals(state);
  }
}
