/*
 * Answers selected GET reads in the desktop profile from the remote server first, and copies what
 * it fetches into local storage. shouldNotFilter chooses the requests: GET only, on a fixed set of
 * path patterns, plus attachment lists whose parentType the attachment read service accepts.
 * doFilterInternal resolves the request's auth data and checks that the server's connectivity
 * state is online. It then forwards the read with a bearer token and retries once after a token
 * refresh on 401. From there it passes the server response through, writes a merged attachment
 * list, or hands the request on to the local controller chain. Successful entity and dictionary
 * reads are saved locally before the body goes back, and most branches record an event with the
 * sync event logger.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.sync.ItemStatusSyncDTO;
import com.eldanix.dto.sync.PrioritySyncDTO;
import com.eldanix.dto.sync.SprintStatusSyncDTO;
import com.eldanix.dto.sync.TagSyncDTO;
import com.eldanix.dto.sync.TaskTypeSyncDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.service.ItemStatusService;
import com.eldanix.service.PriorityService;
import com.eldanix.service.SprintStatusService;
import com.eldanix.service.TagService;
import com.eldanix.service.TaskTypeService;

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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Remote-first read merge: fetches the selected read from the server when online,
 * writes fresh rows to the local cache, returns the server response to the client,
 * and falls back to the local controller when the server is not online, fails with
 * a server error or cannot be reached.
 */
@Component
@Profile("desktop")
@Order(-2147483607)
public class DesktopRemoteFirstReadProxyFilter extends OncePerRequestFilter {

    /**
     * Upper bound for each outbound read. A timeout surfaces as an IOException, which
     * doFilterInternal answers by probing the server and falling back to the local controller.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Every UUID pattern requires the 8-4-4-4-12 hex form and is anchored at both ends, so an
     * extra trailing segment keeps a path out. This one takes a project id with an optional raw/
     * segment.
     */
    private static final Pattern UUID_PATH =
            Pattern.compile("^/v1/project/(raw/)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final Pattern SPRINT_UUID_PATH =
            Pattern.compile("^/v1/project/sprint/(raw/)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Task reads may end in /activity. Such paths pass the filter, but cacheTargetForPath needs
     * the id at the very end, so only the plain task read is cached.
     */
    private static final Pattern TASK_UUID_PATH =
            Pattern.compile("^/v1/project/task/(raw/)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(/activity)?$");
    private static final Pattern WORKSPACE_PROJECTS_PATH =
            Pattern.compile("^/v1/project/workspace/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Form reads may end in /editorConfig or /uiConfig. As with task activity, only the bare form
     * path resolves to a cache target.
     */
    private static final Pattern FORM_UUID_PATH =
            Pattern.compile("^/v1/forms/(raw/)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(/(editorConfig|uiConfig))?$");
    /**
     * Submissions or statistics of a form, optionally with /export. These are proxied but never
     * written to local storage.
     */
    private static final Pattern FORM_DATA_PATH =
            Pattern.compile("^/v1/forms/data/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/(submissions|statistics)(/export)?$");
    /**
     * The type segment allows only upper-case letters, digits and underscores, so a lower-case
     * type stays with local handling.
     */
    private static final Pattern VERSION_HISTORY_PATH =
            Pattern.compile("^/v1/versions/[A-Z0-9_]+/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final Pattern WORKSPACE_API_TOKENS_PATH =
            Pattern.compile("^/v1/workspaces/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/api-tokens$");

    private final AuthDataService authDataService;
    private final DesktopRequestAuthDataResolver authDataResolver;
    private final DesktopConnectivityStateService connectivityStateService;
    private final DesktopSyncEventLogger eventLogger;
    private final LocalSyncService localSyncService;
    private final LoggingService loggingService;
    private final ItemStatusService itemStatusService;
    private final TaskTypeService taskTypeService;
    private final PriorityService priorityService;
    private final SprintStatusService sprintStatusService;
    private final TagService tagService;
    private final ObjectMapper objectMapper;
    private final ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider;
    private final DesktopRemoteFirstAttachmentReadService attachmentReadService;
    /**
     * Built once in the constructor and shared by every request this filter proxies.
     */
    private final HttpClient httpClient;

    public DesktopRemoteFirstReadProxyFilter(AuthDataService authDataService,
                                             DesktopRequestAuthDataResolver authDataResolver,
                                             DesktopConnectivityStateService connectivityStateService,
                                             DesktopSyncEventLogger eventLogger,
                                             LocalSyncService localSyncService,
                                             LoggingService loggingService,
                                             ItemStatusService itemStatusService,
                                             TaskTypeService taskTypeService,
                                             PriorityService priorityService,
                                             SprintStatusService sprintStatusService,
                                             TagService tagService,
                                             ObjectMapper objectMapper,
                                             ObjectProvider<DesktopConnectivityMonitor> connectivityMonitorProvider,
                                             DesktopRemoteFirstAttachmentReadService attachmentReadService) {
        this.authDataService = authDataService;
        this.authDataResolver = authDataResolver;
        this.connectivityStateService = connectivityStateService;
        this.eventLogger = eventLogger;
        this.localSyncService = localSyncService;
        this.loggingService = loggingService;
        this.itemStatusService = itemStatusService;
        this.taskTypeService = taskTypeService;
        this.priorityService = priorityService;
        this.sprintStatusService = sprintStatusService;
        this.tagService = tagService;
        this.objectMapper = objectMapper;
        this.connectivityMonitorProvider = connectivityMonitorProvider;
        this.attachmentReadService = attachmentReadService;
        // The 8-second connect timeout is separate from the 30-second per-request limit. NORMAL
        // follows redirects except from HTTPS to HTTP, and the final status after a redirect is
        // the one judged below.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Only GET reads are proxied, so writes reach the local controller untouched.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        String path = request.getRequestURI();
        if (path == null || path.isBlank()) {
            return true;
        }
        // One path serves attachment lists for all parents, so the parentType query parameter
        // decides. Types the attachment read service does not accept stay local.
        if ("/v1/attachments/by-parent".equals(path)) {
            return !DesktopRemoteFirstAttachmentReadService.isRemoteFirstParentType(
                    request.getParameter("parentType"));
        }
        return !isRemoteFirstReadPath(path);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // Without auth data there is no server to ask, so the local controller answers and no
        // event is recorded.
        Optional<AuthData> authOpt = resolveAuthDataForRequest(request);
        if (authOpt.isEmpty()) {
            filterChain.doFilter(request, response);
            return;
        }

        AuthData auth = authOpt.get();
        // The normalized URL is the key for the connectivity state, the event log and the
        // auth-failure mark. A blank URL or token bypasses the proxy with no event.
        String serverUrl = normalize(auth.getServerUrl());
        String token = auth.getToken();
        if (serverUrl.isBlank() || token == null || token.isBlank()) {
            filterChain.doFilter(request, response);
            return;
        }

        DesktopConnectivityStateDTO connectivity = connectivityStateService.getState(serverUrl);
        // Any state whose wire value differs from the online one skips the network call, and that
        // state is logged as the reason.
        if (!DesktopConnectivityState.ONLINE.wireValue().equals(connectivity.state())) {
            record("remote_read_skipped", serverUrl, request, Map.of("reason", connectivity.state()));
            filterChain.doFilter(request, response);
            return;
        }

        String targetUrl = buildTargetUrl(serverUrl, request);
        try {
            HttpRequest outbound = buildOutboundRequest(request, targetUrl, token);
            record("remote_read_start", serverUrl, request, Map.of("target", targetUrl));

            // Blocking send. The whole body is buffered in memory because it may be used twice:
            // for the cache write and for the client.
            HttpResponse<byte[]> remote = httpClient.send(outbound, HttpResponse.BodyHandlers.ofByteArray());
            record(remote.statusCode() >= 200 && remote.statusCode() < 300
                            ? "remote_read_completed"
                            : "remote_read_failed",
                    serverUrl,
                    request,
                    Map.of("status", remote.statusCode(), "target", targetUrl));

            // Only one retry is made. If the refresh yields no token, remote keeps the original
            // 401, and the auth branch below handles it.
            if (remote.statusCode() == 401) {
                Optional<String> refreshedToken = refreshToken(serverUrl, auth, request);
                if (refreshedToken.isPresent()) {
                    remote = httpClient.send(
                            buildOutboundRequest(request, targetUrl, refreshedToken.get()),
                            HttpResponse.BodyHandlers.ofByteArray()
                    );
                    record(remote.statusCode() >= 200 && remote.statusCode() < 300
                                    ? "remote_read_retry_completed"
                                    : "remote_read_retry_failed",
                            serverUrl,
                            request,
                            Map.of("status", remote.statusCode(), "target", targetUrl));
                }
            }

            // Server errors are checked before auth statuses, so a 5xx, even one returned by the
            // retry, falls back to local data instead of reaching the client.
            if (remote.statusCode() >= 500) {
                record("remote_read_fallback", serverUrl, request,
                        Map.of("status", remote.statusCode(), "fallback", "local_controller"));
                filterChain.doFilter(request, response);
                return;
            }

            // Auth rejections go to the client with no local fallback. Only 401, whether first or
            // after the retry, marks the server's auth as failed; 403 leaves it unmarked.
            if (remote.statusCode() == 401 || remote.statusCode() == 403) {
                if (remote.statusCode() == 401) {
                    authDataService.markServerAuthFailed(serverUrl, "remote_read_unauthorized");
                }
                record("remote_read_auth_rejected", serverUrl, request,
                        Map.of("status", remote.statusCode(), "fallback", "none"));
                writeRemoteResponse(response, remote);
                return;
            }

            // Unlike other paths, an attachment list that is not 2xx (for example 404), or that
            // cannot be merged, is answered by the local controller instead of being passed
            // through.
            if ("/v1/attachments/by-parent".equals(request.getRequestURI())) {
                if (writeMergedAttachmentList(serverUrl, request, response, auth, remote)) {
                    return;
                }
                record("remote_read_fallback", serverUrl, request,
                        Map.of("status", remote.statusCode(), "fallback", "local_controller"));
                filterChain.doFilter(request, response);
                return;
            }

            // The cache write runs before the response is written, and its failures are recorded
            // and swallowed, so the client still gets the server body. Statuses below 500 other
            // than 401 and 403, such as 404, reach the client unchanged.
            writeThroughCacheIfEntityRead(serverUrl, request, auth, remote);

            writeRemoteResponse(response, remote);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and answers 502 directly; no local fallback is tried.
            Thread.currentThread().interrupt();
            record("remote_read_failed", serverUrl, request, Map.of("error", "interrupted"));
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Remote read interrupted");
        } catch (Exception e) {
            loggingService.logException(e);
            // Once the response is committed the failure came from writing to the client, so
            // neither a probe nor the local controller applies.
            if (response.isCommitted()) {
                record("remote_read_failed", serverUrl, request,
                        Map.of("error", e.getClass().getSimpleName(), "fallback", "none"));
                return;
            }
            // Only IOExceptions, which include the HTTP client's connect failures and timeouts,
            // ask the connectivity monitor to re-check the server. The monitor bean may not exist,
            // hence the null check on the provider.
            if (e instanceof IOException) {
                DesktopConnectivityMonitor monitor = connectivityMonitorProvider.getIfAvailable();
                if (monitor != null) {
                    monitor.probeNow(serverUrl);
                }
            }
            record("remote_read_failed", serverUrl, request,
                    Map.of("error", e.getClass().getSimpleName(), "fallback", "local_controller"));
            // Nothing has been committed to the client yet, so the local controller can still
            // produce the whole response.
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Returns true only after writing a complete 200 response with the merged list. False leaves
     * the response untouched so the caller can fall back.
     */
    private boolean writeMergedAttachmentList(String serverUrl,
                                              HttpServletRequest request,
                                              HttpServletResponse response,
                                              AuthData auth,
                                              HttpResponse<byte[]> remote) throws IOException {
        if (remote.statusCode() < 200 || remote.statusCode() >= 300) {
            return false;
        }
        // A missing or malformed user id returns false here, rather than using the fixed fallback
        // id that activeUserId supplies for other cache writes.
        UUID userId = authUserId(auth);
        if (userId == null) {
            return false;
        }
        Optional<List<Map<String, Object>>> merged = attachmentReadService.mergeRemoteList(
                serverUrl,
                userId,
                bootstrapDeviceId(),
                request.getParameter("parentId"),
                request.getParameter("parentType"),
                remote.body());
        if (merged.isEmpty()) {
            return false;
        }
        record("remote_read_cache_write", serverUrl, request,
                Map.of("entity", "ATTACHMENT", "items", merged.get().size()));
        // Any 2xx from the server becomes 200, and no remote headers are copied, because the body
        // written is the merged list and not the server's bytes.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("X-Layers-Data-Source", "remote");
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getOutputStream().write(objectMapper.writeValueAsBytes(merged.get()));
        return true;
    }

    /**
     * Yields null when auth, its user id, or the id's UUID form is missing or invalid. The
     * attachment merge treats null as a reason to skip.
     */
    private static UUID authUserId(AuthData auth) {
        try {
            if (auth == null || auth.getUserId() == null || auth.getUserId().isBlank()) {
                return null;
            }
            return UUID.fromString(auth.getUserId());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Empty when the auth service returns a blank token or throws. Only a thrown failure is
     * recorded; a blank token returns without an event.
     */
    private Optional<String> refreshToken(String serverUrl,
                                          AuthData auth,
                                          HttpServletRequest request) {
        try {
            String token = authDataService.refreshToken(auth);
            if (token == null || token.isBlank()) {
                return Optional.empty();
            }
            record("remote_read_token_refreshed", serverUrl, request, Map.of("reason", "401"));
            return Optional.of(token);
        } catch (Exception ex) {
            record("remote_read_token_refresh_failed", serverUrl, request,
                    Map.of("reason", "401", "error", ex.getClass().getSimpleName()));
            return Optional.empty();
        }
    }

    /**
     * Delegates to the resolver. A request it cannot map to stored auth data yields empty, and the
     * filter steps aside.
     */
    Optional<AuthData> resolveAuthDataForRequest(HttpServletRequest request) {
        return authDataResolver.resolve(request);
    }

    private static HttpRequest buildOutboundRequest(final HttpServletRequest request,
                                                    final String targetUrl,
                                                    final String token) {
        // The stored token is always sent as the Authorization header, and the client's own
        // Authorization header is never forwarded. The method is fixed to GET.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(targetUrl))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .GET();

        // Only these four client headers are forwarded, each only when present and not blank.
        copyHeader(request, builder, "Accept");
        copyHeader(request, builder, "X-Device-ID");
        copyHeader(request, builder, "X-Workspace-ID");
        copyHeader(request, builder, "X-Collab-Source");
        return builder.build();
    }

    private static void copyHeader(final HttpServletRequest request,
                                   final HttpRequest.Builder builder,
                                   final String name) {
        String value = request.getHeader(name);
        if (value != null && !value.isBlank()) {
            builder.header(name, value);
        }
    }

    private static void writeRemoteResponse(final HttpServletResponse response,
                                            final HttpResponse<byte[]> remote) throws IOException {
        // The remote status, including 401 or 403, is copied as-is. The two X-Layers headers mark
        // the body as coming from the server.
        response.setStatus(remote.statusCode());
        response.setHeader("X-Layers-Data-Source", "remote");
        response.setHeader("X-Layers-Cache-Write", "background-sync");
        remote.headers().map().forEach((name, values) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            // Connection, transfer, length and encoding headers are dropped, leaving the container
            // to frame the bytes written below. Every other header is added value by value, so
            // repeated headers survive.
            if (lower.equals("transfer-encoding") || lower.equals("connection")
                    || lower.equals("content-encoding") || lower.equals("content-length")) {
                return;
            }
            for (String value : values) {
                response.addHeader(name, value);
            }
        });
        byte[] body = remote.body();
        // A null or empty body writes nothing, leaving the status and headers as the whole
        // response.
        if (body != null && body.length > 0) {
            response.getOutputStream().write(body);
        }
    }

    private void record(String event,
                        String serverUrl,
                        HttpServletRequest request,
                        Map<String, ?> extra) {
        // Each event carries the method, path and query if present. Keys in extra are added last
        // and override these on a clash.
        Map<String, Object> details = new HashMap<>();
        details.put("method", request.getMethod());
        details.put("path", request.getRequestURI());
        if (request.getQueryString() != null) {
            details.put("query", request.getQueryString());
        }
        details.putAll(extra);
        eventLogger.record(event, serverUrl, details);
    }

    private static boolean isRemoteFirstReadPath(String path) {
        // Excluded explicitly, because the notifications prefix below would otherwise match the
        // stream path and try to buffer it as one response.
        if (path.equals("/v1/notifications/stream")) {
            return false;
        }
        // Any pattern or listed path qualifies. The five by-parent paths here are the ones
        // dictionaryTargetForPath maps to cache kinds; the other non-pattern paths are proxied
        // without caching.
        return UUID_PATH.matcher(path).matches()
                || SPRINT_UUID_PATH.matcher(path).matches()
                || TASK_UUID_PATH.matcher(path).matches()
                || WORKSPACE_PROJECTS_PATH.matcher(path).matches()
                || FORM_UUID_PATH.matcher(path).matches()
                || FORM_DATA_PATH.matcher(path).matches()
                || VERSION_HISTORY_PATH.matcher(path).matches()
                || WORKSPACE_API_TOKENS_PATH.matcher(path).matches()
                || path.equals("/v1/item-statuses/by-parent")
                || path.equals("/v1/project/dashboard/activity")
                || path.equals("/v1/task-types/by-parent")
                || path.equals("/v1/sprint-priorities/by-parent")
                || path.equals("/v1/sprint-statuses/by-parent")
                || path.equals("/v1/task-tags/by-parent")
                || path.equals("/v1/me/contacts")
                || path.equals("/v1/me/contacts/search")
                || path.startsWith("/v1/me/contacts/")
                || path.startsWith("/v1/media/")
                || path.equals("/v1/integrations")
                || path.startsWith("/v1/integrations/")
                || path.equals("/v1/users")
                || path.equals("/v1/me/blocks")
                || path.equals("/v1/aliases")
                || path.startsWith("/v1/aliases/")
                || path.startsWith("/v1/public-items")
                || path.startsWith("/v1/public/")
                || path.equals("/v1/notifications")
                || path.startsWith("/v1/notifications/")
                || path.startsWith("/v1/feature-flags/")
                || path.equals("/v1/invitations")
                || path.startsWith("/v1/invitations/")
                || path.startsWith("/v1/invite-links/");
    }

    /**
     * Saves a 2xx body locally. Dictionary lists are tried first; otherwise the body is stored as
     * a single entity whose type and id come from the path.
     */
    private void writeThroughCacheIfEntityRead(String serverUrl,
                                               HttpServletRequest request,
                                               AuthData auth,
                                               HttpResponse<byte[]> remote) {
        // Non-2xx or bodiless responses are never cached, so error bodies never reach local
        // storage.
        if (remote.statusCode() < 200 || remote.statusCode() >= 300 || remote.body() == null) {
            return;
        }
        if (writeThroughCacheIfDictionaryRead(serverUrl, request, auth, remote)) {
            return;
        }
        // Proxied paths with no cache target, such as task activity or form editorConfig, return
        // here without writing anything.
        CacheTarget target = cacheTargetForPath(request.getRequestURI()).orElse(null);
        if (target == null) {
            return;
        }
        try {
            // The body must be a JSON object. An array or other shape throws and is recorded as a
            // failed cache write.
            Map<String, Object> item = objectMapper.readValue(
                    remote.body(),
                    new TypeReference<Map<String, Object>>() {});
            if (item == null || item.isEmpty()) {
                return;
            }
            // id and type are overwritten from the path, so the stored row is keyed by the URL
            // even if the body disagrees. For example, /v1/project/raw/<uuid> stores type PROJECT
            // with that uuid.
            item.put("id", target.id().toString());
            item.put("type", target.type());
            // activeUserId never returns null; it falls back to a fixed id when the login has no
            // usable user id.
            localSyncService.saveOrUpdateItem(item, activeUserId(auth), bootstrapDeviceId());
            record("remote_read_cache_write", serverUrl, request,
                    Map.of("entity", target.type(), "id", target.id().toString()));
        } catch (Exception ex) {
            record("remote_read_cache_write_failed", serverUrl, request,
                    Map.of("entity", target.type(), "id", target.id().toString(),
                            "error", ex.getClass().getSimpleName()));
        }
    }

    /**
     * Returns true for every dictionary path, even when parsing or saving fails, so such lists are
     * never tried as single entities.
     */
    private boolean writeThroughCacheIfDictionaryRead(String serverUrl,
                                                      HttpServletRequest request,
                                                      AuthData auth,
                                                      HttpResponse<byte[]> remote) {
        DictionaryTarget target = dictionaryTargetForPath(request.getRequestURI()).orElse(null);
        if (target == null) {
            return false;
        }
        UUID userId = activeUserId(auth);
        UUID deviceId = bootstrapDeviceId();
        try {
            // Each list is saved item by item. If one save throws, the earlier items stay saved
            // and the event reports the failure without a count.
            int size = switch (target.kind()) {
                case "ITEM_STATUS" -> {
                    java.util.List<ItemStatusSyncDTO> items = objectMapper.readValue(
                            remote.body(),
                            new TypeReference<java.util.List<ItemStatusSyncDTO>>() {});
                    for (ItemStatusSyncDTO item : items) {
                        itemStatusService.saveOrUpdateStatus(item, userId, deviceId);
                    }
                    yield items.size();
                }
                case "TASK_TYPE" -> {
                    java.util.List<TaskTypeSyncDTO> items = objectMapper.readValue(
                            remote.body(),
                            new TypeReference<java.util.List<TaskTypeSyncDTO>>() {});
                    for (TaskTypeSyncDTO item : items) {
                        taskTypeService.saveOrUpdateType(item, userId, deviceId);
                    }
                    yield items.size();
                }
                case "PRIORITY" -> {
                    java.util.List<PrioritySyncDTO> items = objectMapper.readValue(
                            remote.body(),
                            new TypeReference<java.util.List<PrioritySyncDTO>>() {});
                    for (PrioritySyncDTO item : items) {
                        priorityService.saveOrUpdatePriority(item, userId, deviceId);
                    }
                    yield items.size();
                }
                case "SPRINT_STATUS" -> {
                    java.util.List<SprintStatusSyncDTO> items = objectMapper.readValue(
                            remote.body(),
                            new TypeReference<java.util.List<SprintStatusSyncDTO>>() {});
                    for (SprintStatusSyncDTO item : items) {
                        sprintStatusService.saveOrUpdateStatus(item, userId, deviceId);
                    }
                    yield items.size();
                }
                case "TAG" -> {
                    java.util.List<TagSyncDTO> items = objectMapper.readValue(
                            remote.body(),
                            new TypeReference<java.util.List<TagSyncDTO>>() {});
                    for (TagSyncDTO item : items) {
                        tagService.saveOrUpdateTag(item, userId, deviceId);
                    }
                    yield items.size();
                }
                // Only the five kinds from dictionaryTargetForPath are ever created; this branch
                // just completes the switch expression.
                default -> 0;
            };
            record("remote_read_cache_write", serverUrl, request,
                    Map.of("entity", target.kind(), "items", size));
        } catch (Exception ex) {
            record("remote_read_cache_write_failed", serverUrl, request,
                    Map.of("entity", target.kind(), "error", ex.getClass().getSimpleName()));
        }
        return true;
    }

    private static Optional<DictionaryTarget> dictionaryTargetForPath(String path) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        // Exact string match. Query parameters such as the parent id are not part of the request
        // URI and do not change the kind.
        return switch (path) {
            case "/v1/item-statuses/by-parent" -> Optional.of(new DictionaryTarget("ITEM_STATUS"));
            case "/v1/task-types/by-parent" -> Optional.of(new DictionaryTarget("TASK_TYPE"));
            case "/v1/sprint-priorities/by-parent" -> Optional.of(new DictionaryTarget("PRIORITY"));
            case "/v1/sprint-statuses/by-parent" -> Optional.of(new DictionaryTarget("SPRINT_STATUS"));
            case "/v1/task-tags/by-parent" -> Optional.of(new DictionaryTarget("TAG"));
            default -> Optional.empty();
        };
    }

    private static Optional<CacheTarget> cacheTargetForPath(String path) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        // Each prefix is anchored and the uuid must end the path, so /v1/project/sprint/<uuid>
        // fails the project check because "sprint/" is not a uuid. The order of these checks
        // therefore does not matter.
        Optional<UUID> projectId = extractUuid(path, "^/v1/project/(?:raw/)?");
        if (projectId.isPresent()) {
            return projectId.map(id -> new CacheTarget("PROJECT", id));
        }
        Optional<UUID> sprintId = extractUuid(path, "^/v1/project/sprint/(?:raw/)?");
        if (sprintId.isPresent()) {
            return sprintId.map(id -> new CacheTarget("SPRINT", id));
        }
        Optional<UUID> taskId = extractUuid(path, "^/v1/project/task/(?:raw/)?");
        if (taskId.isPresent()) {
            return taskId.map(id -> new CacheTarget("PROJECTTASK", id));
        }
        Optional<UUID> formId = extractUuid(path, "^/v1/forms/(?:raw/)?");
        if (formId.isPresent()) {
            return formId.map(id -> new CacheTarget("FORM", id));
        }
        return Optional.empty();
    }

    private static Optional<UUID> extractUuid(String path, String prefixRegex) {
        String uuidPattern = "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$";
        // The pattern is compiled from the prefix on each call. Group 1 is the uuid, which is
        // parsed again, so an unparsable value yields empty.
        Matcher matcher = Pattern.compile(prefixRegex + uuidPattern).matcher(path);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(matcher.group(1)));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    private static UUID activeUserId(AuthData auth) {
        try {
            if (auth != null && auth.getUserId() != null && !auth.getUserId().isBlank()) {
                return UUID.fromString(auth.getUserId());
            }
        } catch (Exception ignored) {
            // fall through to bootstrap local user id
        }
        // Fixed fallback user id, used when the login has no user id or it is not a UUID.
        return UUID.fromString("00000000-0000-0000-0000-000000000002");
    }

    private static UUID bootstrapDeviceId() {
        // Fixed device id passed with every cache write from this filter, not the request's
        // X-Device-ID header.
        return UUID.fromString("00000000-0000-0000-0000-000000000001");
    }

    /**
     * Target of a single-entity cache write: the sync type name and the id taken from the path.
     */
    private record CacheTarget(String type, UUID id) {}

    private record DictionaryTarget(String kind) {}

    /**
     * Example: server "base//", request /v1/users and query q=x give "base/v1/users?q=x". A blank
     * query adds no "?".
     */
    private static String buildTargetUrl(final String serverUrl,
                                         final HttpServletRequest request) {
        StringBuilder out = new StringBuilder(normalize(serverUrl))
                .append(request.getRequestURI());
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            out.append('?').append(query);
        }
        return out.toString();
    }

    /**
     * Trims whitespace, then strips every trailing slash. Null becomes the empty string, which
     * doFilterInternal treats as having no server.
     */
    private static String normalize(final String url) {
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
