/*
 * Lets a sync request through only when it can take a lease from the device lock service, and
 * turns every other request away at once with a 429 and a Retry-After header instead of making the
 * client wait. For an authenticated request it first asks the quarantine service whether the user
 * and device pair is blocked. It then tries to acquire a lease under a key built from user, device
 * and, for a full-sync GET, an extra suffix. A won lease is kept alive by a daemon heartbeat
 * thread while the rest of the chain runs, and it is released in a finally block using the newest
 * lease that thread obtained. Timings and counts go into in-memory atomic totals read by snapshot,
 * and also into Micrometer meters whenever a registry is available.
 */
package com.eldanix.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.sync.SyncErrorResponseDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.RequestPathUtil;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Single-flight concurrency control for sync endpoints.
 *
 * Goals:
 * - Prevent multiple concurrent sync calls per (userId, deviceKey)
 * - Return cheap, non-blocking 429 (no long client waits)
 *
 * Requests without a UserPrincipal pass through unchanged.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 25)
public class SyncSingleFlightFilter extends OncePerRequestFilter {

    private final SyncDeviceLockService lockService;

    private final SyncQuarantineService quarantineService;

    private final ObjectMapper objectMapper;

    private final LoggingService loggingService;
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;

    /**
     * TTL requested for each lease, raised to at least 250 ms at the point of use, so a configured
     * 100 becomes 250.
     */
    @Value("${sync.single-flight.lock.ttl-ms:60000}")
    private long lockTtlMs;

    /**
     * Threshold on the time tryAcquire took, above which contended or acquired attempts are logged
     * as slow; values below 1 act as 1.
     */
    @Value("${sync.single-flight.lock.slow-ms:200}")
    private long lockSlowMs;

    /**
     * Upper bound on the advised retry delay. With the default 10000 and 30000 ms left on the
     * lock, the client is told 10000 ms, which becomes Retry-After 10.
     */
    @Value("${sync.single-flight.retry-after.max-ms:10000}")
    private long retryAfterMaxMs;

    /**
     * When false, startLeaseHeartbeat returns null, so the lease is never extended and is only
     * released in the finally block.
     */
    @Value("${sync.single-flight.lease-renew.enabled:true}")
    private boolean leaseRenewEnabled;

    /**
     * Requested renewal period, clamped in startLeaseHeartbeat to between 250 ms and half the TTL.
     */
    @Value("${sync.single-flight.lease-renew-interval-ms:5000}")
    private long leaseRenewIntervalMs;

    @Value("${sync.single-flight.hold.slow-ms:1000}")
    private long holdSlowMs;

    /**
     * Blank configuration falls back to X-Sync-Trace-Id in resolveTraceId.
     */
    @Value("${sync.diag.trace-id.header-name:X-Sync-Trace-Id}")
    private String traceIdHeaderName;

    /**
     * Process-wide totals that are never reset and are only read by snapshot. Each TotalMs field
     * is divided by its matching count to get an average, and each MaxMs field keeps the largest
     * value seen via accumulateAndGet with Math::max.
     */
    private final AtomicLong lockAttempts = new AtomicLong(0);
    private final AtomicLong lockContended = new AtomicLong(0);
    private final AtomicLong lockAcquired = new AtomicLong(0);
    private final AtomicLong lockTryTotalMs = new AtomicLong(0);
    private final AtomicLong lockTryMaxMs = new AtomicLong(0);
    private final AtomicLong lockRemainingTotalMs = new AtomicLong(0);
    private final AtomicLong lockRemainingMaxMs = new AtomicLong(0);
    private final AtomicLong lockSlowContended = new AtomicLong(0);
    private final AtomicLong lockSlowAcquired = new AtomicLong(0);
    private final AtomicLong lockHoldTotalMs = new AtomicLong(0);
    private final AtomicLong lockHoldMaxMs = new AtomicLong(0);
    private final AtomicLong lockSlowHeld = new AtomicLong(0);

    public SyncSingleFlightFilter(
            SyncDeviceLockService lockService,
            SyncQuarantineService quarantineService,
            ObjectMapper objectMapper,
            LoggingService loggingService,
            ObjectProvider<MeterRegistry> meterRegistryProvider
    ) {
        this.lockService = lockService;
        this.quarantineService = quarantineService;
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
        this.meterRegistryProvider = meterRegistryProvider;
    }

    /**
     * Point-in-time view built by snapshot. Averages use integer division and are 0 when their
     * count is 0. The counters are read one at a time, so the fields can come from slightly
     * different moments under load.
     */
    public record Snapshot(
            long attempts,
            long contended,
            long acquired,
            long avgTryMs,
            long maxTryMs,
            long avgRemainingMs,
            long maxRemainingMs,
            long slowContended,
            long slowAcquired,
            long avgHoldMs,
            long maxHoldMs,
            long slowHeld
    ) {}

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Only paths under /v1/sync/ are locked; a null path, the stream path and anything below
        // it, and any path ending in /cursor all skip this filter entirely.
        var uri = RequestPathUtil.normalizedPath(request);
        if (uri == null) return true;
        if (!uri.startsWith("/v1/sync/")) return true;
        if (isStreamPath(uri)) return true;
        // Cursor endpoint is exempt from single-flight locking.
        if (uri.endsWith("/cursor")) return true;
        return false;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {
        UserPrincipal principal = getPrincipal();
        // Without an authenticated UserPrincipal there is no user key, so neither quarantine nor
        // locking applies.
        if (principal == null) {
            filterChain.doFilter(request, response);
            return;
        }

        var userKey = principal.getId().toString();
        var deviceKey = SyncDeviceKeyResolver.resolveDeviceKey(request);
        var traceId = resolveTraceId(request);
        // Used verbatim in diagnostic lines and, after normalizeTag, as the endpoint metric tag.
        var endpoint = request.getMethod() + " " + RequestPathUtil.normalizedPath(request);

        // Quarantine is checked before locking, so a blocked pair never touches the lock store and
        // receives the quarantine's own retry time instead.
        var q = quarantineService.check(userKey, deviceKey);
        if (q.blocked()) {
            write429(
                    response,
                    q.retryAfterMs(),
                    SyncErrorResponseDTO.quarantined(q.retryAfterMs(), q.blockUntilTs())
            );
            return;
        }

        var lockKey = resolveLockKeyForRequest(userKey, deviceKey, request);
        var lockStartedAt = System.currentTimeMillis();
        lockAttempts.incrementAndGet();
        // The same floored TTL is passed to the heartbeat, so acquiring and renewing always agree
        // on the lease length.
        var ttlMs = Math.max(250, lockTtlMs);
        Optional<SyncDeviceLockService.Lease> leaseOpt = lockService.tryAcquire(lockKey, ttlMs);
        // Clamped to zero so a backward clock step cannot push a negative duration into the
        // totals.
        var lockTryMs = Math.max(0, System.currentTimeMillis() - lockStartedAt);
        lockTryTotalMs.addAndGet(lockTryMs);
        lockTryMaxMs.accumulateAndGet(lockTryMs, Math::max);
        recordTimer("sync.single_flight.try.duration", lockTryMs, "result", leaseOpt.isEmpty() ? "contended" : "acquired");
        if (leaseOpt.isEmpty()) {
            lockContended.incrementAndGet();
            // Remaining lock time is floored at 250 ms, so the advised retry is never below that
            // even if the lock has just gone.
            long remainingMs = Math.max(250, lockService.remainingMs(lockKey));
            lockRemainingTotalMs.addAndGet(remainingMs);
            lockRemainingMaxMs.accumulateAndGet(remainingMs, Math::max);
            // Example: 3400 ms remaining with the default cap gives a retry of 3400 ms, which
            // write429 rounds up to Retry-After 4.
            long retryMs = Math.min(Math.max(250, retryAfterMaxMs), remainingMs);
            recordTimer("sync.single_flight.remaining.duration", remainingMs, "result", "contended");
            incrementCounter("sync.single_flight.contended.total", "endpoint", normalizeTag(endpoint));
            if (lockTryMs >= Math.max(1, lockSlowMs)) {
                lockSlowContended.incrementAndGet();
                emitDiag("[SYNC-DIAG] single-flight lock contention userId=" + userKey
                        + " deviceKey=" + deviceKey
                        + " lockTryMs=" + lockTryMs
                        + " remainingMs=" + remainingMs
                        + " retryAfterMs=" + retryMs
                        + " traceId=" + traceId
                        + " endpoint=" + endpoint);
            }

            // Let the quarantine service track in-flight contention
            quarantineService.reportInFlight(userKey, deviceKey);

            // The chain is never invoked on contention, so the losing request ends here with the
            // in-flight body.
            write429(response, retryMs, SyncErrorResponseDTO.inFlight(retryMs));
            return;
        }

        lockAcquired.incrementAndGet();
        incrementCounter("sync.single_flight.acquired.total", "endpoint", normalizeTag(endpoint));
        if (lockTryMs >= Math.max(1, lockSlowMs)) {
            lockSlowAcquired.incrementAndGet();
            emitDiag("[SYNC-DIAG] single-flight lock acquired-slow userId=" + userKey
                    + " deviceKey=" + deviceKey
                    + " lockTryMs=" + lockTryMs
                    + " traceId=" + traceId
                    + " endpoint=" + endpoint);
        }

        // The release target starts as the acquired lease and is later swapped for the heartbeat's
        // latest one, because each successful extend replaces the lease object the heartbeat
        // holds.
        SyncDeviceLockService.Lease initialLease = leaseOpt.get();
        LeaseHeartbeat heartbeat = startLeaseHeartbeat(
                initialLease,
                ttlMs,
                userKey,
                deviceKey,
                traceId,
                endpoint
        );
        SyncDeviceLockService.Lease releasableLease = initialLease;
        long holdStartedAt = System.currentTimeMillis();
        // The finally block runs even when the chain throws, so a lease taken here is always
        // handed back to release.
        try {
            filterChain.doFilter(request, response);
        } finally {
            // The heartbeat is stopped before its lease is read, so it stops renewing before the
            // lease is handed to release.
            if (heartbeat != null) {
                heartbeat.stop();
                SyncDeviceLockService.Lease latestLease = heartbeat.currentLease();
                if (latestLease != null) {
                    releasableLease = latestLease;
                }
            }
            // Hold time covers only the downstream chain, not lock acquisition or quarantine
            // checks.
            long holdMs = Math.max(0, System.currentTimeMillis() - holdStartedAt);
            lockHoldTotalMs.addAndGet(holdMs);
            lockHoldMaxMs.accumulateAndGet(holdMs, Math::max);
            recordTimer("sync.single_flight.hold.duration", holdMs, "endpoint", normalizeTag(endpoint));
            if (holdMs >= Math.max(1, holdSlowMs)) {
                lockSlowHeld.incrementAndGet();
                incrementCounter("sync.single_flight.hold.slow.total", "endpoint", normalizeTag(endpoint));
                emitDiag("[SYNC-DIAG] single-flight lease-held-slow userId=" + userKey
                        + " deviceKey=" + deviceKey
                        + " holdMs=" + holdMs
                        + " ttlMs=" + ttlMs
                        + " traceId=" + traceId
                        + " endpoint=" + endpoint);
            }
            // A failed release is only logged and never surfaces to the client; the response has
            // already been produced by the chain.
            boolean released = lockService.release(releasableLease);
            if (!released) {
                emitDiag("[SYNC-DIAG] single-flight release-failed userId=" + userKey
                        + " deviceKey=" + deviceKey
                        + " traceId=" + traceId
                        + " endpoint=" + endpoint
                        + " lockKey=" + lockKey);
            }
        }
    }

    private void write429(
            HttpServletResponse response,
            long retryAfterMs,
            Object body
    ) throws IOException {
        response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        // Converts milliseconds to whole seconds, rounding up, with a floor of 1: 250 ms gives 1,
        // 3400 ms gives 4, and 0 gives 1.
        long secs = Math.max(1, (long) Math.ceil(retryAfterMs / 1000.0));
        response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(secs));
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(body));
    }

    private boolean isStreamPath(String uri) {
        if (uri == null) {
            return false;
        }
        return uri.equals("/v1/sync/stream") || uri.startsWith("/v1/sync/stream/");
    }

    /**
     * A full-sync GET gets its own key with a |full suffix, so it does not contend with other sync
     * calls for the same device, but two concurrent full GETs still contend with each other.
     */
    private String resolveLockKeyForRequest(String userKey, String deviceKey, HttpServletRequest request) {
        String base = lockService.lockKey(userKey, deviceKey);
        if (request == null) {
            return base;
        }
        var uri = RequestPathUtil.normalizedPath(request);
        var method = request.getMethod();
        if ("GET".equalsIgnoreCase(method) && "/v1/sync/full".equals(uri)) {
            return base + "|full";
        }
        return base;
    }

    /**
     * Reads the configured header, falls back to X-Sync-Trace-Id when that is empty, returns "-"
     * when neither has a value, and trims the result to at most 128 characters.
     */
    private String resolveTraceId(HttpServletRequest request) {
        String header = traceIdHeaderName;
        if (header == null || header.isBlank()) {
            header = "X-Sync-Trace-Id";
        }
        String value = request.getHeader(header);
        if ((value == null || value.isBlank()) && !"X-Sync-Trace-Id".equalsIgnoreCase(header)) {
            value = request.getHeader("X-Sync-Trace-Id");
        }
        if (value == null || value.isBlank()) {
            return "-";
        }
        String normalized = value.trim();
        if (normalized.length() > 128) {
            return normalized.substring(0, 128);
        }
        return normalized;
    }

    private LeaseHeartbeat startLeaseHeartbeat(
            SyncDeviceLockService.Lease lease,
            long ttlMs,
            String userKey,
            String deviceKey,
            String traceId,
            String endpoint
    ) {
        // Callers must handle a null result, which means no renewal will happen.
        if (!leaseRenewEnabled || lease == null) {
            return null;
        }
        long safeTtlMs = Math.max(250, ttlMs);
        // Example: a TTL of 60000 with a 5000 interval keeps 5000; a TTL of 6000 gives min(3000,
        // 5000) = 3000; a TTL of 250 gives max(250, 125) = 250.
        long safeIntervalMs = Math.max(250, Math.min(safeTtlMs / 2, leaseRenewIntervalMs));
        return new LeaseHeartbeat(
                lease,
                safeTtlMs,
                safeIntervalMs,
                userKey,
                deviceKey,
                traceId,
                endpoint
        );
    }

    private UserPrincipal getPrincipal() {
        var auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) return null;
        var p = auth.getPrincipal();
        // Returns null for missing or unauthenticated authentication and for any principal that is
        // not a UserPrincipal.
        return (p instanceof UserPrincipal up) ? up : null;
    }

    /**
     * One background thread per acquired request, started in the constructor, which extends the
     * lease every interval until it is stopped or a renewal fails.
     */
    private final class LeaseHeartbeat {
        private final AtomicReference<SyncDeviceLockService.Lease> leaseRef;
        private final long ttlMs;
        private final long intervalMs;
        private final String userKey;
        private final String deviceKey;
        private final String traceId;
        private final String endpoint;
        /**
         * Volatile so that stop(), called on the request thread, is seen by the heartbeat loop.
         */
        private volatile boolean stopped = false;
        private final Thread thread;

        private LeaseHeartbeat(
                SyncDeviceLockService.Lease lease,
                long ttlMs,
                long intervalMs,
                String userKey,
                String deviceKey,
                String traceId,
                String endpoint
        ) {
            this.leaseRef = new AtomicReference<>(lease);
            this.ttlMs = ttlMs;
            this.intervalMs = intervalMs;
            this.userKey = userKey;
            this.deviceKey = deviceKey;
            this.traceId = traceId;
            this.endpoint = endpoint;
            this.thread = new Thread(this::run, "sync-lease-heartbeat");
            // Daemon so that a lingering heartbeat cannot keep the JVM from exiting.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * Ends on interrupt, on the stop flag, on a null lease, or on the first failed extend.
         * After a failure it does not retry, and leaseRef keeps the last lease that was
         * successfully extended.
         */
        private void run() {
            while (!stopped) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt status that Thread.sleep cleared before the thread
                    // exits.
                    Thread.currentThread().interrupt();
                    return;
                }
                // Rechecked after waking so that a stop arriving during sleep does not trigger one
                // more extend.
                if (stopped) {
                    return;
                }
                SyncDeviceLockService.Lease current = leaseRef.get();
                if (current == null) {
                    return;
                }
                Optional<SyncDeviceLockService.Lease> extended = lockService.extend(current, ttlMs);
                if (extended.isEmpty()) {
                    emitDiag("[SYNC-DIAG] single-flight lease-renew-failed userId=" + userKey
                            + " deviceKey=" + deviceKey
                            + " ttlMs=" + ttlMs
                            + " intervalMs=" + intervalMs
                            + " traceId=" + traceId
                            + " endpoint=" + endpoint);
                    return;
                }
                leaseRef.set(extended.get());
            }
        }

        private void stop() {
            stopped = true;
            // The interrupt wakes the thread from sleep instead of waiting out the rest of the
            // interval.
            thread.interrupt();
        }

        private SyncDeviceLockService.Lease currentLease() {
            return leaseRef.get();
        }
    }

    private void emitDiag(String line) {
        loggingService.logInfo(line);
    }

    /**
     * Does nothing when no MeterRegistry bean is available; negative durations are recorded as
     * zero.
     */
    private void recordTimer(String metricName, long durationMs, String... tags) {
        MeterRegistry registry = meterRegistry();
        if (registry == null) {
            return;
        }
        registry.timer(metricName, tags)
                .record(Math.max(0, durationMs), TimeUnit.MILLISECONDS);
    }

    private void incrementCounter(String metricName, String... tags) {
        MeterRegistry registry = meterRegistry();
        if (registry == null) {
            return;
        }
        registry.counter(metricName, tags).increment();
    }

    private MeterRegistry meterRegistry() {
        return meterRegistryProvider == null ? null : meterRegistryProvider.getIfAvailable();
    }

    /**
     * Lowercases the value, replaces every character outside letters, digits, underscore, hyphen
     * and dot with an underscore, and caps it at 64 characters, so "GET /v1/sync/push" becomes
     * "get__v1_sync_push".
     */
    private String normalizeTag(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        String normalized = value.trim()
                .toLowerCase()
                .replaceAll("[^a-z0-9_\\-\\.]", "_");
        if (normalized.isBlank()) {
            return "unknown";
        }
        if (normalized.length() > 64) {
            return normalized.substring(0, 64);
        }
        return normalized;
    }

    /**
     * Each average divides by its own count: try time by attempts, remaining time by contended
     * calls, and hold time by acquisitions.
     */
    public Snapshot snapshot() {
        long attempts = lockAttempts.get();
        long remCalls = lockContended.get();
        long acquired = lockAcquired.get();
        return new Snapshot(
                attempts,
                remCalls,
                acquired,
                attempts > 0 ? lockTryTotalMs.get() / attempts : 0,
                lockTryMaxMs.get(),
                remCalls > 0 ? lockRemainingTotalMs.get() / remCalls : 0,
                lockRemainingMaxMs.get(),
                lockSlowContended.get(),
                lockSlowAcquired.get(),
                acquired > 0 ? lockHoldTotalMs.get() / acquired : 0,
                lockHoldMaxMs.get(),
                lockSlowHeld.get()
        );
    }

}
