/*
 * Sends one JSON request to a server REST path on behalf of the desktop test controllers. forward
 * first normalizes serverUrl and looks up the stored auth token for it. It then checks the HTTP
 * method and performs the exchange with bearer authorization. HTTP status errors from the server
 * are returned as responses with the server's body and status.
 */
package com.eldanix.desktop.sync.testutils;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.sync.attention.DesktopUxHttpSupport;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Passthrough domain operations.
 *
 * <p>Forwards directly to SERVER REST endpoints using the stored auth token for {@code serverUrl}.
 *
 * <p>Profile {@code desktop} only.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUxDomainOpsService {

  private final AuthDataService authDataService;

  /**
   * Forward a JSON request to SERVER.
   */
  public ResponseEntity<String> forward(
      String serverUrl,
      String method,
      String path,
      Object body
  ) {
    String base = normalizeServerUrl(serverUrl);

    // The lookup uses the normalized base, so the token must be stored under the URL without
    // trailing slashes. If no token exists, an IllegalStateException is thrown before the method
    // is even checked.
    AuthData auth = authDataService.getAuthData(base)
        .orElseThrow(() -> new IllegalStateException("No auth token for serverUrl=" + base));

    final HttpMethod httpMethod;
    final String p;

    try {
      // The method name is trimmed and upper-cased, so " patch " becomes PATCH. If valueOf rejects
      // the name with IllegalArgumentException, a 400 JSON body is returned and the server is
      // never called.
      httpMethod = HttpMethod.valueOf(method == null ? "" : method.trim().toUpperCase());
      p = path == null ? "" : path;
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest()
          .contentType(MediaType.APPLICATION_JSON)
          .body("{\"success\":false,\"message\":\"Bad method: " + method + "\"}");
    }

    String url = base + p;

    RestTemplate rest = DesktopUxHttpSupport.restTemplate(8000);

    HttpHeaders h = new HttpHeaders();
    h.setBearerAuth(auth.getToken());
    h.setAccept(MediaType.parseMediaTypes("application/json"));
    h.setContentType(MediaType.APPLICATION_JSON);

    HttpEntity<Object> req = new HttpEntity<>(body, h);

    try {
      return rest.exchange(url, httpMethod, req, String.class);
    } catch (HttpStatusCodeException e) {
      // Pass through SERVER error body and status.
      HttpHeaders hh = new HttpHeaders();
      hh.setContentType(MediaType.APPLICATION_JSON);
      // Only HTTP status errors are relayed this way; any other exception from the exchange
      // propagates to the caller.
      String respBody = e.getResponseBodyAsString();
      if (respBody == null) respBody = "";
      return new ResponseEntity<>(respBody, hh, e.getStatusCode());
    }
  }

  private static String normalizeServerUrl(String serverUrl) {
    String s = Objects.requireNonNull(serverUrl, "serverUrl").trim();
    while (s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }
}
