/*
 * Forwards any request under /v1/ui-prefs from the local desktop app to the remote server of the
 * current user's active session, and adds that session's bearer token. proxy checks three things
 * in order before it makes any remote call: that the auth service bean exists (503 if not), that
 * an authenticated session exists (401 if not), and that the session has a server URL and token
 * (401 if not). It then builds the target URL from the server URL plus the incoming path and
 * query, and builds the outgoing headers with buildHeaders. The remote status, filtered headers
 * and body go back to the caller. Remote error statuses pass through unchanged, while other
 * failures become 502.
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

/**
 * Local desktop proxy for UI preferences endpoints:
 * /v1/ui-prefs/**
 *
 * Backend token is taken from desktop AuthData.
 */
@Profile("desktop")
@RestController
@RequestMapping("/v1/ui-prefs")
public class DesktopUiPrefsProxyController {

    private final RestTemplate restTemplate;
    /**
     * The service is looked up on each request through getIfAvailable, so the controller can still
     * be created and answer 503 while no AuthDataService bean is present.
     */
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;

    public DesktopUiPrefsProxyController(
            RestTemplate restTemplate,
            ObjectProvider<AuthDataService> authDataServiceProvider,
            LoggingService loggingService
    ) {
        this.restTemplate = restTemplate;
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
    }

    @RequestMapping({"", "/**"})
    public ResponseEntity<String> proxy(
            HttpServletRequest request,
            @RequestBody(required = false) String body
    ) {
        // Null here means no bean can be supplied yet, so the caller gets 503 rather than an
        // authentication error.
        AuthDataService authService = authDataServiceProvider.getIfAvailable();
        if (authService == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body("Desktop auth not ready");
        }

        Optional<AuthData> authOpt = authService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body("No active desktop session");
        }

        AuthData auth = authOpt.get();
        String serverUrl = auth.getServerUrl();
        String token = auth.getToken();
        // Both values are needed, one for the URL and one for the Authorization header. A blank
        // value would give a relative URL or an empty bearer token, so it is rejected with 401.
        if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body("Active session is missing token");
        }

        HttpMethod method;
        try {
            // The servlet method name is upper-cased with Locale.ROOT so locale-specific case
            // rules cannot change its letters. Any exception from the conversion is answered with
            // 405.
            method = HttpMethod.valueOf(request.getMethod().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                    .body("Unsupported method");
        }

        // Trailing slashes are stripped from the server URL before the request URI, which starts
        // with "/", is appended, so the two join with one slash. The URI keeps the full
        // /v1/ui-prefs prefix, so the remote is called on the same path.
        StringBuilder url = new StringBuilder(stripTrailingSlash(serverUrl))
                .append(request.getRequestURI());
        String query = request.getQueryString();
        // The query string is copied as it arrives, already encoded, and '?' is added only when
        // there is a non-blank query.
        if (query != null && !query.isBlank()) {
            url.append('?').append(query);
        }

        HttpEntity<String> entity = new HttpEntity<>(body, buildHeaders(request, body, token));
        try {
            // URI.create throws on illegal characters in the joined string; such failures reach
            // the generic catch below and become 502.
            ResponseEntity<String> response = restTemplate.exchange(URI.create(url.toString()), method, entity, String.class);
            return ResponseEntity.status(response.getStatusCode())
                    .headers(sanitize(response.getHeaders()))
                    .body(response.getBody());
        } catch (HttpStatusCodeException e) {
            // The remote's 4xx and 5xx answers arrive here as exceptions. They are relayed with
            // their own status, filtered headers and UTF-8 body, so the caller sees the remote
            // error rather than a proxy error.
            return ResponseEntity.status(e.getStatusCode())
                    .headers(sanitize(e.getResponseHeaders()))
                    .body(e.getResponseBodyAsString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The full exception goes to the log, but only its simple class name goes into the
            // response.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body("UI prefs proxy upstream error: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Builds a fresh header set rather than copying the request's, so only Accept, Content-Type
     * and Authorization reach the remote.
     */
    private static HttpHeaders buildHeaders(HttpServletRequest request, String body, String token) {
        HttpHeaders headers = new HttpHeaders();

        String accept = request.getHeader(HttpHeaders.ACCEPT);
        if (accept != null && !accept.isBlank()) {
            headers.set(HttpHeaders.ACCEPT, accept);
        } else {
            // If the caller sends no Accept header, JSON is requested.
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        }

        // An unparseable Content-Type falls back to JSON. When none was sent, JSON is set only for
        // a non-blank body, so calls without a body carry no Content-Type.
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

        headers.setBearerAuth(token);
        return headers;
    }

    /**
     * Trims the value, then removes every trailing slash, so "x//" becomes "x".
     */
    private static String stripTrailingSlash(String value) {
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Copies every header except the five connection and framing ones, compared
     * case-insensitively. The body is re-sent from a String, so the original length and transfer
     * framing would not describe it. A null input gives an empty set.
     */
    private static HttpHeaders sanitize(HttpHeaders input) {
        HttpHeaders output = new HttpHeaders();
        if (input == null) return output;
        input.forEach((k, v) -> {
            String lk = k.toLowerCase(Locale.ROOT);
            if (lk.equals("transfer-encoding")
                    || lk.equals("connection")
                    || lk.equals("content-encoding")
                    || lk.equals("content-length")
                    || lk.equals("keep-alive")) {
                return;
            }
            output.put(k, v);
        });
        return output;
    }
}
