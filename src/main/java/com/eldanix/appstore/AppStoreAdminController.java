package com.eldanix.appstore;

import jakarta.validation.constraints.Pattern;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Admin-only endpoints under {@code /data/auth/admin/api/app-store/*}.
 *
 * <p>All routes are profile-gated to {@code server} and require an admin
 * via {@link RequireAdmin}.
 */
@RestController
@RequestMapping("/data/auth/admin/api/app-store")
@Profile("server")
@Validated
@RequireAdmin
public class AppStoreAdminController {

    /** Allowed app id format, used by the {@code @Pattern} checks on every {@code id} path variable. */
    static final String APP_ID_REGEX = "^[a-z0-9][a-z0-9-]{0,62}$";

    /**
     * The Docker manager and the event bus are injected through ObjectProvider because either bean
     * may be absent; every use goes through getIfAvailable() and handles null.
     */
    private final AppStoreService appStoreService;
    private final InstallLogBuffer logBuffer;
    private final ObjectProvider<DockerAppManager> dockerProvider;
    private final ComposeCliExecutor composeCli;
    private final ObjectProvider<AppStoreEventBus> eventBusProvider;

    public AppStoreAdminController(
            AppStoreService appStoreService,
            InstallLogBuffer logBuffer,
            ObjectProvider<DockerAppManager> dockerProvider,
            ComposeCliExecutor composeCli,
            ObjectProvider<AppStoreEventBus> eventBusProvider) {
        this.appStoreService = appStoreService;
        this.logBuffer = logBuffer;
        this.dockerProvider = dockerProvider;
        this.composeCli = composeCli;
        this.eventBusProvider = eventBusProvider;
    }

    /** Triggers an update for the given app and returns its refreshed status. */
    @PostMapping("/apps/{id}/update")
    @Audited(action = "update")
    public AppStatusDto update(@PathVariable @Pattern(regexp = APP_ID_REGEX, message = "invalid app id") String id) {
        return appStoreService.update(id);
    }

    /** Browser catalog view — every registered app + current status + whether Docker is reachable. */
    @GetMapping("/catalog")
    public AppStoreResponses.CatalogResponse catalog() {
        List<AppStatusDto> apps = appStoreService.listApps();
        DockerAppManager docker = dockerProvider.getIfAvailable();
        // Ping runs only when the bean exists. A failed ping still returns the catalog, with
        // dockerAvailable set to false.
        boolean dockerAvailable = docker != null && docker.ping().ok();
        return new AppStoreResponses.CatalogResponse(apps, dockerAvailable);
    }

    /** Lightweight Docker reachability probe. The {@code ok} flag conveys the actual
     *  reachability. When the {@link DockerAppManager} bean isn't wired we return a
     *  degraded response instead of failing the request. */
    @GetMapping("/health/docker")
    public AppStoreResponses.DockerHealthResponse dockerHealth() {
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) {
            // Latency -1 means nothing was measured. The compose flag is false because there is no
            // compose probe without Docker.
            return new AppStoreResponses.DockerHealthResponse(
                    false, -1L, "Docker integration is disabled on this server "
                            + "(DockerAppManager bean is not wired).",
                    null, false, null);
        }
        DockerAppManager.PingResult res = docker.ping();
        // Disk usage is queried only after a successful ping, so an unreachable daemon is not
        // asked a second time; otherwise diskUsage is null.
        AppStoreResponses.DiskUsageDto diskUsage = res.ok()
                ? AppStoreResponses.DiskUsageDto.from(docker.dockerDiskUsage())
                : null;
        // A null probe error means the compose CLI is usable, so composeErr == null becomes the
        // compose-ok flag.
        String composeErr = composeCli.lastProbeError();
        return new AppStoreResponses.DockerHealthResponse(
                res.ok(), res.latencyMs(), res.errorMessage(), diskUsage,
                composeErr == null, composeErr);
    }

    /** Removes unused images and returns the cleanup result. */
    @PostMapping("/cleanup/images")
    @Audited(action = "cleanup_images")
    public AppStoreResponses.CleanupResponse cleanupImages() {
        return AppStoreResponses.CleanupResponse.from(appStoreService.cleanupImages());
    }

    /** Single-app status poll. */
    @GetMapping("/apps/{id}")
    public ResponseEntity<AppStatusDto> app(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        // A missing app is thrown as a NOT_FOUND AppStoreException rather than returned as an
        // empty 404. The exception handler then sets the status, and the audit interceptor can see
        // the error.
        return appStoreService.getApp(id)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "app not found"));
    }

    /**
     * Kick off an install. Returns 202 with the current status. Clients stream
     * progress via {@link #installLog} or poll via {@link #app}.
     */
    @PostMapping("/apps/{id}/install")
    @Audited(action = "install", appIdParam = "id")
    public ResponseEntity<AppStatusDto> install(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        // Returns 202 as soon as the install has been started. Any audited duration covers only
        // this request.
        return ResponseEntity.accepted().body(appStoreService.startInstall(id));
    }

    @PostMapping("/apps/{id}/uninstall")
    @Audited(action = "uninstall", appIdParam = "id")
    public AppStatusDto uninstall(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.uninstall(id);
    }

    @PostMapping("/apps/{id}/start")
    @Audited(action = "start", appIdParam = "id")
    public AppStatusDto start(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.start(id);
    }

    @PostMapping("/apps/{id}/stop")
    @Audited(action = "stop", appIdParam = "id")
    public AppStatusDto stop(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.stop(id);
    }

    /** Drop the App Store's tracking of an app. */
    @PostMapping("/apps/{id}/forget")
    @Audited(action = "forget", appIdParam = "id")
    public AppStatusDto forget(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.forget(id);
    }

    /** Adopt an unmanaged app already present in docker. */
    @PostMapping("/apps/{id}/adopt")
    @Audited(action = "adopt", appIdParam = "id")
    public AppStatusDto adopt(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.adoptExisting(id);
    }

    /** Apply detected drift for the given app. */
    @PostMapping("/apps/{id}/apply-drift")
    @Audited(action = "apply_drift", appIdParam = "id")
    public AppStatusDto applyDrift(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        return appStoreService.applyDrift(id);
    }

    /**
     * Global App Store Event Bus SSE stream.
     *
     * <p>Reconnect semantics: browsers send the {@code Last-Event-ID}
     * header automatically on EventSource reconnect; the {@code lastEventId}
     * query parameter is used as a fallback. If neither parses, {@code null}
     * is passed to the bus.
     */
    @GetMapping(value = "/events", produces = "text/event-stream")
    public SseEmitter events(
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventIdHeader,
            @RequestParam(value = "lastEventId", required = false) String lastEventIdParam) {
        // The header wins over the query parameter. An unparsable header falls through to the
        // parameter, and if both fail, null goes to the bus.
        Long lastEventId = parseLongOrNull(lastEventIdHeader);
        if (lastEventId == null) lastEventId = parseLongOrNull(lastEventIdParam);
        // After 30 minutes the stream ends. EventSource clients reconnect and send Last-Event-ID,
        // which is handled above.
        SseEmitter emitter = new SseEmitter(TimeUnit.MINUTES.toMillis(30L));
        AppStoreEventBus bus = eventBusProvider.getIfAvailable();
        if (bus == null) {
            // No event bus available: complete cleanly so the browser sees a well-formed empty stream.
            emitter.complete();
            return emitter;
        }
        bus.subscribe(lastEventId, emitter);
        return emitter;
    }

    private static Long parseLongOrNull(String s) {
        if (s == null || s.isBlank()) return null;
        // Input is trimmed first, so " 42 " parses to 42. Non-numeric text and values outside the
        // long range throw NumberFormatException and become null.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { return null; }
    }

    /** SSE stream of the install log for a single app. */
    @GetMapping(value = "/apps/{id}/install-log", produces = "text/event-stream")
    public SseEmitter installLog(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        // Unknown ids fail with NOT_FOUND before any log subscription is created.
        if (appStoreService.getApp(id).isEmpty()) {
            throw new AppStoreException(AppStoreException.Kind.NOT_FOUND, "app not found");
        }
        return logBuffer.subscribe(id);
    }

    /** Plain-text tail of the app's install log. {@code n} is the returned
     *  line count, clamped to 1..1000. */
    @GetMapping("/apps/{id}/install-log/tail")
    public AppStoreResponses.InstallLogTailResponse installLogTail(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id,
            @RequestParam(value = "n", defaultValue = "200") int n) {
        if (appStoreService.getApp(id).isEmpty()) {
            throw new AppStoreException(AppStoreException.Kind.NOT_FOUND, "app not found");
        }
        // Clamps n to 1..1000, so n=0 or n=-3 asks for 1 line and n=5000 asks for 1000.
        List<String> lines = logBuffer.tail(id, Math.min(Math.max(n, 1), 1000));
        // Lines are joined with "\n" on every platform; an empty tail yields "".
        return new AppStoreResponses.InstallLogTailResponse(String.join("\n", lines));
    }

    /** Live container-log stream. Backed by {@link DockerAppManager#streamContainerLogs};
     *  every new line lands as an SSE data frame. The log stream is closed when the
     *  emitter completes, times out or errors. */
    @GetMapping(value = "/apps/{id}/runtime-log", produces = "text/event-stream")
    public SseEmitter runtimeLog(
            @PathVariable @Pattern(regexp = APP_ID_REGEX) String id) {
        if (appStoreService.getApp(id).isEmpty()) {
            throw new AppStoreException(AppStoreException.Kind.NOT_FOUND, "app not found");
        }
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) {
            throw new AppStoreException(AppStoreException.Kind.DOCKER_UNAVAILABLE, "docker daemon not available");
        }
        // A stopped container fails with CONFLICT and code container_not_running, before any log
        // stream is opened.
        if (!docker.isRunning(docker.containerName(id))) {
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "container_not_running");
        }

        // 60-minute timeout, twice that of the event stream. The timeout fires the onTimeout
        // callback, which closes the log stream.
        SseEmitter emitter = new SseEmitter(TimeUnit.MINUTES.toMillis(60L));
        Closeable tail = docker.streamContainerLogs(
                docker.containerName(id),
                line -> {
                    try {
                        // Each container log line is sent as its own SSE data frame.
                        emitter.send(SseEmitter.event().data(line));
                    } catch (Exception e) {
                        // Sending failed (e.g. client went away) — complete the emitter.
                        emitter.complete();
                    }
                });

        // Close errors are swallowed so a callback never throws. Close can run more than once
        // (timeout or error, then completion), which Closeable allows: a second close has no
        // effect.
        Runnable close = () -> { try { tail.close(); } catch (Exception ignored) {} };
        // All three callbacks share one close action, so the container log stream is released
        // however the emitter ends.
        emitter.onCompletion(close);
        emitter.onTimeout(close);
        emitter.onError(err -> close.run());
        return emitter;
    }
}
