/*
 * Every scheduled tick gathers counters from the lease, quarantine, change-log database,
 * rate-limit, stream rate-limit and single-flight components, plus the sync server, watchdog and
 * poke services when those beans exist. It writes them all as one "[SYNC-NODE]" log line of
 * space-separated key=value pairs. The three optional services are looked up through providers on
 * every tick, and any that is absent reports zeros for its keys. The class keeps no state of its
 * own beyond its injected collaborators and the enabled flag, so ticks are independent of each
 * other.
 */
package com.eldanix.sync;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.cluster.InstanceIdProvider;
import com.eldanix.log.LoggingService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.SyncPokeService;
import com.eldanix.service.SyncServerService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The bean is only created when the "desktop" profile is not active, so desktop runs never emit
 * the node line.
 */
@Service
@Profile("!desktop")
public class SyncRuntimeNodeMetricsService {

    private final LoggingService loggingService;
    private final InstanceIdProvider instanceIdProvider;
    private final DbLeaseService dbLeaseService;
    private final SyncQuarantineService syncQuarantineService;
    private final ChangeLogService changeLogService;
    private final SyncRateLimitFilter syncRateLimitFilter;
    private final SyncStreamConnectRateLimitFilter streamRateLimitFilter;
    private final SyncSingleFlightFilter syncSingleFlightFilter;
    /**
     * These three are injected as providers rather than directly, so this bean can still be built
     * when any of them is missing; each is resolved again on every tick.
     */
    private final ObjectProvider<SyncRuntimeWatchdogService> watchdogProvider;
    private final ObjectProvider<SyncPokeService> syncPokeServiceProvider;
    private final ObjectProvider<SyncServerService> syncServerServiceProvider;

    /**
     * Checked at the start of each tick, so setting it to false silences the output while the
     * scheduler keeps firing.
     */
    @Value("${sync.runtime.node-metrics.enabled:true}")
    private boolean enabled;

    public SyncRuntimeNodeMetricsService(
        LoggingService loggingService,
        InstanceIdProvider instanceIdProvider,
        DbLeaseService dbLeaseService,
        SyncQuarantineService syncQuarantineService,
        ChangeLogService changeLogService,
        SyncRateLimitFilter syncRateLimitFilter,
        SyncStreamConnectRateLimitFilter streamRateLimitFilter,
        SyncSingleFlightFilter syncSingleFlightFilter,
        ObjectProvider<SyncRuntimeWatchdogService> watchdogProvider,
        ObjectProvider<SyncPokeService> syncPokeServiceProvider,
        ObjectProvider<SyncServerService> syncServerServiceProvider
    ) {
        this.loggingService = loggingService;
        this.instanceIdProvider = instanceIdProvider;
        this.dbLeaseService = dbLeaseService;
        this.syncQuarantineService = syncQuarantineService;
        this.changeLogService = changeLogService;
        this.syncRateLimitFilter = syncRateLimitFilter;
        this.streamRateLimitFilter = streamRateLimitFilter;
        this.syncSingleFlightFilter = syncSingleFlightFilter;
        this.watchdogProvider = watchdogProvider;
        this.syncPokeServiceProvider = syncPokeServiceProvider;
        this.syncServerServiceProvider = syncServerServiceProvider;
    }

    /**
     * With a fixed delay, the next run starts 15000 ms (by default) after the previous one
     * finishes, so slow snapshot calls push later ticks back instead of overlapping them.
     */
    @Scheduled(fixedDelayString = "${sync.runtime.node-metrics.fixed-delay-ms:15000}")
    public void emitNodeMetrics() {
        if (!enabled) return;

        // The required snapshots are taken one after another rather than together, so figures from
        // different sections can reflect slightly different moments.
        DbLeaseService.Snapshot lease = dbLeaseService.snapshot();
        SyncQuarantineService.Snapshot quarantine = syncQuarantineService.snapshot();
        ChangeLogService.RuntimeDbSnapshot db = changeLogService.runtimeDbSnapshot();
        SyncRateLimitFilter.Snapshot rate = syncRateLimitFilter.snapshot();
        SyncStreamConnectRateLimitFilter.Snapshot streamRate = streamRateLimitFilter.snapshot();
        SyncSingleFlightFilter.Snapshot singleFlight = syncSingleFlightFilter.snapshot();
        // Stays null when no SyncServerService bean is available, and every vis.* key is then
        // logged as 0.
        SyncServerService.RuntimeVisibilitySnapshot visibility = null;
        SyncServerService syncServerService = syncServerServiceProvider.getIfAvailable();
        if (syncServerService != null) {
            visibility = syncServerService.runtimeVisibilitySnapshot();
        }
        // Same pattern as visibility: with no watchdog bean, the watchdog.* keys print 0.
        SyncRuntimeWatchdogService.Snapshot watchdog = null;
        SyncRuntimeWatchdogService watchdogSvc = watchdogProvider.getIfAvailable();
        if (watchdogSvc != null) watchdog = watchdogSvc.snapshot();
        // With no poke service, every sse.* key prints 0.
        SyncPokeService.Snapshot sse = null;
        SyncPokeService sseSvc = syncPokeServiceProvider.getIfAvailable();
        if (sseSvc != null) sse = sseSvc.runtimeSnapshot();

        // A missing instance id is logged as "-" so the node key is never the text "null".
        String nodeId = safe(instanceIdProvider.getInstanceId());
        // The keys come in a fixed order and always appear, even when their source is missing, so
        // log parsers can rely on every key being present on each line.
        loggingService.logInfo(
            "[SYNC-NODE] "
                + "node=" + nodeId + " "
                + "watchdog.active=" + (watchdog == null ? 0 : watchdog.activeOps()) + " "
                + "watchdog.timedOut=" + (watchdog == null ? 0 : watchdog.timedOutOps()) + " "
                + "watchdog.oldestMs=" + (watchdog == null ? 0L : watchdog.oldestAgeMs()) + " "
                + "quarantine.states=" + quarantine.states() + " "
                + "quarantine.blocked=" + quarantine.blocked() + " "
                + "quarantine.maxRetryMs=" + quarantine.maxRetryAfterMs() + " "
                + "lease.tryCalls=" + lease.tryAcquireCalls() + " "
                + "lease.contended=" + lease.tryAcquireContended() + " "
                + "lease.avgMs=" + lease.tryAcquireAvgMs() + " "
                + "lease.maxMs=" + lease.tryAcquireMaxMs() + " "
                + "lock.remaining.avgMs=" + lease.remainingAvgMs() + " "
                + "ratelimit.userBuckets=" + rate.userBuckets() + " "
                + "ratelimit.deviceBuckets=" + rate.deviceBuckets() + " "
                + "stream.buckets=" + streamRate.buckets() + " "
                + "singleFlight.attempts=" + singleFlight.attempts() + " "
                + "singleFlight.contended=" + singleFlight.contended() + " "
                + "singleFlight.slowContended=" + singleFlight.slowContended() + " "
                + "singleFlight.slowAcquired=" + singleFlight.slowAcquired() + " "
                + "singleFlight.try.avgMs=" + singleFlight.avgTryMs() + " "
                + "singleFlight.try.maxMs=" + singleFlight.maxTryMs() + " "
                + "singleFlight.wait.avgMs=" + singleFlight.avgRemainingMs() + " "
                + "singleFlight.wait.maxMs=" + singleFlight.maxRemainingMs() + " "
                + "singleFlight.hold.avgMs=" + singleFlight.avgHoldMs() + " "
                + "singleFlight.hold.maxMs=" + singleFlight.maxHoldMs() + " "
                + "singleFlight.hold.slow=" + singleFlight.slowHeld() + " "
                + "db.after.avgMs=" + db.changesAfterAvgMs() + " "
                + "db.after.maxMs=" + db.changesAfterMaxMs() + " "
                + "db.after.slow=" + db.changesAfterSlowCalls() + " "
                + "db.after.avgRows=" + db.changesAfterAvgRows() + " "
                + "db.after.maxRows=" + db.changesAfterMaxRows() + " "
                + "db.afterSeq.avgMs=" + db.changesAfterSeqAvgMs() + " "
                + "db.afterSeq.maxMs=" + db.changesAfterSeqMaxMs() + " "
                + "db.afterSeq.slow=" + db.changesAfterSeqSlowCalls() + " "
                + "db.afterSeq.avgRows=" + db.changesAfterSeqAvgRows() + " "
                + "db.afterSeq.maxRows=" + db.changesAfterSeqMaxRows() + " "
                + "db.logChange.avgMs=" + db.logChangeAvgMs() + " "
                + "db.logChange.maxMs=" + db.logChangeMaxMs() + " "
                + "db.logChange.slow=" + db.logChangeSlowCalls() + " "
                + "vis.calls=" + (visibility == null ? 0L : visibility.calls()) + " "
                + "vis.slow=" + (visibility == null ? 0L : visibility.slowCalls()) + " "
                + "vis.avgMs=" + (visibility == null ? 0L : visibility.avgDurationMs()) + " "
                + "vis.maxMs=" + (visibility == null ? 0L : visibility.maxDurationMs()) + " "
                + "vis.avgPages=" + (visibility == null ? 0L : visibility.avgPages()) + " "
                + "vis.maxPages=" + (visibility == null ? 0L : visibility.maxPages()) + " "
                + "vis.pageQuery.maxMs=" + (visibility == null ? 0L : visibility.maxPageQueryMs()) + " "
                + "vis.pageFilter.maxMs=" + (visibility == null ? 0L : visibility.maxPageFilterMs()) + " "
                + "sse.users=" + (sse == null ? 0 : sse.users()) + " "
                + "sse.connections=" + (sse == null ? 0 : sse.connections()) + " "
                + "sse.userPending=" + (sse == null ? 0 : sse.userPending()) + " "
                + "sse.workspacePending=" + (sse == null ? 0 : sse.workspacePending()) + " "
                + "sse.queue=" + (sse == null ? 0 : sse.subscriberQueueSum()) + " "
                + "sse.bufferedWsEvents=" + (sse == null ? 0 : sse.bufferedWorkspaceEvents())
        );
    }

    /**
     * Maps null to "-" and returns every other value unchanged.
     */
    private static String safe(String v) {
        return v == null ? "-" : v;
    }
}
