/*
 * Serves admin-only endpoints, active under the server profile, for inspecting and maintaining the
 * sync runtime. Each handler first checks the request's JWT claims through isAdmin and returns a
 * plain-text 401 if the check fails. The read endpoints either gather in-memory snapshots from the
 * quarantine, rate-limit, single-flight, watchdog and SSE components, or page through the
 * cluster_lease and sync_quarantine_state tables with a clamped page size. The two POST actions
 * build a result map and pass it to the audit service, together with the raw body and any
 * X-Request-Id header, before returning it.
 */
package com.eldanix.config;

import com.eldanix.service.SyncPokeService;
import com.eldanix.sync.SyncQuarantineService;
import com.eldanix.sync.SyncRateLimitFilter;
import com.eldanix.sync.SyncRuntimeWatchdogService;
import com.eldanix.sync.SyncSingleFlightFilter;
import com.eldanix.sync.SyncStreamConnectRateLimitFilter;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/sync")
@RequiredArgsConstructor
@Profile("server")
public class AdminSyncController {

    private final SyncQuarantineService syncQuarantineService;
    private final SyncRateLimitFilter syncRateLimitFilter;
    private final SyncStreamConnectRateLimitFilter syncStreamConnectRateLimitFilter;
    private final SyncSingleFlightFilter syncSingleFlightFilter;
    /**
     * Optional because the watchdog bean may be absent. When it is empty, overview reports null
     * and the watchdog endpoint returns available=false.
     */
    private final Optional<SyncRuntimeWatchdogService> syncRuntimeWatchdogService;
    /**
     * Handled the same way as the watchdog: when empty, overview gets null and the sse endpoint
     * returns available=false.
     */
    private final Optional<SyncPokeService> syncPokeService;
    private final JdbcTemplate jdbcTemplate;
    private final AdminOpsAuditService adminOpsAuditService;

    /**
     * Shared body for both POST actions; the body itself and every field may be null. retry-failed
     * reads only scope and reason, while clear-stale-locks reads reason, dryRun and olderThanMs.
     */
    public record SyncActionRequest(String scope, String reason, Boolean dryRun, Long olderThanMs) {
    }

    @GetMapping("/overview")
    public ResponseEntity<?> overview(HttpServletRequest request) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("quarantine", syncQuarantineService.snapshot());
        out.put("rateLimit", syncRateLimitFilter.snapshot());
        out.put("streamRateLimit", syncStreamConnectRateLimitFilter.snapshot());
        out.put("singleFlight", syncSingleFlightFilter.snapshot());

        out.put("watchdog", syncRuntimeWatchdogService.map(SyncRuntimeWatchdogService::snapshot).orElse(null));
        out.put("sse", syncPokeService.map(SyncPokeService::runtimeSnapshot).orElse(null));
        // Marks when this snapshot was assembled, as ISO-8601 UTC text from Instant.toString.
        out.put("generatedAt", Instant.now().toString());
        return ResponseEntity.ok(out);
    }

    @GetMapping("/locks")
    public ResponseEntity<?> locks(HttpServletRequest request,
                                   @RequestParam(defaultValue = "0") int page,
                                   @RequestParam(defaultValue = "50") int size) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        // Clamps size to 1..200 and a negative page to 0. For example, page=2,size=500 gives size
        // 200 and offset 400, and size=0 becomes 1.
        int safeSize = Math.min(Math.max(1, size), 200);
        int safeOffset = Math.max(0, page) * safeSize;

        // Counts every lease whose key starts with sync:, expired or not, which is the same filter
        // the list query uses.
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM cluster_lease WHERE lease_key LIKE 'sync:%'",
                Long.class
        );
        // Guards the unboxing in case queryForObject yields null.
        long totalElements = total == null ? 0 : total;
        // Rounds up: 101 rows at size 50 give 3 pages, and 0 rows give 0 pages.
        long totalPages = (long) Math.ceil(totalElements / (double) safeSize);

        // Sorts by latest expiry first, so live leases lead the list.
        List<Map<String, Object>> content = jdbcTemplate.query(
                "SELECT lease_key, locked_by, lock_token, locked_until_ms FROM cluster_lease " +
                        "WHERE lease_key LIKE 'sync:%' " +
                        "ORDER BY locked_until_ms DESC LIMIT ? OFFSET ?",
                ps -> {
                    ps.setInt(1, safeSize);
                    ps.setInt(2, safeOffset);
                },
                (rs, i) -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("leaseKey", rs.getString("lease_key"));
                    row.put("lockedBy", rs.getString("locked_by"));
                    row.put("token", rs.getString("lock_token"));
                    // locked_until_ms is epoch milliseconds, so a lease cleared to 0 shows as the
                    // epoch.
                    row.put("lockedUntil", new Timestamp(rs.getLong("locked_until_ms")));
                    // remainingMs floors at 0 for expired leases, and active is true only while
                    // the expiry is still in the future.
                    row.put("remainingMs", Math.max(0L, rs.getLong("locked_until_ms") - System.currentTimeMillis()));
                    row.put("active", rs.getLong("locked_until_ms") > System.currentTimeMillis());
                    return row;
                }
        );

        // page echoes the clamped page, not the raw parameter.
        return ResponseEntity.ok(Map.of(
                "content", content,
                "page", Math.max(0, page),
                "size", safeSize,
                "totalElements", totalElements,
                "totalPages", totalPages
        ));
    }

    @GetMapping("/quarantine")
    public ResponseEntity<?> quarantine(HttpServletRequest request,
                                        @RequestParam(defaultValue = "0") int page,
                                        @RequestParam(defaultValue = "50") int size,
                                        @RequestParam(defaultValue = "false") boolean blockedOnly) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        int safeSize = Math.min(Math.max(1, size), 200);
        int safeOffset = Math.max(0, page) * safeSize;
        // One clock reading serves the filter, isBlocked and retryAfterMs, so every row is judged
        // against the same instant.
        long now = System.currentTimeMillis();
        // WHERE 1=1 keeps the statement shape the same with or without the filter, so the ORDER
        // BY/LIMIT suffix is appended unchanged.
        String where = blockedOnly ? "WHERE blocked_until_ms > ?" : "WHERE 1=1";
        Object[] countArgs = blockedOnly ? new Object[]{now} : new Object[]{};
        // Arguments must follow placeholder order: the optional blocked_until_ms bound first, then
        // LIMIT, then OFFSET.
        Object[] dataArgs = blockedOnly
                ? new Object[]{now, safeSize, safeOffset}
                : new Object[]{safeSize, safeOffset};

        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM sync_quarantine_state " + where,
                Long.class,
                countArgs
        );
        long totalElements = total == null ? 0 : total;
        long totalPages = (long) Math.ceil(totalElements / (double) safeSize);

        List<Map<String, Object>> content = jdbcTemplate.query(
                "SELECT state_key, strikes_scaled, blocked_until_ms, last_seen_ms, block_reason, updated_at_ms " +
                        "FROM sync_quarantine_state " + where + " " +
                        "ORDER BY blocked_until_ms DESC, updated_at_ms DESC LIMIT ? OFFSET ?",
                dataArgs,
                (rs, i) -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    long blockedUntil = rs.getLong("blocked_until_ms");
                    row.put("stateKey", rs.getString("state_key"));
                    row.put("strikesScaled", rs.getLong("strikes_scaled"));
                    // A blocked_until_ms of 0 or less is reported as null rather than an epoch
                    // timestamp; isBlocked is then false and retryAfterMs is 0.
                    row.put("blockedUntil", blockedUntil > 0 ? new Timestamp(blockedUntil) : null);
                    row.put("isBlocked", blockedUntil > now);
                    row.put("retryAfterMs", Math.max(0L, blockedUntil - now));
                    row.put("lastSeen", new Timestamp(rs.getLong("last_seen_ms")));
                    row.put("blockReason", rs.getString("block_reason"));
                    row.put("updatedAt", new Timestamp(rs.getLong("updated_at_ms")));
                    return row;
                }
        );

        return ResponseEntity.ok(Map.of(
                "content", content,
                "page", Math.max(0, page),
                "size", safeSize,
                "totalElements", totalElements,
                "totalPages", totalPages
        ));
    }

    @GetMapping("/sse")
    public ResponseEntity<?> sse(HttpServletRequest request) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        // The explicit <Object> type argument lets the snapshot and the fallback map share one
        // Optional type.
        Object payload = syncPokeService
                .<Object>map(SyncPokeService::runtimeSnapshot)
                .orElse(Map.of("available", false));
        return ResponseEntity.ok(payload);
    }

    @GetMapping("/watchdog")
    public ResponseEntity<?> watchdog(HttpServletRequest request) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        // Same pattern as sse: the fallback {available:false} is returned when the watchdog bean
        // is absent.
        Object payload = syncRuntimeWatchdogService
                .<Object>map(SyncRuntimeWatchdogService::snapshot)
                .orElse(Map.of("available", false));
        return ResponseEntity.ok(payload);
    }

    /**
     * Lists only rows that are blocked right now, shaped as error records. The page size clamps to
     * 1..100 and defaults to 20.
     */
    @GetMapping("/errors")
    public ResponseEntity<?> errors(HttpServletRequest request,
                                    @RequestParam(defaultValue = "0") int page,
                                    @RequestParam(defaultValue = "20") int size) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        int safeSize = Math.min(Math.max(1, size), 100);
        int safeOffset = Math.max(0, page) * safeSize;
        long now = System.currentTimeMillis();

        // Uses the same now as the list query, so the count and the page agree on which rows are
        // blocked.
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM sync_quarantine_state WHERE blocked_until_ms > ?",
                Long.class,
                now
        );
        long totalElements = total == null ? 0 : total;
        long totalPages = (long) Math.ceil(totalElements / (double) safeSize);

        List<Map<String, Object>> content = jdbcTemplate.query(
                "SELECT state_key, block_reason, blocked_until_ms, updated_at_ms " +
                        "FROM sync_quarantine_state " +
                        "WHERE blocked_until_ms > ? " +
                        "ORDER BY blocked_until_ms DESC LIMIT ? OFFSET ?",
                ps -> {
                    ps.setLong(1, now);
                    ps.setInt(2, safeSize);
                    ps.setInt(3, safeOffset);
                },
                (rs, i) -> {
                    long blockedUntil = rs.getLong("blocked_until_ms");
                    Map<String, Object> item = new LinkedHashMap<>();
                    // code and message are the same on every row; only stateKey, reason and the
                    // timing values vary.
                    item.put("code", "SYNC_QUARANTINED");
                    item.put("message", "Device temporarily quarantined");
                    item.put("stateKey", rs.getString("state_key"));
                    item.put("reason", rs.getString("block_reason"));
                    item.put("retryAfterMs", Math.max(0L, blockedUntil - now));
                    // No zero check is needed here, because the WHERE clause already requires
                    // blocked_until_ms > now.
                    item.put("blockedUntil", new Timestamp(blockedUntil));
                    item.put("updatedAt", new Timestamp(rs.getLong("updated_at_ms")));
                    return item;
                }
        );

        return ResponseEntity.ok(Map.of(
                "content", content,
                "page", Math.max(0, page),
                "size", safeSize,
                "totalElements", totalElements,
                "totalPages", totalPages
        ));
    }

    /**
     * Does no sync work: it echoes the scope back in a result map and records the request in the
     * admin audit log.
     */
    @PostMapping("/retry-failed")
    public ResponseEntity<?> retryFailed(HttpServletRequest request,
                                         @RequestBody(required = false) SyncActionRequest payload) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accepted", true);
        result.put("operation", "retry-failed");
        result.put("scope", payload == null ? null : payload.scope());
        result.put("note", "No dedicated retry queue in current runtime; operation is logged for traceability.");
        result.put("generatedAt", Instant.now().toString());

        // The audit entry receives the same result map that is returned to the caller, plus the
        // raw payload, which may be null.
        adminOpsAuditService.log(
                adminSubject(request),
                "sync.retry-failed",
                "sync",
                null,
                "SUCCESS",
                payload == null ? null : payload.reason(),
                null,
                result,
                payload,
                requestId(request),
                null
        );

        return ResponseEntity.ok(result);
    }

    @PostMapping("/clear-stale-locks")
    public ResponseEntity<?> clearStaleLocks(HttpServletRequest request,
                                             @RequestBody(required = false) SyncActionRequest payload) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }

        // dryRun is false when the body or its flag is absent.
        boolean dryRun = payload != null && Boolean.TRUE.equals(payload.dryRun());
        long now = System.currentTimeMillis();
        // The cutoff is now minus olderThanMs (at least 1 ms), or minus 60 s by default. For
        // example, olderThanMs=300000 selects leases that expired more than five minutes ago.
        long staleBefore = now - (payload != null && payload.olderThanMs() != null
                ? Math.max(1L, payload.olderThanMs())
                : 60_000L);

        // locked_until_ms > 0 excludes leases already cleared, so repeated runs do not count them
        // again.
        Integer candidates = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM cluster_lease " +
                        "WHERE lease_key LIKE 'sync:%' AND locked_until_ms > 0 AND locked_until_ms < ?",
                Integer.class,
                staleBefore
        );
        int candidateCount = candidates == null ? 0 : candidates;

        int cleared = 0;
        // The UPDATE is skipped in dry runs and when the count found nothing; its own WHERE clause
        // repeats the count's filter.
        if (!dryRun && candidateCount > 0) {
            // Clearing sets the expiry to 0 and blanks the token but keeps the row, which drops it
            // out of later candidate counts.
            cleared = jdbcTemplate.update(
                    "UPDATE cluster_lease SET locked_until_ms = 0, lock_token = '' " +
                            "WHERE lease_key LIKE 'sync:%' AND locked_until_ms > 0 AND locked_until_ms < ?",
                    staleBefore
            );
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accepted", true);
        result.put("operation", "clear-stale-locks");
        result.put("dryRun", dryRun);
        result.put("candidateLocks", candidateCount);
        result.put("clearedLocks", cleared);
        result.put("cutoffTs", new Timestamp(staleBefore));
        result.put("generatedAt", Instant.now().toString());

        adminOpsAuditService.log(
                adminSubject(request),
                "sync.clear-stale-locks",
                "sync-lock",
                null,
                "SUCCESS",
                payload == null ? null : payload.reason(),
                null,
                result,
                payload,
                requestId(request),
                null
        );

        return ResponseEntity.ok(result);
    }

    /**
     * Requires a Claims object in the claims request attribute whose typ claim equals ADMIN,
     * ignoring case. A missing attribute or claim yields false.
     */
    private boolean isAdmin(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        return claims != null && "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
    }

    private String adminSubject(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        // Falls back to the literal admin when no claims are present.
        return claims == null ? "admin" : claims.getSubject();
    }

    private String requestId(HttpServletRequest request) {
        String value = request.getHeader("X-Request-Id");
        // An absent or blank header yields null; otherwise the trimmed value becomes the audit
        // request id.
        return (value == null || value.isBlank()) ? null : value.trim();
    }

    private ResponseEntity<String> unauthorizedResponse() {
        // Plain-text 401 body shared by every handler in this controller.
        return ResponseEntity.status(401).body("Unauthorized access");
    }
}
