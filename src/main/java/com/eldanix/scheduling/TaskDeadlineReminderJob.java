/*
 * Runs task deadline reminder dispatch on a fixed delay on server nodes, guarded by a DB lease so
 * that a tick runs only on the instance that obtains it. Lead time and batch size are read from
 * configuration once, clamped in the constructor, and passed unchanged to every dispatchDue call.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.service.TaskDeadlineReminderService;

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
 * Periodically invokes {@link TaskDeadlineReminderService#dispatchDue} inside a
 * DB lease so only one scheduler instance runs it at a time.
 */
@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.taskDeadlineReminder.enabled", havingValue = "true", matchIfMissing = true)
public class TaskDeadlineReminderJob {

    private static final Logger log = LoggerFactory.getLogger(TaskDeadlineReminderJob.class);

    private final TaskDeadlineReminderService reminders;
    private final DbLeaseService leases;
    private final Duration lead;
    private final int batchSize;

    public TaskDeadlineReminderJob(
            TaskDeadlineReminderService reminders,
            DbLeaseService leases,
            @Value("${app.jobs.taskDeadlineReminder.leadHours:24}") long leadHours,
            @Value("${app.jobs.taskDeadlineReminder.batchSize:200}") int batchSize
    ) {
        this.reminders = reminders;
        this.leases = leases;
        // Lead is at least one hour: a configured 0 or a negative value becomes 1 hour, while 48
        // stays 48 hours.
        this.lead = Duration.ofHours(Math.max(1L, leadHours));
        // Batch size is clamped to 1..500: 1000 becomes 500, and 0 or a negative value becomes 1.
        this.batchSize = Math.max(1, Math.min(batchSize, 500));
    }

    @Scheduled(
            initialDelayString = "${app.jobs.taskDeadlineReminder.initialDelayMs:25000}",
            fixedDelayString = "${app.jobs.taskDeadlineReminder.delayMs:60000}"
    )
    public void tick() {
        Optional<DbLeaseService.Lease> lease = leases.tryAcquire("task-deadline-reminders", Duration.ofSeconds(75));
        if (lease.isEmpty()) return;
        try {
            int delivered = reminders.dispatchDue(lead, batchSize);
            // Logged on every tick that held the lease, including ticks that reached zero
            // recipients.
            log.info("Task deadline reminder tick recipients={}", delivered);
        } finally {
            // Releasing in finally returns the lease even when dispatchDue throws; the exception
            // still propagates to the scheduler.
            leases.release(lease.get());
        }
    }
}
