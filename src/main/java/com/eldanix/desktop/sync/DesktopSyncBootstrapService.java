/*
 * Runs the post-login sync bootstrap for one server URL on an async executor and chooses between
 * delta-only catch-up, recovery, and a full init plus fast/deep snapshot, based on the persisted
 * sync phase. startAfterLogin normalizes the URL, takes a per-URL AtomicBoolean lock that the
 * finally block releases, and reads LocalSyncState to pick a path. The full path records a
 * baseline seq from the remote cursor, runs init, fast sync, deep sync and a delta catch-up. When
 * a snapshot step fails, it resets the last seq, retries delta sync a configured number of times,
 * and on success hydrates workspace baselines from raw endpoints. The outcome is persisted as
 * BOOTSTRAP_DONE or BOOTSTRAP_RETRY_PENDING, and a per-URL in-memory once-flag short-circuits
 * later calls in the same process.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.auth.DesktopServerUrlPolicyService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.exception.DesktopSyncException;
import com.eldanix.log.LoggingService;
import com.eldanix.repository.EffectivePermissionRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.EffectivePermissionsService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * DesktopSyncBootstrapService
 * <p>
 * Responsibilities:
 * <p>
 * - Startup bootstrap after login (no blocking of login thread).
 * - Captures baseline "now seq" BEFORE fastSync to avoid gaps while user edits
 * continue.
 * <p>
 * Important:
 * - It can be called multiple times (recovery after restart), however init is
 * executed only once per (userId, serverUrl) via LocalSyncState.lastSyncPhase.
 */
@Service
@Profile("desktop")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class DesktopSyncBootstrapService {

    /**
     * Snapshot depth passed to fastSync on the full bootstrap path.
     */
    private static final int FAST_DEPTH_DEFAULT = 3;
    /**
     * Subtracted from the previous sync timestamp to get the catch-up start, so changes near the
     * old cutoff are pulled again; e.g. prevTs=1,000,000 gives startTs=700,000, while
     * prevTs=100,000 is clamped to 0 by Math.max.
     */
    private static final long SNAPSHOT_SAFETY_WINDOW_MS = 5 * 60 * 1000L; // 5 минут буфер

    /**
     * Number of delta catch-up rounds in runDeltaFallbackRetries; that method raises 0 or negative
     * values to 1.
     */
    @NonFinal
    @Value("${desktop.sync.bootstrap.delta-fallback.max-attempts:3}")
    private int deltaFallbackMaxAttempts;

    /**
     * Pause between fallback rounds; runDeltaFallbackRetries raises anything below 1000 ms to
     * 1000, so 500 becomes 1000.
     */
    @NonFinal
    @Value("${desktop.sync.bootstrap.delta-fallback.wait-between-ms:3000}")
    private long deltaFallbackWaitBetweenMs;

    /**
     * Gates the effective-permissions warm-up, which runs only on the BOOTSTRAP_DONE path of
     * startAfterLogin.
     */
    @NonFinal
    @Value("${desktop.sync.effective-permissions.enabled:false}")
    private boolean desktopEffectivePermissionsEnabled;

    /**
     * Passed as the download-files flag to init, fastSync and deepSync alike.
     */
    @NonFinal
    @Value("${desktop.sync.bootstrap.download-files:false}")
    private boolean bootstrapDownloadFiles;

    /**
     * Cap on how many workspaces get raw baseline hydration; limitWorkspaceIds treats values below
     * 1 as 1.
     */
    @NonFinal
    @Value("${desktop.sync.bootstrap.raw-fallback.max-workspaces:3}")
    private int rawFallbackMaxWorkspaces;

    DesktopSyncInitService desktopSyncInitService;
    DesktopSyncController desktopSyncController;

    AuthDataService authDataService;

    LocalSyncService localSyncService;
    LocalSyncStateRepository localSyncStateRepository;

    LoggingService loggingService;
    RemoteChangeApplier remoteChangeApplier;

    UserWorkspaceMembershipRepository membershipRepository;
    RestTemplate restTemplate;
    DeviceIdResolver deviceIdResolver;
    EffectivePermissionsService effectivePermissionsService;
    EffectivePermissionRepository effectivePermissionRepository;
    /**
     * Normalizes URLs, and the normalized form is the key for both lock maps, so different
     * spellings of one server share a lock and a once-flag.
     */
    DesktopServerUrlPolicyService serverUrlPolicy;
    // per serverUrl lock
    ConcurrentHashMap<String, AtomicBoolean> locks = new ConcurrentHashMap<>();
    /**
     * Per normalized URL, marks that bootstrap completed in this process; the shown code only ever
     * sets it to true, and it is not persisted.
     */
    ConcurrentHashMap<String, AtomicBoolean> bootstrapOnce = new ConcurrentHashMap<>();

    @Async("desktopSyncExecutor")
    public void startAfterLogin(String serverUrl) {
        // Null or blank input returns silently, before any lock is taken.
        if (serverUrl == null || serverUrl.isBlank()) {
            return;
        }

        String validServerUrl;
        try {
            validServerUrl = validateAndNormalizeServerUrl(serverUrl);
        } catch (DesktopSyncException e) {
            loggingService.logException(e);
            return;
        }

        // compareAndSet lets only one run per URL proceed; a concurrent caller logs and returns
        // without waiting. The early returns above need no unlock because the lock is released
        // only by the finally of the try that follows.
        AtomicBoolean lock = locks.computeIfAbsent(validServerUrl, k -> new AtomicBoolean(false));
        if (!lock.compareAndSet(false, true)) {
            loggingService.logInfo("Desktop sync bootstrap already running for " + validServerUrl);
            return;
        }

        loggingService.logInfo("Starting Desktop Sync Bootstrap service for " + validServerUrl + "...");

        try {
            Optional<AuthData> authOpt = authDataService.getAuthData(validServerUrl);
            if (authOpt.isEmpty() || !authOpt.get().isAuthenticated()) {
                loggingService.logInfo("Skip bootstrap: not authenticated for " + validServerUrl);
                return;
            }

            AuthData authData = authOpt.get();
            // A malformed user id throws here; the outer catch logs it and the finally still
            // releases the lock.
            UUID userUUID = UUID.fromString(authData.getUserId());

            LocalSyncState state = localSyncStateRepository.findByUserIdAndServerUrl(userUUID, validServerUrl).orElse(null);
            String lastPhase = state != null ? state.getLastSyncPhase() : null;
            Long prevTs = state != null ? state.getLastSyncTimestamp() : null;
            // True when the last run stopped with phase FAST_SYNC_RUNNING but no last seq was
            // stored, i.e. the fast snapshot never produced a sync position.
            boolean forceDeltaOnlyRecovery = "FAST_SYNC_RUNNING".equals(lastPhase)
                    && (state == null || state.getLastSeq() == null);

            // Already bootstrapped: the in-memory flag is set to match, permissions are warmed if
            // enabled, and only a delta sync runs; ts is used only in the log line.
            if ("BOOTSTRAP_DONE".equals(lastPhase)) {
                bootstrapOnce.computeIfAbsent(validServerUrl, k -> new AtomicBoolean(false)).set(true);
                long ts = (prevTs != null && prevTs > 0) ? prevTs : 0L;
                loggingService.logInfo("Bootstrap already done -> delta sync only for " + validServerUrl + " from ts=" + ts);
                if (desktopEffectivePermissionsEnabled) {
                    ensureEffectivePermissionsWarm(userUUID);
                }
                localSyncService.syncUntilCaughtUp(validServerUrl, SyncMode.PUSH_THEN_PULL, 300);
                return;
            }

            if (forceDeltaOnlyRecovery) {
                loggingService.logInfo("Bootstrap recovery: previous fast snapshot was incomplete, switching to delta-only for " + validServerUrl);
                try {
                    // A failed reset is logged but does not stop the delta retries.
                    localSyncService.resetLastSeq(userUUID, validServerUrl);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
                boolean recovered = runDeltaFallbackRetries(
                        userUUID,
                        validServerUrl,
                        deltaFallbackMaxAttempts,
                        deltaFallbackWaitBetweenMs
                );
                // On success the baseline is hydrated before the phase is persisted as done; on
                // failure the once-flag stays unset, so a later call in this process attempts
                // recovery again.
                if (recovered) {
                    hydrateBaselineFromWorkspaceRaw(validServerUrl, userUUID);
                    markBootstrapDone(userUUID, validServerUrl);
                    onceFlagSet(validServerUrl, true);
                    loggingService.logInfo("Bootstrap recovery finished for " + validServerUrl);
                } else {
                    markBootstrapPending(userUUID, validServerUrl);
                    loggingService.logInfo("Bootstrap recovery is still pending for " + validServerUrl + " (will retry later)");
                }
                return;
            }

            // идемпотентность на время жизни процесса
            AtomicBoolean onceFlag = bootstrapOnce.computeIfAbsent(validServerUrl, k -> new AtomicBoolean(false));
            // Covers a URL already bootstrapped by this process whose persisted phase is not
            // BOOTSTRAP_DONE; it skips straight to delta sync.
            if (onceFlag.get()) {
                loggingService.logInfo("Bootstrap once: already completed in-memory for " + validServerUrl + " -> delta only");
                localSyncService.syncUntilCaughtUp(validServerUrl, SyncMode.PUSH_THEN_PULL, 300);
                return;
            }

            // 1) baseline cursor (если сервер поддерживает)
            long startTs;
            // Worked example: prevTs=1,000,000 gives startTs=700,000; no previous timestamp means
            // catch-up from 0.
            if (prevTs != null && prevTs > 0) {
                startTs = Math.max(0L, prevTs - SNAPSHOT_SAFETY_WINDOW_MS);
            } else {
                startTs = 0L;
            }

            try {
                // Any cursor failure is logged and bootstrap continues without a baseline seq.
                Optional<SyncCursorDTO> cursorOpt = localSyncService.fetchRemoteCursor(validServerUrl);
                if (cursorOpt.isPresent()) {
                    SyncCursorDTO cursor = cursorOpt.get();
                    // Only a positive nowSeq is recorded as the baseline; 0 or negative leaves it
                    // unset.
                    if (cursor.getNowSeq() > 0) {
                        long baselineSeq = cursor.getNowSeq();
                        localSyncService.setBootstrapBaselineSeq(userUUID, validServerUrl, baselineSeq);
                    } else {
                        loggingService.logInfo("Cursor returned empty nowSeq -> baseline seq not set for " + validServerUrl);
                    }

                    Long localLastSeq = localSyncService.getLocalLastSyncSeq(userUUID, validServerUrl);
                    Long minSeq = cursor.getMinSeq();
                    // A local position older than the cursor's minSeq is treated as expired:
                    // baseline and last seq are cleared, so later sync starts from no position.
                    // Both values must be non-null for this check.
                    if (minSeq != null && localLastSeq != null && localLastSeq < minSeq) {
                        loggingService.logInfo("Cursor expired early (localLastSeq=" + localLastSeq + " < minSeq=" + minSeq + "), forcing rebootstrap");
                        localSyncService.clearBootstrapBaselineSeq(userUUID, validServerUrl);
                        localSyncService.resetLastSeq(userUUID, validServerUrl);
                    }
                } else {
                    loggingService.logInfo("No /cursor endpoint -> baseline seq not set");
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }

            // 2) init (1 раз)
            if (!"INIT_DONE".equals(lastPhase)) {
                // Init is skipped only when the phase is exactly INIT_DONE. The checked
                // DesktopSyncException is wrapped so it can leave the lambda, and an init failure
                // is logged without stopping fast sync.
                try {
                    remoteChangeApplier.runLocalOnly(() -> {
                        try {
                            desktopSyncInitService.initFromDesktop(validServerUrl, bootstrapDownloadFiles);
                        } catch (DesktopSyncException e) {
                            throw new RuntimeException(e);
                        }
                    });
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            } else {
                loggingService.logInfo("Init already done -> skip init for " + validServerUrl);
            }

            // 3) fastSync + deep sync + delta catch-up
            boolean bootstrapCompleted = false;
            // The fast snapshot runs through supplyLocalOnly; its HTTP status alone decides
            // between the snapshot path and the delta fallback.
            ResponseEntity<Object> fastResp = remoteChangeApplier.supplyLocalOnly(() ->
                    desktopSyncController.fastSync(validServerUrl, FAST_DEPTH_DEFAULT, false, bootstrapDownloadFiles)
            );
            boolean fastOk = fastResp.getStatusCode().is2xxSuccessful();

            // Deep sync is attempted only after a successful fast sync.
            if (fastOk) {
                ResponseEntity<Object> deepResp = remoteChangeApplier.supplyLocalOnly(() ->
                        desktopSyncController.deepSync(validServerUrl, true, bootstrapDownloadFiles)
                );
                if (deepResp.getStatusCode().is2xxSuccessful()) {
                    loggingService.logInfo("Delta catch-up (changes) for " + validServerUrl + " from ts=" + startTs);
                    // The timestamp is set to startTs just before catch-up, so the delta pull
                    // begins inside the safety window.
                    ensureLastSyncTimestamp(userUUID, validServerUrl, startTs);
                    localSyncService.syncUntilCaughtUp(
                            validServerUrl,
                            SyncMode.PUSH_THEN_PULL,
                            300
                    );
                    bootstrapCompleted = true;
                } else {
                    loggingService.logInfo("Deep sync failed during bootstrap fallback. Status=" + deepResp.getStatusCode());
                    // Pending is persisted before the retries, so a crash during them leaves the
                    // phase as retry-pending.
                    markBootstrapPending(userUUID, validServerUrl);
                    try {
                        localSyncService.resetLastSeq(userUUID, validServerUrl);
                    } catch (Exception e) {
                        loggingService.logException(e);
                    }
                    // Success here means a positive local last seq after a catch-up round; only
                    // then is the raw baseline hydrated.
                    bootstrapCompleted = runDeltaFallbackRetries(
                            userUUID,
                            validServerUrl,
                            deltaFallbackMaxAttempts,
                            deltaFallbackWaitBetweenMs
                    );
                    if (bootstrapCompleted) {
                        hydrateBaselineFromWorkspaceRaw(validServerUrl, userUUID);
                    }
                }
            } else {
                // Fast sync failed: deep sync is skipped entirely and the same reset-and-retry
                // fallback as a deep failure is used.
                loggingService.logInfo("Fast sync failed. Bootstrap fallback: reset seq/baseline and retry via delta only. Status=" + fastResp.getStatusCode());
                markBootstrapPending(userUUID, validServerUrl);
                try {
                    localSyncService.resetLastSeq(userUUID, validServerUrl);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
                bootstrapCompleted = runDeltaFallbackRetries(
                        userUUID,
                        validServerUrl,
                        deltaFallbackMaxAttempts,
                        deltaFallbackWaitBetweenMs
                );
                if (bootstrapCompleted) {
                    hydrateBaselineFromWorkspaceRaw(validServerUrl, userUUID);
                }
            }

            // The persisted phase and the in-memory flag move to done together; otherwise pending
            // is written again so a later start retries.
            if (bootstrapCompleted) {
                markBootstrapDone(userUUID, validServerUrl);
                onceFlag.set(true);
                loggingService.logInfo("Bootstrap sync finished for " + validServerUrl);
            } else {
                markBootstrapPending(userUUID, validServerUrl);
                loggingService.logInfo("Bootstrap is not completed yet for " + validServerUrl + " (will retry later)");
            }
        } catch (Exception e) {
            loggingService.logException(e);
        } finally {
            // Releases the per-URL lock on every outcome, including exceptions, so a later login
            // can start a new run.
            lock.set(false);
        }
    }

    /**
     * Delegates to the monotonic update in LocalSyncService; it is called with startTs right
     * before the catch-up.
     */
    private void ensureLastSyncTimestamp(UUID userId, String serverUrl, long ts) {
        localSyncService.updateLastSyncTimestampMonotonic(userId, serverUrl, ts);
    }

    /**
     * Turns the policy's IllegalArgumentException into the checked DesktopSyncException that
     * startAfterLogin logs; other exceptions pass through.
     */
    private String validateAndNormalizeServerUrl(String rawUrl) throws DesktopSyncException {
        try {
            return serverUrlPolicy.validateAndNormalize(rawUrl);
        } catch (IllegalArgumentException ex) {
            throw new DesktopSyncException("Invalid serverUrl: " + ex.getMessage());
        }
    }

    /**
     * Checks if bootstrap is currently running for that serverUrl.
     */
    public boolean isRunning(String serverUrl) {
        // Uses the same normalization as startAfterLogin so the lookup hits the same key. Invalid
        // or blank URLs report false, and the lock is only read, so the answer may change right
        // after it is returned.
        if (serverUrl == null || serverUrl.isBlank()) return false;
        String validServerUrl;
        try {
            validServerUrl = validateAndNormalizeServerUrl(serverUrl);
        } catch (Exception e) {
            return false;
        }
        AtomicBoolean lock = locks.get(validServerUrl);
        return lock != null && lock.get();
    }

    /**
     * Returns true as soon as a catch-up round leaves a positive local last seq. With attempts=3
     * and wait=3000 this is up to three syncs with two 3000 ms pauses. An interrupt during a pause
     * restores the interrupt flag and returns false.
     */
    private boolean runDeltaFallbackRetries(UUID userUUID,
                                            String serverUrl,
                                            int attempts,
                                            long waitBetweenAttemptsMs) {
        int safeAttempts = Math.max(1, attempts);
        long pauseMs = Math.max(1000L, waitBetweenAttemptsMs);

        for (int i = 1; i <= safeAttempts; i++) {
            localSyncService.syncUntilCaughtUp(serverUrl, SyncMode.PUSH_THEN_PULL, 300);

            Long seq = localSyncService.getLocalLastSyncSeq(userUUID, serverUrl);
            if (seq != null && seq > 0) {
                return true;
            }

            // No pause after the final attempt.
            if (i < safeAttempts) {
                loggingService.logInfo("Bootstrap fallback retry pending for " + serverUrl + " attempt=" + (i + 1));
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The BOOTSTRAP_DONE phase written here is what startAfterLogin checks to take the delta-only
     * path on later starts.
     */
    private void markBootstrapDone(UUID userUUID, String serverUrl) {
        localSyncService.markSyncPhase(userUUID, serverUrl, "BOOTSTRAP_DONE");
    }

    /**
     * Any phase other than BOOTSTRAP_DONE, INIT_DONE or FAST_SYNC_RUNNING sends the next start
     * down the full bootstrap path.
     */
    private void markBootstrapPending(UUID userUUID, String serverUrl) {
        localSyncService.markSyncPhase(userUUID, serverUrl, "BOOTSTRAP_RETRY_PENDING");
    }

    /**
     * Blank URLs are ignored so no empty key is added to bootstrapOnce.
     */
    private void onceFlagSet(String serverUrl, boolean value) {
        if (serverUrl == null || serverUrl.isBlank()) return;
        AtomicBoolean f = bootstrapOnce.computeIfAbsent(serverUrl, k -> new AtomicBoolean(false));
        f.set(value);
    }

    /**
     * Prefers the remote workspace list and falls back to local memberships, then caps the set
     * before calling the controller. Any failure is logged, and the callers mark bootstrap done
     * regardless.
     */
    private void hydrateBaselineFromWorkspaceRaw(String serverUrl, UUID userId) {
        try {
            Set<UUID> workspaceIds = resolveAccessibleWorkspaceIds(serverUrl, userId);
            if (workspaceIds.isEmpty()) {
                loggingService.logInfo("Skip raw workspace baseline hydration: no accessible workspaces for user=" + userId);
                return;
            }
            // E.g. five accessible workspaces with a cap of 3 hydrate the first three in set
            // order, and the log notes the reduction.
            Set<UUID> scopedWorkspaceIds = limitWorkspaceIds(workspaceIds, rawFallbackMaxWorkspaces);
            if (scopedWorkspaceIds.size() < workspaceIds.size()) {
                loggingService.logInfo(
                        "Raw workspace baseline hydration limited from "
                                + workspaceIds.size() + " to " + scopedWorkspaceIds.size()
                                + " workspaces; remaining workspaces will hydrate on demand"
                );
            }

            UUID deviceId = deviceIdResolver.resolve(null);
            desktopSyncController.hydrateWorkspaceBaselineFromRawEndpoints(
                    serverUrl,
                    scopedWorkspaceIds,
                    userId,
                    deviceId
            );
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Keeps the input's iteration order, skips nulls and stops at the limit. Five ids with
     * maxWorkspaces=3 give the first three, and maxWorkspaces=0 gives one. Null or empty input
     * returns an immutable empty set; otherwise the result is a new LinkedHashSet.
     */
    static Set<UUID> limitWorkspaceIds(Set<UUID> workspaceIds, int maxWorkspaces) {
        if (workspaceIds == null || workspaceIds.isEmpty()) {
            return Set.of();
        }
        int limit = Math.max(1, maxWorkspaces);
        Set<UUID> limited = new LinkedHashSet<>();
        for (UUID workspaceId : workspaceIds) {
            if (workspaceId == null) {
                continue;
            }
            limited.add(workspaceId);
            if (limited.size() >= limit) {
                break;
            }
        }
        return limited;
    }

    /**
     * Runs only when the effective_permissions table has no rows at all (a total count, not per
     * user). It then recomputes each of the user's workspaces, and a failure on one workspace does
     * not stop the others.
     */
    private void ensureEffectivePermissionsWarm(UUID userId) {
        try {
            long count = effectivePermissionRepository.count();
            if (count > 0) {
                loggingService.logInfo("effective_permissions already populated (" + count + " rows) — skip warm-up");
                return;
            }
            loggingService.logInfo("effective_permissions is empty — recomputing for current user's accessible workspaces");
            Set<UUID> workspaceIds = resolveAccessibleWorkspaceIdsFromMemberships(userId);
            if (workspaceIds.isEmpty()) {
                loggingService.logInfo("effective_permissions warm-up skipped: no memberships for user=" + userId);
                return;
            }
            workspaceIds.stream().forEach(workspaceId -> {
                try {
                    effectivePermissionsService.recomputeWorkspace(workspaceId);
                    loggingService.logInfo("effective_permissions recomputed for workspace " + workspaceId);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            });
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * A remote list that is empty, failed, or unauthenticated all fall through to local
     * memberships, whose result may also be empty.
     */
    private Set<UUID> resolveAccessibleWorkspaceIds(String serverUrl, UUID userId) {
        Set<UUID> remoteWorkspaceIds = fetchRemoteWorkspaceIds(serverUrl);
        if (!remoteWorkspaceIds.isEmpty()) {
            loggingService.logInfo("Raw workspace baseline hydration scoped to remote accessible workspaces count=" + remoteWorkspaceIds.size());
            return remoteWorkspaceIds;
        }

        Set<UUID> membershipWorkspaceIds = resolveAccessibleWorkspaceIdsFromMemberships(userId);
        if (!membershipWorkspaceIds.isEmpty()) {
            loggingService.logInfo("Raw workspace baseline hydration using local memberships count=" + membershipWorkspaceIds.size());
        }
        return membershipWorkspaceIds;
    }

    /**
     * Sends GET to the server URL with path segments v1/workspaces appended and a bearer token. A
     * missing token, non-2xx status, null body or any exception yields an empty set, and failures
     * are logged at info level only.
     */
    private Set<UUID> fetchRemoteWorkspaceIds(String serverUrl) {
        Set<UUID> workspaceIds = new LinkedHashSet<>();
        try {
            Optional<AuthData> authOpt = authDataService.getAuthData(serverUrl);
            if (authOpt.isEmpty() || authOpt.get().getToken() == null) {
                return workspaceIds;
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(authOpt.get().getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);
            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "workspaces")
                    .toUriString();
            ResponseEntity<List<Map<String, Object>>> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    request,
                    new ParameterizedTypeReference<List<Map<String, Object>>>() {}
            );
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                return workspaceIds;
            }
            // Rows without a parseable id are dropped; the LinkedHashSet removes duplicates and
            // keeps response order.
            for (Map<String, Object> row : response.getBody()) {
                UUID id = parseWorkspaceId(row);
                if (id != null) {
                    workspaceIds.add(id);
                }
            }
        } catch (Exception e) {
            loggingService.logInfo("Unable to fetch remote workspace list for raw baseline hydration: " + e.getMessage());
        }
        return workspaceIds;
    }

    /**
     * Null ids are filtered out; a repository exception is logged and whatever was collected so
     * far (possibly nothing) is returned.
     */
    private Set<UUID> resolveAccessibleWorkspaceIdsFromMemberships(UUID userId) {
        Set<UUID> workspaceIds = new LinkedHashSet<>();
        try {
            membershipRepository.findAliveWorkspaceIdsForUser(userId).stream()
                    .filter(id -> id != null)
                    .forEach(workspaceIds::add);
        } catch (Exception e) {
            loggingService.logException(e);
        }
        return workspaceIds;
    }

    /**
     * The workspaceId key is tried first, and id is used only when that key is missing or
     * unparseable.
     */
    private static UUID parseWorkspaceId(Map<String, Object> row) {
        if (row == null) {
            return null;
        }
        UUID workspaceId = parseUuid(row.get("workspaceId"));
        if (workspaceId != null) {
            return workspaceId;
        }
        return parseUuid(row.get("id"));
    }

    /**
     * Accepts a UUID instance or a non-blank parseable string; numbers, blank or malformed strings
     * give null instead of throwing.
     */
    private static UUID parseUuid(Object value) {
        if (value instanceof UUID uuid) {
            return uuid;
        }
        if (value instanceof String string && !string.isBlank()) {
            try {
                return UUID.fromString(string);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

}
