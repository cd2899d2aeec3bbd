/*
 * Triggers task mail dispatch, every five minutes by default, on server nodes and only on the
 * instance holding the task-mail DB lease. Batch size is clamped once at construction and reused
 * on each tick. A failing tick is logged, and the lease is still released.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.loopmail.TaskMailService;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Shared-задача {@code task-mail}: лиз + триггер {@link TaskMailService#dispatchDue}.
 * По умолчанию раз в 5 минут, размер батча ограничен от 1 до 500.
 */
@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.taskMail.enabled", havingValue = "true", matchIfMissing = true)
public class TaskMailJob {

    private static final Logger log = LoggerFactory.getLogger(TaskMailJob.class);

    private final TaskMailService taskMail;
    private final DbLeaseService leases;
    private final int batchSize;

    public TaskMailJob(
            TaskMailService taskMail,
            DbLeaseService leases,
            @Value("${app.jobs.taskMail.batchSize:200}") int batchSize
    ) {
        this.taskMail = taskMail;
        this.leases = leases;
        // Clamped to 1..500: a configured 800 becomes 500, and 0 becomes 1.
        this.batchSize = Math.max(1, Math.min(batchSize, 500));
    }

    @Scheduled(
            initialDelayString = "${app.jobs.taskMail.initialDelayMs:60000}",
            fixedDelayString = "${app.jobs.taskMail.delayMs:300000}"
    )
    public void tick() {
        // The four-minute lease is shorter than the five-minute default delay between ticks.
        Optional<DbLeaseService.Lease> lease = leases.tryAcquire("task-mail", Duration.ofMinutes(4));
        if (lease.isEmpty()) return;
        try {
            int queued = taskMail.dispatchDue(batchSize);
            // Nothing is logged for an empty tick, so an idle queue adds no log lines.
            if (queued > 0) log.info("Task mail tick queued={}", queued);
        } catch (RuntimeException failed) {
            // ошибка тика только логируется и не роняет планировщик
            log.warn("Task mail tick failed: {}", failed.toString());
        } finally {
            // Released in finally, so both a successful tick and a caught failure free the lease
            // before the next tick.
            leases.release(lease.get());
        }
    }
}
