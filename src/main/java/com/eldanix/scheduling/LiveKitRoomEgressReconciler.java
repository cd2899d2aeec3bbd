/*
 * Repairs room egress recordings whose webhook never arrived, on non-desktop nodes. Each pass
 * opens a background SQL route context and then a five-minute database lease, so only the lease
 * holder calls LiveKitService with four cutoff times and a batch limit. Any exception, including
 * from lease acquisition, is logged and the pass is retried at the next interval.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.service.LiveKitService;

import java.time.Duration;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Периодически сверяет записи разговоров в комнатах и возвращает в строй те,
 * что застряли.
 *
 * <p>Ход выполняется на одном узле под лизингом. Если сверка не удалась,
 * пробуем в следующий раз.
 */
@Component
@Profile("!desktop")
@ConditionalOnProperty(name = "livekit.room-egress-reconciler.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
@RequiredArgsConstructor
public class LiveKitRoomEgressReconciler {

    private final LiveKitService liveKitService;
    private final DbLeaseService leaseService;

    /**
     * Each age setting becomes a cutoff of now minus the larger of the setting and its floor in
     * reconcile.
     */
    @Value("${livekit.room-egress-reconciler.stale-after-ms:1800000}")
    private long staleAfterMs;

    @Value("${livekit.room-egress-reconciler.give-up-after-ms:21600000}")
    private long giveUpAfterMs;

    @Value("${livekit.room-egress-reconciler.abandoned-after-ms:600000}")
    private long abandonedAfterMs;

    @Value("${livekit.room-egress-reconciler.runaway-after-ms:21600000}")
    private long runawayAfterMs;

    /** Предельное число записей за один заход. */
    @Value("${livekit.room-egress-reconciler.batch-size:8}")
    private int batchSize;

    @Scheduled(
            initialDelayString = "${livekit.room-egress-reconciler.initial-delay-ms:180000}",
            fixedDelayString = "${livekit.room-egress-reconciler.interval-ms:300000}")
    public void reconcile() {
        try (var ignored = DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("livekit-room-egress-reconcile"))) {
            leaseService.tryAcquire("livekit-room-egress-reconcile", Duration.ofMinutes(5))
                    .ifPresent(lease -> {
                        try {
                            // One timestamp feeds all four cutoffs, so they are consistent within
                            // a pass.
                            long now = System.currentTimeMillis();
                            // Defaults give stale 30 min, give-up 6 h, abandoned 10 min and
                            // runaway 6 h. A smaller setting hits its floor: stale-after-ms of
                            // 60000 still yields now minus 5 min. A batch size of 0 or less
                            // becomes 1.
                            int repaired = liveKitService.reconcileStrandedRoomEgresses(
                                    new Date(now - Math.max(5 * 60_000L, staleAfterMs)),
                                    new Date(now - Math.max(30 * 60_000L, giveUpAfterMs)),
                                    new Date(now - Math.max(5 * 60_000L, abandonedAfterMs)),
                                    new Date(now - Math.max(30 * 60_000L, runawayAfterMs)),
                                    Math.max(1, batchSize));
                            if (repaired > 0) {
                                log.warn("Вернул в строй {} запись(ей) разговора, чей вебхук не дошёл", repaired);
                            }
                        } finally {
                            // Released in finally, so a throwing reconcile frees the lease before
                            // the outer catch logs the failure.
                            leaseService.release(lease);
                        }
                    });
        } catch (Exception failure) {
            // При любом сбое реплика просто пропускает свой ход.
            log.warn("Сверка записей разговора не прошла: {}", failure.toString());
        }
    }
}
