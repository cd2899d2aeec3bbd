package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.exception.RetryableSyncException;
import com.eldanix.log.LoggingService;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class LocalSyncService {

    private final LoggingService loggingService;
    private final AuthDataService authDataService;
    private final DesktopAttachmentUploadService attachmentUploadService;
    private final DesktopWorkspaceAwarenessService workspaceAwarenessService;

    private final ConcurrentHashMap<String, AtomicBoolean> syncLocks = new ConcurrentHashMap<>();

    @Value("${desktop.sync.diagnostics.inter-iteration-slow-ms:1500}")
    private long desktopInterIterationSlowMs;

    @Value("${desktop.sync.retry.max-delay-ms:10000}")
    private long desktopRetryMaxDelayMs;

    @Value("${desktop.sync.retry.hint.max-ms:10000}")
    private long desktopRetryHintMaxMs;

    @Value("${desktop.sync.retry.ratelimited.min-delay-ms:250}")
    private long desktopRetryRateLimitedMinDelayMs;

    @Value("${desktop.sync.retry.ratelimited.growth-factor:1.25}")
    private double desktopRetryRateLimitedGrowthFactor;

    @Value("${desktop.sync.retry.ratelimited.jitter-low-ratio:0.35}")
    private double desktopRetryRateLimitedJitterLowRatio;

    @Value("${desktop.sync.retry.ratelimited.jitter-high-ratio:1.00}")
    private double desktopRetryRateLimitedJitterHighRatio;

    @Value("${desktop.sync.retry.total-wait-budget-ms:20000}")
    private long desktopRetryTotalWaitBudgetMs;

    @Value("${desktop.sync.retry.ratelimited.decorrelated-enabled:true}")
    private boolean desktopRetryRateLimitedDecorrelatedEnabled;

    @Value("${desktop.sync.retry.ratelimited.spread-ms:350}")
    private long desktopRetryRateLimitedSpreadMs;

    /**
     * Pause values from a cursor, each clamped to be non-negative.
     */
    private static final class CursorPauseDecision {
        private final long rawRetryMs;
        private final long cappedPauseMs;
        private final long blockUntilTs;

        private CursorPauseDecision(long rawRetryMs,
                                    long cappedPauseMs,
                                    long blockUntilTs) {
            this.rawRetryMs = Math.max(0L, rawRetryMs);
            this.cappedPauseMs = Math.max(0L, cappedPauseMs);
            this.blockUntilTs = Math.max(0L, blockUntilTs);
        }
    }

    /**
     * A snapshot of process counters, taken at iteration end and at the next start so the gap
     * between them can be attributed.
     */
    private static final class RuntimeMarkers {
        private final long wallMs;
        private final long gcCount;
        private final long gcTimeMs;
        private final long processCpuNs;
        private final long threadBlockedMs;
        private final long threadWaitedMs;
        private final long heapUsedMb;

        private RuntimeMarkers(long wallMs,
                               long gcCount,
                               long gcTimeMs,
                               long processCpuNs,
                               long threadBlockedMs,
                               long threadWaitedMs,
                               long heapUsedMb) {
            this.wallMs = wallMs;
            this.gcCount = gcCount;
            this.gcTimeMs = gcTimeMs;
            this.processCpuNs = processCpuNs;
            this.threadBlockedMs = threadBlockedMs;
            this.threadWaitedMs = threadWaitedMs;
            this.heapUsedMb = heapUsedMb;
        }
    }

    /**
     * B3:
     * - Safe to call repeatedly for same serverUrl (no parallel runs)
     * - Loops while there are changes
     */
    public void syncUntilCaughtUp(String serverUrl, SyncMode mode, int maxIterations) {
        touchServerRuntimeState(serverUrl);

        // One flag per serverUrl, created on first use and not removed here. The compareAndSet
        // lets only one caller run at a time for that server. A second caller returns at once
        // instead of waiting, and the flag is cleared only by the outer finally.
        AtomicBoolean lock = syncLocks.computeIfAbsent(serverUrl, k -> new AtomicBoolean(false));
        if (!lock.compareAndSet(false, true)) {
            loggingService.logInfo("syncUntilCaughtUp already running for " + serverUrl);
            return;
        }

        loggingService.logInfo("syncUntilCaughtUp started for " + serverUrl + " mode=" + mode);

        long traceStartMs = System.currentTimeMillis();
        loggingService.logInfo("[TRACE-B3] START server=" + serverUrl
            + " mode=" + mode
            + " maxIterations=" + maxIterations);

        long backoffMs = 500L;
        // The backoff ceiling is never below the 500 ms starting backoff. The budget is never
        // negative.
        long backoffMaxMs = Math.max(500L, desktopRetryMaxDelayMs);
        long totalWaitBudgetMs = Math.max(0L, desktopRetryTotalWaitBudgetMs);
        long totalWaitSpentMs = 0L;
        // This hint wait runs before the try, while the lock is already held. Callers arriving
        // during it return as already running.
        Long hintedRetry = getServerRetryAfterMs(serverUrl);
        if (hintedRetry != null && hintedRetry > 0L) {
            // The stored hint is cleared before sleeping, so each hint delays only one call.
            setServerRetryAfterMs(serverUrl, null);
            // The hint is capped at the larger of 250 and the configured maximum. For example, a
            // 30000 ms hint with max 10000 gives a 10000 ms sleep (before jitter).
            long cappedHintMs = Math.min(Math.max(250L, desktopRetryHintMaxMs), hintedRetry);
            if (cappedHintMs < hintedRetry) {
                emitDesktopDiag("[SYNC-DIAG-DESKTOP] hinted-retry-clamped"
                    + " server=" + serverUrl
                    + " hintedMs=" + hintedRetry
                    + " cappedMs=" + cappedHintMs);
            }
            long hintedSleepMs = capWaitForBudget(null, "initial_hint_wait", serverUrl,
                withJitter(cappedHintMs), totalWaitSpentMs, totalWaitBudgetMs);
            safeSleep(hintedSleepMs);
            totalWaitSpentMs += hintedSleepMs;
        }

        try {
            Optional<AuthData> authDataOpt = authDataService.getAuthData(serverUrl);
            AuthData authData = authDataOpt.orElse(null);

            if (authData == null) {
                loggingService.logInfo("No auth data found for " + serverUrl);
                return;
            }
            if (authData.getToken() == null) {
                loggingService.logInfo("No valid token found for " + serverUrl);
                return;
            }
            if (!isAuthenticated(authData, serverUrl)) return;
            if (!ensureTokenValid(authData, serverUrl)) return;

            String token = authData.getToken();
            UUID userUUID;
            try {
                userUUID = UUID.fromString(authData.getUserId());
            } catch (Exception e) {
                loggingService.logInfo("Invalid userId in authData: " + authData.getUserId());
                return;
            }

            UUID deviceUUID = getOrCreateDeviceIdSafe();
            if (deviceUUID == null) {
                loggingService.logInfo("No deviceId, cannot sync " + serverUrl);
                return;
            }

            int iter = 0;
            long lastIterationCompletedAtMs = -1L;
            RuntimeMarkers lastRuntimeMarkers = null;
            long expectedInterIterationWaitMs = 0L;
            // iter is 1-based inside the loop. If maxIterations is zero or less, nothing runs and
            // the call ends as MAX_ITERATIONS. Retried iterations also count toward the limit.
            while (iter++ < maxIterations) {
            String traceId = buildSyncTraceId(serverUrl, iter);
            String opId = beginDesktopSyncOperation(serverUrl, mode, iter, traceId);
            long iterStartedAtMs = System.currentTimeMillis();
            boolean iterSuccess = false;
            String iterReason = "ITERATION_RETRY";
            try {
                // The first iteration has no previous end time, so its gap is 0.
                long interIterationMs = lastIterationCompletedAtMs <= 0L
                    ? 0L
                    : Math.max(0L, iterStartedAtMs - lastIterationCompletedAtMs);
                RuntimeMarkers currentRuntimeMarkers = captureRuntimeMarkers(iterStartedAtMs);
                InterIterationAttribution attribution = attributeInterIterationGap(
                    lastRuntimeMarkers,
                    currentRuntimeMarkers,
                    interIterationMs,
                    expectedInterIterationWaitMs
                );
                markDesktopSyncPhase(opId, "inter_iteration_wait", interIterationMs, iter);
                recordInterIterationCause(attribution, interIterationMs, serverUrl, traceId);
                if (lastIterationCompletedAtMs > 0L
                    && interIterationMs >= Math.max(1L, desktopInterIterationSlowMs)) {
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] scheduler_or_pause_gap"
                        + " opId=" + (opId == null ? "-" : opId)
                        + " traceId=" + traceId
                        + " server=" + serverUrl
                        + " iter=" + iter
                        + " gapMs=" + interIterationMs
                        + " expectedSyncWaitMs=" + attribution.expectedWaitMs
                        + " cause=" + attribution.cause
                        + " gcCountDelta=" + attribution.gcCountDelta
                        + " gcTimeDeltaMs=" + attribution.gcTimeDeltaMs
                        + " threadBlockedDeltaMs=" + attribution.threadBlockedDeltaMs
                        + " threadWaitedDeltaMs=" + attribution.threadWaitedDeltaMs
                        + " processCpuPct=" + attribution.processCpuPct
                        + " heapUsedMb=" + attribution.heapUsedMb);
                }
                // Reset after use so that a sleep is attributed to only one gap.
                expectedInterIterationWaitMs = 0L;
                checkDesktopWatchdogForStuckOperations();
                Long lastSyncTs = getLocalLastSyncTimestamp(serverUrl, userUUID);
                boolean bootstrapCatchUp = getBootstrapBaselineSeq(userUUID, serverUrl) != null;

                Long preCursorNowSeq = null;

                long cursorPhaseStartNs = System.nanoTime();
                Optional<SyncCursorDTO> cursorOpt = fetchRemoteCursor(serverUrl, traceId);
                markDesktopSyncPhase(opId, "cursor", elapsedMillis(cursorPhaseStartNs), cursorOpt.isPresent() ? 1 : 0);
                if (cursorOpt.isPresent()) {
                    SyncCursorDTO c = cursorOpt.get();
                    preCursorNowSeq = c.getNowSeq();

                    if (c.getRecommendedLimit() != null) {
                        setServerRecommendedLimit(serverUrl, c.getRecommendedLimit());
                    }

                    if (c.getRetryAfterMs() != null) {
                        setServerRetryAfterMs(serverUrl, c.getRetryAfterMs());
                    }

                    // Only an explicit FALSE pauses; a null shouldSync goes on to push and pull.
                    // After the pause the whole call returns rather than looping, and the finally
                    // still adds its cooldown sleep.
                    if (Boolean.FALSE.equals(c.getShouldSync())) {
                        CursorPauseDecision pause = computePauseFromCursor(c);
                        long pauseMs = pause.cappedPauseMs;

                        loggingService.logInfo("[sync] server asked to pause. directive=" + c.getDirective()
                            + " msg=" + c.getDirectiveMessage()
                            + " pauseMs=" + pauseMs
                            + " traceId=" + traceId);

                        emitDesktopDiag("[SYNC-DIAG-DESKTOP] cursor-pause"
                            + " opId=" + (opId == null ? "-" : opId)
                            + " traceId=" + traceId
                            + " server=" + serverUrl
                            + " deviceId=" + deviceUUID
                            + " directive=" + c.getDirective()
                            + " retryAfterMs_raw=" + pause.rawRetryMs
                            + " retryAfterMs_capped=" + pause.cappedPauseMs
                            + " blockUntilTs=" + pause.blockUntilTs);

                        long cursorSleepMs = capWaitForBudget(opId, "cursor_pause_wait", serverUrl,
                            withJitter(pauseMs), totalWaitSpentMs, totalWaitBudgetMs);
                        sleepWithDesktopWatchdog(opId, "cursor_pause_wait", cursorSleepMs);
                        totalWaitSpentMs += cursorSleepMs;
                        // A server-requested pause counts as a successful iteration.
                        iterSuccess = true;
                        iterReason = "CURSOR_PAUSE";
                        return;
                    }
                }

                // The watermark may be null when no cursor was returned.
                Long watermarkNowSeq = preCursorNowSeq;

                if (mode == SyncMode.PUSH_ONLY || mode == SyncMode.PUSH_THEN_PULL) {
                    long pushPhaseStartNs = System.nanoTime();
                    Long pushedUpToSeq = pushLocalChanges(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId);
                    markDesktopSyncPhase(opId, "push", elapsedMillis(pushPhaseStartNs), pushedUpToSeq == null ? 0 : 1);

                    // Push reported no sequence: take the server's current one from a fresh cursor
                    if (pushedUpToSeq != null && pushedUpToSeq == 0L) {
                        long postPushCursorStartedAtNs = System.nanoTime();
                        try {
                            Optional<SyncCursorDTO> postCursorOpt = fetchRemoteCursor(serverUrl, traceId);
                            if (postCursorOpt.isPresent()) {
                                long nowSeq = postCursorOpt.get().getNowSeq();
                                if (nowSeq > 0L) {
                                    pushedUpToSeq = nowSeq;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        markDesktopSyncPhase(opId, "post_push_cursor", elapsedMillis(postPushCursorStartedAtNs), 0);
                    }

                    if (pushedUpToSeq != null && pushedUpToSeq > 0L) {
                        // The watermark passed to the pull is the larger of the pre-push cursor
                        // sequence and the pushed sequence. It stays null only if both are
                        // missing.
                        watermarkNowSeq = watermarkNowSeq == null ? pushedUpToSeq : Math.max(watermarkNowSeq, pushedUpToSeq);
                    }
                }

                try {
                    // Attachment uploads are nudged in every mode. A failure here does not abort
                    // the sync.
                    attachmentUploadService.kick(serverUrl);
                } catch (Exception ignored) {
                }

                int applied = 0;
                if (mode == SyncMode.PULL_ONLY || mode == SyncMode.PUSH_THEN_PULL) {
                    long pullApplyPhaseStartNs = System.nanoTime();
                    applied = fetchAndApplyServerChanges(serverUrl, token, userUUID, deviceUUID, lastSyncTs, watermarkNowSeq, traceId);
                    markDesktopSyncPhase(opId, "pull_apply", elapsedMillis(pullApplyPhaseStartNs), applied);
                    loggingService.logInfo("[TRACE-B3] APPLIED server=" + serverUrl + " iter=" + iter + " applied=" + applied);
                }

                // A completed push or pull resets the error backoff to its starting value.
                backoffMs = 500L;

                if (mode == SyncMode.PUSH_ONLY) {
                    loggingService.logInfo("syncUntilCaughtUp finished: PUSH_ONLY. iterations=" + iter);
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=PUSH_ONLY iterations=" + iter
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "PUSH_ONLY";
                    return;
                }

                // Zero applied changes means caught up. Workspace reconciliation failures are
                // swallowed so the run still ends as successful.
                if (applied <= 0) {
                    loggingService.logInfo("syncUntilCaughtUp finished: no more changes. iterations=" + iter);
                    try {
                        Long localLastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
                        workspaceAwarenessService.reconcileAfterSuccessfulSync(serverUrl, localLastSeq);
                    } catch (Exception ignored) {
                    }
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=NO_MORE_CHANGES iterations=" + iter
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "NO_MORE_CHANGES";
                    return;
                }

                Integer rec = getServerRecommendedLimit(serverUrl);
                // Without a server recommendation a page is assumed full at 500.
                int effectiveLimit = rec != null ? clampLimit(rec) : 500;

                // During bootstrap catch-up a short page does not end the run. Only zero applied
                // changes or maxIterations stop it. A full page falls through to the next
                // iteration.
                if (!bootstrapCatchUp && applied < effectiveLimit) {
                    loggingService.logInfo("syncUntilCaughtUp finished: last page (" + applied + " < " + effectiveLimit + "). iterations=" + iter);
                    try {
                        Long localLastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
                        workspaceAwarenessService.reconcileAfterSuccessfulSync(serverUrl, localLastSeq);
                    } catch (Exception ignored) {
                    }
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=LAST_PAGE iterations=" + iter
                        + " applied=" + applied
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "LAST_PAGE";
                    return;
                }

            } catch (RetryableSyncException re) {
                // The code is matched here ignoring case, before it is normalized below.
                if ("NETWORK".equalsIgnoreCase(re.getCode())) {
                    try {
                        setNetworkAvailable(serverUrl, false);
                    } catch (Exception ignored) {
                    }
                }
                // A null code becomes UNKNOWN, and the rest is trimmed and upper-cased so the
                // exact comparisons below match.
                String retryCode = re.getCode() == null ? "UNKNOWN" : re.getCode().trim().toUpperCase(Locale.ROOT);
                long retryCapMs = resolveRetryCapMs(retryCode, backoffMaxMs);
                long hinted = re.getRetryAfterMs() == null ? 0L : re.getRetryAfterMs();
                long cappedHint = hinted > 0L ? Math.min(hinted, retryCapMs) : 0L;
                if (hinted > 0L && cappedHint < hinted) {
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] retry-hint-clamped"
                        + " server=" + serverUrl
                        + " code=" + retryCode
                        + " hintedMs=" + hinted
                        + " cappedMs=" + cappedHint);
                }
                // The base delay is the larger of the capped hint and the current backoff, kept
                // within 250 and the cap. With cap 10000, backoff 500 and no hint it is 500; with
                // a 15000 ms hint it is 10000.
                long baseDelayMs = Math.max(250L, Math.min(retryCapMs, Math.max(cappedHint, backoffMs)));

                long nextBackoffMs = backoffMs;
                long spreadMs = 0L;
                long sleepMs = withJitter(baseDelayMs, retryCapMs);
                if ("RATE_LIMITED".equals(retryCode)) {
                    long minDelayMs = Math.max(100L, desktopRetryRateLimitedMinDelayMs);
                    if (desktopRetryRateLimitedDecorrelatedEnabled) {
                        nextBackoffMs = computeDecorrelatedRetryDelayMs(backoffMs, retryCapMs, minDelayMs);
                    } else {
                        double growth = Math.max(1.0d, desktopRetryRateLimitedGrowthFactor);
                        // With min 250, backoff 500 and factor 1.25, this gives ceil(625) = 625,
                        // then it is clamped to the cap.
                        long grown = (long) Math.ceil(Math.max(minDelayMs, backoffMs) * growth);
                        nextBackoffMs = Math.min(retryCapMs, Math.max(minDelayMs, grown));
                    }
                    spreadMs = computeDeterministicRetrySpreadMs(serverUrl, deviceUUID, retryCode, desktopRetryRateLimitedSpreadMs);
                    sleepMs = withBoundedJitter(
                        Math.max(minDelayMs, nextBackoffMs),
                        retryCapMs,
                        desktopRetryRateLimitedJitterLowRatio,
                        desktopRetryRateLimitedJitterHighRatio,
                        minDelayMs);
                    if (spreadMs > 0L) {
                        // The per-device spread is added after jitter, and the result is kept
                        // between the minimum delay and the cap.
                        sleepMs = Math.min(retryCapMs, Math.max(minDelayMs, sleepMs + spreadMs));
                    }
                } else if ("IN_FLIGHT".equals(retryCode) || "QUARANTINED".equals(retryCode)) {
                    // In-flight and quarantined errors grow linearly by 250 ms, for example 500
                    // then 750 then 1000, up to the per-code cap.
                    nextBackoffMs = Math.min(retryCapMs, Math.max(500L, backoffMs + 250L));
                } else {
                    // Other codes double, for example 500, 1000, 2000, and are limited by
                    // backoffMaxMs rather than the per-code cap.
                    nextBackoffMs = Math.min(backoffMaxMs, backoffMs * 2);
                }

                // Every wait in this call draws from one shared total budget: the initial hint,
                // cursor pauses and retry sleeps.
                sleepMs = capWaitForBudget(opId, "retry_backoff_wait", serverUrl, sleepMs, totalWaitSpentMs, totalWaitBudgetMs);
                loggingService.logInfo("Retryable sync error, sleeping " + sleepMs + "ms. code=" + retryCode
                    + " reason=" + re.getMessage() + " capMs=" + retryCapMs);
                iterReason = "RETRYABLE_" + retryCode;
                sleepWithDesktopWatchdog(opId, "retry_backoff_wait", sleepMs);
                totalWaitSpentMs += sleepMs;
                // The next iteration uses this to tell an expected sleep from a scheduler or GC
                // gap.
                expectedInterIterationWaitMs += sleepMs;
                if ("RATE_LIMITED".equals(retryCode)) {
                    backoffMs = Math.max(250L, Math.min(retryCapMs, nextBackoffMs));
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] retry-rate-limited"
                        + " server=" + serverUrl
                        + " code=" + retryCode
                        + " sleepMs=" + sleepMs
                        + " baseDelayMs=" + baseDelayMs
                        + " capMs=" + retryCapMs
                        + " spreadMs=" + spreadMs
                        + " decorrelated=" + desktopRetryRateLimitedDecorrelatedEnabled
                        + " nextBackoffMs=" + backoffMs);
                    // The finally still runs on continue. This only skips the plain backoff
                    // assignment below, since backoffMs was already set with a 250 ms floor.
                    continue;
                }
                backoffMs = nextBackoffMs;
            } finally {
                // This runs on every return, continue or exception of the iteration. It ends the
                // operation, then stamps the time and runtime markers that the next iteration's
                // gap is measured from.
                endDesktopSyncOperation(opId, iterSuccess, iterReason, System.currentTimeMillis() - iterStartedAtMs);
                long iterCompletedAtMs = System.currentTimeMillis();
                lastIterationCompletedAtMs = iterCompletedAtMs;
                lastRuntimeMarkers = captureRuntimeMarkers(iterCompletedAtMs);
                long iterDurationMs = Math.max(0L, iterCompletedAtMs - iterStartedAtMs);
                // The cooldown depends on how long the iteration took, and it also applies after
                // the final iteration that returns.
                long cooldownSleepMs = resolveIterationCooldownMs(iterDurationMs);
                if (cooldownSleepMs > 0L) {
                    safeSleep(cooldownSleepMs);
                }
                if (cooldownSleepMs > 0L) {
                    expectedInterIterationWaitMs += cooldownSleepMs;
                }
            }
        }

        // Reached only when every iteration ended by retry or by a full page.
        loggingService.logInfo("syncUntilCaughtUp stop by maxIterations=" + maxIterations);
        loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
            + " reason=MAX_ITERATIONS maxIterations=" + maxIterations
            + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
        } finally {
            loggingService.logInfo("[TRACE-B3] FINALLY server=" + serverUrl
                + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
            // The lock is released on every exit from the try, including exceptions that are not
            // retryable.
            lock.set(false);
        }
    }

}
