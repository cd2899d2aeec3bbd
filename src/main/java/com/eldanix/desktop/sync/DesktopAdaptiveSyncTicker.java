/*
 * Drives periodic background sync checks for the active authenticated account on a Spring
 * TaskScheduler, with at most one pending tick that each run replaces. Each tick gathers signals:
 * local sync phase, retry backoff, unsynced change-log entries, pending attachment uploads,
 * network availability and the server cursor. It then asks SyncPulseDecider whether to sync and
 * how long to wait. A server pause directive short-circuits this, and calls to the orchestrator
 * are rate-limited per server. Overlapping ticks are prevented by the ticking flag. poke()
 * requests a quick follow-up even while a tick is running, and every delay is clamped to the 3
 * second to 5 minute range.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.sync.decider.SyncPulseDecider;
import com.eldanix.desktop.sync.decider.SyncPulseDecision;
import com.eldanix.desktop.sync.decider.SyncSignals;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.service.ChangeLogService;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Адаптивный ticker синхронизации десктопа.
 * Он двигает интервал между проверками в пределах от {@link DesktopAdaptiveSyncTicker#MIN_ACTIVE_DELAY}
 * до {@link DesktopAdaptiveSyncTicker#MAX_IDLE_DELAY}; интервал выбирает {@link SyncPulseDecider}.
 *
 * Если есть что синхронизировать (локально или на сервере), дергает
 * {@link com.eldanix.desktop.sync.DesktopSyncOrchestrator#onConnectivityRestored(String)}.
 *
 * <p>Работает ТОЛЬКО с активным авторизованным сервером.</p>
 */
@Lazy(false)
@Profile("desktop")
@Service
public class DesktopAdaptiveSyncTicker {

    /**
     * Минимальная задержка между "пульсами"
     */
    private static final Duration MIN_ACTIVE_DELAY = Duration.ofSeconds(3);

    /**
     * Задержка по умолчанию (в том числе после ошибки тика)
     */
    private static final Duration DEFAULT_IDLE_DELAY = Duration.ofSeconds(60);

    /**
     * Задержка, если нет активного авторизованного аккаунта
     */
    private static final Duration DEFAULT_NO_AUTH_DELAY = Duration.ofSeconds(60);

    /**
     * Максимальная задержка между "пульсами"
     */
    private static final Duration MAX_IDLE_DELAY = Duration.ofMinutes(5);

    // минимальный интервал между повторными вызовами orchestrator при подряд идущих shouldSync=true
    private static final Duration ENSURE_COOLDOWN = Duration.ofSeconds(8);

    /**
     * Per-server tick memory keyed by the normalized server URL; an entry is created on the first
     * tick for a server and is reused by later ticks.
     */
    private final ConcurrentHashMap<String, ServerTickState> perServerState = new ConcurrentHashMap<>();

    /**
     * Fields are volatile because successive ticks may run on different scheduler threads; the
     * ticking flag keeps two ticks from running at once, but it does not make their writes visible
     * to each other.
     */
    private static final class ServerTickState {
        // Используется для локального кулдауна ENSURE.
        volatile boolean lastShouldTrigger = false;
        /**
         * Starts at EPOCH so the first cooldown comparison against ENSURE_COOLDOWN always passes.
         */
        volatile Instant lastEnsureStartedAt = Instant.EPOCH;
        /**
         * Passed to the decider as the last activity time and refreshed only when a decision
         * reports activity.
         */
        volatile Instant lastActivityAt = Instant.EPOCH;
    }

    private ServerTickState stateFor(String serverUrl) {
        String norm = normalizeServerUrl(serverUrl);
        return perServerState.computeIfAbsent(norm, k -> new ServerTickState());
    }

    // server helper methods
    private static String normalizeServerUrl(String url) {
        // A null URL maps to the empty key, so every null-URL caller shares one entry.
        if (url == null) return "";
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        // Only surrounding whitespace and trailing slashes are removed; case and path are kept as
        // given.
        return u;
    }

    private final TaskScheduler taskScheduler;
    private final DesktopSyncOrchestrator orchestrator;

    private final LocalSyncService localSyncService;
    private final DesktopAttachmentUploadService attachmentUploadService;

    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;
    private final ObjectProvider<AuthDataService> authDataServiceProvider;

    private final LoggingService loggingService;
    private final SyncPulseDecider decider;

    /**
     * Ensures start() schedules the initial tick only once, whether it is called by the container
     * or by poke().
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set while a tick body runs; a tick that finds it already set reschedules instead of
     * overlapping.
     */
    private final AtomicBoolean ticking = new AtomicBoolean(false);
    /**
     * Records a poke; if it arrives during a tick, the tick's finally block replaces its computed
     * delay with the minimum delay.
     */
    private final AtomicBoolean pokeRequested = new AtomicBoolean(false);

    /**
     * Holds the single pending tick future so scheduleNext can cancel it before scheduling the
     * next one.
     */
    private final AtomicReference<ScheduledFuture<?>> scheduledTick = new AtomicReference<>(null);

    public DesktopAdaptiveSyncTicker(
            TaskScheduler taskScheduler,
            DesktopSyncOrchestrator orchestrator,
            LocalSyncService localSyncService,
            DesktopAttachmentUploadService attachmentUploadService,

            ChangeLogService changeLogService,
            DeviceIdResolver deviceIdResolver,
            ObjectProvider<AuthDataService> authDataServiceProvider,

            LoggingService loggingService,
            SyncPulseDecider decider
    ) {
        this.taskScheduler = taskScheduler;
        this.orchestrator = orchestrator;
        this.localSyncService = localSyncService;
        this.attachmentUploadService = attachmentUploadService;

        this.changeLogService = changeLogService;
        this.deviceIdResolver = deviceIdResolver;
        this.authDataServiceProvider = authDataServiceProvider;

        this.loggingService = loggingService;
        this.decider = decider;
    }

    /**
     * The requested 2 second first delay is raised by scheduleNext to MIN_ACTIVE_DELAY, so the
     * first tick runs after 3 seconds.
     */
    @PostConstruct
    public void start() {
        if (!started.compareAndSet(false, true)) return;
        loggingService.logInfo("[DesktopAdaptiveSyncTicker] started");
        // первый тик с небольшой задержкой
        scheduleNext(Duration.ofSeconds(2));
    }

    /** Поднять планировщик и запросить тик как можно раньше. */
    public void poke() {
        loggingService.logInfo("[TRACE-B2] poke() called. started=" + started.get() + " ticking=" + ticking.get() + " scheduled=" + (scheduledTick.get() != null));
        // Lets a poke arriving before container initialization still start the ticker; start() is
        // a no-op when already started.
        if (!started.get()) {
            loggingService.logInfo("[TRACE-B2] poke() -> start()");
            start();
        }
        // Всегда перепланируем ближайший тик (с учётом минимальной задержки),
        // даже если уже "ticking".
        loggingService.logInfo("[TRACE-B2] poke() -> scheduleNext(0)");
        // Set before rescheduling so a tick already running sees the request in its finally block
        // and follows up quickly.
        pokeRequested.set(true);
        // Duration.ZERO is clamped to 3 seconds and replaces whatever tick was pending, even a
        // far-off idle one.
        scheduleNext(Duration.ZERO);
    }

    /**
     * Synchronized so that taking, cancelling and replacing scheduledTick happens as one step when
     * poke() and a finishing tick race; a null delay means 60 seconds.
     */
    private synchronized void scheduleNext(Duration delay) {
        if (delay == null) delay = DEFAULT_IDLE_DELAY;

        // bounds
        Duration d = delay;
        // Clamp to 3s..5min; for example, 10 minutes becomes 5 minutes and Duration.ZERO becomes 3
        // seconds.
        if (d.compareTo(MIN_ACTIVE_DELAY) < 0) d = MIN_ACTIVE_DELAY;
        if (d.compareTo(MAX_IDLE_DELAY) > 0) d = MAX_IDLE_DELAY;

        Instant next = Instant.now().plus(d);
        try {
            // HARD RULE: only one pending tick.
            // If another tick is already scheduled, cancel (soft) the previous one.
            ScheduledFuture<?> prev = scheduledTick.getAndSet(null);
            // cancel(false) does not interrupt a tick that has already begun; it only stops one
            // that has not started.
            if (prev != null && !prev.isDone()) {
                prev.cancel(false);
            }
            // Scheduled at an absolute Instant computed from the clamped delay.
            ScheduledFuture<?> f = taskScheduler.schedule(this::tickSafe, next);
            scheduledTick.set(f);
        } catch (Exception e) {
            loggingService.logInfo("[DesktopAdaptiveSyncTicker] Failed to schedule next tick");
            loggingService.logException(e);
        }

    }

    private void tickSafe() {
        // The running tick will reschedule itself when it finishes; this call just puts a 3 second
        // retry in place of the pending slot.
        if (!ticking.compareAndSet(false, true)) {
            // Тик уже выполняется; просто поставим короткую задержку
            scheduleNext(MIN_ACTIVE_DELAY);
            return;
        }
        // Cleared at the start so only pokes that arrive during this tick force the quick
        // follow-up.
        pokeRequested.set(false);

        Duration nextDelay = DEFAULT_IDLE_DELAY;
        try {
            nextDelay = tickActiveServer();
        } catch (Exception e) {
            loggingService.logInfo("[DesktopAdaptiveSyncTicker] Tick failed");
            loggingService.logException(e);
            nextDelay = DEFAULT_IDLE_DELAY;
        } finally {
            ticking.set(false);
            // A poke during the tick overrides the computed delay; for example, a 60 second
            // decision becomes 3 seconds after clamping.
            if (pokeRequested.getAndSet(false)) nextDelay = Duration.ZERO;
            scheduleNext(nextDelay);
        }
    }

    /** Пульс только для активного аккаунта */
    private Duration tickActiveServer() {
        Optional<AuthData> active = getActiveAuthenticated();
        if (active.isEmpty()) {
            // With no usable account the network is not touched and the next check comes in 60
            // seconds.
            loggingService.logInfo("[TRACE-B2] tickActiveServer: no active auth -> nextDelay=" + DEFAULT_NO_AUTH_DELAY);
            // нет активного авторизованного аккаунта — просто спим, чтобы не дёргать сеть
            return DEFAULT_NO_AUTH_DELAY;
        }
        // Failures for the active server fall back to the 60 second idle delay rather than
        // propagating to tickSafe.
        try {
            return tickOneServer(active.get());
        } catch (Exception e) {
            loggingService.logInfo("[DesktopAdaptiveSyncTicker] Active-server tick failed for "
                    + active.map(AuthData::getServerUrl).orElse("<null>"));
            loggingService.logException(e);
            return DEFAULT_IDLE_DELAY;
        }
    }

    private Duration tickOneServer(AuthData auth) {
        // Start time for the tookMs figure in the summary log.
        final long t0 = System.currentTimeMillis();
        if (auth == null) {
            return DEFAULT_NO_AUTH_DELAY;
        }

        String serverUrl = auth.getServerUrl();
        // A userId that is not a valid UUID is treated like missing auth and also yields the 60
        // second delay.
        UUID userId = safeUUID(auth.getUserId());
        if (serverUrl == null || serverUrl.isBlank() || userId == null) {
            loggingService.logInfo("[TRACE-B2] tickOneServer: bad auth fields serverUrl/userId -> nextDelay=" + DEFAULT_NO_AUTH_DELAY + " serverUrl=" + serverUrl + " userId=" + auth.getUserId());
            return DEFAULT_NO_AUTH_DELAY;
        }

        // Per-server tiny state (cooldown + reduce repeated ENSURE on the same server)
        ServerTickState st = stateFor(serverUrl);

        // 1) deviceId нужен для проверки локальных несинхронизированных изменений
        UUID deviceId = deviceIdResolver.resolve(null);

        // 2) Проверяем фазу: если это одна из *_RUNNING фаз,
        //    считаем, что идёт длительная синхронизация.
        Optional<LocalSyncState> localState = localSyncService.getLocalSyncState(userId, serverUrl);
        // Null when no local state exists, which counts as not running and as a blank phase below.
        String localPhase = localState.map(LocalSyncState::getLastSyncPhase).orElse(null);

        boolean syncRunning = isSyncRunningPhase(localPhase);

        // 2.5) Бэкофф: nextRetryAt в будущем
        boolean syncBackoffActive = localState
                .map(LocalSyncState::getNextRetryAt)
                .filter(nextRetryAt -> nextRetryAt.after(new Date()))
                .isPresent();
        // Any failure in the change-log query reads as no local changes.
        boolean hasLocalUnsynced = hasLocalUnsynced(deviceId);

        // 3) Сигнал загрузки вложений
        Optional<Duration> nextUpload = attachmentUploadService.nextPendingDelay(serverUrl);
        // Only an upload that is due now counts as a signal; a positive delay is used later only
        // to shorten the sleep.
        boolean hasDueUploads = nextUpload.isPresent() && nextUpload.get().isZero();

        // 4) Доступна ли сеть
        boolean networkUp = localSyncService.isNetworkAvailable(serverUrl);

        // 4) Cursor from server
        //    cursor.shouldSync=false означает server PAUSE - уважаем паузу.

        Optional<SyncCursorDTO> cursorOpt = Optional.empty();

        // These defaults stay in place when the network is down or no cursor arrives, so
        // remoteHasNew is then false and the blank-phase normalization is skipped.
        boolean remoteHasNew = false;
        Long remoteNowSeq = null;
        Long localLastSeq = null;
        Long retryAfterMs = null;

        // The cursor is fetched only when the network is reported available.
        if (networkUp) {
            cursorOpt = localSyncService.fetchRemoteCursor(serverUrl);
        }

        if (cursorOpt.isPresent()) {
            SyncCursorDTO cursor = cursorOpt.get();
            // Kept for the blank-phase check, which requires the local seq to have caught up to
            // it.
            remoteNowSeq = cursor.getNowSeq();

            // Server-provided retry hint
            retryAfterMs = cursor.getRetryAfterMs();

            // Only an explicit false is a pause; a null shouldSync continues with normal decision
            // logic.
            if (Boolean.FALSE.equals(cursor.getShouldSync())) {
                // Give server-suggested pause, but never less than 3 seconds.
                long suggested = 1_000L;
                // Pause length is the largest of 1 second, retryAfterMs and the time left until
                // blockUntilTs; for example, retryAfterMs 2000 with a block 10000 ms away gives
                // 10000 ms.
                long now = System.currentTimeMillis();

                if (cursor.getRetryAfterMs() != null && cursor.getRetryAfterMs() > 0) {
                    suggested = Math.max(suggested, cursor.getRetryAfterMs());
                }
                if (cursor.getBlockUntilTs() != null && cursor.getBlockUntilTs() > now) {
                    suggested = Math.max(suggested, cursor.getBlockUntilTs() - now);
                }
                loggingService.logInfo("[TRACE-B2] tickOneServer: server PAUSE server=" + serverUrl
                        + " directive=" + cursor.getDirective()
                        + " msg=" + cursor.getDirectiveMessage()
                        + " pauseMs=" + suggested
                        + " net=" + networkUp);
                // Floors the pause at 3 seconds; scheduleNext still caps it at 5 minutes.
                // Returning here skips the decider, upload kick, orchestrator call and state
                // updates.
                return Duration.ofMillis(Math.max(3000, suggested));
            }

            Long localLastSeqObj = localSyncService.getLocalLastSyncSeq(userId, serverUrl);
            // A missing local seq counts as 0, so any positive server nowSeq reports remote
            // changes.
            localLastSeq = localLastSeqObj != null ? localLastSeqObj : 0L;
            remoteHasNew = cursor.getNowSeq() > localLastSeq;
            loggingService.logInfo("[TRACE-B2] tickOneServer: cursor server=" + serverUrl
                    + " nowSeq=" + cursor.getNowSeq()
                    + " localLastSeq=" + localLastSeq
                    + " remoteHasNew=" + remoteHasNew
                    + " retryAfterMs=" + retryAfterMs);
        } else {
            loggingService.logInfo("[TRACE-B2] tickOneServer: no cursor server=" + serverUrl + " net=" + networkUp);
        }

        // Решение через единый decider (чистая логика).
        SyncSignals signals = new SyncSignals(
                serverUrl,
                hasLocalUnsynced,
                hasDueUploads,
                remoteHasNew,
                syncRunning,
                syncBackoffActive,
                retryAfterMs,
                st.lastActivityAt
        );
        // The decision combines all signals with the last activity time; it yields both
        // shouldTriggerSync and the next delay.
        SyncPulseDecision decision = decider.decide(signals);

        // В случае "активности" обновляем локальное активное время.
        if (decision.isActivityDetected()) {
            // Refreshing this makes later decisions see the server as recently active.
            st.lastActivityAt = Instant.now();
        }

        // 5) Действие
        if (hasDueUploads) {
            loggingService.logInfo("[TRACE-B2] tickOneServer: due uploads server=" + serverUrl + " -> attachmentUploadService.kick()");
            // Due uploads are kicked regardless of the sync decision or network state.
            attachmentUploadService.kick(serverUrl);
        }

        boolean should = decision.isShouldTriggerSync();
        if (should && !networkUp) {
            // Signals may say we should sync, but without network the orchestrator is not called.
            loggingService.logInfo("[TRACE-B2] tickOneServer: shouldSync=true but network is down, skip orchestrator server=" + serverUrl
                    + " local=" + hasLocalUnsynced
                    + " uploads=" + hasDueUploads
                    + " remote=" + remoteHasNew);
        }
        // Pokes, uploads and remote changes alone cannot drive the orchestrator while offline; the
        // network must also be up.
        if (should && networkUp) {
            // The cooldown applies only when the previous tick also wanted sync; with the last
            // call 5 seconds ago the call is skipped, with 9 seconds ago it fires.
            boolean canFire =
                    !st.lastShouldTrigger ||
                            Duration.between(st.lastEnsureStartedAt, Instant.now()).compareTo(ENSURE_COOLDOWN) > 0;

            if (canFire) {
                loggingService.logInfo("[TRACE-B2] tickOneServer: shouldSync=true server=" + serverUrl
                        + " -> orchestrator.onConnectivityRestored(serverUrl) local=" + hasLocalUnsynced
                        + " uploads=" + hasDueUploads
                        + " remote=" + remoteHasNew
                        + " net=" + networkUp
                );
                // The timestamp is recorded after this call returns, so the 8 second cooldown
                // counts from its return.
                orchestrator.onConnectivityRestored(serverUrl);
                st.lastEnsureStartedAt = Instant.now();
            }
        }

        // Пустую (или UNKNOWN) фазу нормализуем в BOOTSTRAP_DONE только в полностью спокойном состоянии:
        // сеть есть, нет локальных/серверных изменений и загрузок, синхронизация не идёт, нет бэкоффа,
        // и локальный seq не отстаёт от серверного.
        if (!should && networkUp
                && !hasLocalUnsynced && !hasDueUploads && !remoteHasNew
                && !syncRunning && !syncBackoffActive
                && isBlankPhase(localPhase)
                && remoteNowSeq != null && localLastSeq != null && localLastSeq >= remoteNowSeq) {
            // Persists the normalized phase so later ticks no longer see a blank phase; the local
            // variable is updated only for the log below.
            localSyncService.markSyncPhase(userId, serverUrl, "BOOTSTRAP_DONE");
            localPhase = "BOOTSTRAP_DONE";
            loggingService.logInfo("[DesktopAdaptiveSyncTicker] normalized blank sync phase to BOOTSTRAP_DONE"
                    + " server=" + serverUrl
                    + " user=" + userId
                    + " seq=" + localLastSeq);
        }

        // Recorded even when the orchestrator was skipped for network or cooldown, so the next
        // sync-wanting tick is still subject to the cooldown.
        st.lastShouldTrigger = should;

        loggingService.logInfo("[DesktopAdaptiveSyncTicker] tick server=" + serverUrl
                + " local=" + hasLocalUnsynced
                + " uploads=" + hasDueUploads
                + " remote=" + remoteHasNew
                + " retryAfterMs=" + retryAfterMs
                + " phase=" + localPhase
                + " running=" + syncRunning
                + " backoff=" + syncBackoffActive
                + " shouldSync=" + should
                + " nextDelay=" + decision.getNextDelay()
                + " net=" + networkUp
                + " user=" + userId
                + " dev=" + deviceId
                + " tookMs=" + (System.currentTimeMillis() - t0));

        // не ждём дольше, чем до ближайшей отложенной загрузки вложений
        Duration nextDelay = decision.getNextDelay();
        // Caps the sleep at the nearest pending upload; for example, a 60 second decision with an
        // upload due in 12 seconds returns 12 seconds.
        if (nextUpload.isPresent()) {
            Duration uploadDelay = nextUpload.get();
            if (uploadDelay != null && uploadDelay.compareTo(nextDelay) < 0) {
                nextDelay = uploadDelay;
            }
        }
        return nextDelay;
    }

    /**
     * Case-sensitive exact match against the five running phase names; any other value, including
     * lowercase variants, counts as not running.
     */
    private boolean isSyncRunningPhase(String phase) {
        if (phase == null || phase.isBlank()) return false;
        return "INIT_RUNNING".equals(phase)
                || "FAST_SYNC_RUNNING".equals(phase)
                || "DEEP_SYNC_RUNNING".equals(phase)
                || "BOOTSTRAP_RUNNING".equals(phase)
                || "BOOTSTRAP_DEEP_SYNC_RUNNING".equals(phase);
    }

    /**
     * Null, blank and UNKNOWN in any case are the only phases eligible for normalization to
     * BOOTSTRAP_DONE.
     */
    private boolean isBlankPhase(String phase) {
        return phase == null || phase.isBlank() || "UNKNOWN".equalsIgnoreCase(phase);
    }

    /**
     * Быстрая проверка наличия хотя бы одного несинхронизированного локального изменения.
     * При ошибке считаем, что таких изменений нет.
     */
    private boolean hasLocalUnsynced(UUID deviceId) {
        try {
            // Requests at most one entry, since only the presence of an unsynced change matters.
            List<ChangeLogEntry> unsynced = changeLogService.getUnsyncedChanges(deviceId, 1);
            return unsynced != null && !unsynced.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** pulse only for active + authenticated account */
    private Optional<AuthData> getActiveAuthenticated() {
        try {
            // Resolved lazily on each tick; an absent bean means no active account.
            AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
            if (authDataService == null) return Optional.empty();

            // Requires a non-blank token and server URL on top of what the service reports as
            // active and authenticated.
            return authDataService.getActiveAuthenticatedAuthData()
                    .filter(a -> a.getToken() != null && !a.getToken().isBlank())
                    .filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank());
        } catch (Exception e) {
            loggingService.logInfo("[DesktopAdaptiveSyncTicker] Failed to read active auth data");
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Null or blank input and unparsable strings all return null, which callers treat as missing
     * identity.
     */
    private UUID safeUUID(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            return UUID.fromString(id);
        } catch (Exception e) {
            return null;
        }
    }
}
