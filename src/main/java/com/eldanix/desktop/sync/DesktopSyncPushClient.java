/*
 * Keeps one Server-Sent Events stream open per authenticated server and turns its events into
 * wake-ups for the local sync scheduler. start() launches a supervisor thread once. Every 10
 * seconds it spawns a daemon reader thread for each authenticated server URL that has no live
 * thread, and it drops threads and status for servers that are no longer listed. Each reader loops
 * through these steps: network check, auth check, Bearer-authenticated connect, line-by-line
 * parsing, and dispatch of poke and workspace_poke events. A watchdog closes a silent stream so
 * the loop reconnects after a 5-second backoff. Maps keyed by normalized URL hold the threads, the
 * per-server status read by getStatus, and the last-byte times; a bounded deque holds recent
 * events for debugging.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.WorkspacePokeEventDTO;
import com.eldanix.log.LoggingService;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Client SSE desktop côté serveur (push proxy réseau -> desktop).
 *
 * Objectif:
 * - Ouvrir une connexion SSE vers `GET /v1/sync/stream?deviceId=...` avec Bearer.
 * - Reconnexion automatique si coupure / erreur.
 * - Sur chaque event `poke`, réveiller l'ordonnanceur local via `ticker.poke()`.
 */
@RequiredArgsConstructor
@Profile("desktop")
@Service
public class DesktopSyncPushClient {

    /**
     * Adds extra log lines for connect, dispatch and stream read errors; off by default.
     */
    @Value("${desktop.sync.sse.verbose-logs:false}")
    private boolean verboseSseLogs;

    // Si on ne reçoit AUCUN octet (y compris keepalive `: keepalive`) depuis ce délai -> on force une reconnexion.
    // Valeur par défaut: 90s.
    @Value("${desktop.sync.sse.idle-timeout-ms:90000}")
    private long sseIdleTimeoutMs;

    /**
     * Pause used after an offline check, missing auth, a non-200 response, and at the end of every
     * connection pass before the next attempt.
     */
    private static final Duration RECONNECT_BACKOFF = Duration.ofSeconds(5);

    /**
     * State strings exposed through getStatus; STOPPED is also what a server with no status entry
     * reports.
     */
    private static final String STATE_STOPPED = "STOPPED";
    private static final String STATE_CONNECTING = "CONNECTING";
    private static final String STATE_CONNECTED = "CONNECTED";
    private static final String STATE_DISCONNECTED = "DISCONNECTED";
    private static final String STATE_OFFLINE = "OFFLINE";
    private static final String STATE_ERROR = "ERROR";

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Woken by every poke, by every workspace_poke, and by any workspace_poke whose payload cannot
     * be parsed.
     */
    private final DesktopAdaptiveSyncTicker ticker;
    /**
     * Asked before each connection attempt; while it reports no network, the reader only sets
     * OFFLINE and waits.
     */
    private final LocalSyncService localSyncService;
    private final LoggingService loggingService;
    private final ObjectMapper objectMapper;

    private final DesktopWorkspaceAwarenessService awarenessService;

    // Timestamp du dernier byte reçu (y compris keepalive) par serveur
    private final Map<String, java.time.Instant> lastByteAt = new ConcurrentHashMap<>();

    /**
     * Set by start() so that repeated calls never create a second supervisor.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Reader thread per normalized server URL; entries are removed with remove(key, thread), so an
     * old thread can never evict a newer one registered under the same URL.
     */
    private final Map<String, Thread> threads = new ConcurrentHashMap<>();
    /**
     * Status per server; it is created lazily by the supervisor and by each setter, and removed
     * when the server leaves the active set.
     */
    private final Map<String, SseStatus> statusByServer = new ConcurrentHashMap<>();

    /**
     * One dispatched event kept for debugging; data has already been flattened to one line and
     * capped at 1500 characters by pushDebug.
     */
    public static final class SseDebugEvent {
        public final String serverUrl;
        public final java.time.Instant at;
        public final String event;
        public final String data;

        public SseDebugEvent(String serverUrl, java.time.Instant at, String event, String data) {
            this.serverUrl = serverUrl;
            this.at = at;
            this.event = event;
            this.data = data;
        }
    }

    /**
     * Cap on debugEvents; pushDebug drops the oldest entries beyond it.
     */
    private static final int MAX_DEBUG_EVENTS = 200;
    /**
     * Newest event at the head, because pushDebug uses addFirst.
     */
    private final Deque<SseDebugEvent> debugEvents = new ConcurrentLinkedDeque<>();

    /**
     * Walks the deque from newest to oldest and keeps at most lim events for this server. limit is
     * clamped to 1..200, so a limit of 0 still allows one event and a limit of 500 allows 200. A
     * null serverUrl throws inside normalizeServerUrl.
     */
    public List<SseDebugEvent> getRecentEvents(String serverUrl, int limit) {
        String s = normalizeServerUrl(serverUrl);
        int lim = Math.max(1, Math.min(limit, MAX_DEBUG_EVENTS));

        ArrayList<SseDebugEvent> out = new ArrayList<>(lim);
        for (SseDebugEvent e : debugEvents) {
            if (e == null) continue;
            // An event recorded without a server matches every server query.
            if (e.serverUrl == null || e.serverUrl.equals(s)) {
                out.add(e);
                if (out.size() >= lim) break;
            }
        }
        return out;
    }

    /**
     * Any failure while recording is swallowed, so debug bookkeeping can never interrupt event
     * dispatch.
     */
    private void pushDebug(String serverUrl, String event, String data) {
        try {
            String s = normalizeServerUrl(serverUrl);
            String d = data;
            if (d != null) {
                // éviter de spammer des payloads énormes
                d = d.replace("\n", " ").replace("\r", " ").trim();
                // For example, a 2000-character payload is stored as its first 1500 characters
                // followed by an ellipsis.
                if (d.length() > 1500) d = d.substring(0, 1500) + "…";
            }
            // The event is added first and the deque is trimmed afterwards, so the size can exceed
            // 200 for a moment before the oldest entries are polled off.
            debugEvents.addFirst(new SseDebugEvent(s, java.time.Instant.now(), event, d));
            while (debugEvents.size() > MAX_DEBUG_EVENTS) debugEvents.pollLast();
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Runs after injection; compareAndSet lets only the first call start the supervisor, which is
     * a daemon and so does not keep the JVM alive.
     */
    @PostConstruct
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }

        Thread supervisor = new Thread(this::supervise, "desktop-sync-sse-supervisor");
        supervisor.setDaemon(true);
        supervisor.start();
    }

    /**
     * An unknown server gets a STOPPED status with all timestamps and the error set to null, never
     * a null result.
     */
    public DesktopSseClientStatusDTO getStatus(String serverUrl) {
        String s = normalizeServerUrl(serverUrl);
        SseStatus st = statusByServer.get(s);
        if (st == null) {
            return new DesktopSseClientStatusDTO(s, STATE_STOPPED, null, null, null, null, null);
        }
        return st.snapshot(s);
    }

    /**
     * Any exception in one pass is swallowed so the loop keeps going; only an interrupt during the
     * 10-second sleep ends it.
     */
    private void supervise() {
        while (true) {
            try {
                Set<String> activeServerUrls = new HashSet<>();
                for (AuthData auth : authDataService.getAllAuthData()) {
                    // Entries that are unauthenticated or lack a URL or token are skipped, so they
                    // stay out of activeServerUrls and are cleaned up below.
                    if (auth == null || !auth.isAuthenticated()) continue;
                    if (auth.getServerUrl() == null || auth.getToken() == null) continue;
                    String serverUrl = normalizeServerUrl(auth.getServerUrl());
                    activeServerUrls.add(serverUrl);

                    // Creating the status here lets getStatus report the STOPPED default before
                    // the reader sets its first state.
                    statusByServer.computeIfAbsent(serverUrl, k -> new SseStatus());

                    Thread t = threads.get(serverUrl);
                    // A live reader is kept; a dead or missing one is replaced on this pass.
                    if (t != null && t.isAlive()) continue;

                    threads.put(serverUrl, spawn(serverUrl));
                }

                cleanupStaleServers(activeServerUrls);
            } catch (Exception ignored) {
            }

            try {
                Thread.sleep(Duration.ofSeconds(10).toMillis());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Stops and forgets servers outside the active set. Dead threads of active servers are
     * unmapped so that the next pass respawns them. The final removeIf also drops status entries
     * for servers that never had a thread.
     */
    private void cleanupStaleServers(Set<String> activeServerUrls) {
        Set<String> active = activeServerUrls == null ? Set.of() : activeServerUrls;

        for (var e : threads.entrySet()) {
            String serverUrl = e.getKey();
            Thread t = e.getValue();
            if (serverUrl == null) {
                continue;
            }
            if (!active.contains(serverUrl)) {
                // The thread is interrupted only if this call actually removed its mapping; the
                // reader then sees the interrupt at its next loop check or sleep.
                if (threads.remove(serverUrl, t) && t != null) {
                    t.interrupt();
                }
                statusByServer.remove(serverUrl);
                continue;
            }
            if (t != null && !t.isAlive()) {
                // Thread par serveur terminé (auth invalide, mort inattendue): nettoyage pour relance future.
                threads.remove(serverUrl, t);
            }
        }

        // Status entries can exist without a thread entry, for example one created by the
        // supervisor just before spawn; this catches those.
        statusByServer.keySet().removeIf(staleUrl -> !active.contains(staleUrl));
    }

    /**
     * The thread name uses the URL's hashCode, so two URLs can produce the same name; names are
     * for logs only.
     */
    private Thread spawn(String serverUrl) {
        Thread t = new Thread(() -> runForServer(serverUrl), "desktop-sync-sse-" + serverUrl.hashCode());
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * One HttpClient with a 10-second connect timeout is reused across reconnects. The thread
     * returns only when it is interrupted or when the server answers 401 or 403; every other
     * outcome loops back after the backoff.
     */
    private void runForServer(String serverUrl) {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                setState(serverUrl, STATE_STOPPED, null);
                return;
            }

            try {
                if (!localSyncService.isNetworkAvailable(serverUrl)) {
                    setState(serverUrl, STATE_OFFLINE, null);
                    Thread.sleep(RECONNECT_BACKOFF.toMillis());
                    continue;
                }

                Optional<AuthData> opt = authDataService.getAuthData(serverUrl);
                AuthData auth = opt.orElse(null);
                // Missing or unauthenticated data sets STOPPED but keeps the thread polling; the
                // supervisor interrupts it once the server drops out of getAllAuthData.
                if (auth == null || !auth.isAuthenticated() || auth.getToken() == null) {
                    setState(serverUrl, STATE_STOPPED, null);
                    Thread.sleep(RECONNECT_BACKOFF.toMillis());
                    continue;
                }

                setState(serverUrl, STATE_CONNECTING, null);

                String token = auth.getToken();
                // A null device id becomes an empty string; the value is appended to the query
                // without encoding.
                String deviceId = Objects.toString(deviceIdResolver.resolve(null), "");
                URI uri = URI.create(serverUrl + "/v1/sync/stream?deviceId=" + deviceId);

                HttpRequest request = HttpRequest.newBuilder(uri)
                        .header("Accept", "text/event-stream")
                        .header("Authorization", "Bearer " + token)
                        .GET()
                        .build();

                // send returns once the headers arrive; the body stays an open stream that is read
                // below.
                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                if (response.statusCode() != 200) {
                    // The body is closed to release the connection before the retry or exit.
                    try { response.body().close(); } catch (Exception ignored) { }
                    setState(serverUrl, STATE_ERROR, "HTTP " + response.statusCode());

                    // Auth invalide/expirée/révoquée: ne pas entrer en boucle de reconnexion agressive.
                    // On marque le serveur en échec d'auth et on sort proprement.
                    if (response.statusCode() == 401 || response.statusCode() == 403) {
                        // After the server is marked as auth-failed, this thread removes its own
                        // mapping and exits, so the supervisor may spawn a new reader on a later
                        // pass if the server is still listed as authenticated.
                        authDataService.markServerAuthFailed(serverUrl, "sync_sse_" + response.statusCode());
                        // Permettre au superviseur de relancer un thread plus tard.
                        threads.remove(serverUrl, Thread.currentThread());
                        return;
                    }

                    loggingService.logInfo("[DesktopSyncPushClient] SSE connect failed: " + serverUrl + " HTTP " + response.statusCode());
                    Thread.sleep(RECONNECT_BACKOFF.toMillis());
                    continue;
                }

                // Sets CONNECTED and clears the previous error; lastDisconnectedAt is kept.
                setConnected(serverUrl);
                loggingService.logInfo("[DesktopSyncPushClient] SSE connected: " + serverUrl);

                if (verboseSseLogs) {
                    loggingService.logInfo("[SSE-B1] CONNECT ok server=" + serverUrl);
                }

                // Lire le flux SSE text/event-stream.
                // Le format SSE: blocs séparés par une ligne vide ("\n\n").
                try (InputStream in = response.body()) {
                    // The watchdog must exist while reading and is interrupted in the finally
                    // block, so it never outlives this stream. If it closes the stream itself, the
                    // blocked read ends and the loop moves on to the backoff.
                    Thread watchdog = startIdleWatchdog(serverUrl, in);
                    try {
                        readSseStream(serverUrl, in);
                    } finally {
                        if (watchdog != null) watchdog.interrupt();
                    }
                } catch (Exception e) {
                    // erreurs de lecture (connexion coupée, etc.)
                    if (verboseSseLogs) {
                        // Read errors and a normal end of stream leave the state untouched and
                        // only pass through the backoff before the next attempt.
                        loggingService.logInfo("[SSE-RAW] exception server=" + serverUrl + " err=" + e.getMessage());
                    }
                }

            } catch (Exception e) {
                // An interrupt raised by sleep or send ends the reader with STOPPED and restores
                // the interrupt flag for any code further up.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    setState(serverUrl, STATE_STOPPED, null);
                    return;
                }
                // Other failures, such as a refused connection or a connect timeout, record
                // DISCONNECTED together with a shortened error message.
                setDisconnected(serverUrl, e);
                loggingService.logInfo("[DesktopSyncPushClient] SSE disconnected: " + serverUrl + " -> " + e);
            }

            // The backoff also applies after a stream ends cleanly, which gives at most one
            // reconnect every 5 seconds.
            try {
                Thread.sleep(RECONNECT_BACKOFF.toMillis());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                setState(serverUrl, STATE_STOPPED, null);
                return;
            }
        }
    }

    /**
     * Splits the decoded text on \n, strips a trailing \r, and builds blocks: event: sets the name
     * and each data: line is joined with \n. A blank line dispatches the block only if it has a
     * name. For example, "event: poke\ndata: {}\n\n" yields handleEvent(server, "poke", "{}"),
     * while a block with no event: line is dropped.
     */
    private void readSseStream(String serverUrl, InputStream in) throws Exception {
        // décodage UTF-8 continu: un caractère multi-octets peut être coupé entre deux lectures
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buf = new char[8192];
        StringBuilder text = new StringBuilder(16 * 1024);
        int n;

        String currentEvent = null;
        StringBuilder currentData = new StringBuilder();

        while ((n = reader.read(buf)) >= 0) {
            // Every read, keepalive comments included, refreshes the timestamp that the watchdog
            // checks.
            lastByteAt.put(serverUrl, java.time.Instant.now());

            // text can end in a partial line, which stays buffered until a later read completes
            // it.
            text.append(buf, 0, n);

            while (true) {
                int idx = text.indexOf("\n");
                if (idx < 0) break;

                String line = text.substring(0, idx);
                text.delete(0, idx + 1);

                // normaliser \r
                if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
                    line = line.substring(0, line.length() - 1);
                }

                // fin de bloc
                if (line.isEmpty()) {
                    // A blank line always resets the block, whether or not it was dispatched.
                    if (currentEvent != null && !currentEvent.isBlank()) {
                        handleEvent(serverUrl, currentEvent, currentData.toString());
                    }
                    currentEvent = null;
                    currentData.setLength(0);
                    continue;
                }

                // commentaire (keepalive)
                if (line.startsWith(":")) {
                    continue;
                }

                if (line.startsWith("event:")) {
                    currentEvent = line.substring("event:".length()).trim();
                    continue;
                }
                if (line.startsWith("data:")) {
                    String d = line.substring("data:".length());
                    // convention: un espace optionnel après ':'
                    if (!d.isEmpty() && d.charAt(0) == ' ') {
                        d = d.substring(1);
                    }
                    if (currentData.length() > 0) currentData.append('\n');
                    currentData.append(d);
                    continue;
                }

                // autres lignes (id/retry, format inattendu): ajoutées aux données si un event est en cours
                if (currentEvent != null && !currentEvent.isBlank()) {
                    if (currentData.length() > 0) currentData.append('\n');
                    currentData.append(line);
                }
            }
        }

        // flush fin de flux
        if (currentEvent != null && !currentEvent.isBlank() && currentData.length() > 0) {
            handleEvent(serverUrl, currentEvent, currentData.toString());
        }
    }

    /**
     * Every named event is recorded in the debug deque and refreshes the status to CONNECTED with
     * a new lastEventAt before the switch, including event names that are otherwise ignored.
     */
    private void handleEvent(String serverUrl, String event, String data) {
        if (verboseSseLogs) {
            loggingService.logInfo(
                    "[SSE-B1] DISPATCH server=" + serverUrl +
                            " event=" + event +
                            " dataLen=" + (data == null ? 0 : data.length())
            );
        }

        if (event == null || event.isBlank()) return;

        pushDebug(serverUrl, event, data);
        touch(serverUrl);

        switch (event) {
            case "poke" -> {
                if (verboseSseLogs) loggingService.logInfo("[SSE-B1] poke -> ticker.poke()");
                ticker.poke();
            }
            case "workspace_poke" -> {
                try {
                    if (verboseSseLogs) loggingService.logInfo("[SSE-B1] workspace_poke raw=" + safeShort(data));

                    // A payload without a workspaceId falls back to a global poke, and so does any
                    // parse or awareness failure caught below, so the stream keeps being read.
                    WorkspacePokeEventDTO dto = objectMapper.readValue(data, WorkspacePokeEventDTO.class);
                    if (dto == null || dto.getWorkspaceId() == null) {
                        // fallback: poke global
                        ticker.poke();
                        return;
                    }

                    if (verboseSseLogs) loggingService.logInfo("[SSE-B1] -> awareness.markWorkspaceDirty(ws=" + dto.getWorkspaceId() + ")");

                    // Toujours rafraîchir l'awareness (même si workspace pas focus)
                    awarenessService.markWorkspaceDirty(
                            serverUrl,
                            dto.getWorkspaceId(),
                            dto.getItemId(),
                            dto.getSeq(),
                            dto.getTimestampMs()
                    );

                    // focused is used only in the verbose log; the poke below happens in both
                    // cases.
                    boolean focused = awarenessService.isFocusedWorkspace(serverUrl, dto.getWorkspaceId());
                    if (verboseSseLogs) loggingService.logInfo("[SSE-B1] focused=" + focused + " -> ticker.poke() (always)");
                    // Toujours réveiller l'ordonnanceur: un workspace_poke ne doit jamais être ignoré
                    // parce que le desktop est focusé sur un autre workspace.
                    ticker.poke();
                } catch (Exception e) {
                    // ne pas casser le flux SSE si payload inattendu
                    ticker.poke();
                }
            }
            default -> {
                // autres événements ignorés
            }
        }
    }

    /**
     * Null becomes an empty string; newlines become spaces and the text is capped at 400
     * characters plus an ellipsis.
     */
    private static String safeShort(String s) {
        if (s == null) return "";
        s = s.replace("\n", " ").replace("\r", " ").trim();
        if (s.length() > 400) s = s.substring(0, 400) + "…";
        return s;
    }

    /**
     * A timeout of zero or less disables the watchdog and returns null. Otherwise it primes
     * lastByteAt and checks every timeout/3 ms, but never more often than once per 1000 ms. With
     * the default of 90000 it checks every 30000 ms, so a silent stream is closed between 90 and
     * about 120 seconds after its last byte.
     */
    private Thread startIdleWatchdog(String serverUrl, InputStream in) {
        if (sseIdleTimeoutMs <= 0) return null;

        // Amorce (par sécurité)
        lastByteAt.put(serverUrl, java.time.Instant.now());

        Thread watchdog = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(Math.max(1000L, sseIdleTimeoutMs / 3));

                    Instant last = lastByteAt.get(serverUrl);
                    if (last == null) continue;

                    Duration idle = Duration.between(last, Instant.now());
                    if (idle.toMillis() >= sseIdleTimeoutMs) {
                        loggingService.logInfo("[DesktopSyncPushClient] SSE idle timeout, reconnecting: " + serverUrl);
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                        // The watchdog closes the stream at most once and stops; the reader's next
                        // pass starts a new watchdog.
                        return;
                    }
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }, "desktop-sync-sse-watchdog-" + serverUrl.hashCode());

        watchdog.setDaemon(true);
        watchdog.start();
        return watchdog;
    }

    /**
     * Called for each dispatched event; receiving an event forces the state back to CONNECTED.
     */
    private void touch(String serverUrl) {
        SseStatus st = statusByServer.computeIfAbsent(serverUrl, k -> new SseStatus());
        st.lastEventAt = Instant.now();
        if (!STATE_CONNECTED.equals(st.state)) {
            st.state = STATE_CONNECTED;
        }
    }

    /**
     * The error fields change only for ERROR with a message; any other state keeps the last error
     * visible.
     */
    private void setState(String serverUrl, String state, String errorOrNull) {
        SseStatus st = statusByServer.computeIfAbsent(serverUrl, k -> new SseStatus());
        st.state = state;
        if (STATE_ERROR.equals(state) && errorOrNull != null) {
            st.lastErrorAt = Instant.now();
            st.lastError = errorOrNull;
        }
    }

    private void setConnected(String serverUrl) {
        SseStatus st = statusByServer.computeIfAbsent(serverUrl, k -> new SseStatus());
        st.state = STATE_CONNECTED;
        st.lastConnectedAt = Instant.now();
        // En cas de reconnexion, on considère que l'erreur précédente n'est plus courante.
        // On conserve volontairement lastDisconnectedAt pour le debug.
        st.lastError = null;
        st.lastErrorAt = null;
    }

    /**
     * A non-null exception also updates lastError and lastErrorAt through safeError.
     */
    private void setDisconnected(String serverUrl, Exception e) {
        SseStatus st = statusByServer.computeIfAbsent(serverUrl, k -> new SseStatus());
        st.state = STATE_DISCONNECTED;
        st.lastDisconnectedAt = Instant.now();
        if (e != null) {
            st.lastErrorAt = Instant.now();
            st.lastError = safeError(e);
        }
    }

    /**
     * Uses the exception's message, or its simple class name when the message is blank, cut to 400
     * characters without an ellipsis.
     */
    private static String safeError(Throwable t) {
        String msg = t.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = t.getClass().getSimpleName();
        }
        if (msg.length() > 400) msg = msg.substring(0, 400);
        return msg;
    }

    private static String normalizeServerUrl(String serverUrl) {
        String s = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The fields are volatile because the reader threads write them while getStatus reads them
     * from other threads; snapshot reads each field separately, so the values may come from
     * different moments.
     */
    private static final class SseStatus {
        volatile String state = STATE_STOPPED;
        volatile Instant lastEventAt;
        volatile Instant lastConnectedAt;
        volatile Instant lastDisconnectedAt;
        volatile Instant lastErrorAt;
        volatile String lastError;

        DesktopSseClientStatusDTO snapshot(String serverUrl) {
            return new DesktopSseClientStatusDTO(
                    serverUrl,
                    state,
                    lastEventAt,
                    lastConnectedAt,
                    lastDisconnectedAt,
                    lastErrorAt,
                    lastError);
        }
    }
}
