package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.exception.RetryableSyncException;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.log.LoggingService;
import com.eldanix.service.AccessManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The bean is created only when the "desktop" Spring profile is active.
 */
@Profile("desktop")
@Service
public class LocalSyncService {

    private final LoggingService loggingService;
    private final AuthDataService authDataService;
    private final RestTemplate restTemplate;

    private final ObjectMapper objectMapper;

    private final AccessManager accessManager;

    private final RemoteChangeApplier remoteChangeApplier;

    /**
     * When enabled, every entry of each fetched page is logged with its seq, type, operation, id
     * and device, so it stays off by default.
     */
    @org.springframework.beans.factory.annotation.Value("${desktop.sync.log-feed-entries:false}")
    private boolean logFeedEntries;

    // Cursor backoff ceiling (ms)
    @org.springframework.beans.factory.annotation.Value("${desktop.sync.cursor.max-pause-ms:10000}")
    private long desktopCursorMaxPauseMs;

    /**
     * Base pause between applied changes. Values below 1 ms are raised to 1 before the adaptive
     * adjustment.
     */
    @org.springframework.beans.factory.annotation.Value("${desktop.sync.apply.yield-ms:2}")
    private long desktopApplyYieldMs;

    @org.springframework.beans.factory.annotation.Value("${desktop.sync.apply.adaptive.enabled:true}")
    private boolean desktopApplyAdaptiveEnabled;

    /**
     * When false, any apply failure other than a version conflict aborts the page. Entries that
     * were already quarantined are still skipped.
     */
    @org.springframework.beans.factory.annotation.Value("${desktop.sync.poison-change.enabled:true}")
    private boolean desktopPoisonChangeEnabled;

    /**
     * Negative inputs are stored as 0, so every field is zero or more.
     */
    private static final class CursorPauseDecision {
        private final long rawRetryMs;
        private final long cappedPauseMs;
        private final long blockUntilTs;

        private CursorPauseDecision(long rawRetryMs, long cappedPauseMs, long blockUntilTs) {
            this.rawRetryMs = Math.max(0L, rawRetryMs);
            this.cappedPauseMs = Math.max(0L, cappedPauseMs);
            this.blockUntilTs = Math.max(0L, blockUntilTs);
        }
    }

    /**
     * Returns empty for a missing or unauthenticated login, a missing token or user id, no device
     * id, a non-2xx or empty response, auth failures, network errors and any other error. A 429
     * instead returns a synthetic cursor with shouldSync=false, so callers can tell throttling
     * from failure.
     */
    public java.util.Optional<SyncCursorDTO> fetchRemoteCursor(String serverUrl, String traceId) {
        try {
            Optional<AuthData> authOpt = authDataService.getAuthData(serverUrl);
            if (authOpt.isEmpty()) return Optional.empty();
            AuthData auth = authOpt.get();
            if (!auth.isAuthenticated() || auth.getToken() == null || auth.getUserId() == null) {
                return Optional.empty();
            }
            String token = auth.getToken();
            UUID deviceUUID = getOrCreateDeviceIdSafe();
            if (deviceUUID == null) return Optional.empty();

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            applyTraceIdHeader(headers, traceId);

            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "sync", "cursor")
                    .queryParam("userId", auth.getUserId())
                    .queryParam("deviceId", deviceUUID)
                    .toUriString();
            ResponseEntity<SyncCursorDTO> resp = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), SyncCursorDTO.class);
            if (!resp.getStatusCode().is2xxSuccessful() || resp.getBody() == null) return Optional.empty();
            SyncCursorDTO body = resp.getBody();
            // The recommended limit and retry delay are cached per server so the later change
            // fetch can use them.
            if (body.getRecommendedLimit() != null) {
                setServerRecommendedLimit(serverUrl, body.getRecommendedLimit());
            }
            if (body.getRetryAfterMs() != null) {
                setServerRetryAfterMs(serverUrl, body.getRetryAfterMs());
            }
            return Optional.of(body);
        } catch (HttpClientErrorException e) {
            // The delay comes from the Retry-After header. A retryAfterMs in a parseable error
            // body overrides it.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                setServerRetryAfterMs(serverUrl, retryMs);
                SyncCursorDTO out = new SyncCursorDTO();
                out.setShouldSync(false);
                out.setRetryAfterMs(retryMs);
                try {
                    String bodyStr = e.getResponseBodyAsString();
                    if (bodyStr != null && !bodyStr.isBlank()) {
                        var err = objectMapper.readValue(bodyStr, com.eldanix.dto.sync.SyncErrorResponseDTO.class);
                        out.setDirective(mapErrorCodeToDirective(err.getCode()));
                        out.setDirectiveMessage(err.getMessage());
                        if (err.getBlockUntilTs() != null) out.setBlockUntilTs(err.getBlockUntilTs());
                        if (err.getRetryAfterMs() != null) out.setRetryAfterMs(err.getRetryAfterMs());
                    } else {
                        out.setDirective(com.eldanix.dto.sync.SyncDirective.RATE_LIMITED);
                        out.setDirectiveMessage("Rate limited");
                    }
                } catch (Exception ignore) {
                    out.setDirective(com.eldanix.dto.sync.SyncDirective.RATE_LIMITED);
                    out.setDirectiveMessage("Rate limited");
                }
                return Optional.of(out);
            }
            // Auth is marked failed with a reason such as "sync_cursor_401".
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED || e.getStatusCode() == HttpStatus.FORBIDDEN) {
                authDataService.markServerAuthFailed(serverUrl, "sync_cursor_" + e.getStatusCode().value());
                loggingService.logInfo("[sync] cursor fetch auth failed for " + serverUrl + " status=" + e.getStatusCode().value() + "; server auth disabled until login");
                return Optional.empty();
            }
            loggingService.logException(e);
            return Optional.empty();
        } catch (org.springframework.web.client.ResourceAccessException e) {
            // A failure while recording network state must not stop the logging and the empty
            // return.
            try { setNetworkAvailable(serverUrl, false); } catch (Exception ignore) {}
            loggingService.logInfo("[sync] cursor fetch failed (network) for " + serverUrl + ": " + e.getMessage());
            return Optional.empty();
        } catch (Exception e) {
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Matching is exact and case-sensitive. Null and unknown codes fall back to RATE_LIMITED.
     */
    private com.eldanix.dto.sync.SyncDirective mapErrorCodeToDirective(String code) {
        if (code == null) return com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
        return switch (code) {
            case "QUARANTINED" -> com.eldanix.dto.sync.SyncDirective.QUARANTINED;
            case "IN_FLIGHT" -> com.eldanix.dto.sync.SyncDirective.IN_FLIGHT;
            case "RATE_LIMITED" -> com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
            default -> com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
        };
    }

    /**
     * The pause starts at 1000 ms and rises to retryAfterMs or to the time left until
     * blockUntilTs, whichever is larger. It is then capped at max(250, configured ceiling). For
     * example, retryAfterMs=30000 with a 10000 ceiling gives raw 30000 and pause 10000, and the
     * clamp is logged. A blockUntilTs already in the past is ignored and kept as 0.
     */
    private CursorPauseDecision computePauseFromCursor(SyncCursorDTO cursor) {
        long now = System.currentTimeMillis();
        long retryMsRaw = 1000L;
        long blockUntilTs = 0L;
        if (cursor != null) {
            if (cursor.getRetryAfterMs() != null && cursor.getRetryAfterMs() > 0L) {
                retryMsRaw = Math.max(retryMsRaw, cursor.getRetryAfterMs());
            }
            if (cursor.getBlockUntilTs() != null && cursor.getBlockUntilTs() > now) {
                blockUntilTs = cursor.getBlockUntilTs();
                retryMsRaw = Math.max(retryMsRaw, cursor.getBlockUntilTs() - now);
            }
        }
        long cappedPauseMs = Math.min(retryMsRaw, Math.max(250L, desktopCursorMaxPauseMs));
        if (cappedPauseMs < retryMsRaw) {
            emitDesktopDiag("[SYNC-DIAG-DESKTOP] cursor-pause-clamped requestedMs=" + retryMsRaw + " cappedMs=" + cappedPauseMs);
        }
        return new CursorPauseDecision(retryMsRaw, Math.max(250L, cappedPauseMs), blockUntilTs);
    }

    /**
     * Keeps the page size within 50..500 inclusive. For example, 20 becomes 50 and 800 becomes
     * 500.
     */
    private int clampLimit(int v) {
        if (v < 50) return 50;
        if (v > 500) return 500;
        return v;
    }

    /**
     * Pulls one page of the change log, applies it in order and advances the stored cursor.
     * Returns the number of applied entries. Poisoned entries are not counted but still move the
     * cursor past them.
     */
    private int fetchAndApplyServerChanges(String serverUrl, String token, UUID userUUID, UUID deviceUUID, Long lastKnownTs, Long preCursorNowSeq, String traceId) {
        long sinceTs = lastKnownTs != null ? lastKnownTs : 0L;
        Long watermarkNowSeq = preCursorNowSeq;
        Long baselineSeq = getBootstrapBaselineSeq(userUUID, serverUrl);
        Long lastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
        // A bootstrap baseline takes precedence over the last stored seq. The timestamp query is
        // used only when neither exists, starting from 0 on the first pull.
        Long effectiveCursorSeq = baselineSeq != null ? baselineSeq : lastSeq;
        boolean baselineUsed = baselineSeq != null;
        Integer rec = getServerRecommendedLimit(serverUrl);
        int limit = rec != null ? clampLimit(rec) : 500;
        var builder = UriComponentsBuilder.fromUriString(serverUrl + "/v1/sync/changes")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("limit", limit);
        if (effectiveCursorSeq != null) {
            builder.queryParam("cursorSeq", effectiveCursorSeq);
        } else {
            builder.queryParam("lastKnownTs", sinceTs);
        }
        HttpEntity<Void> request = buildVoidRequestEntity(token, traceId);
        try {
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, request, ChangeLogEntryDTO[].class);
            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                ChangeLogEntryDTO[] serverChanges = resp.getBody();
                if (logFeedEntries) {
                    StringBuilder sb = new StringBuilder("[desktop-sync] лента: записей=")
                            .append(serverChanges.length)
                            .append(" курсор=").append(effectiveCursorSeq);
                    for (ChangeLogEntryDTO c : serverChanges) {
                        sb.append("\n  ")
                                .append(c.getSeq())
                                .append(' ')
                                .append(c.getEntityType())
                                .append(' ')
                                .append(c.getOperation())
                                .append(" id=")
                                .append(c.getEntityId())
                                .append(" устройство=")
                                .append(c.getDeviceId());
                    }
                    loggingService.logInfo(sb.toString());
                }
                if (serverChanges.length == 0) {
                    loggingService.logInfo("No new server changes.");
                    // For an empty page, the cursor jumps to the positive watermark so the next
                    // pull starts there. Without one, a baseline that was used is persisted as the
                    // last seq.
                    if (watermarkNowSeq != null && watermarkNowSeq > 0) {
                        updateLocalLastSyncSeq(userUUID, serverUrl, watermarkNowSeq);
                        return 0;
                    }
                    if (baselineUsed && effectiveCursorSeq != null) {
                        updateLocalLastSyncSeq(userUUID, serverUrl, effectiveCursorSeq);
                    }
                    return 0;
                }
                // A short page means the log is exhausted. Only then may the watermark be stored;
                // storing it earlier would skip the pages still pending.
                boolean lastPage = serverChanges.length < limit;
                boolean allHaveSeq = true;
                for (ChangeLogEntryDTO c : serverChanges) {
                    if (c.getSeq() == null) {
                        allHaveSeq = false;
                        break;
                    }
                }
                // Seq order is used when every entry has one. Otherwise entries are ordered by
                // timestamp, then by entity id text, where a null id sorts as "" first.
                if (allHaveSeq) {
                    Arrays.sort(serverChanges, Comparator.comparingLong(ChangeLogEntryDTO::getSeq));
                } else {
                    Arrays.sort(serverChanges, Comparator.comparingLong(ChangeLogEntryDTO::getTimestamp)
                            .thenComparing(c -> c.getEntityId() != null ? c.getEntityId().toString() : ""));
                }
                long maxTs = sinceTs;
                Long maxSeq = null;
                int appliedCount = 0;
                int yieldedCount = 0;
                long yieldedSleepTotalMs = 0L;
                long yieldedSleepMaxMs = 0L;
                int poisonedCount = 0;
                java.util.Set<UUID> aclTouchedItemIds = new java.util.HashSet<>();
                for (ChangeLogEntryDTO change : serverChanges) {
                    if (change == null) continue;
                    // Collect workspace items whose role/permission data changed, for ACL cache invalidation.
                    try {
                        if (change.getEntityType() != null) {
                            String t = change.getEntityType().toUpperCase(java.util.Locale.ROOT);
                            if (("ROLE".equals(t) || "PERMISSION".equals(t)) && change.getData() != null && !change.getData().isBlank()) {
                                @SuppressWarnings("unchecked")
                                Map<?, ?> m = objectMapper.readValue(change.getData(), Map.class);
                                Object wsItemIdObj = null;
                                if (m != null) {
                                    wsItemIdObj = m.get("workspaceItemId");
                                    if (wsItemIdObj == null) wsItemIdObj = m.get("workspace_item_id");
                                }
                                if (wsItemIdObj != null) {
                                    try {
                                        aclTouchedItemIds.add(UUID.fromString(String.valueOf(wsItemIdObj)));
                                    } catch (Exception parseIgnore) {
                                    }
                                }
                            }
                        }
                    } catch (Exception ignoreAclParse) {
                    }
                    // A change quarantined earlier is skipped but still advances maxTs/maxSeq, so
                    // it is not fetched again.
                    if (isPoisonedRemoteChange(serverUrl, change)) {
                        poisonedCount++;
                        maxTs = Math.max(maxTs, change.getTimestamp());
                        if (change.getSeq() != null) {
                            maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                        }
                        continue;
                    }
                    try {
                        remoteChangeApplier.apply(change);
                    } catch (VersionConflictException ignored) {
                        // Version conflicts are skipped without failing the pull.
                    } catch (Exception e) {
                        loggingService.logException(e);
                        loggingService.logInfo("Failed to apply server change: " + change.getOperation() + " " + change.getEntityType() + " " + change.getEntityId());
                        // A quarantinable error records the change and skips it. Any other error
                        // throws before the cursor is stored, so the whole page is fetched again
                        // after 1000 ms, including entries already applied.
                        if (desktopPoisonChangeEnabled && isPoisonQuarantinable(e)) {
                            recordPoisonedRemoteChange(serverUrl, change, e);
                            poisonedCount++;
                            maxTs = Math.max(maxTs, change.getTimestamp());
                            if (change.getSeq() != null) {
                                maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                            }
                            continue;
                        }
                        throw new RetryableSyncException("APPLY_FAILED", 1000L, "Failed to apply server change: " + change.getEntityType() + " " + change.getEntityId(), e);
                    }
                    // Notification and attachment-queue failures are logged only and never undo
                    // the applied change.
                    try {
                        maybeNotifyRemoteOverwriteConflict(userUUID, change);
                    } catch (Exception notifyIgnore) {
                        loggingService.logException(notifyIgnore);
                    }
                    try {
                        maybeEnqueueAttachmentDownload(serverUrl, change);
                    } catch (Exception attachErr) {
                        loggingService.logException(attachErr);
                    }
                    appliedCount++;
                    maxTs = Math.max(maxTs, change.getTimestamp());
                    if (change.getSeq() != null) {
                        maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                    }
                    if (shouldYieldAfterApply(appliedCount)) {
                        yieldedCount++;
                        long yieldMs = resolveAdaptiveApplyYieldMs(Math.max(1L, desktopApplyYieldMs));
                        yieldedSleepTotalMs += yieldMs;
                        yieldedSleepMaxMs = Math.max(yieldedSleepMaxMs, yieldMs);
                        safeSleep(yieldMs);
                    }
                }
                // The timestamp is written only when it moved forward.
                if (maxTs > sinceTs) {
                    updateLocalLastSyncTimestamp(serverUrl, userUUID, maxTs);
                }
                // The stored seq is the page's highest seq, or the baseline if no entry had one.
                // On the last page it is raised to the watermark when that is higher. For example,
                // maxSeq 120 with watermark 150 stores 150.
                Long seqToStore = null;
                if (maxSeq != null) {
                    seqToStore = maxSeq;
                } else if (baselineUsed && effectiveCursorSeq != null) {
                    seqToStore = effectiveCursorSeq;
                }
                if (lastPage && watermarkNowSeq != null && watermarkNowSeq > 0) {
                    seqToStore = (seqToStore == null) ? watermarkNowSeq : Math.max(seqToStore, watermarkNowSeq);
                }
                if (seqToStore != null) {
                    updateLocalLastSyncSeq(userUUID, serverUrl, seqToStore);
                }
                if (poisonedCount > 0) {
                    markPoisonedChangeWarning(userUUID, serverUrl, poisonedCount);
                }
                // Invalidation runs once per distinct item after the whole page. A failure for one
                // item does not stop the others.
                if (!aclTouchedItemIds.isEmpty()) {
                    for (UUID itemId : aclTouchedItemIds) {
                        if (itemId == null) continue;
                        try {
                            accessManager.onInheritFlagsChanged(itemId);
                        } catch (Exception ex) {
                            loggingService.logException(ex);
                        }
                    }
                    loggingService.logInfo("ACL invalidation from /changes done. touchedItems=" + aclTouchedItemIds.size());
                }
                loggingService.logInfo("Applied " + appliedCount + " changes. maxTs=" + maxTs + ", maxSeq=" + maxSeq + ", poisoned=" + poisonedCount);
                if (yieldedCount > 0) {
                    // Integer division floors the average, with a minimum of 1. For example, 10 ms
                    // over 4 yields gives 2.
                    long avgYieldMs = Math.max(1L, yieldedSleepTotalMs / yieldedCount);
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] apply-yield server=" + serverUrl
                            + " applied=" + appliedCount
                            + " yields=" + yieldedCount
                            + " avgYieldMs=" + avgYieldMs
                            + " maxYieldMs=" + yieldedSleepMaxMs
                            + " adaptive=" + desktopApplyAdaptiveEnabled);
                }
                return appliedCount;
            } else {
                loggingService.logInfo("Failed to fetch server changes: " + resp.getStatusCode());
                return 0;
            }
        } catch (HttpClientErrorException e) {
            // A 429 becomes a retryable error whose delay comes from Retry-After.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                throw new RetryableSyncException("RATE_LIMITED", retryMs, "HTTP 429 on changes", e);
            }
            // REBOOTSTRAP_REQUIRED clears both the baseline and the last seq, so the next run
            // starts a fresh bootstrap.
            if (e.getStatusCode() == HttpStatus.CONFLICT && e.getResponseBodyAsString() != null) {
                try {
                    var body = objectMapper.readValue(e.getResponseBodyAsString(), com.eldanix.dto.sync.RebootstrapRequiredDTO.class);
                    if ("REBOOTSTRAP_REQUIRED".equalsIgnoreCase(body.getCode())) {
                        loggingService.logInfo("REBOOTSTRAP_REQUIRED from server. minSeq=" + body.getMinAvailableSeq() + " nowSeq=" + body.getNowSeq() + " -> restarting bootstrap");
                        var st = findLocalSyncState(userUUID, serverUrl, "changesConflictRebootstrap")
                                .orElseGet(LocalSyncState::new);
                        st.setUserId(userUUID);
                        st.setServerUrl(serverUrl);
                        st.setLastSyncPhase("REBOOTSTRAP_REQUIRED");
                        st.setBootstrapBaselineSeq(null);
                        st.setLastSeq(null);
                        st.setLastUpdateDate(new Date());
                        saveLocalSyncState(st, "changesConflictRebootstrap");
                        throw new RetryableSyncException("REBOOTSTRAP_REQUIRED", 2000L, "REBOOTSTRAP_REQUIRED", e);
                    }
                } catch (RetryableSyncException re) {
                    throw re;
                } catch (Exception parseIgnore) {
                }
            }
            // Other client errors, and 409 bodies that do not match, propagate unchanged.
            throw e;
        } catch (org.springframework.web.client.ResourceAccessException e) {
            // A network failure marks the server unavailable and becomes retryable after 2000 ms.
            try { setNetworkAvailable(serverUrl, false); } catch (Exception ignore) {}
            throw new RetryableSyncException("NETWORK", 2000L, "Network error on changes", e);
        }
    }
}
