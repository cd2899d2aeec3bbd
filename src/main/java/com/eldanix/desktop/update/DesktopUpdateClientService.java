/*
 * Checks update servers for newer desktop releases, keeps a cached status for each server, reports
 * check, notify and open-link events back to the server, and can open a release's download URL.
 * Work enters in three ways: the scheduled poll calls the synchronous checkNow for every known
 * server; getStatusOrCheck and requestCheck return a cached copy at once and hand the network work
 * to queueCheck, which runs checkNow on a background executor; openDownload reads the cache. The
 * statuses map is keyed by the normalized update base URL, and checksInFlight keeps at most one
 * background check per key. checkNow is synchronized, so checks from the scheduler, the executor
 * and direct callers run one at a time.
 */
package com.eldanix.desktop.update;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.desktopupdate.DesktopReleaseResponse;
import com.eldanix.dto.desktopupdate.DesktopUpdateEventCreateRequest;
import com.eldanix.dto.desktopupdate.DesktopUpdateManifestResponse;
import com.eldanix.log.LoggingService;
import com.eldanix.service.TokenCheckService;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Exists only under the "desktop" Spring profile, and holds mutable caches, so it relies on being
 * a single shared bean.
 */
@Service
@Profile("desktop")
public class DesktopUpdateClientService {

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;
    private final TokenCheckService tokenCheckService;
    private final LoggingService loggingService;
    private final DesktopUpdateNotifier desktopUpdateNotifier;
    private final DesktopExternalLinkOpener desktopExternalLinkOpener;
    /**
     * Used for both the manifest GET and the event POST, so its timeouts bound both calls.
     */
    private final RestTemplate restTemplate;
    /**
     * Runs background checks submitted by queueCheck and is stopped when the bean is destroyed.
     */
    private final ExecutorService checkExecutor;
    /**
     * Keyed by normalizeServerUrl(resolveUpdateBaseUrl(...)); values are stored and handed out as
     * copies, so callers cannot change cached entries through returned objects.
     */
    private final ConcurrentMap<String, DesktopUpdateStatusDTO> statuses = new ConcurrentHashMap<>();
    /**
     * A key is present from the moment a background check is submitted until its task finishes;
     * putIfAbsent on it stops a second check being queued for the same server.
     */
    private final ConcurrentMap<String, Boolean> checksInFlight = new ConcurrentHashMap<>();
    /**
     * Random per bean instance and sent as X-Session-Id on every request, so the server can group
     * all calls from one run.
     */
    private final String sessionId = UUID.randomUUID().toString();

    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 1500;
    private static final int DEFAULT_READ_TIMEOUT_MS = 2500;
    /**
     * 15 minutes (15 × 60000 = 900000 ms), used only when the configured max age is zero or
     * negative.
     */
    private static final long DEFAULT_STATUS_MAX_AGE_MS = 15 * 60_000L;

    /**
     * Blank means the channel is derived from the running version in resolveChannel.
     */
    @Value("${desktop.updates.channel:}")
    private String configuredChannel;

    /**
     * Blank means each server's own URL is used; when set, it replaces every server's URL for
     * checks and events.
     */
    @Value("${desktop.updates.base-url:}")
    private String configuredBaseUrl;

    @Value("${desktop.updates.notifications.enabled:true}")
    private boolean notificationsEnabled;

    /**
     * Default 21600000 ms is 6 hours; shouldNotify never lets it go below 60000 ms.
     */
    @Value("${desktop.updates.notification.cooldown-ms:21600000}")
    private long notificationCooldownMs;

    /**
     * Age after which a cached status counts as stale in isStale.
     */
    @Value("${desktop.updates.status-max-age-ms:900000}")
    private long statusMaxAgeMs;

    /**
     * Spring constructor; builds a RestTemplate with short timeouts and a single daemon-thread
     * executor.
     */
    @Autowired
    public DesktopUpdateClientService(AuthDataService authDataService,
                                      DeviceIdResolver deviceIdResolver,
                                      TokenCheckService tokenCheckService,
                                      LoggingService loggingService,
                                      DesktopUpdateNotifier desktopUpdateNotifier,
                                      DesktopExternalLinkOpener desktopExternalLinkOpener) {
        this(authDataService, deviceIdResolver, tokenCheckService, loggingService, desktopUpdateNotifier,
                desktopExternalLinkOpener, createDefaultRestTemplate(), createDefaultExecutor());
    }

    /**
     * Package-private so a RestTemplate can be supplied while keeping the default executor.
     */
    DesktopUpdateClientService(AuthDataService authDataService,
                               DeviceIdResolver deviceIdResolver,
                               TokenCheckService tokenCheckService,
                               LoggingService loggingService,
                               DesktopUpdateNotifier desktopUpdateNotifier,
                               DesktopExternalLinkOpener desktopExternalLinkOpener,
                               RestTemplate restTemplate) {
        this(authDataService, deviceIdResolver, tokenCheckService, loggingService, desktopUpdateNotifier,
                desktopExternalLinkOpener, restTemplate, createDefaultExecutor());
    }

    /**
     * Receives every collaborator directly; the other constructors delegate here.
     */
    DesktopUpdateClientService(AuthDataService authDataService,
                               DeviceIdResolver deviceIdResolver,
                               TokenCheckService tokenCheckService,
                               LoggingService loggingService,
                               DesktopUpdateNotifier desktopUpdateNotifier,
                               DesktopExternalLinkOpener desktopExternalLinkOpener,
                               RestTemplate restTemplate,
                               ExecutorService checkExecutor) {
        this.authDataService = authDataService;
        this.deviceIdResolver = deviceIdResolver;
        this.tokenCheckService = tokenCheckService;
        this.loggingService = loggingService;
        this.desktopUpdateNotifier = desktopUpdateNotifier;
        this.desktopExternalLinkOpener = desktopExternalLinkOpener;
        this.restTemplate = restTemplate;
        this.checkExecutor = checkExecutor;
    }

    /**
     * shutdownNow interrupts a running check and drops queued ones, so no check outlives the bean.
     */
    @PreDestroy
    void shutdownExecutor() {
        checkExecutor.shutdownNow();
    }

    /**
     * Starts 45000 ms after startup by default, then waits 21600000 ms (6 hours) after each poll
     * finishes before the next one.
     */
    @Scheduled(
            initialDelayString = "${desktop.updates.initial-delay-ms:45000}",
            fixedDelayString = "${desktop.updates.poll-ms:21600000}"
    )
    public void pollKnownServers() {
        // Runs each check synchronously on the scheduler thread; entries without a usable server
        // URL are skipped.
        for (AuthData authData : authDataService.getAllAuthData()) {
            if (authData == null || authData.getServerUrl() == null || authData.getServerUrl().isBlank()) {
                continue;
            }
            try {
                checkNow(authData);
            } catch (Exception e) {
                // checkNow throws when a check fails, so catching here keeps one failing server
                // from stopping the poll of the rest.
                loggingService.logInfo("Desktop update poll failed for " + authData.getServerUrl()
                        + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Never waits on the network: returns a copy of the cached status, queueing a check when the
     * entry is missing or stale.
     */
    public DesktopUpdateStatusDTO getStatusOrCheck(String serverUrl) {
        AuthData authData = resolveAuthData(serverUrl);
        String normalizedServerUrl = normalizeServerUrl(resolveUpdateBaseUrl(authData));
        DesktopUpdateStatusDTO current = statuses.get(normalizedServerUrl);
        if (current == null) {
            // computeIfAbsent keeps one placeholder when two callers arrive at once; the
            // placeholder is marked in flight, and the check is forced because no real data exists
            // yet.
            DesktopUpdateStatusDTO placeholder = statuses.computeIfAbsent(
                    normalizedServerUrl,
                    key -> placeholderStatus(authData, null, true, "PLACEHOLDER"));
            queueCheck(authData, true);
            return copyStatus(placeholder);
        }
        // A stale entry queues an unforced check, which starts only when none is already running.
        // The returned copy is of the entry read before queueing.
        if (isStale(current)) {
            queueCheck(authData, false);
        }
        return copyStatus(current);
    }

    /**
     * Reads the cache only and never triggers a check; an empty result means no entry exists yet.
     */
    public Optional<DesktopUpdateStatusDTO> getLastStatus(String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) {
            // With no URL, only the active authenticated server is consulted; unlike
            // resolveAuthData there is no fallback to the first known server.
            return authDataService.getActiveAuthenticatedAuthData()
                    .map(this::resolveUpdateBaseUrl)
                    .map(this::normalizeServerUrl)
                    .map(statuses::get)
                    .filter(Objects::nonNull)
                    .map(this::copyStatus);
        }

        // First tries the given URL as a key directly; the fallback resolves the server, which
        // matters when a configured base URL replaces the server's own URL. resolveAuthData throws
        // for an unknown server.
        DesktopUpdateStatusDTO status = statuses.get(normalizeServerUrl(serverUrl));
        if (status == null) {
            AuthData authData = resolveAuthData(serverUrl);
            status = statuses.get(normalizeServerUrl(resolveUpdateBaseUrl(authData)));
        }
        return status == null ? Optional.empty() : Optional.of(copyStatus(status));
    }

    /**
     * Blocks for the whole network check and throws IllegalStateException on failure, after the
     * failed status has been cached.
     */
    public DesktopUpdateStatusDTO checkNow(String serverUrl) {
        return checkNow(resolveAuthData(serverUrl));
    }

    /**
     * Forces a background check and returns at once with the entry marked in flight.
     */
    public DesktopUpdateStatusDTO requestCheck(String serverUrl) {
        return queueCheck(resolveAuthData(serverUrl), true);
    }

    /**
     * Falls back to getStatusOrCheck when nothing is cached; that returns a placeholder with
     * updateAvailable false, so the first call for an unchecked server throws below.
     */
    public DesktopUpdateActionResponse openDownload(String serverUrl) {
        AuthData authData = resolveAuthData(serverUrl);
        DesktopUpdateStatusDTO status = getLastStatus(authData.getServerUrl())
                .orElseGet(() -> getStatusOrCheck(authData.getServerUrl()));
        DesktopReleaseResponse release = status.getRelease();
        if (!status.isUpdateAvailable() || release == null || release.getDownloadUrl() == null) {
            throw new IllegalStateException("No desktop update available");
        }

        // Taken before the link is opened and returned as the action time in the response.
        long now = System.currentTimeMillis();
        // STARTED is reported before opening, then SUCCEEDED or FAILED; recordEvent never throws,
        // so reporting cannot mask the open result.
        recordEvent(authData, status, "OPEN_LINK", "STARTED", "Opening desktop download URL");
        try {
            desktopExternalLinkOpener.open(release.getDownloadUrl());
            recordEvent(authData, status, "OPEN_LINK", "SUCCEEDED", "Opened desktop download URL");
            return new DesktopUpdateActionResponse(true, "OPEN_LINK", "Download page opened",
                    status.getServerUrl(), release.getDownloadUrl(), now);
        } catch (Exception e) {
            recordEvent(authData, status, "OPEN_LINK", "FAILED", "Failed to open desktop download URL: " + safeMessage(e));
            throw new IllegalStateException("Failed to open desktop download URL", e);
        }
    }

    /**
     * Synchronized so the scheduler thread, the executor and direct callers never check at the
     * same time or interleave their updates to one cache entry. Platform, channel and versions are
     * resolved fresh on every call.
     */
    private synchronized DesktopUpdateStatusDTO checkNow(AuthData authData) {
        String normalizedServerUrl = normalizeServerUrl(resolveUpdateBaseUrl(authData));
        DesktopUpdateStatusDTO previous = statuses.get(normalizedServerUrl);
        long now = System.currentTimeMillis();
        String resolvedCurrentVersion = resolveCurrentVersion();
        String resolvedWrapperVersion = resolveWrapperVersion();
        String resolvedChannel = resolveChannel(resolvedCurrentVersion);
        String resolvedPlatform = resolvePlatform();
        String resolvedArch = resolveArch();

        try {
            DesktopUpdateManifestResponse manifest = fetchManifest(authData,
                    resolvedChannel,
                    resolvedPlatform,
                    resolvedArch,
                    resolvedCurrentVersion);

            // Success always yields a LIVE status with no error and no in-flight flag; the
            // server's reported current version wins over the local one, and the last notification
            // time is carried over so the cooldown survives.
            DesktopUpdateStatusDTO status = new DesktopUpdateStatusDTO(
                    normalizedServerUrl,
                    resolvedChannel,
                    resolvedPlatform,
                    resolvedArch,
                    manifest.getCurrentVersion() == null ? resolvedCurrentVersion : manifest.getCurrentVersion(),
                    resolvedWrapperVersion,
                    manifest.isUpdateAvailable(),
                    manifest.getRelease(),
                    now,
                    previous == null ? null : previous.getLastNotifiedAtMs(),
                    null,
                    false,
                    "LIVE");

            // A previous entry with no check time is a placeholder, so it is passed as null and
            // the first real check is always reported.
            if (shouldRecordCheck(previous == null || previous.getLastCheckedAtMs() == null ? null : previous, status)) {
                recordEvent(authData, status, "CHECK", "SUCCEEDED", status.isUpdateAvailable()
                        ? "Desktop update available: " + safeTargetVersion(status.getRelease())
                        + " (current " + status.getCurrentVersion() + ")"
                        : "Desktop is up to date");
            }

            // lastNotifiedAtMs is set only when the notifier reports success, so a notification
            // that was not shown is retried on the next check instead of waiting out the cooldown.
            if (shouldNotify(previous, status, now)) {
                boolean notified = desktopUpdateNotifier.notifyUpdateAvailable(copyStatus(status));
                if (notified) {
                    status.setLastNotifiedAtMs(now);
                }
                recordEvent(authData, status, "NOTIFY", notified ? "SUCCEEDED" : "FAILED",
                        notified ? "Desktop update notification shown" : "Desktop update notification was not shown");
            }

            // The cache gets a copy and the caller gets the original, so changes the caller makes
            // do not reach the cache.
            statuses.put(normalizedServerUrl, copyStatus(status));
            return status;
        } catch (Exception e) {
            // A failure keeps the last known channel, versions and release, so a known update
            // stays visible; lastCheckedAtMs is still set to now, so a failed server is not
            // treated as stale again until the max age passes. Source is PLACEHOLDER when nothing
            // was cached before, else CACHE.
            DesktopUpdateStatusDTO failed = new DesktopUpdateStatusDTO(
                    normalizedServerUrl,
                    previous == null ? resolvedChannel : previous.getChannel(),
                    previous == null ? resolvedPlatform : previous.getPlatform(),
                    previous == null ? resolvedArch : previous.getArch(),
                    previous == null ? resolvedCurrentVersion : previous.getCurrentVersion(),
                    previous == null ? resolvedWrapperVersion : previous.getWrapperVersion(),
                    previous != null && previous.isUpdateAvailable(),
                    previous == null ? null : previous.getRelease(),
                    now,
                    previous == null ? null : previous.getLastNotifiedAtMs(),
                    safeMessage(e),
                    false,
                    previous == null ? "PLACEHOLDER" : "CACHE");
            statuses.put(normalizedServerUrl, copyStatus(failed));
            // Compared with the unchanged previous entry, so repeating the same error message is
            // reported only once, while a new message is reported again.
            if (shouldRecordCheck(previous, failed)) {
                recordEvent(authData, failed, "CHECK", "FAILED", "Desktop update check failed: " + safeMessage(e));
            }
            throw new IllegalStateException("Desktop update check failed", e);
        }
    }

    private DesktopUpdateManifestResponse fetchManifest(AuthData authData,
                                                        String channel,
                                                        String platform,
                                                        String arch,
                                                        String currentVersion) {
        String normalizedServerUrl = normalizeServerUrl(resolveUpdateBaseUrl(authData));
        // Produces the base URL with no trailing slash plus /v1/desktop/updates/latest and the
        // query string, for example channel=STABLE, platform=LINUX, arch=X64,
        // currentVersion=1.4.0.
        String url = UriComponentsBuilder
                .fromUriString(normalizedServerUrl + "/v1/desktop/updates/latest")
                .queryParam("channel", channel)
                .queryParam("platform", platform)
                .queryParam("arch", arch)
                .queryParam("currentVersion", currentVersion)
                .toUriString();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.set("X-Client", "desktop");
        UUID deviceId = deviceIdResolver.resolve(null);
        // The device header is sent only when the resolver returns an id.
        if (deviceId != null) {
            headers.set("X-Device-Id", deviceId.toString());
        }
        headers.set("X-Session-Id", sessionId);
        // A bearer token is attached only for an authenticated, non-blank, unexpired token;
        // without one the manifest is still requested anonymously.
        if (authData.isAuthenticated()
                && authData.getToken() != null
                && !authData.getToken().isBlank()
                && (tokenCheckService == null || !tokenCheckService.isTokenExpired(authData))) {
            headers.setBearerAuth(authData.getToken());
        }

        ResponseEntity<DesktopUpdateManifestResponse> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                new HttpEntity<>(headers),
                DesktopUpdateManifestResponse.class);
        // Any non-2xx code or missing body becomes an exception, which checkNow turns into a
        // failed status.
        if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
            throw new IllegalStateException("Server returned empty desktop update manifest");
        }
        return response.getBody();
    }

    /**
     * Reports one event to the server's events endpoint on a best-effort basis: every failure is
     * logged and swallowed, so reporting never fails a check or a download open.
     */
    private void recordEvent(AuthData authData,
                             DesktopUpdateStatusDTO status,
                             String eventType,
                             String eventStatus,
                             String message) {
        try {
            String normalizedServerUrl = normalizeServerUrl(resolveUpdateBaseUrl(authData));
            DesktopUpdateEventCreateRequest request = new DesktopUpdateEventCreateRequest();
            request.setChannel(status.getChannel());
            request.setPlatform(status.getPlatform());
            request.setArch(status.getArch());
            request.setCurrentVersion(status.getCurrentVersion());
            // Sends the release version as given, so a blank version is sent blank here even
            // though safeTargetVersion treats it as absent.
            request.setTargetVersion(status.getRelease() == null ? null : status.getRelease().getVersion());
            request.setWrapperVersion(status.getWrapperVersion());
            request.setEventType(eventType);
            request.setStatus(eventStatus);
            request.setServerUrl(normalizedServerUrl);
            request.setMessage(message);
            request.setDetails(buildEventDetails(status));

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));
            headers.set("X-Client", "desktop");
            UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId != null) {
                headers.set("X-Device-Id", deviceId.toString());
            }
            headers.set("X-Session-Id", sessionId);
            if (authData.isAuthenticated()
                    && authData.getToken() != null
                    && !authData.getToken().isBlank()
                    && (tokenCheckService == null || !tokenCheckService.isTokenExpired(authData))) {
                headers.setBearerAuth(authData.getToken());
            }

            // The response body is discarded; only reaching the server matters.
            restTemplate.postForEntity(
                    normalizedServerUrl + "/v1/desktop/updates/events",
                    new HttpEntity<>(request, headers),
                    Object.class);
        } catch (Exception e) {
            loggingService.logInfo("Desktop update event was not recorded: " + eventType + "/" + eventStatus + " :: " + e.getMessage());
        }
    }

    /**
     * LinkedHashMap keeps the insertion order of the keys in the sent JSON; release fields appear
     * only when a release exists.
     */
    private Map<String, Object> buildEventDetails(DesktopUpdateStatusDTO status) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("updateAvailable", status.isUpdateAvailable());
        if (status.getRelease() != null) {
            details.put("payloadKind", status.getRelease().getPayloadKind());
            details.put("mandatory", status.getRelease().isMandatory());
            details.put("downloadUrl", status.getRelease().getDownloadUrl());
        }
        return details;
    }

    /**
     * Reports a check only on the first one or when availability, current version, target version
     * or error text changed. For example, two successful checks both offering 2.1.0 record one
     * event; a later failure records another.
     */
    private boolean shouldRecordCheck(DesktopUpdateStatusDTO previous, DesktopUpdateStatusDTO current) {
        if (previous == null) {
            return true;
        }
        return previous.isUpdateAvailable() != current.isUpdateAvailable()
                || !Objects.equals(previous.getCurrentVersion(), current.getCurrentVersion())
                || !Objects.equals(safeTargetVersion(previous.getRelease()), safeTargetVersion(current.getRelease()))
                || !Objects.equals(blankToNull(previous.getLastError()), blankToNull(current.getLastError()));
    }

    /**
     * Notifies for an available release that has a version: always on first sight or for a new
     * target version, otherwise once the cooldown has passed. For example, with a cooldown of 0
     * the floor gives 60000 ms, so a notification 30000 ms after the last one is skipped.
     */
    private boolean shouldNotify(DesktopUpdateStatusDTO previous, DesktopUpdateStatusDTO current, long now) {
        if (!notificationsEnabled || !current.isUpdateAvailable() || current.getRelease() == null) {
            return false;
        }
        String targetVersion = safeTargetVersion(current.getRelease());
        if (targetVersion == null) {
            return false;
        }
        if (previous == null) {
            return true;
        }
        if (!Objects.equals(safeTargetVersion(previous.getRelease()), targetVersion)) {
            return true;
        }
        Long lastNotifiedAtMs = previous.getLastNotifiedAtMs();
        return lastNotifiedAtMs == null || (now - lastNotifiedAtMs) >= Math.max(60_000L, notificationCooldownMs);
    }

    /**
     * Picks the named server, then the active authenticated one, then the first known server with
     * a URL; a named but unknown server throws instead of falling back.
     */
    private AuthData resolveAuthData(String serverUrl) {
        if (serverUrl != null && !serverUrl.isBlank()) {
            return authDataService.getAuthData(serverUrl)
                    .orElseThrow(() -> new IllegalStateException("No desktop server configured for " + serverUrl));
        }
        Optional<AuthData> active = authDataService.getActiveAuthenticatedAuthData();
        if (active.isPresent()) {
            return active.get();
        }
        return authDataService.getAllAuthData().stream()
                .filter(Objects::nonNull)
                .filter(authData -> authData.getServerUrl() != null && !authData.getServerUrl().isBlank())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No desktop server configured"));
    }

    /**
     * Returns the configured update base URL if set, otherwise the server URL of the given auth data.
     */
    private String resolveUpdateBaseUrl(AuthData authData) {
        // When set, every server maps to this one URL, so they share one cache entry, one
        // in-flight guard and one events endpoint.
        String configured = blankToNull(configuredBaseUrl);
        if (configured != null) {
            return configured;
        }
        return authData.getServerUrl();
    }

    /**
     * Tries the system property, then the jar manifest's Implementation-Version, then returns
     * "unknown"; values are trimmed.
     */
    private String resolveCurrentVersion() {
        String fromProperty = System.getProperty("layers.app.version");
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty.trim();
        }

        Package pkg = DesktopUpdateClientService.class.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        if (version != null && !version.isBlank()) {
            return version.trim();
        }
        return "unknown";
    }

    /**
     * Null when the property is absent or blank, so the field is left out rather than sent empty.
     */
    private String resolveWrapperVersion() {
        String wrapperVersion = System.getProperty("layers.wrapper.version");
        return wrapperVersion == null || wrapperVersion.isBlank() ? null : wrapperVersion.trim();
    }

    /**
     * Configured channels are upper-cased; otherwise a version such as 2.0.0-rc1 contains "-RC"
     * when upper-cased and yields RC, and anything else yields STABLE.
     */
    private String resolveChannel(String currentVersion) {
        String configured = blankToNull(configuredChannel);
        if (configured != null) {
            return configured.toUpperCase(Locale.ROOT);
        }
        if (currentVersion != null && currentVersion.toUpperCase(Locale.ROOT).contains("-RC")) {
            return "RC";
        }
        return "STABLE";
    }

    /**
     * Matching is on the lower-cased os.name, and "mac" is tested before "win"; any name matching
     * neither, including a missing property, becomes LINUX.
     */
    private String resolvePlatform() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("mac")) {
            return "MACOS";
        }
        if (osName.contains("win")) {
            return "WINDOWS";
        }
        return "LINUX";
    }

    /**
     * Only aarch64 or arm64 map to ARM64; every other value, including a missing property, is
     * reported as X64.
     */
    private String resolveArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "ARM64";
        }
        return "X64";
    }

    /**
     * Trims, then strips every trailing slash, so "base/" and "base//" give the same cache key; a
     * null URL throws NullPointerException.
     */
    private String normalizeServerUrl(String serverUrl) {
        String trimmed = serverUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private String safeTargetVersion(DesktopReleaseResponse release) {
        return release == null ? null : blankToNull(release.getVersion());
    }

    /**
     * Trims as well as blanking, so "  v2 " becomes "v2" and "   " becomes null.
     */
    private String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Falls back to the exception's simple class name when the message is blank, for example
     * "NullPointerException", and cuts the result to 400 characters.
     */
    private String safeMessage(Exception e) {
        String message = e == null ? null : e.getMessage();
        if (message == null || message.isBlank()) {
            message = e == null ? "unknown error" : e.getClass().getSimpleName();
        }
        return message.length() > 400 ? message.substring(0, 400) : message;
    }

    /**
     * Shallow: the release object is shared between copies, while flags and timestamps are
     * independent.
     */
    private DesktopUpdateStatusDTO copyStatus(DesktopUpdateStatusDTO status) {
        if (status == null) {
            return null;
        }
        return new DesktopUpdateStatusDTO(
                status.getServerUrl(),
                status.getChannel(),
                status.getPlatform(),
                status.getArch(),
                status.getCurrentVersion(),
                status.getWrapperVersion(),
                status.isUpdateAvailable(),
                status.getRelease(),
                status.getLastCheckedAtMs(),
                status.getLastNotifiedAtMs(),
                status.getLastError(),
                status.isCheckInFlight(),
                status.getStatusSource());
    }

    /**
     * Always marks the entry in flight, using PLACEHOLDER when nothing was cached and CACHE
     * otherwise, then submits a check only if forced or needed and no check holds the in-flight
     * guard for this key.
     */
    private DesktopUpdateStatusDTO queueCheck(AuthData authData, boolean force) {
        String normalizedServerUrl = normalizeServerUrl(resolveUpdateBaseUrl(authData));
        DesktopUpdateStatusDTO current = statuses.get(normalizedServerUrl);
        DesktopUpdateStatusDTO queued = statuses.compute(
                normalizedServerUrl,
                (key, existing) -> markQueued(authData, existing, current == null ? "PLACEHOLDER" : "CACHE"));

        if ((force || shouldStartBackgroundCheck(current))
                && checksInFlight.putIfAbsent(normalizedServerUrl, Boolean.TRUE) == null) {
            checkExecutor.submit(() -> {
                try {
                    // Exceptions are ignored here because checkNow has already cached a failed
                    // status.
                    checkNow(authData);
                } catch (Exception ignored) {
                } finally {
                    // The finally block always releases the guard and clears the in-flight flag,
                    // even on failure, so later requests can start a new check.
                    checksInFlight.remove(normalizedServerUrl);
                    statuses.computeIfPresent(normalizedServerUrl, (key, status) -> {
                        DesktopUpdateStatusDTO copy = copyStatus(status);
                        copy.setCheckInFlight(false);
                        // checkNow always sets a source; this default covers an entry that has
                        // none.
                        if (blankToNull(copy.getStatusSource()) == null) {
                            copy.setStatusSource("CACHE");
                        }
                        return copy;
                    });
                }
            });
        }
        // Returns a copy of exactly what compute stored, in-flight flag included.
        return copyStatus(queued);
    }

    /**
     * Builds the in-flight version of an entry on a copy, so the map's old value is never changed
     * in place.
     */
    private DesktopUpdateStatusDTO markQueued(AuthData authData, DesktopUpdateStatusDTO existing, String source) {
        DesktopUpdateStatusDTO status = existing == null
                ? placeholderStatus(authData, null, true, source)
                : copyStatus(existing);
        status.setCheckInFlight(true);
        status.setStatusSource(source);
        return status;
    }

    /**
     * Describes the local environment only: no release, no update, and no check or notification
     * times; the missing check time makes isStale treat it as stale.
     */
    private DesktopUpdateStatusDTO placeholderStatus(AuthData authData,
                                                     String lastError,
                                                     boolean checkInFlight,
                                                     String source) {
        String currentVersion = resolveCurrentVersion();
        return new DesktopUpdateStatusDTO(
                normalizeServerUrl(resolveUpdateBaseUrl(authData)),
                resolveChannel(currentVersion),
                resolvePlatform(),
                resolveArch(),
                currentVersion,
                resolveWrapperVersion(),
                false,
                null,
                null,
                null,
                lastError,
                checkInFlight,
                source);
    }

    /**
     * An entry that has never been checked is always stale. For example, with a 900000 ms max age,
     * an entry checked at 1000000 is stale from 1900000 on.
     */
    private boolean isStale(DesktopUpdateStatusDTO current) {
        if (current == null || current.getLastCheckedAtMs() == null) {
            return true;
        }
        long maxAge = statusMaxAgeMs <= 0 ? DEFAULT_STATUS_MAX_AGE_MS : statusMaxAgeMs;
        return (System.currentTimeMillis() - current.getLastCheckedAtMs()) >= maxAge;
    }

    /**
     * A missing entry always starts a check; one already in flight never starts another; otherwise
     * only staleness decides.
     */
    private boolean shouldStartBackgroundCheck(DesktopUpdateStatusDTO current) {
        if (current == null) {
            return true;
        }
        if (current.isCheckInFlight()) {
            return false;
        }
        return isStale(current);
    }

    /**
     * Connect and read timeouts of 1.5 and 2.5 seconds keep the synchronous poll and checkNow
     * callers from hanging on a slow server.
     */
    private static RestTemplate createDefaultRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
        return new RestTemplate(factory);
    }

    /**
     * One worker thread, so background checks run one after another; daemon threads do not keep
     * the JVM alive, and names are numbered from 1.
     */
    private static ExecutorService createDefaultExecutor() {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName("desktop-update-check-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newSingleThreadExecutor(threadFactory);
    }
}
