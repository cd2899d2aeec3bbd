/*
 * Runs the retention pass on a schedule: due reminders are sent first, then one purge batch runs,
 * and both sets of counts are logged on one line. Any exception is logged and swallowed, so later
 * scheduled runs still happen.
 */
package com.eldanix.accountretention;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Profile("server")
public class AccountRetentionJob {
  private static final Logger log = LoggerFactory.getLogger(AccountRetentionJob.class);
  private final AccountRetentionService service;

  public AccountRetentionJob(AccountRetentionService service) {
    this.service = service;
  }

  /**
   * The default cron fires daily at 03:23:00.
   */
  @Scheduled(cron = "${layers.account-retention.cron:0 23 3 * * *}")
  public void run() {
    try {
      int reminders = service.sendDueReminders();
      AccountRetentionService.BatchResult r = service.purgeDueBatch();
      log.info("account retention run={} dryRun={} candidates={} purged={} failed={} reminders={}",
          r.runId(), r.dryRun(), r.candidates(), r.purged(), r.failed(), reminders);
    } catch (Exception e) {
      log.error("account retention job failed", e);
    }
  }
}
