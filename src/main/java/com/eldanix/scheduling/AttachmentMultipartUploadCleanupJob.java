/*
 * Aborts S3 multipart uploads whose session records have gone stale and deletes those records. run
 * does nothing unless both multipart uploads and their cleanup are enabled; otherwise it hands
 * cleanupOnce to the cluster runner as the singleton job job:attachments-s3-multipart-cleanup with
 * a ten-minute duration. Each pass handles at most one batch, and sessions beyond it wait for a
 * later run.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.config.ExternalConfig;
import com.eldanix.service.AttachmentMultipartUploadSessionRepository;
import com.eldanix.service.ContentStorageService;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class AttachmentMultipartUploadCleanupJob {

  private final ExternalConfig externalConfig;
  private final ClusterJobRunner clusterJobRunner;
  private final AttachmentMultipartUploadSessionRepository sessionRepository;
  private final ContentStorageService contentStorageService;

  @Scheduled(fixedDelayString = "${attachments.s3-multipart.cleanup.fixed-delay-ms:600000}")
  public void run() {
    if (!externalConfig.isAttachmentsS3MultipartCleanupEnabled()) return;
    if (!externalConfig.isAttachmentsS3MultipartEnabled()) return;

    clusterJobRunner.runSingleton(
        "job:attachments-s3-multipart-cleanup", Duration.ofMinutes(10), this::cleanupOnce);
  }

  private void cleanupOnce() {
    long nowMs = System.currentTimeMillis();
    // The cutoff is now minus the TTL, so a TTL of 3600 seconds puts it one hour back; the 1000L
    // literal keeps the product in long arithmetic.
    long cutoffMs = nowMs - (externalConfig.getAttachmentsS3MultipartCleanupTtlSeconds() * 1000L);
    // A zero or negative configured batch size is raised to 1.
    int batch = Math.max(1, externalConfig.getAttachmentsS3MultipartCleanupBatchSize());

    var stale = sessionRepository.findStale(cutoffMs, batch);
    if (stale.isEmpty()) return;

    int aborted = 0;
    for (var s : stale) {
      try {
        contentStorageService.abortS3MultipartUpload(s.objectKey(), s.uploadId());
      } catch (Exception e) {
        // Best-effort: the session record is still deleted below.
        log.warn(
            "Multipart cleanup: abort failed for attachment {} (key={}, uploadId={}): {}",
            s.attachmentId(),
            s.objectKey(),
            s.uploadId(),
            e.toString());
      }
      // The record is deleted even when the abort failed, and aborted counts successful deletes
      // only, whether or not the abort before them succeeded; a failed delete leaves the record in
      // place.
      try {
        sessionRepository.delete(s.attachmentId());
        aborted++;
      } catch (Exception e) {
        log.warn(
            "Multipart cleanup: DB delete failed for attachment {}: {}",
            s.attachmentId(),
            e.toString());
      }
    }
    log.info("Multipart cleanup: processed {} stale sessions, aborted/deleted {}", stale.size(), aborted);
  }
}
