/*
 * Runs as a servlet filter on the server-only paths and methods, which shouldNotFilter selects.
 * doFilterInternal checks that an AuthDataService is available and that the current user has an
 * active session. It then reads the whole request body, sends it to that account's server with the
 * same path and query, and copies the status, headers and body back. filterChain is never called,
 * so matched requests never reach local handlers. Failures become short plain-text responses: 503
 * without the auth service, 401 without a session or token, and 502 on I/O errors or interruption.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.log.LoggingService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Proxies the server-only paths (mailbox, DM pins/hidden, calendar) to the active account's
 * remote server and relays the response.
 *
 * <p>The bearer token and body are forwarded. On a 401 the token is refreshed once via
 * {@link AuthDataService#refreshToken} and the request is replayed.
 */
@Component
@Profile("desktop")
@Order(-90)
public class DesktopServerOnlyProxyFilter extends OncePerRequestFilter {

    /**
     * Applied to each remote send, separately from the 8-second connect timeout; a replay after a
     * refresh gets its own full timeout.
     */
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

    /**
     * Requests with other methods, such as OPTIONS or HEAD, skip the filter and go down the normal
     * chain.
     */
    private static final Set<String> METHODS = Set.of("GET", "POST", "PUT", "PATCH", "DELETE");
    /**
     * Only these headers plus Authorization are sent upstream; cookies and all other incoming
     * headers are not.
     */
    private static final List<String> FORWARDED_HEADERS =
            List.of("Accept", "Content-Type", "Accept-Language", "X-Device-ID", "X-Workspace-ID");
    /**
     * Compared in lower case. These remote headers are left out of the relayed response;
     * set-cookie is among them, so remote cookies never reach the local client.
     */
    private static final Set<String> DROPPED_RESPONSE_HEADERS = Set.of(
            "transfer-encoding", "connection", "content-encoding",
            "content-length", "keep-alive", "set-cookie"
    );

    /**
     * Looked up per request with getIfAvailable, so a missing AuthDataService gives a 503 rather
     * than a failure to build the filter.
     */
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;
    private final HttpClient httpClient;

    @Autowired
    public DesktopServerOnlyProxyFilter(ObjectProvider<AuthDataService> authDataServiceProvider,
                                        LoggingService loggingService) {
        // Redirects are never followed, so a remote 3xx is relayed to the caller as is.
        this(authDataServiceProvider, loggingService, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    /**
     * Takes the HttpClient from outside instead of building one.
     */
    DesktopServerOnlyProxyFilter(ObjectProvider<AuthDataService> authDataServiceProvider,
                                 LoggingService loggingService,
                                 HttpClient httpClient) {
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
        this.httpClient = httpClient;
    }

    /**
     * Example: "/v1/dm/pins" and "/v1/dm/pins/1" match, but "/v1/dm/pinsx" does not. Mailbox needs
     * the trailing slash, so "/v1/mailbox" alone does not match.
     */
    static boolean isServerOnlyPath(String path) {
        if (path == null) {
            return false;
        }
        return path.startsWith("/v1/mailbox/")
                || path.equals("/v1/dm/pins") || path.startsWith("/v1/dm/pins/")
                || path.equals("/v1/dm/hidden") || path.startsWith("/v1/dm/hidden/")
                || path.equals("/v1/me/calendar") || path.startsWith("/v1/me/calendar/");
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // The path and the upper-cased method must both qualify for the request to be proxied.
        return !isServerOnlyPath(request.getRequestURI())
                || !METHODS.contains(request.getMethod().toUpperCase(Locale.ROOT));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        AuthDataService authService = authDataServiceProvider.getIfAvailable();
        if (authService == null) {
            plain(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Desktop auth not ready");
            return;
        }
        Optional<AuthData> authOpt = authService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            plain(response, HttpServletResponse.SC_UNAUTHORIZED, "No active desktop session");
            return;
        }
        AuthData auth = authOpt.get();
        // A null server URL becomes "", so the blank check below also covers a missing URL.
        String serverUrl = stripTrailingSlash(auth.getServerUrl());
        String token = auth.getToken();
        if (serverUrl.isBlank() || token == null || token.isBlank()) {
            plain(response, HttpServletResponse.SC_UNAUTHORIZED, "Active session is missing token");
            return;
        }

        String method = request.getMethod().toUpperCase(Locale.ROOT);
        // The body is read fully into memory once, because the input stream cannot be reread; the
        // same bytes are reused if the request is replayed.
        byte[] body = request.getInputStream().readAllBytes();
        String target = targetUrl(serverUrl, request);

        try {
            HttpResponse<byte[]> remote = send(request, method, target, token, body);

            // Refresh once and replay on a 401, unless the body marks it as a mailbox service error.
            if (remote.statusCode() == HttpServletResponse.SC_UNAUTHORIZED && !isServiceAuthError(remote.body())) {
                // If the refresh fails or yields no token, the original 401 is relayed unchanged.
                String refreshed = refresh(authService, auth);
                if (refreshed != null) {
                    remote = send(request, method, target, refreshed, body);
                }
            }
            relay(response, remote);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            plain(response, HttpServletResponse.SC_BAD_GATEWAY, "Remote request interrupted");
        } catch (IOException e) {
            loggingService.logException(e);
            plain(response, HttpServletResponse.SC_BAD_GATEWAY,
                    "Remote server unreachable: " + e.getClass().getSimpleName());
        }
    }

    private HttpResponse<byte[]> send(HttpServletRequest request,
                                      String method,
                                      String target,
                                      String token,
                                      byte[] body) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + token);
        for (String name : FORWARDED_HEADERS) {
            String value = request.getHeader(name);
            if (value != null && !value.isBlank()) {
                builder.header(name, value);
            }
        }
        // An empty body is sent with no body publisher, even for POST or PUT.
        builder.method(method, body.length > 0
                ? HttpRequest.BodyPublishers.ofByteArray(body)
                : HttpRequest.BodyPublishers.noBody());
        return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * A null or blank new token, or a RuntimeException (which is logged), gives null, which means
     * "do not replay".
     */
    private String refresh(AuthDataService authService, AuthData auth) {
        try {
            String token = authService.refreshToken(auth);
            return token == null || token.isBlank() ? null : token;
        } catch (RuntimeException e) {
            loggingService.logException(e);
            return null;
        }
    }

    /**
     * Decodes the whole body as UTF-8 and looks for the literal text "MAILBOX_ with its leading
     * quote, as in {"code":"MAILBOX_X"}. An empty body returns false, so the refresh is tried.
     */
    static boolean isServiceAuthError(byte[] body) {
        return body != null && body.length > 0
                && new String(body, StandardCharsets.UTF_8).contains("\"MAILBOX_");
    }

    private static void relay(HttpServletResponse response, HttpResponse<byte[]> remote) throws IOException {
        // The status and headers are set before the body is written, since they cannot change once
        // output starts. Multi-valued headers are added one value at a time.
        response.setStatus(remote.statusCode());
        remote.headers().map().forEach((name, values) -> {
            if (DROPPED_RESPONSE_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                return;
            }
            for (String value : values) {
                response.addHeader(name, value);
            }
        });
        // setHeader replaces any same-named header copied from the remote response.
        response.setHeader("X-Layers-Data-Source", "remote");
        byte[] body = remote.body();
        if (body != null && body.length > 0) {
            response.getOutputStream().write(body);
        }
    }

    private static void plain(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }

    private static String targetUrl(String serverUrl, HttpServletRequest request) {
        StringBuilder url = new StringBuilder(serverUrl).append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    private static String stripTrailingSlash(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
