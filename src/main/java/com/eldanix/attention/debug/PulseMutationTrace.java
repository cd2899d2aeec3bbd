package com.eldanix.attention.debug;

import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Optional runtime tracer for Pulse inbox expansion.
 *
 * Enable:
 *  -Dlayers.pulse.trace.enabled=true
 *  -Dlayers.pulse.trace.workspaceId=<workspace-uuid>
 *  -Dlayers.pulse.trace.userId=<user-uuid>
 *
 * Notes:
 * - Logs only after commit (if transaction active).
 * - Resolves workspaceId only for Workspace / WorkspaceItem entities and WORKSPACE entity type.
 */
@Component
@ConditionalOnProperty(name = "layers.pulse.trace.enabled", havingValue = "true")
public class PulseMutationTrace {

    private static final String MARK = "[PULSE-TRACE]";

    private final LoggingService log;

    private final UUID wsFilter;   // optional
    private final UUID userFilter; // optional
    private final boolean onlyNoRequest;

    // Simple per-minute budget to prevent log flood.
    private final long maxPerMinute;
    private final AtomicLong bucketStartMs = new AtomicLong(0);
    private final AtomicLong bucketCount = new AtomicLong(0);
    private final AtomicLong throttledBumps = new AtomicLong(0);

    public PulseMutationTrace(
            LoggingService log,
            @Value("${layers.pulse.trace.workspaceId:}") String wsFilterRaw,
            @Value("${layers.pulse.trace.userId:}") String userFilterRaw,
            @Value("${layers.pulse.trace.onlyNoRequest:false}") boolean onlyNoRequest,
            @Value("${layers.pulse.trace.maxPerMinute:240}") long maxPerMinute
    ) {
        this.log = log;
        this.wsFilter = parseUuidOrNull(wsFilterRaw);
        this.userFilter = parseUuidOrNull(userFilterRaw);
        this.onlyNoRequest = onlyNoRequest;
        this.maxPerMinute = Math.max(1, maxPerMinute);
    }

    @PostConstruct
    void onStart() {
        log.logInfo(MARK + " enabled"
                + " wsFilter=" + (wsFilter == null ? "(any)" : wsFilter)
                + " userFilter=" + (userFilter == null ? "(any)" : userFilter)
                + " onlyNoRequest=" + onlyNoRequest
                + " maxPerMinute=" + maxPerMinute);
    }

    public void onChangeLogged(
            ChangeLogEntry entry,
            Object entity,
            boolean deviceIdWasProvided,
            boolean effectiveLocalOnly,
            boolean forcedLocalOnly
    ) {
        if (entry == null) return;

        UUID wsId = tryResolveWorkspaceId(entity, entry);

        // Filters
        if (wsFilter != null && (wsId == null || !wsFilter.equals(wsId))) return;
        if (userFilter != null) {
            UUID uid = entry.getUserId();
            if (uid == null || !userFilter.equals(uid)) return;
        }

        // Strongest signal for "scheduler/background"
        RequestHint req = currentRequestHint();
        if (onlyNoRequest && req.present) return;

        // Throttle
        if (!allowLog()) {
            throttledBumps.incrementAndGet();
            return;
        }

        final String line = buildLine(entry, wsId, deviceIdWasProvided, effectiveLocalOnly, forcedLocalOnly, req);

        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    log.logInfo(line);
                }

                @Override
                public void afterCompletion(int status) {
                    flushThrottleHintIfNeeded();
                }
            });
        } else {
            log.logInfo(line);
            flushThrottleHintIfNeeded();
        }
    }

    private void flushThrottleHintIfNeeded() {
        long bumps = throttledBumps.getAndSet(0);
        if (bumps > 0) {
            log.logInfo(MARK + " throttled (dropped=" + bumps + " in current minute bucket)");
        }
    }

    private boolean allowLog() {
        long now = System.currentTimeMillis();
        long start = bucketStartMs.get();

        if (start > 0 && (now - start) < 60_000L) {
            long n = bucketCount.incrementAndGet();
            return n <= maxPerMinute;
        }

        // Start a new bucket; the opening call is always allowed.
        bucketStartMs.set(now);
        bucketCount.set(0);
        return true;
    }

    private String buildLine(
            ChangeLogEntry e,
            UUID wsId,
            boolean deviceIdWasProvided,
            boolean effectiveLocalOnly,
            boolean forcedLocalOnly,
            RequestHint req
    ) {
        String who = (e.getUserId() == null) ? "user=null" : "user=" + e.getUserId();
        String dev = (e.getDeviceId() == null) ? "device=null" : "device=" + e.getDeviceId();
        String ws = (wsId == null) ? "ws=?" : "ws=" + wsId;
        String origin = req.present ? "origin=HTTP" : "origin=NO_REQ";

        String reqStr = req.present ? ("req=\"" + req.method + " " + req.path + "\"") : "req=NONE";
        String caller = "caller=" + bestCallerHint();

        return MARK
                + " seq=" + e.getSeq()
                + " op=" + safeUpper(e.getOperation())
                + " entity=" + safeUpper(e.getEntityType())
                + " id=" + e.getEntityId()
                + " " + ws
                + " " + who
                + " " + dev
                + " deviceProvided=" + deviceIdWasProvided
                + " localOnly=" + effectiveLocalOnly
                + " forcedLocalOnly=" + forcedLocalOnly
                + " " + origin
                + " " + reqStr
                + " thread=\"" + Thread.currentThread().getName() + "\""
                + " " + caller;
    }

    private UUID tryResolveWorkspaceId(Object entity, ChangeLogEntry entry) {
        try {
            if (entity instanceof Workspace w) return w.getId();
            if (entity instanceof WorkspaceItem wi && wi.getRootId() != null) return wi.getRootId();
        } catch (Exception ignore) {
            // ignore
        }

        try {
            if (entry == null || entry.getEntityType() == null) return null;
            String t = entry.getEntityType().trim().toUpperCase(Locale.ROOT);
            if (!"WORKSPACE".equals(t) || entry.getEntityId() == null) return null;
            return entry.getEntityId();
        } catch (Exception ignore) {
            return null;
        }
    }

    private RequestHint currentRequestHint() {
        try {
            RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
            if (!(attrs instanceof ServletRequestAttributes sra)) return RequestHint.none();
            HttpServletRequest req = sra.getRequest();
            if (req == null) return RequestHint.none();

            String method = req.getMethod();
            String path = req.getRequestURI();
            if (method == null) method = "";
            if (path == null) path = "";
            return new RequestHint(true, method, path);
        } catch (Exception ignore) {
            return RequestHint.none();
        }
    }

    private String bestCallerHint() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            if (st == null) return "?";

            for (StackTraceElement el : st) {
                if (el == null) continue;

                String cn = el.getClassName();
                if (cn == null) continue;

                // Skip typical infra / meta frames
                if (cn.startsWith("java.")) continue;
                if (cn.startsWith("jdk.")) continue;
                if (cn.startsWith("sun.")) continue;
                if (cn.startsWith("org.springframework")) continue;
                if (cn.startsWith("org.hibernate")) continue;

                // Skip our own trace + changelog internals
                if (cn.startsWith("com.eldanix.service.ChangeLogService")) continue;
                if (cn.startsWith("com.eldanix.attention.debug.PulseMutationTrace")) continue;
                if (cn.startsWith("com.eldanix.repository.EntityManager")) continue;

                // Prefer app frames (com.eldanix.*)
                if (cn.startsWith("com.eldanix.")) {
                    return cn + "#" + el.getMethodName() + ":" + el.getLineNumber();
                }
            }
            return "?";
        } catch (Exception ignore) {
            return "?";
        }
    }

    private static UUID parseUuidOrNull(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;
        try {
            return UUID.fromString(t);
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    private static String safeUpper(String s) {
        if (s == null) return "";
        return s.trim().toUpperCase(Locale.ROOT);
    }

    private record RequestHint(boolean present, String method, String path) {
        static RequestHint none() {
            return new RequestHint(false, "", "");
        }
    }
}
