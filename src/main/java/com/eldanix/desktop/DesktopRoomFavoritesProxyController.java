/*
 * Relays room favorite requests under /v1/favorites/rooms to the server of the active desktop
 * session, using RestTemplate and the session's bearer token. Each request needs an auth service,
 * a user-scoped session with a URL and a token, and a known HTTP method. The local URI and query
 * are then appended to the server URL, and the reply's status, filtered headers and body are
 * returned. Failures map to 503, 401, 405 or 502 with a short text body.
 */
package com.eldanix.desktop;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.log.LoggingService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@RestController
@Profile("desktop")
@RequestMapping("/v1/favorites")
public class DesktopRoomFavoritesProxyController {
    private final RestTemplate restTemplate;
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;

    public DesktopRoomFavoritesProxyController(
            RestTemplate restTemplate,
            ObjectProvider<AuthDataService> authDataServiceProvider,
            LoggingService loggingService) {
        this.restTemplate = restTemplate;
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
    }

    /**
     * Both /rooms itself and any deeper path match, with any HTTP method; other paths under
     * /v1/favorites are not handled here.
     */
    @RequestMapping({"/rooms", "/rooms/**"})
    public ResponseEntity<String> proxy(
            HttpServletRequest request,
            @RequestBody(required = false) String body) {
        AuthDataService authService = authDataServiceProvider.getIfAvailable();
        // ObjectProvider lets the controller exist without an AuthDataService bean; such requests
        // get 503.
        if (authService == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body("Desktop auth not ready");
        }

        Optional<AuthData> authOpt = authService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("No active desktop session");
        }

        AuthData auth = authOpt.get();
        String serverUrl = auth.getServerUrl();
        String token = auth.getToken();
        // A session lacking either a server URL or a token counts as not signed in.
        if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Active session is missing token");
        }

        HttpMethod method;
        try {
            // The method is resolved before the URL is built; an unknown name ends with 405.
            method = HttpMethod.valueOf(request.getMethod().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body("Unsupported method");
        }

        // E.g. server "base" and request "/v1/favorites/rooms/42" give
        // "base/v1/favorites/rooms/42".
        StringBuilder url = new StringBuilder(stripTrailingSlash(serverUrl))
                .append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            url.append('?').append(query);
        }

        HttpEntity<String> entity = new HttpEntity<>(body, buildHeaders(request, body, token));
        try {
            // URI.create is inside the try, so a malformed server URL is reported as 502 instead
            // of escaping.
            ResponseEntity<String> response = restTemplate.exchange(URI.create(url.toString()), method, entity, String.class);
            return ResponseEntity
                    .status(response.getStatusCode())
                    .headers(sanitize(response.getHeaders()))
                    .body(response.getBody());
        } catch (HttpStatusCodeException e) {
            // Error statuses raised as HttpStatusCodeException are relayed with their body, so the
            // client sees the server's own 4xx or 5xx.
            return ResponseEntity
                    .status(e.getStatusCode())
                    .headers(sanitize(e.getResponseHeaders()))
                    .body(e.getResponseBodyAsString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Other failures are logged and answered with 502 naming only the exception class.
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.BAD_GATEWAY)
                    .body("Room favorites proxy upstream error: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Copies only Accept and Content-Type from the caller: a blank Accept defaults to JSON, a
     * Content-Type that fails to parse becomes JSON, and a body sent without a Content-Type is
     * labelled JSON.
     */
    private static HttpHeaders buildHeaders(HttpServletRequest request, String body, String token) {
        HttpHeaders headers = new HttpHeaders();
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        if (accept != null && !accept.isBlank()) {
            headers.set(HttpHeaders.ACCEPT, accept);
        } else {
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        }

        String contentType = request.getContentType();
        if (contentType != null) {
            try {
                headers.setContentType(MediaType.parseMediaType(contentType));
            } catch (Exception ignore) {
                headers.setContentType(MediaType.APPLICATION_JSON);
            }
        } else if (body != null && !body.isBlank()) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }

        // The session token is set here, so no Authorization from the caller reaches the server.
        headers.setBearerAuth(token);
        return headers;
    }

    /**
     * Removes every trailing slash after trimming, e.g. "base//" to "base", so the appended URI
     * starts with a single slash.
     */
    private static String stripTrailingSlash(String value) {
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Leaves out connection-level and body-framing headers, since the body is re-sent as a String;
     * matching ignores case, and a null input yields empty headers.
     */
    private static HttpHeaders sanitize(HttpHeaders input) {
        HttpHeaders output = new HttpHeaders();
        if (input == null) {
            return output;
        }
        input.forEach((key, value) -> {
            String lowerKey = key.toLowerCase(Locale.ROOT);
            if (lowerKey.equals("transfer-encoding")
                    || lowerKey.equals("connection")
                    || lowerKey.equals("content-encoding")
                    || lowerKey.equals("content-length")
                    || lowerKey.equals("keep-alive")) {
                return;
            }
            output.put(key, value);
        });
        return output;
    }
}
