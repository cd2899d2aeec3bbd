/*
 * Queues due appointment reminders every five minutes by default, starting 45 seconds after
 * startup, in the server profile unless app.jobs.appointmentReminder.enabled is set to a value
 * other than true. Each tick first asks for the appointment-reminders lease for two minutes and
 * does nothing if it is not granted. A granted lease is released in finally, even when enqueueDue
 * throws.
 */
package com.eldanix.scheduling;

import com.eldanix.booking.AppointmentReminderService;
import com.eldanix.cluster.DbLeaseService;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.appointmentReminder.enabled", havingValue = "true", matchIfMissing = true)
public class AppointmentReminderJob {

  private static final Logger log = LoggerFactory.getLogger(AppointmentReminderJob.class);

  private final AppointmentReminderService reminders;
  private final DbLeaseService leases;

  public AppointmentReminderJob(AppointmentReminderService reminders, DbLeaseService leases) {
    this.reminders = reminders;
    this.leases = leases;
  }

  @Scheduled(
      initialDelayString = "${app.jobs.appointmentReminder.initialDelayMs:45000}",
      fixedDelayString = "${app.jobs.appointmentReminder.delayMs:300000}")
  public void tick() {
    Optional<DbLeaseService.Lease> lease =
        leases.tryAcquire("appointment-reminders", Duration.ofMinutes(2));
    if (lease.isEmpty()) return;
    try {
      int queued = reminders.enqueueDue();
      // Only non-zero counts are logged.
      if (queued > 0) {
        log.info("Напоминаний о записи поставлено: {}", queued);
      }
    } finally {
      leases.release(lease.get());
    }
  }
}
