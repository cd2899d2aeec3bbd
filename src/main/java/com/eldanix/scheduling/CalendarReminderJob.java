/*
 * Every 30 seconds by default, starting 20 seconds after startup, runs four calendar reminder
 * steps under the calendar-event-reminders lease and logs their counts on each tick, zero or not.
 * Active in the server profile unless app.jobs.calendarReminder.enabled is set to a value other
 * than true. Without the lease a tick is skipped, and a granted lease is released in finally.
 */
package com.eldanix.scheduling;

import com.eldanix.calendar.CalendarReminderService;
import com.eldanix.cluster.DbLeaseService;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.calendarReminder.enabled", havingValue = "true", matchIfMissing = true)
public class CalendarReminderJob {

  private static final Logger log = LoggerFactory.getLogger(CalendarReminderJob.class);

  private final CalendarReminderService reminders;
  private final DbLeaseService leases;
  private final Duration leadTime;
  private final int batchSize;

  public CalendarReminderJob(CalendarReminderService reminders,
                             DbLeaseService leases,
                             @Value("${app.jobs.calendarReminder.leadMinutes:15}") long leadMinutes,
                             @Value("${app.jobs.calendarReminder.batchSize:100}") int batchSize) {
    this.reminders = reminders;
    this.leases = leases;
    // Lead time is at least one minute, so a configured 0 becomes 1; the default is 15.
    this.leadTime = Duration.ofMinutes(Math.max(1, leadMinutes));
    // Batch size is clamped to 1..500, so 1000 becomes 500 and 0 becomes 1.
    this.batchSize = Math.max(1, Math.min(batchSize, 500));
  }

  @Scheduled(
      initialDelayString = "${app.jobs.calendarReminder.initialDelayMs:20000}",
      fixedDelayString = "${app.jobs.calendarReminder.delayMs:30000}")
  public void tick() {
    Optional<DbLeaseService.Lease> lease =
        leases.tryAcquire("calendar-event-reminders", Duration.ofSeconds(45));
    if (lease.isEmpty()) return;
    try {
      // The steps run in this order, and an exception in one skips the steps after it and the log
      // line, while the lease is still released.
      int queued = reminders.enqueueDue(leadTime, batchSize);
      int sent = reminders.reconcileSent();
      int mobile = reminders.dispatchMobileDue(leadTime, batchSize);
      int live = reminders.enqueueLiveDue(batchSize);
      log.info("Calendar reminder tick queued={} markedSent={} mobile={} live={}",
              queued, sent, mobile, live);
    } finally {
      leases.release(lease.get());
    }
  }
}
