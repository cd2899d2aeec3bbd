/*
 * Deletes expired attachment versions on a cron schedule that the
 * layers.disk.versions.cleanup-cron property can override, calling the version service repeatedly
 * until a batch comes back short.
 */
package com.eldanix.service;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component @Slf4j @RequiredArgsConstructor
public class AttachmentVersionRetentionJob {
  private final AttachmentVersionService versions;
  /** Repeats while a full batch (500) was removed, since more may remain. */
  @Scheduled(cron = "${layers.disk.versions.cleanup-cron:0 17 3 * * *}") public void cleanup(){int removed;do{removed=versions.deleteExpired();if(removed>0)log.info("Removed {} expired attachment versions",removed);}while(removed==500);}
}
