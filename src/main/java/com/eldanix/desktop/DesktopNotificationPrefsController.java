/*
 * Forwards the desktop client's notification calls to the server of the active desktop session,
 * authenticating with that session's bearer token. stream() relays a server-sent event stream byte
 * for byte through java.net.http, so events arrive as they are produced. proxy() handles every
 * other path with RestTemplate, buffering the whole reply as a String. Both append the local
 * request URI and query to the server URL unchanged, so local and server paths must match.
 */
package com.eldanix.desktop;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.log.LoggingService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@RestController
@Profile("desktop")
@RequestMapping("/v1/notifications")
public class DesktopNotificationPrefsController {

    /**
     * Shared by all requests and given only a connect timeout; neither it nor the request sets a
     * read timeout, so an idle event stream is not cut off.
     */
    private static final HttpClient STREAM_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final RestTemplate restTemplate;
    /**
     * Looked up per request through ObjectProvider, so the controller starts without an
     * AuthDataService bean and each request checks again.
     */
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;

    public DesktopNotificationPrefsController(
            RestTemplate restTemplate,
            ObjectProvider<AuthDataService> authDataServiceProvider,
            LoggingService loggingService) {
        this.restTemplate = restTemplate;
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
    }

    @GetMapping("/stream")
    public void stream(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A missing auth service and a missing session both answer 401 here, whereas proxy()
        // answers 503 for the former. A signed-in caller only gets their own session.
        AuthDataService authService = authDataServiceProvider.getIfAvailable();
        // Without a principal the lookup uses getActiveAuthenticatedAuthData, which takes no user.
        Optional<AuthData> authOpt = authService == null
                ? Optional.empty()
                : request.getUserPrincipal() != null
                ? authService.getActiveAuthenticatedAuthDataForCurrentUser()
                : authService.getActiveAuthenticatedAuthData();

        if (authOpt.isEmpty()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return;
        }

        AuthData auth = authOpt.get();
        String serverUrl = auth.getServerUrl();
        String token = auth.getToken();
        if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return;
        }

        // E.g. server "base/" and request "/v1/notifications/stream?since=5" build
        // "base/v1/notifications/stream?since=5".
        StringBuilder url = new StringBuilder(stripTrailingSlash(serverUrl))
                .append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            url.append('?').append(query);
        }

        HttpRequest req = HttpRequest.newBuilder(URI.create(url.toString()))
                .header("Authorization", "Bearer " + token)
                .header("Accept", MediaType.TEXT_EVENT_STREAM_VALUE)
                .GET()
                .build();

        HttpResponse<InputStream> upstream;
        try {
            upstream = STREAM_CLIENT.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            loggingService.logException(e);
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code higher up the thread can still see it.
            Thread.currentThread().interrupt();
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
            return;
        }

        // Try-with-resources closes the upstream body on every exit, including non-2xx returns and
        // client disconnects.
        try (InputStream in = upstream.body()) {
            int status = upstream.statusCode();
            // Non-2xx statuses pass through with no body; e.g. an upstream 401 reaches the client
            // as a bare 401.
            if (status < 200 || status >= 300) {
                response.setStatus(status);
                return;
            }

            // The headers are set and then committed by flushBuffer before any data, so the client
            // sees 200 and the event-stream type at once; X-Accel-Buffering asks a buffering
            // reverse proxy not to hold the stream.
            response.setStatus(HttpStatus.OK.value());
            response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache");
            response.setHeader("X-Accel-Buffering", "no");
            response.flushBuffer();

            OutputStream out = response.getOutputStream();
            // An SSE comment line, which event-stream clients ignore, sent so the connection is
            // confirmed before the first real event.
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            byte[] buf = new byte[8192];
            int read;
            // Each chunk is flushed as soon as it is read so events are not held in the servlet
            // buffer; the loop ends when the upstream closes.
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // Client disconnected or upstream stream failed.
        }
    }

    /**
     * Matches every other path under /v1/notifications with any HTTP method; the more specific
     * /stream GET mapping wins over this pattern.
     */
    @RequestMapping("/**")
    public ResponseEntity<String> proxy(
            HttpServletRequest request,
            @RequestBody(required = false) String body) {

        AuthDataService authService = authDataServiceProvider.getIfAvailable();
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
        if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Active session is missing token");
        }

        StringBuilder url = new StringBuilder(stripTrailingSlash(serverUrl))
                .append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            url.append('?').append(query);
        }

        HttpMethod method;
        try {
            // A method name that HttpMethod.valueOf rejects answers 405 before any upstream call.
            method = HttpMethod.valueOf(request.getMethod().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body("Unsupported method");
        }

        HttpEntity<String> entity = new HttpEntity<>(body, buildHeaders(request, body, token));
        try {
            // URI.create runs inside the try, so a server URL that doesn't form a valid URI ends
            // in the 502 branch.
            ResponseEntity<String> response = restTemplate.exchange(URI.create(url.toString()), method, entity, String.class);
            return ResponseEntity
                    .status(response.getStatusCode())
                    .headers(sanitize(response.getHeaders()))
                    .body(response.getBody());
        } catch (HttpStatusCodeException e) {
            // When RestTemplate reports an error status as HttpStatusCodeException, its status,
            // filtered headers and body are relayed, so the caller sees the server's own error.
            return ResponseEntity
                    .status(e.getStatusCode())
                    .headers(sanitize(e.getResponseHeaders()))
                    .body(e.getResponseBodyAsString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any other failure, such as a connection error, is logged and answered with 502
            // naming only the exception class.
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.BAD_GATEWAY)
                    .body("Notification prefs proxy upstream error: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Only Accept and Content-Type come from the caller: a blank Accept becomes JSON, a
     * Content-Type that fails to parse falls back to JSON, and with no Content-Type a non-blank
     * body is labelled JSON while an empty one gets none.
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

        // Set last, so the session token is the only Authorization sent.
        headers.setBearerAuth(token);
        return headers;
    }

    /**
     * Trims, then removes every trailing slash, so " base// " becomes "base"; callers have already
     * rejected null.
     */
    private static String stripTrailingSlash(String value) {
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Drops connection-level and body-framing headers, since the body is re-sent from a String; a
     * null input gives empty headers, and every other header keeps all its values.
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
