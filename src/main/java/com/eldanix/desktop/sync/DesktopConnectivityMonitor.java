/*
 * Tracks whether this machine has a usable local network and whether each authenticated server
 * answers its health endpoint. It feeds the results into LocalSyncService and kicks sync work when
 * a server comes back. A self-rescheduling chain on the TaskScheduler runs checkOnce every 30 s
 * while some server is up and every 5 s otherwise. Electron reports and probeNow add one-off
 * checks on top of that chain. Per-server maps keyed by the normalized URL hold last reachability,
 * check time, failure counts and kick throttles. The `checking` flag keeps the regular check and
 * the Electron-triggered extra check from running at the same time.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.log.LoggingService;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Lazy(false)
@Profile("desktop")
@Service
public class DesktopConnectivityMonitor {

    /**
     * Next delay after a check that found the local network up and at least one server reachable.
     */
    private static final Duration ONLINE_INTERVAL = Duration.ofSeconds(30);
    /**
     * Next delay in every other case: local network down, no server up, no servers configured, or
     * a check that threw.
     */
    private static final Duration OFFLINE_INTERVAL = Duration.ofSeconds(5);
    /**
     * Base minimum spacing between two sync kicks for the same server; flapping can raise it up to
     * FLAP_COOLDOWN_MAX.
     */
    private static final Duration KICK_COOLDOWN = Duration.ofSeconds(5);
    /**
     * Up-transitions are counted per server within this window, which restarts once more than 60 s
     * have passed since it opened.
     */
    private static final Duration FLAP_WINDOW = Duration.ofSeconds(60);
    /**
     * Up-transitions above this count within one window lengthen the kick cooldown.
     */
    private static final int FLAP_THRESHOLD = 3;
    private static final Duration FLAP_COOLDOWN_MAX = Duration.ofSeconds(30);

    /**
     * A single health probe is bounded by roughly 1.5 s to connect plus 1.5 s to read; following
     * one redirect can double that.
     */
    private static final int CONNECT_TIMEOUT_MS = 1500;
    private static final int READ_TIMEOUT_MS = 1500;

    private final TaskScheduler taskScheduler;
    private final LoggingService loggingService;
    /**
     * Resolved through a provider so a missing repository yields an empty server list instead of a
     * startup failure.
     */
    private final ObjectProvider<AuthDataRepository> authRepoProvider;
    private final LocalSyncService localSyncService;
    private final DesktopSyncOrchestrator orchestrator;
    private final ObjectProvider<DesktopAdaptiveSyncTicker> tickerProvider;
    private final ObjectProvider<DesktopAttachmentDownloadService> downloadServiceProvider;

    /**
     * Guards start against a second invocation, so only one scheduling chain exists.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while checkOnce runs from checkSafe or checkNowSafe; probeSingleServer does not take
     * it.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    /**
     * Starts true, so callers see the local network as up until the first check has run.
     */
    private volatile boolean lastLocalUp = true;
    /**
     * Electron hint: when non-null, short-circuits {@link #isLocalNetworkUpInternal()}
     * (no JVM interface enumeration). Only ever set to FALSE; an online report clears it
     * and resumes JVM-side detection.
     */
    private volatile Boolean forcedLocalOnline = null;
    /**
     * Instant.EPOCH until the first check or Electron report sets it.
     */
    private volatile Instant lastCheckedAt = Instant.EPOCH;

    /**
     * A missing entry means the server has not been checked yet, which isServerReachable reports
     * as null.
     */
    private final ConcurrentHashMap<String, Boolean> lastServerUp = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Instant> lastServerCheckedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, KickThrottle> kickThrottles = new ConcurrentHashMap<>();

    private static final Duration PROBE_NOW_COOLDOWN = Duration.ofSeconds(5);

    /**
     * Number of failed probes needed in a row before a server that was up is marked down.
     */
    private static final int DOWN_CONFIRM_PROBES = 2;
    /**
     * Failure counts exist only while a server's last known state is up; every other outcome
     * removes the entry.
     */
    private final ConcurrentHashMap<String, Integer> consecutiveProbeFailures = new ConcurrentHashMap<>();

    /**
     * Time of the last accepted probeNow per server, used to enforce PROBE_NOW_COOLDOWN.
     */
    private final ConcurrentHashMap<String, Instant> lastProbeNowAt = new ConcurrentHashMap<>();

    /**
     * Per-server flap tracking, mutated without locks; the fields are volatile so updates are
     * visible across scheduler threads.
     */
    private static final class KickThrottle {
        volatile Instant windowStart;
        volatile int upTransitions;
        volatile Instant lastKickAt;
        volatile Duration cooldown;

        KickThrottle(Instant now) {
            this.windowStart = now;
            this.upTransitions = 0;
            this.lastKickAt = Instant.EPOCH;
            this.cooldown = KICK_COOLDOWN;
        }
    }

    public DesktopConnectivityMonitor(
        TaskScheduler taskScheduler,
        LoggingService loggingService,
        ObjectProvider<AuthDataRepository> authRepoProvider,
        LocalSyncService localSyncService,
        DesktopSyncOrchestrator orchestrator,
        ObjectProvider<DesktopAdaptiveSyncTicker> tickerProvider,
        ObjectProvider<DesktopAttachmentDownloadService> downloadServiceProvider
    ) {
        this.taskScheduler = taskScheduler;
        this.loggingService = loggingService;
        this.authRepoProvider = authRepoProvider;
        this.localSyncService = localSyncService;
        this.orchestrator = orchestrator;
        this.tickerProvider = tickerProvider;
        this.downloadServiceProvider = downloadServiceProvider;
    }

    /**
     * The first check runs 1 s after startup; every later run is scheduled by checkSafe itself.
     */
    @PostConstruct
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        loggingService.logInfo("[DesktopConnectivityMonitor] started");
        scheduleNext(Duration.ofSeconds(1));
    }

    /**
     * Returns the cached result of the last check or Electron report; it never probes.
     */
    public boolean isLocalNetworkUp() {
        return lastLocalUp;
    }

    /**
     * Accepts online state reported by Electron.
     *
     * Offline → immediate: local network and every authenticated server are marked
     * down right away, without JVM interface enumeration.
     *
     * Online → clears the override and returns control to JVM-side detection. Does NOT
     * immediately mark local UP; instead an immediate check is scheduled so the next
     * probe cycle confirms the recovery.
     */
    public void reportElectronOnlineState(boolean online) {
        // Online clears the override to null, so isLocalNetworkUpInternal goes back to enumerating
        // interfaces.
        this.forcedLocalOnline = online ? null : Boolean.FALSE;
        if (!online) {
            this.lastLocalUp = false;
            this.lastCheckedAt = Instant.now();
            loggingService.logInfo("[DesktopConnectivityMonitor] electron localNetwork=DOWN");
            // Each server is forced down directly, bypassing the two-probe hysteresis that
            // checkOnce applies.
            for (String serverUrl : getAuthenticatedServerUrls()) {
                String normalized = normalizeServerUrl(serverUrl);
                if (normalized.isBlank()) continue;
                lastServerUp.put(normalized, false);
                lastServerCheckedAt.put(normalized, lastCheckedAt);
                localSyncService.setNetworkAvailable(normalized, false);
            }
        } else {
            loggingService.logInfo("[DesktopConnectivityMonitor] electron localNetwork=UP");
            // The immediate check is dropped if a check is already running; the regular chain then
            // confirms recovery at its next run.
            taskScheduler.schedule(this::checkNowSafe, Instant.now());
        }
    }

    public Instant getLastCheckedAt() {
        return lastCheckedAt;
    }

    /**
     * Tri-state result: null for a blank URL or a server not checked yet, otherwise the last
     * stored reachability.
     */
    public Boolean isServerReachable(String serverUrl) {
        String norm = normalizeServerUrl(serverUrl);
        if (norm.isBlank()) {
            return null;
        }
        return lastServerUp.get(norm);
    }

    /**
     * Lance une probe ciblée du serveur indiqué en arrière-plan, au plus une fois par
     * PROBE_NOW_COOLDOWN par serveur.
     * Met à jour {@link LocalSyncService#setNetworkAvailable} directement avec le résultat, sans hystérésis.
     */
    public void probeNow(String serverUrl) {
        String norm = normalizeServerUrl(serverUrl);
        if (norm.isBlank()) return;
        Instant now = Instant.now();
        Instant last = lastProbeNowAt.get(norm);
        // Example: calls at t=0 s and t=3 s for one server run one probe, and a call at t=6 s runs
        // again.
        if (last != null && Duration.between(last, now).compareTo(PROBE_NOW_COOLDOWN) < 0) return;
        // The timestamp is recorded before scheduling, so a call that fails to schedule still uses
        // up the cooldown window.
        lastProbeNowAt.put(norm, now);
        try {
            taskScheduler.schedule(() -> probeSingleServer(norm), Instant.now());
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Applies a single probe with no hysteresis: one failure marks the server down at once and
     * clears its pending failure count.
     */
    private void probeSingleServer(String serverUrl) {
        try {
            Instant now = Instant.now();
            boolean localUp = isLocalNetworkUpInternal();
            boolean reachable = localUp && isServerReachableInternal(serverUrl);
            Boolean prev = lastServerUp.put(serverUrl, reachable);
            lastServerCheckedAt.put(serverUrl, now);
            localSyncService.setNetworkAvailable(serverUrl, reachable);
            consecutiveProbeFailures.remove(serverUrl);

            if (Boolean.TRUE.equals(prev) && !reachable) {
                loggingService.logInfo("[DesktopConnectivityMonitor] server DOWN (probe-on-error): " + serverUrl);
            }
            // A server with no previous state (null) that answers counts as an up-transition and
            // is offered a sync kick.
            if ((prev == null || !prev) && reachable) {
                loggingService.logInfo("[DesktopConnectivityMonitor] server UP (probe-on-error): " + serverUrl);
                kickSyncIfAllowed(serverUrl, now);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    public Instant getServerLastCheckedAt(String serverUrl) {
        String norm = normalizeServerUrl(serverUrl);
        if (norm.isBlank()) {
            return null;
        }
        return lastServerCheckedAt.get(norm);
    }

    private void scheduleNext(Duration delay) {
        // A null delay falls back to the 5 s offline interval.
        Duration d = delay != null ? delay : OFFLINE_INTERVAL;
        taskScheduler.schedule(this::checkSafe, Instant.now().plus(d));
    }

    private void checkSafe() {
        // Another check is already running, so this run is skipped but the chain is kept alive by
        // retrying in 5 s.
        if (!checking.compareAndSet(false, true)) {
            scheduleNext(OFFLINE_INTERVAL);
            return;
        }

        Duration nextDelay = OFFLINE_INTERVAL;
        try {
            nextDelay = checkOnce();
        } catch (Exception e) {
            loggingService.logException(e);
            nextDelay = OFFLINE_INTERVAL;
        } finally {
            // Runs even after an exception, so a failing check never ends the periodic chain.
            checking.set(false);
            scheduleNext(nextDelay);
        }
    }

    /**
     * One extra check outside the regular chain; it never reschedules itself.
     */
    private void checkNowSafe() {
        // Skips silently when a check is running; nothing is rescheduled either way.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        try {
            checkOnce();
        } catch (Exception e) {
            loggingService.logException(e);
        } finally {
            checking.set(false);
        }
    }

    /**
     * Runs one full pass over all servers and returns the delay until the next regular pass.
     */
    private Duration checkOnce() {
        Instant now = Instant.now();
        lastCheckedAt = now;

        // Read once per pass; while it is down every server probe is skipped and treated as a
        // failure.
        boolean localUp = isLocalNetworkUpInternal();
        if (localUp != lastLocalUp) {
            lastLocalUp = localUp;
            loggingService.logInfo("[DesktopConnectivityMonitor] localNetwork=" + (localUp ? "UP" : "DOWN"));
        }

        List<String> servers = getAuthenticatedServerUrls();
        // With no authenticated servers, all per-server state here and in LocalSyncService is
        // cleared.
        if (servers.isEmpty()) {
            pruneStaleServerState(Set.of());
            localSyncService.pruneServerRuntimeState(Set.of());
            return localUp ? ONLINE_INTERVAL : OFFLINE_INTERVAL;
        }

        boolean anyServerUp = false;
        Set<String> normalizedServers = new HashSet<>();
        for (String raw : servers) {
            String serverUrl = normalizeServerUrl(raw);
            // URLs that are blank after normalization are skipped and left out of the keep set, so
            // any old state for them is pruned.
            if (serverUrl.isBlank()) continue;
            normalizedServers.add(serverUrl);

            boolean probeReachable = localUp && isServerReachableInternal(serverUrl);
            Boolean prev = lastServerUp.get(serverUrl);

            // A server that was up stays up after its first failed probe; see
            // applyProbeHysteresis.
            boolean reachable = applyProbeHysteresis(serverUrl, prev, probeReachable);

            anyServerUp |= reachable;

            // The hysteresis result, not the raw probe, is stored and pushed to LocalSyncService.
            lastServerUp.put(serverUrl, reachable);
            lastServerCheckedAt.put(serverUrl, now);
            localSyncService.setNetworkAvailable(serverUrl, reachable);

            if ((prev == null || !prev) && reachable) {
                loggingService.logInfo("[DesktopConnectivityMonitor] server UP: " + serverUrl);
                kickSyncIfAllowed(serverUrl, now);
            }

            if (Boolean.TRUE.equals(prev) && !reachable) {
                loggingService.logInfo("[DesktopConnectivityMonitor] server DOWN: " + serverUrl);
            }
        }

        // Runs after the loop so servers that left the authenticated list lose their state.
        pruneStaleServerState(normalizedServers);
        localSyncService.pruneServerRuntimeState(normalizedServers);

        if (!localUp) {
            return OFFLINE_INTERVAL;
        }
        return anyServerUp ? ONLINE_INTERVAL : OFFLINE_INTERVAL;
    }

    /**
     * Example: prev=true and the probe fails, so the count is 1 and the server stays up; the next
     * failure makes it 2, returns false and resets the count. With prev false or null, one failure
     * returns false at once, and any success returns true and clears the count.
     */
    private boolean applyProbeHysteresis(String serverUrl, Boolean previous, boolean probeReachable) {
        if (probeReachable) {
            consecutiveProbeFailures.remove(serverUrl);
            return true;
        }
        if (!Boolean.TRUE.equals(previous)) {
            consecutiveProbeFailures.remove(serverUrl);
            return false;
        }

        int failures = consecutiveProbeFailures.merge(serverUrl, 1, Integer::sum);
        if (failures < DOWN_CONFIRM_PROBES) {
            loggingService.logInfo("[DesktopConnectivityMonitor] probe failed (" + failures + "/" + DOWN_CONFIRM_PROBES + "), keeping server UP: " + serverUrl);
            return true;
        }

        consecutiveProbeFailures.remove(serverUrl);
        return false;
    }

    private void pruneStaleServerState(Set<String> activeServers) {
        // A null set is treated as empty, which prunes every entry.
        Set<String> keep = activeServers == null ? Set.of() : activeServers;
        lastServerUp.keySet().removeIf(url -> !keep.contains(url));
        lastServerCheckedAt.keySet().removeIf(url -> !keep.contains(url));
        kickThrottles.keySet().removeIf(url -> !keep.contains(url));
    }

    /**
     * Called on each up-transition. It counts the transition, may lengthen the server's cooldown,
     * and calls the orchestrator, ticker and download service only when the cooldown since the
     * last kick has passed.
     */
    private void kickSyncIfAllowed(String serverUrl, Instant now) {
        if (serverUrl == null || serverUrl.isBlank()) {
            return;
        }

        // A new throttle has lastKickAt at EPOCH, so the first up-transition for a server always
        // passes the cooldown check.
        KickThrottle throttle = kickThrottles.computeIfAbsent(serverUrl, k -> new KickThrottle(now));

        // Once more than FLAP_WINDOW has passed since windowStart, the count and cooldown restart
        // from the base values.
        if (throttle.windowStart == null || Duration.between(throttle.windowStart, now).compareTo(FLAP_WINDOW) > 0) {
            throttle.windowStart = now;
            throttle.upTransitions = 0;
            throttle.cooldown = KICK_COOLDOWN;
        }

        throttle.upTransitions++;

        Duration desired = computeKickCooldown(throttle.upTransitions);
        // Within one window the cooldown only grows; it never drops until the window resets.
        if (desired != null && throttle.cooldown != null && desired.compareTo(throttle.cooldown) > 0) {
            throttle.cooldown = desired;
            loggingService.logInfo("[DesktopConnectivityMonitor] flapping detected for "
                + serverUrl + " upTransitions=" + throttle.upTransitions + " cooldown=" + desired);
        }

        Instant last = throttle.lastKickAt;
        Duration cooldown = throttle.cooldown != null ? throttle.cooldown : KICK_COOLDOWN;
        // Example: with a 10 s cooldown and a kick at t=0, an up-transition at t=7 s is not
        // kicked, while one at t=12 s is.
        if (last != null && Duration.between(last, now).compareTo(cooldown) < 0) {
            return;
        }

        // Recorded before the calls below, so a kick whose orchestrator call throws still counts
        // toward the cooldown.
        throttle.lastKickAt = now;

        // Exceptions here propagate to the caller; from checkOnce they end that pass and checkSafe
        // logs them.
        orchestrator.onConnectivityRestored(serverUrl);

        DesktopAdaptiveSyncTicker ticker = tickerProvider.getIfAvailable();
        if (ticker != null) {
            ticker.poke();
        }

        // Kick le worker de téléchargement d'attaches pour qu'il reprenne dès le
        // retour de la connectivité.
        DesktopAttachmentDownloadService downloads = downloadServiceProvider.getIfAvailable();
        if (downloads != null) {
            // Download-service failures are only logged, so they cannot abort the connectivity
            // pass.
            try {
                downloads.onConnectivityRestored();
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
    }

    /**
     * Example: 3 or fewer transitions give 5 s, 4 give 10 s, 5 give 20 s, 6 give 40 s capped to 30
     * s. min(excess, 3) bounds the shift, so larger counts stay at the 30 s cap.
     */
    private static Duration computeKickCooldown(int upTransitionsInWindow) {
        if (upTransitionsInWindow <= FLAP_THRESHOLD) {
            return KICK_COOLDOWN;
        }

        int excess = upTransitionsInWindow - FLAP_THRESHOLD;
        long mult = 1L << Math.min(excess, 3);
        Duration d = KICK_COOLDOWN.multipliedBy(mult);
        if (d.compareTo(FLAP_COOLDOWN_MAX) > 0) {
            return FLAP_COOLDOWN_MAX;
        }
        return d;
    }

    /**
     * Returns the trimmed, distinct URLs of authenticated entries. A missing repository or any
     * repository error yields an empty list, which makes checkOnce prune all server state.
     */
    private List<String> getAuthenticatedServerUrls() {
        AuthDataRepository repo = authRepoProvider.getIfAvailable();
        if (repo == null) {
            return List.of();
        }
        try {
            List<AuthData> all = repo.findAll();
            if (all == null || all.isEmpty()) {
                return List.of();
            }

            List<String> urls = new ArrayList<>();
            for (AuthData a : all) {
                if (a == null) continue;
                if (!a.isAuthenticated()) continue;
                if (a.getServerUrl() == null || a.getServerUrl().isBlank()) continue;
                urls.add(a.getServerUrl().trim());
            }
            return urls.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        } catch (Exception e) {
            loggingService.logException(e);
            return List.of();
        }
    }

    private boolean isServerReachableInternal(String serverUrl) {
        // The server URL is already normalized, so no double slash appears before /health.
        return probeHealth(serverUrl + "/health", serverUrl, true);
    }

    /**
     * Returns true only for HTTP 200 with an "OK" body. At most one redirect is followed, because
     * the recursive call passes allowRedirect=false.
     */
    private boolean probeHealth(String probeUrl, String serverUrl, boolean allowRedirect) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(probeUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Redirects are handled by hand so the target host can be checked against the server's
            // host before following.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.connect();

            int code = conn.getResponseCode();
            // Only these four redirect codes are followed; other 3xx responses fail the code !=
            // 200 check below.
            if (allowRedirect && (code == 301 || code == 302 || code == 307 || code == 308)) {
                String redirected = resolveSameHostRedirect(serverUrl, conn.getHeaderField("Location"));
                if (redirected == null) {
                    return false;
                }
                // Disconnected before recursing and nulled so the finally block does not
                // disconnect it twice.
                conn.disconnect();
                conn = null;
                return probeHealth(redirected, serverUrl, false);
            }
            if (code != 200) {
                return false;
            }

            return isHealthBody(conn);
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads at most 16 bytes and compares the trimmed text. Example: "OK\n" passes, while "OK,
     * degraded" or an empty body fails.
     */
    private static boolean isHealthBody(HttpURLConnection conn) {
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = in.readNBytes(16);
            String body = new String(buf, StandardCharsets.UTF_8).trim();
            return "OK".equals(body);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String resolveSameHostRedirect(String serverUrl, String location) {
        if (location == null || location.isBlank()) return null;
        try {
            URL base = new URL(serverUrl);
            URL target = new URL(new URL(serverUrl + "/health"), location);
            if (!isSameSite(base.getHost(), target.getHost())) return null;
            String protocol = target.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
            return target.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive check that accepts equal hosts or one host being a dot-separated suffix of
     * the other. Example: "api.x.org" with "x.org" is true, while "badx.org" with "x.org" is false
     * because the dot is required.
     */
    static boolean isSameSite(String baseHost, String targetHost) {
        if (baseHost == null || targetHost == null) return false;
        String base = baseHost.toLowerCase(Locale.ROOT);
        String target = targetHost.toLowerCase(Locale.ROOT);
        if (base.equals(target)) return true;
        return target.endsWith("." + base) || base.endsWith("." + target);
    }

    /**
     * The network counts as up when any interface that is up and not loopback has an address that
     * is neither loopback nor link-local. A null enumeration or any exception counts as down.
     */
    private boolean isLocalNetworkUpInternal() {
        Boolean forced = forcedLocalOnline;
        // An Electron offline report short-circuits enumeration; the field is only ever null or
        // FALSE.
        if (forced != null) return forced;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) {
                return false;
            }
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (ni == null) continue;
                if (!ni.isUp()) continue;
                if (ni.isLoopback()) continue;

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a == null) continue;
                    if (a.isLoopbackAddress()) continue;
                    if (a.isLinkLocalAddress()) continue;
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeServerUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}
