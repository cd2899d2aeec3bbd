/*
 * Sends desktop write requests (POST, PUT, PATCH, DELETE) on a fixed set of API paths to the
 * remote server named by the request's auth data first, and falls back to the local controller
 * chain in several cases: there is no usable auth, the server is not reported online, the remote
 * call fails before any answer, or the remote returns 5xx. The body is read once into a byte array
 * and replayed through CachedBodyHttpServletRequest for every local fallback or mirror. A 401
 * triggers one token refresh and retry. After a successful remote write the filter may mirror a
 * delete, invalidate the workspace-list cache or replay the profile update locally with its
 * response discarded, then it copies the remote status, headers and body back to the client. Each
 * step is logged as a named event through record.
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
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Registered only under the desktop profile and ordered at HIGHEST_PRECEDENCE + 40, so it sees
 * requests before filters with a larger order value.
 */
@Component
@Profile("desktop")
@Order(Ordered.HIGHEST_PRECEDENCE + 40)
public class DesktopRemoteFirstWriteProxyFilter extends OncePerRequestFilter {

    /**
     * Limit for the whole forwarded exchange, separate from the 8-second connect timeout set on
     * the client.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(45);
    /** Écriture distante sur un espace (ou départ de l'espace) : invalider le cache liste workspaces. */
    private static final Pattern WORKSPACE_LIST_AFFECTING_PATH = Pattern.compile(
            "^/v1/workspaces/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(/leave)?$"
    );
    /**
     * This exact path is proxied remotely and, after a 2xx, also replayed against the local
     * controller; isRemoteFirstDomainPath lists it as well.
     */
    static final String PROFILE_UPDATE_PATH = "/v1/me/update-profile";

    private final AuthDataService authDataService;
    private final DesktopRequestAuthDataResolver authDataResolver;

    /** Après écriture distante réussie : miroir local (best-effort). */
    static boolean mirrorsLocallyAfterRemote(String path) {
        // Exact match only; getRequestURI excludes the query string, so /v1/me/update-profile?x=1
        // still matches.
        return PROFILE_UPDATE_PATH.equals(path);
    }

    /**
     * Runs the same body through the rest of the chain so the local controller applies the write,
     * but into a DiscardingHttpServletResponse so the local result is not what the client
     * receives. Any exception is logged and recorded and never rethrown, so a failed mirror does
     * not change the remote outcome.
     */
    private void mirrorWriteLocally(
            HttpServletRequest request,
            HttpServletResponse response,
            byte[] bodyBytes,
            FilterChain filterChain,
            String serverUrl
    ) {
        try {
            DiscardingHttpServletResponse discarding = new DiscardingHttpServletResponse(response);
            filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), discarding);
            // Records the status the local controller set on the discarded response.
            record("remote_write_mirrored_locally", serverUrl, request,
                    Map.of("status", discarding.discardedStatus()));
        } catch (Exception e) {
            loggingService.logException(e);
            record("remote_write_local_mirror_failed", serverUrl, request,
                    Map.of("error", e.getClass().getSimpleName()));
        }
    }

    /**
     * True for the collection path or for one workspace UUID path, optionally followed by /leave.
     * For example /v1/workspaces/<uuid>/leave matches and /v1/workspaces/<uuid>/members does not.
     */
    private static boolean affectsWorkspaceList(String path) {
        return "/v1/workspaces".equals(path)
                || WORKSPACE_LIST_AFFECTING_PATH.matcher(path).matches();
    }
    private final DesktopConnectivityStateService connectivityStateService;
    private final DesktopSyncEventLogger eventLogger;
    private final LoggingService loggingService;
    /**
     * These three providers are resolved with getIfAvailable at the point of use, and each
     * dependent step is skipped when no bean is present.
     */
    private final ObjectProvider<DesktopRemoteFirstWorkspaceReadService> workspaceReadProvider;
    private final ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider;
    private final ObjectProvider<DesktopRemoteDeleteMirrorService> deleteMirrorProvider;
    private final HttpClient httpClient;

    public DesktopRemoteFirstWriteProxyFilter(
            AuthDataService authDataService,
            DesktopRequestAuthDataResolver authDataResolver,
            DesktopConnectivityStateService connectivityStateService,
            DesktopSyncEventLogger eventLogger,
            LoggingService loggingService,
            ObjectProvider<DesktopRemoteFirstWorkspaceReadService> workspaceReadProvider,
            ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider,
            ObjectProvider<DesktopRemoteDeleteMirrorService> deleteMirrorProvider
    ) {
        this.authDataService = authDataService;
        this.authDataResolver = authDataResolver;
        this.connectivityStateService = connectivityStateService;
        this.eventLogger = eventLogger;
        this.loggingService = loggingService;
        this.workspaceReadProvider = workspaceReadProvider;
        this.connectivityMonitorProvider = connectivityMonitorProvider;
        this.deleteMirrorProvider = deleteMirrorProvider;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * The filter runs only when all four hold: a write method, a non-blank URI, not a binary
     * attachment upload, and a path in the remote-first set. For example GET /v1/pages and POST
     * /v1/attachments/a/content are both passed straight through.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String method = request.getMethod();
        if (!isWriteMethod(method)) {
            return true;
        }
        String path = request.getRequestURI();
        if (path == null || path.isBlank()) {
            return true;
        }
        if (isBinaryAttachmentWritePath(request, path)) {
            return true;
        }
        return !isRemoteFirstDomainPath(path);
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {
        // This consumes the input stream, so every later chain call, including each fallback and
        // the local mirror, must wrap these bytes in CachedBodyHttpServletRequest.
        byte[] bodyBytes = request.getInputStream().readAllBytes();
        Optional<AuthData> authOpt = resolveAuthDataForRequest(request, bodyBytes);
        if (authOpt.isEmpty()) {
            // No server is known here, so the event is recorded with an empty server URL.
            record("remote_write_no_auth", "", request, Map.of("fallback", "local_controller"));
            filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
            return;
        }

        AuthData auth = authOpt.get();
        String serverUrl = normalize(auth.getServerUrl());
        String token = auth.getToken();
        // Auth without a server URL or token falls back locally without recording an event.
        if (serverUrl.isBlank() || token == null || token.isBlank()) {
            filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
            return;
        }

        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Any state other than the ONLINE wire value skips the remote call entirely.
        if (!DesktopConnectivityState.ONLINE.wireValue().equals(connectivity.state())) {
            record("remote_write_skipped", serverUrl, request, Map.of("reason", connectivity.state()));
            filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
            return;
        }

        String targetUrl = buildTargetUrl(serverUrl, request);
        // Set once a remote response is in hand, after any retry. From then on an exception is
        // rethrown instead of falling back, so a write the remote already accepted is not repeated
        // locally.
        boolean remoteAnswered = false;
        try {
            HttpRequest outbound = buildOutboundRequest(request, targetUrl, token, bodyBytes);
            record("remote_write_start", serverUrl, request, Map.of("target", targetUrl));
            HttpResponse<byte[]> remote = httpClient.send(outbound, HttpResponse.BodyHandlers.ofByteArray());
            record(remote.statusCode() >= 200 && remote.statusCode() < 300
                    ? "remote_write_completed" : "remote_write_failed", serverUrl, request, Map.of(
                    "status", remote.statusCode(),
                    "target", targetUrl
            ));
            // At most one refresh and one retry. If the refresh yields nothing, the original 401
            // continues to the auth-rejected branch below.
            if (remote.statusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                Optional<String> refreshedToken = refreshToken(serverUrl, auth, request);
                if (refreshedToken.isPresent()) {
                    HttpRequest retry = buildOutboundRequest(request, targetUrl, refreshedToken.get(), bodyBytes);
                    remote = httpClient.send(retry, HttpResponse.BodyHandlers.ofByteArray());
                    record(remote.statusCode() >= 200 && remote.statusCode() < 300
                            ? "remote_write_retry_completed" : "remote_write_retry_failed", serverUrl, request, Map.of(
                            "status", remote.statusCode(),
                            "target", targetUrl
                    ));
                }
            }
            remoteAnswered = true;
            // A 5xx, including one from the retry, sends the write to the local controller, and
            // the remote body is dropped.
            if (remote.statusCode() >= 500) {
                record("remote_write_fallback", serverUrl, request, Map.of(
                        "status", remote.statusCode(),
                        "fallback", "local_controller"
                ));
                filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
                return;
            }
            // On these query-only POSTs a remote 4xx other than 401 or 403 also falls back
            // locally; on every other path a 4xx is returned to the client as received.
            if (isReadLikePostPath(request.getRequestURI())
                    && remote.statusCode() >= 400
                    && remote.statusCode() != HttpServletResponse.SC_UNAUTHORIZED
                    && remote.statusCode() != HttpServletResponse.SC_FORBIDDEN) {
                record("remote_write_fallback", serverUrl, request, Map.of(
                        "status", remote.statusCode(),
                        "reason", "read_like_post_remote_rejected",
                        "fallback", "local_controller"
                ));
                filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
                return;
            }
            // 401 (after any retry) and 403 are passed to the client with no local fallback; only
            // 401 marks the server's auth as failed.
            if (remote.statusCode() == HttpServletResponse.SC_UNAUTHORIZED
                    || remote.statusCode() == HttpServletResponse.SC_FORBIDDEN) {
                if (remote.statusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                    authDataService.markServerAuthFailed(serverUrl, "remote_write_unauthorized");
                }
                record("remote_write_auth_rejected", serverUrl, request, Map.of(
                        "status", remote.statusCode(),
                        "fallback", "none"
                ));
                writeRemoteResponse(response, remote);
                return;
            }
            // After a successful remote DELETE the mirror service gets the URI and the user id as
            // a UUID, or null when the id does not parse. String.valueOf turns a null id into
            // "null", which also fails to parse.
            if (remote.statusCode() >= 200 && remote.statusCode() < 300
                    && "DELETE".equalsIgnoreCase(request.getMethod())) {
                DesktopRemoteDeleteMirrorService mirror = deleteMirrorProvider.getIfAvailable();
                if (mirror != null) {
                    UUID mirrorUserId = null;
                    try {
                        mirrorUserId = UUID.fromString(String.valueOf(auth.getUserId()));
                    } catch (RuntimeException ignored) {
                        // id non-UUID
                    }
                    mirror.mirrorDelete(request.getRequestURI(), mirrorUserId, null);
                }
            }
            // A successful write on the workspace collection or on one workspace path, including
            // /leave, drops the cached workspace list when that service exists.
            if (remote.statusCode() >= 200 && remote.statusCode() < 300
                    && affectsWorkspaceList(request.getRequestURI())) {
                DesktopRemoteFirstWorkspaceReadService wsRead = workspaceReadProvider.getIfAvailable();
                if (wsRead != null) {
                    wsRead.invalidateWorkspacesCache();
                    record("remote_write_workspace_cache_invalidated", serverUrl, request, Map.of(
                            "status", remote.statusCode()
                    ));
                }
            }
            // The local mirror runs before the remote response is written, and the client still
            // receives the remote status and body.
            if (remote.statusCode() >= 200 && remote.statusCode() < 300
                    && mirrorsLocallyAfterRemote(request.getRequestURI())) {
                mirrorWriteLocally(request, response, bodyBytes, filterChain, serverUrl);
            }
            writeRemoteResponse(response, remote);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then answers 502 without any local fallback.
            Thread.currentThread().interrupt();
            record("remote_write_failed", serverUrl, request, Map.of("error", "interrupted"));
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Remote write interrupted");
        } catch (Exception e) {
            loggingService.logException(e);
            // An exception after the remote answered, for example while writing the response or
            // inside a mirror or cache call, is rethrown rather than replayed locally.
            if (remoteAnswered) {
                record("remote_write_failed", serverUrl, request, Map.of(
                        "error", e.getClass().getSimpleName(),
                        "fallback", "none"
                ));
                throw e;
            }
            // An I/O failure before any answer, such as a refused connection or a timeout, asks
            // the connectivity monitor, if present, to probe the server at once. The write still
            // falls back locally.
            if (e instanceof IOException) {
                DesktopConnectivityMonitor monitor = connectivityMonitorProvider.getIfAvailable();
                if (monitor != null) {
                    monitor.probeNow(serverUrl);
                }
            }
            record("remote_write_failed", serverUrl, request, Map.of(
                    "error", e.getClass().getSimpleName(),
                    "fallback", "local_controller"
            ));
            filterChain.doFilter(new CachedBodyHttpServletRequest(request, bodyBytes), response);
        }
    }

    /**
     * Returns empty when the refreshed token is null or blank, or when the refresh throws. The
     * exception is recorded as an event but not passed to loggingService.
     */
    private Optional<String> refreshToken(String serverUrl, AuthData auth, HttpServletRequest request) {
        try {
            String refreshedToken = authDataService.refreshToken(auth);
            if (refreshedToken == null || refreshedToken.isBlank()) {
                return Optional.empty();
            }
            record("remote_write_token_refreshed", serverUrl, request, Map.of("reason", "401"));
            return Optional.of(refreshedToken);
        } catch (Exception e) {
            record("remote_write_token_refresh_failed", serverUrl, request, Map.of(
                    "reason", "401",
                    "error", e.getClass().getSimpleName()
            ));
            return Optional.empty();
        }
    }

    Optional<AuthData> resolveAuthDataForRequest(HttpServletRequest request, byte[] body) {
        // Passes the pre-read body because the request stream has already been consumed.
        return authDataResolver.resolve(request, body);
    }

    /**
     * Forwards a fixed set of headers: Authorization is built from the given token, and the five
     * named headers are copied only when non-blank. A body publisher is attached when bytes exist
     * or the method is not DELETE, so an empty POST sends an empty body while an empty DELETE
     * sends none.
     */
    private static HttpRequest buildOutboundRequest(
            HttpServletRequest request,
            String targetUrl,
            String token,
            byte[] bodyBytes
    ) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(targetUrl))
                .timeout(REQUEST_TIMEOUT)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        copyHeader(request, builder, HttpHeaders.CONTENT_TYPE);
        copyHeader(request, builder, HttpHeaders.ACCEPT);
        copyHeader(request, builder, "X-Device-ID");
        copyHeader(request, builder, "X-Workspace-ID");
        copyHeader(request, builder, "X-Collab-Source");
        String method = request.getMethod().toUpperCase(Locale.ROOT);
        if (bodyBytes.length > 0 || hasRequestBody(method)) {
            builder.method(method, HttpRequest.BodyPublishers.ofByteArray(bodyBytes));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return builder.build();
    }

    private static void copyHeader(HttpServletRequest request, HttpRequest.Builder builder, String name) {
        String value = request.getHeader(name);
        if (value != null && !value.isBlank()) {
            builder.header(name, value);
        }
    }

    /**
     * Transfer-Encoding, Connection, Content-Encoding and Content-Length are not copied, so the
     * framing of the bytes written here is left to the servlet container. Each other header is
     * added once per value, and an empty or null body writes nothing.
     */
    private static void writeRemoteResponse(
            HttpServletResponse response,
            HttpResponse<byte[]> remote
    ) throws IOException {
        response.setStatus(remote.statusCode());
        remote.headers().map().forEach((name, values) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("transfer-encoding")
                    || lower.equals("connection")
                    || lower.equals("content-encoding")
                    || lower.equals("content-length")) {
                return;
            }
            for (String value : values) {
                response.addHeader(name, value);
            }
        });
        byte[] body = remote.body();
        if (body != null && body.length > 0) {
            response.getOutputStream().write(body);
        }
    }

    /**
     * Base details are method, path and the query when present. The extra entries are put last, so
     * an extra key with the same name replaces the base value.
     */
    private void record(String event, String serverUrl, HttpServletRequest request, Map<String, ?> extra) {
        Map<String, Object> details = new HashMap<>();
        details.put("method", request.getMethod());
        details.put("path", request.getRequestURI());
        if (request.getQueryString() != null) {
            details.put("query", request.getQueryString());
        }
        details.putAll(extra);
        eventLogger.record(event, serverUrl, details);
    }

    private static String buildTargetUrl(String serverUrl, HttpServletRequest request) {
        // Normalizes again, so a trailing slash on the server URL cannot double the slash before
        // the URI.
        StringBuilder out = new StringBuilder(normalize(serverUrl)).append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            out.append('?').append(query);
        }
        return out.toString();
    }

    private static boolean isWriteMethod(String method) {
        // Null gives false. Matching is case-insensitive, so "post" counts as a write.
        if (method == null) {
            return false;
        }
        return switch (method.toUpperCase(Locale.ROOT)) {
            case "POST", "PUT", "PATCH", "DELETE" -> true;
            default -> false;
        };
    }

    private static boolean hasRequestBody(String method) {
        // Receives the already upper-cased method from buildOutboundRequest.
        return !"DELETE".equals(method);
    }

    /**
     * Under the /v1/attachments prefix, a multipart or octet-stream content type marks a binary
     * upload, and so does a path ending in /init or /content or containing /content/. For example
     * PUT /v1/attachments/a/content/2 with a JSON type returns true, and the filter leaves it to
     * the local chain.
     */
    private static boolean isBinaryAttachmentWritePath(HttpServletRequest request, String path) {
        if (path == null || !path.startsWith("/v1/attachments")) {
            return false;
        }
        String contentType = request.getContentType();
        if (contentType != null) {
            String lower = contentType.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/") || lower.startsWith(MediaType.APPLICATION_OCTET_STREAM_VALUE)) {
                return true;
            }
        }
        return path.endsWith("/init") || path.endsWith("/content") || path.contains("/content/");
    }

    /** POST /v1/...list ou /statistics : lecture sémantique malgré la méthode HTTP POST. */
    static boolean isReadLikePostPath(String path) {
        return "/v1/project/task/list/smart".equals(path)
                || "/v1/project/dashboard/statistics".equals(path)
                || "/v1/project/milestones/statistics".equals(path);
    }

    /**
     * Most entries pair an exact match with a "prefix/" match, so /v1/pagesX does not match.
     * /v1/aliases is a bare prefix and also matches /v1/aliasesX. Notifications, openai and
     * invite-links require the trailing slash, so their bare collection paths do not match.
     */
    static boolean isRemoteFirstDomainPath(String path) {
        return path.equals("/v1/pages") || path.startsWith("/v1/pages/")
                || path.equals("/v1/project") || path.startsWith("/v1/project/")
                || path.equals("/v1/forms") || path.startsWith("/v1/forms/")
                || path.equals("/v1/favorites") || path.startsWith("/v1/favorites/")
                || path.equals("/v1/task-tags") || path.startsWith("/v1/task-tags/")
                || path.equals("/v1/item-statuses") || path.startsWith("/v1/item-statuses/")
                || path.equals("/v1/task-types") || path.startsWith("/v1/task-types/")
                || path.equals("/v1/sprint-priorities") || path.startsWith("/v1/sprint-priorities/")
                || path.equals("/v1/sprint-statuses") || path.startsWith("/v1/sprint-statuses/")
                || path.equals("/v1/items") || path.startsWith("/v1/items/")
                || path.equals("/v1/attachments") || path.startsWith("/v1/attachments/")
                || path.equals("/v1/folders") || path.startsWith("/v1/folders/")
                || path.equals("/v1/workspaces") || path.startsWith("/v1/workspaces/")
                || path.equals("/v1/access") || path.startsWith("/v1/access/")
                || path.equals("/v1/publication") || path.startsWith("/v1/publication/")
                || path.equals("/v1/me/contacts") || path.startsWith("/v1/me/contacts/")
                || path.equals("/v1/me/blocks") || path.startsWith("/v1/me/blocks/")
                || PROFILE_UPDATE_PATH.equals(path)
                || path.equals("/v1/integrations") || path.startsWith("/v1/integrations/")
                || path.startsWith("/v1/aliases")
                || path.startsWith("/v1/notifications/")
                || path.startsWith("/v1/openai/")
                || path.equals("/v1/invitations") || path.startsWith("/v1/invitations/")
                || path.startsWith("/v1/invite-links/");
    }

    private static String normalize(String url) {
        if (url == null) {
            return "";
        }
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
