/*
 * Serves the sync HTTP API under /v1/sync: the first payload, a cursor with directives, paged full
 * snapshots, a push of client changes that returns server changes, and a delta pull. Each endpoint
 * answers 401 when no principal is bound. Push and changes first compare cursorSeq with the oldest
 * retained seq and answer 409 with rebootstrap bounds when it is older. They then clamp the limit,
 * resolve the device and trace ids, and run the work inside a metrics timer, reporting begin,
 * phases and end to an optional runtime watchdog. Only under the desktop profile does /changes
 * wrap its list in a DTO with seq bounds.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.dto.SyncInitResponseDTO;
import com.eldanix.dto.sync.RebootstrapRequiredDTO;
import com.eldanix.dto.sync.SyncChangesResponseDTO;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.dto.sync.SyncDirective;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.SyncServerService;
import com.eldanix.service.SyncService;
import com.eldanix.sync.SyncDeviceKeyResolver;
import com.eldanix.sync.SyncDeviceLockService;
import com.eldanix.sync.SyncManagerService;
import com.eldanix.sync.SyncMetrics;
import com.eldanix.sync.SyncPageProperties;
import com.eldanix.sync.SyncQuarantineService;
import com.eldanix.sync.SyncRuntimeWatchdogService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/sync")
@Tag(name = "Sync")
@CrossOrigin(originPatterns = "*")
public class SyncController {

    private static final int DEFAULT_LIMIT = 100;
    /** Response headers of /changes naming the seq (or timestamp) the server's scan reached; see changesResponse. */
    public static final String SCAN_SEQ_HEADER = "X-Sync-Scan-Seq";
    public static final String SCAN_TS_HEADER = "X-Sync-Scan-Ts";
    /** Максимальное число изменений в одном push */
    private static final int MAX_PUSH_CHANGES = 1000;

    private final SyncService syncService;
    private final SyncManagerService syncManagerService;
    private final SyncMetrics syncMetrics;
    private final SyncPageProperties pageProps;
    private final DeviceIdResolver deviceIdResolver;
    private final SyncQuarantineService syncQuarantineService;
    private final SyncDeviceLockService syncDeviceLockService;
    /**
     * Null when no watchdog bean exists; the watchdog helpers below check for this, so the
     * endpoints can call them unconditionally.
     */
    private final SyncRuntimeWatchdogService syncRuntimeWatchdogService;
    /**
     * Fixed at construction; changesResponse uses it to choose between a bare list and a
     * SyncChangesResponseDTO.
     */
    private final boolean desktopProfile;

    /**
     * Upper bound for retryAfterMs in the IN_FLIGHT cursor directive. getCursor floors it at 250
     * ms, so a configured 0 still yields 250.
     */
    @Value("${sync.cursor.retry-after.max-ms:10000}")
    private long syncCursorRetryAfterMaxMs;

    /**
     * Header read by resolveTraceId; a blank value falls back to X-Sync-Trace-Id.
     */
    @Value("${sync.diag.trace-id.header-name:X-Sync-Trace-Id}")
    private String syncDiagTraceIdHeaderName;

    public SyncController(SyncService syncService,
                          SyncManagerService syncManagerService,
                          SyncMetrics syncMetrics,
                          SyncPageProperties pageProps,
                          DeviceIdResolver deviceIdResolver,
                          SyncQuarantineService syncQuarantineService,
                          SyncDeviceLockService syncDeviceLockService,
                          ObjectProvider<SyncRuntimeWatchdogService> syncRuntimeWatchdogProvider,
                          org.springframework.core.env.Environment environment) {
        this.syncService = syncService;
        this.syncManagerService = syncManagerService;
        this.syncMetrics = syncMetrics;
        this.pageProps = pageProps;
        this.deviceIdResolver = deviceIdResolver;
        this.syncQuarantineService = syncQuarantineService;
        this.syncDeviceLockService = syncDeviceLockService;
        // getIfAvailable returns null instead of failing when no such bean is registered.
        this.syncRuntimeWatchdogService = syncRuntimeWatchdogProvider.getIfAvailable();
        this.desktopProfile = environment.matchesProfiles("desktop");
    }

    /**
     * Hands the resolver the UUID's string form, or null when no id was given; the endpoints use
     * the returned UUID as the effective device id.
     */
    private UUID resolveDeviceId(UUID deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    /**
     * Returns the watchdog's operation id, or null without a watchdog. Passing that null to
     * watchdogPhase and watchdogEnd makes them no-ops, so every call sequence is begin, phases,
     * end.
     */
    private String watchdogBegin(String operation,
                                 UUID userId,
                                 UUID deviceId,
                                 Integer limit,
                                 Integer payloadSize,
                                 String traceId) {
        if (syncRuntimeWatchdogService == null) {
            return null;
        }
        return syncRuntimeWatchdogService.begin(operation, userId, deviceId, limit, payloadSize, traceId);
    }

    private void watchdogPhase(String opId, String phase, long durationMs, Integer count) {
        if (syncRuntimeWatchdogService == null || opId == null) {
            return;
        }
        syncRuntimeWatchdogService.markPhase(opId, phase, durationMs, count);
    }

    private void watchdogEnd(String opId, boolean ok, String code) {
        if (syncRuntimeWatchdogService == null || opId == null) {
            return;
        }
        syncRuntimeWatchdogService.end(opId, ok, code);
    }

    /**
     * Trace id for watchdog records. It reads the configured header, then the default header if
     * the configured one is a different name and gave nothing. Missing or blank becomes "-". The
     * value is trimmed and cut to 128 chars, so a 200-char id keeps its first 128.
     */
    private String resolveTraceId(HttpServletRequest request) {
        if (request == null) {
            return "-";
        }
        String header = (syncDiagTraceIdHeaderName == null || syncDiagTraceIdHeaderName.isBlank())
                ? "X-Sync-Trace-Id"
                : syncDiagTraceIdHeaderName;
        String value = request.getHeader(header);
        // The name check skips a second read of the same header, because header lookup ignores
        // case.
        if ((value == null || value.isBlank()) && !"X-Sync-Trace-Id".equalsIgnoreCase(header)) {
            value = request.getHeader("X-Sync-Trace-Id");
        }
        if (value == null || value.isBlank()) {
            return "-";
        }
        String normalized = value.trim();
        return normalized.length() > 128 ? normalized.substring(0, 128) : normalized;
    }

    /**
     * Reads the scan position the server service stored as request attributes and copies it into
     * response headers for every profile. Outside desktop the body is the bare list. Under desktop
     * it is a DTO carrying the page, a nowSeq and the current minSeq.
     */
    private ResponseEntity<?> changesResponse(List<ChangeLogEntryDTO> serverChanges, int safeLimit, HttpServletRequest request) {
        // A scan that stopped short of the log's end sends the seq (or timestamp) it reached: the
        // client goes on from there, and nowSeq is that seq instead of the current max.
        Object reachedSeq = request == null ? null : request.getAttribute(SyncServerService.SCAN_SEQ_ATTRIBUTE);
        Object reachedTs = request == null ? null : request.getAttribute(SyncServerService.SCAN_TS_ATTRIBUTE);
        ResponseEntity.BodyBuilder ok = ResponseEntity.ok();
        if (reachedSeq != null) ok.header(SCAN_SEQ_HEADER, reachedSeq.toString());
        if (reachedTs != null) ok.header(SCAN_TS_HEADER, reachedTs.toString());
        if (!desktopProfile) {
            return ok.body(serverChanges);
        }
        // nowSeq is the highest positive seq in the page. An empty page, or one with no positive
        // seq, uses the log's current max. For seqs 5, null and 9 it is 9.
        long nowSeq = serverChanges.isEmpty()
                ? syncManagerService.getCurrentMaxSeq()
                : serverChanges.stream()
                        .map(ChangeLogEntryDTO::getSeq)
                        .filter(seq -> seq != null && seq > 0L)
                        .max(Long::compareTo)
                        .orElseGet(syncManagerService::getCurrentMaxSeq);
        // A non-empty page shorter than the limit is taken as reaching the log's end, so nowSeq is
        // raised to the current max. With limit 100, 40 entries topping out at seq 120 and a max
        // of 130, nowSeq is 130. A full page keeps 120.
        if (!serverChanges.isEmpty() && serverChanges.size() < safeLimit) {
            nowSeq = Math.max(nowSeq, syncManagerService.getCurrentMaxSeq());
        }
        // A reached seq wins only when the attribute is a Long; any other type falls back to the
        // computed nowSeq.
        return ok.body(new SyncChangesResponseDTO(
                serverChanges,
                reachedSeq instanceof Long seq ? seq : nowSeq,
                syncManagerService.getCurrentMinSeq()
        ));
    }

    /**
     * Builds the first payload for the caller. The optional userId may only name the caller.
     */
    @Operation(summary = "Init sync (fast first payload: user + active workspace + ACL + comments + attachments)")
    @GetMapping("/init")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> init(
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(required = false) UUID userId
    ) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Unauthorized", "ERR_UNAUTHORIZED"));
        }
        UUID effectiveUserId = userId != null ? userId : currentUser.getId();
        // A userId differing from the principal's id gets 403; a null one means the caller.
        if (userId != null && !userId.equals(currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Forbidden: userId mismatch", "ERR_FORBIDDEN"));
        }
        try {
            com.eldanix.dto.SyncInitResponseDTO dto = syncService.initializeSync(effectiveUserId);
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Init failed: " + e.getMessage(), "ERR_SYNC_INIT"));
        }
    }

    /**
     * Always answers 200 for an authenticated caller, with the state carried in the directive.
     * Quarantine is checked before the in-flight lock, so a device that is both quarantined and
     * locked reports QUARANTINED.
     */
    @Operation(summary = "Get current server cursor (timestamp + max seq + directives)")
    @GetMapping("/cursor")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getCursor(@CurrentUser UserPrincipal currentUser,
                                      @RequestParam(required = false) UUID deviceId,
                                      HttpServletRequest request) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Unauthorized", "ERR_UNAUTHORIZED"));
        }
        syncMetrics.incrementCursorRequests();

        long nowTs = System.currentTimeMillis();
        long nowSeq = syncManagerService.getCurrentMaxSeq();
        long minSeq = syncManagerService.getCurrentMinSeq();
        // The recommended limit goes through clampLimit, so a misconfigured value cannot exceed
        // the page bounds.
        int recommended = pageProps.clampLimit(pageProps.getRecommendedLimit());

        SyncCursorDTO dto = new SyncCursorDTO();
        dto.setNowTs(nowTs);
        dto.setNowSeq(nowSeq);
        dto.setMinSeq(minSeq);
        dto.setRecommendedLimit(recommended);
        // Defaults describe a client free to sync now; the two checks below overwrite them before
        // returning.
        dto.setRetryAfterMs(0L);
        dto.setShouldSync(true);
        dto.setDirective(SyncDirective.OK);
        dto.setDirectiveMessage(null);
        dto.setBlockUntilTs(null);

        // Если клиент в quarantine или in-flight — сигнализируем об этом до push/changes.
        String userKey = currentUser.getId().toString();
        // An explicit deviceId is resolved through deviceIdResolver; without one, the key is
        // derived from the request itself.
        String deviceKey;
        if (deviceId != null) {
            UUID effectiveDeviceId = resolveDeviceId(deviceId);
            deviceKey = effectiveDeviceId.toString();
        } else {
            deviceKey = SyncDeviceKeyResolver.resolveDeviceKey(request);
        }

        // A blocked decision hands its reason, retry delay and block end straight to the client.
        SyncQuarantineService.Decision decision = syncQuarantineService.check(userKey, deviceKey);
        if (decision.blocked()) {
            dto.setShouldSync(false);
            dto.setDirective(SyncDirective.QUARANTINED);
            dto.setDirectiveMessage(decision.reason());
            dto.setRetryAfterMs(decision.retryAfterMs());
            dto.setBlockUntilTs(decision.blockUntilTs());
            return ResponseEntity.ok(dto);
        }

        // The lock key combines user and device, the same pair used for the quarantine check.
        String lockKey = syncDeviceLockService.lockKey(userKey, deviceKey);
        if (syncDeviceLockService.isLocked(lockKey)) {
            // Retry is the lock's remaining time, floored at 250 ms and capped by the configured
            // maximum (also floored at 250). Remaining 30000 ms with a cap of 10000 gives 10000;
            // remaining 100 ms gives 250.
            long remainingMs = Math.max(250L, syncDeviceLockService.remainingMs(lockKey));
            long capMs = Math.max(250L, syncCursorRetryAfterMaxMs);
            long retryMs = Math.min(Math.max(250L, remainingMs), capMs);
            dto.setShouldSync(false);
            dto.setDirective(SyncDirective.IN_FLIGHT);
            dto.setDirectiveMessage("IN_FLIGHT_LOCK");
            dto.setRetryAfterMs(retryMs);
            // blockUntilTs is now plus the retry delay, so it may fall before the lock's real
            // expiry when the cap applies.
            dto.setBlockUntilTs(System.currentTimeMillis() + retryMs);
            return ResponseEntity.ok(dto);
        }

        return ResponseEntity.ok(dto);
    }

    /**
     * Paged snapshot: the limit is clamped and a negative offset becomes 0. Depth, entityType,
     * includeRelated, workspaceId and asOfSeq pass to the service unchanged.
     */
    @Operation(summary = "Full sync (paginated)")
    @GetMapping("/full")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getFullSync(
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "3") int depth,
            @RequestParam(required = false) String entityType,
            @RequestParam(defaultValue = "false") boolean includeRelated,
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(required = false) Long asOfSeq
    ) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Unauthorized", "ERR_UNAUTHORIZED"));
        }
        int safeLimit = pageProps.clampLimit(limit);
        int safeOffset = Math.max(0, offset);

        return syncMetrics.fullTimer.record(() -> {
            try {
                // Incremented before the call, so pages that fail also count.
                syncMetrics.snapshotPagesCounter.increment();
                return ResponseEntity.ok(syncService.getFullSync(
                        currentUser.getId(),
                        safeLimit,
                        safeOffset,
                        depth,
                        entityType,
                        includeRelated,
                        workspaceId,
                        asOfSeq
                ));
            } catch (Exception e) {
                // Failures are counted, then rethrown wrapped in a RuntimeException, because the
                // timer's supplier cannot throw checked exceptions.
                syncMetrics.failuresCounter.increment();
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Applies the client's changes and returns the server's changes. The checks run in this order:
     * principal (401), batch size (413), stale cursor (409). Only after them does the sync manager
     * run.
     */
    @Operation(summary = "Push client changes and get server changes")
    @PostMapping("/push")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> push(
            @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID deviceId,
            @RequestParam(required = false) Long lastKnownTs,
            @RequestParam(required = false) Long cursorSeq,
            @RequestParam(required = false) Integer limit,
            @RequestBody(required = false) List<ChangeLogEntryDTO> clientChanges,
            HttpServletRequest request
    ) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Unauthorized", "ERR_UNAUTHORIZED"));
        }
        // More than MAX_PUSH_CHANGES entries is refused outright; exactly 1000 passes. A null body
        // passes and counts as zero changes.
        if (clientChanges != null && clientChanges.size() > MAX_PUSH_CHANGES) {
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(
                    new ApiErrorResponse(false,
                            "Too many changes in one push",
                            "SYNC_PAYLOAD_TOO_LARGE")
            );
        }
        // A cursor older than the oldest retained seq cannot be continued. With minSeq 500 and
        // cursorSeq 499 the client gets 409 with bounds (500, nowSeq) and must bootstrap again.
        if (cursorSeq != null) {
            long nowSeq = syncManagerService.getCurrentMaxSeq();
            long minSeq = syncManagerService.getCurrentMinSeq();
            if (cursorSeq < minSeq) {
                syncMetrics.rebootstrapCounter.increment();
                return ResponseEntity.status(HttpStatus.CONFLICT).body(RebootstrapRequiredDTO.of(minSeq, nowSeq));
            }
        }

        // A missing timestamp becomes 0 and a missing limit becomes the recommended one; both
        // limit paths are clamped.
        long safeLastKnownTs = lastKnownTs == null ? 0L : lastKnownTs;
        int safeLimit = pageProps.clampLimit(limit == null ? pageProps.getRecommendedLimit() : limit);
        UUID effectiveDeviceId = resolveDeviceId(deviceId);
        int payloadSize = clientChanges == null ? 0 : clientChanges.size();
        String traceId = resolveTraceId(request);

        return syncMetrics.pushTimer.record(() -> {
            String opId = watchdogBegin("push", currentUser.getId(), effectiveDeviceId, safeLimit, payloadSize, traceId);
            try {
                watchdogPhase(opId, "enqueue", 0L, payloadSize);
                long managerStartedAt = System.currentTimeMillis();
                SyncManagerService.SyncDetailedResult syncResult = syncManagerService.syncChangesDetailed(
                        clientChanges,
                        currentUser.getId(),
                        effectiveDeviceId,
                        safeLastKnownTs,
                        cursorSeq,
                        safeLimit
                );
                // The total time covers the whole manager call. The "push" phase sums apply and
                // pull time but reports the server change count.
                watchdogPhase(opId, "sync_manager_total", System.currentTimeMillis() - managerStartedAt, payloadSize);
                watchdogPhase(opId, "apply", syncResult.getApplyDurationMs(), syncResult.getClientChangesCount());
                watchdogPhase(opId, "pull", syncResult.getPullDurationMs(), syncResult.getServerChangesCount());
                watchdogPhase(opId, "push", syncResult.getApplyDurationMs() + syncResult.getPullDurationMs(), syncResult.getServerChangesCount());
                List<ChangeLogEntryDTO> serverChanges = syncResult.getServerChanges();
                // The manager may return more than the limit; subList cuts the response to
                // safeLimit entries.
                if (serverChanges.size() > safeLimit) {
                    long trimStartedAt = System.currentTimeMillis();
                    serverChanges = serverChanges.subList(0, safeLimit);
                    watchdogPhase(opId, "trim_response", System.currentTimeMillis() - trimStartedAt, safeLimit);
                }
                watchdogEnd(opId, true, "ok");
                // Push returns the bare list under every profile and does not pass through
                // changesResponse.
                return ResponseEntity.ok(serverChanges);
            } catch (IllegalArgumentException badOp) {
                syncMetrics.failuresCounter.increment();
                watchdogPhase(opId, "error_bad_operation", 0L, 0);
                watchdogEnd(opId, false, "bad_operation");
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, badOp.getMessage(), "SYNC_BAD_OPERATION")
                );
            } catch (VersionConflictException vc) {
                syncMetrics.failuresCounter.increment();
                syncMetrics.rebootstrapCounter.increment();
                watchdogPhase(opId, "error_version_conflict", 0L, 0);
                watchdogEnd(opId, false, "version_conflict");
                long rebootstrapNowSeq = syncManagerService.getCurrentMaxSeq();
                long rebootstrapMinSeq = syncManagerService.getCurrentMinSeq();
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(RebootstrapRequiredDTO.of(rebootstrapMinSeq, rebootstrapNowSeq));
            } catch (Exception e) {
                syncMetrics.failuresCounter.increment();
                watchdogPhase(opId, "error_unexpected", 0L, 0);
                // The watchdog end code is the exception's simple class name; the exception is
                // rethrown wrapped for the timer.
                watchdogEnd(opId, false, e.getClass().getSimpleName());
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Delta pull by timestamp or seq cursor. It uses the same stale-cursor rule as push but takes
     * no request body.
     */
    @Operation(summary = "Get server changes (timestamp or seq cursor)")
    @GetMapping("/changes")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> getChanges(
            @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID deviceId,
            @RequestParam(required = false) Long lastKnownTs,
            @RequestParam(required = false) Long cursorSeq,
            @RequestParam(required = false) Integer limit,
            HttpServletRequest request
    ) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Unauthorized", "ERR_UNAUTHORIZED"));
        }
        if (cursorSeq != null) {
            long nowSeq = syncManagerService.getCurrentMaxSeq();
            long minSeq = syncManagerService.getCurrentMinSeq();
            if (cursorSeq < minSeq) {
                syncMetrics.rebootstrapCounter.increment();
                return ResponseEntity.status(HttpStatus.CONFLICT).body(RebootstrapRequiredDTO.of(minSeq, nowSeq));
            }
        }

        long safeLastKnownTs = lastKnownTs == null ? 0L : lastKnownTs;
        int safeLimit = pageProps.clampLimit(limit == null ? pageProps.getRecommendedLimit() : limit);
        UUID effectiveDeviceId = resolveDeviceId(deviceId);
        String traceId = resolveTraceId(request);

        return syncMetrics.changesTimer.record(() -> {
            String opId = watchdogBegin("changes", currentUser.getId(), effectiveDeviceId, safeLimit, 0, traceId);
            try {
                // Counted before the pull, so failed pages are included.
                syncMetrics.deltaPagesCounter.increment();
                watchdogPhase(opId, "enqueue", 0L, 0);
                long pullStart = System.currentTimeMillis();
                List<ChangeLogEntryDTO> serverChanges = syncManagerService.getServerChanges(
                        currentUser.getId(),
                        effectiveDeviceId,
                        safeLastKnownTs,
                        cursorSeq,
                        safeLimit
                );
                watchdogPhase(opId, "pull", System.currentTimeMillis() - pullStart, serverChanges.size());
                // Trimming happens before changesResponse, whose short-page test then sees at most
                // safeLimit entries.
                if (serverChanges.size() > safeLimit) {
                    long trimStartedAt = System.currentTimeMillis();
                    serverChanges = serverChanges.subList(0, safeLimit);
                    watchdogPhase(opId, "trim_response", System.currentTimeMillis() - trimStartedAt, safeLimit);
                }
                watchdogEnd(opId, true, "ok");
                return changesResponse(serverChanges, safeLimit, request);
            } catch (Exception e) {
                syncMetrics.failuresCounter.increment();
                watchdogEnd(opId, false, e.getClass().getSimpleName());
                throw new RuntimeException(e);
            }
        });
    }
}
