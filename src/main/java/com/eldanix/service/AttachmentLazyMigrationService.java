/*
 * Moves a single attachment's bytes from local disk to S3 in the background and repoints its
 * metadata. migrateIfNeeded does cheap checks on the caller's copy and hands only the id to
 * migrateAsync on another executor thread. That method takes a per-attachment database lease,
 * reloads and re-validates the record, uploads, saves the S3 location, writes a change-log entry
 * and optionally removes the local file. Every path after the lease is taken releases it in the
 * finally block, and the metrics bean records each branch.
 */
package com.eldanix.service;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.repository.AttachmentRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * On-demand lazy migration (S3 mode):
 *
 * <ul>
 *   <li>Input: attachment metadata marked LOCAL whose bytes exist on local disk.
 *   <li>Action: upload to S3, update metadata to S3, optionally delete local file.
 *   <li>Safety: guarded by a DB lease so only one worker migrates a given attachment at a time.
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class AttachmentLazyMigrationService {

  private static final Logger log = LoggerFactory.getLogger(AttachmentLazyMigrationService.class);

  /**
   * Fixed device id passed to the change log for entries written by this service.
   */
  private static final UUID SYNC_API_DEVICE_ID =
      UUID.fromString("00000000-0000-0000-0000-0000000000AA");

  private static final String LEASE_PREFIX = "attachment:migrate:";

  private final ExternalConfig config;
  private final AttachmentRepository attachmentRepository;
  private final ContentStorageService contentStorageService;
  private final DbLeaseService leaseService;
  private final ChangeLogService changeLogService;
  private final AttachmentLazyMigrationMetrics migrationMetrics;

  /** Proxied reference to this bean so that calls to migrateAsync go through the async proxy. */
  @Autowired @Lazy private AttachmentLazyMigrationService self;

  /**
   * Starts a migration for a LOCAL attachment when lazy migration and AWS storage are enabled.
   */
  public void migrateIfNeeded(Attachment attachment) {
    if (attachment == null) return;
    if (!config.isAttachmentLazyMigrationEnabled()) return;
    if (!config.isUseAws()) return;
    if (attachment.isDeleted()) return;
    if (attachment.getStorageType() != FileStorageType.LOCAL) return;
    if (attachment.getFileName() == null || attachment.getFileName().isBlank()) return;

    // Calling through the lazily injected proxy rather than this makes Spring apply @Async; a
    // direct self-call would run the whole migration on the caller's thread.
    self.migrateAsync(attachment.getId());
  }

  @Async("bootstrapExecutor")
  public void migrateAsync(UUID attachmentId) {
    if (attachmentId == null) return;

    long ttl = config.getAttachmentLazyMigrationLeaseTtlMs();
    // A missing or non-positive setting falls back to 10 * 60 * 1000 = 600000 ms, ten minutes.
    if (ttl <= 0) {
      ttl = 10 * 60 * 1000L;
    }

    String leaseName = LEASE_PREFIX + attachmentId;

    Optional<DbLeaseService.Lease> leaseOpt = leaseService.tryAcquire(leaseName, ttl);
    // Another worker holds the lease for this id; this attempt only counts leaseBusy and does not
    // retry.
    if (leaseOpt.isEmpty()) {
      migrationMetrics.leaseBusy();
      return;
    }

    DbLeaseService.Lease lease = leaseOpt.get();
    long startedNs = System.nanoTime();

    // Counted once the lease is held; the early returns below (record gone, deleted, no longer
    // LOCAL, blank name) record neither success nor failure.
    migrationMetrics.started();

    long bytesToMigrate = 0L;
    String fileName = null;

    try {
      Optional<Attachment> opt = attachmentRepository.findById(attachmentId);
      if (opt.isEmpty()) return;

      Attachment att = opt.get();
      if (att.isDeleted()) return;

      // Re-check state (avoid races with other nodes)
      if (att.getStorageType() != FileStorageType.LOCAL) return;

      fileName = att.getFileName();
      if (fileName == null || fileName.isBlank()) return;

      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
      // Only the last path element is kept and resolved under the storage root, so "docs/a.pdf"
      // maps to "<root>/a.pdf"; a name of ".." normalizes to the root's parent and fails the
      // startsWith check below.
      Path fileNameOnly = Paths.get(fileName).getFileName();
      Path localFile = baseDir.resolve(fileNameOnly).normalize();

      if (!localFile.startsWith(baseDir)) {
        migrationMetrics.blockedPath();
        log.warn(
            "Lazy migration blocked due to suspicious path: attachmentId={}, fileName={}",
            attachmentId,
            fileName);
        return;
      }

      if (!Files.exists(localFile) || !Files.isRegularFile(localFile)) {
        migrationMetrics.localMissing();
        log.warn(
            "Lazy migration skipped: LOCAL file missing. attachmentId={}, fileName={}, localPath={}",
            attachmentId,
            fileName,
            localFile);
        return;
      }

      try {
        // A failure to read the size only loses the byte metric; the upload still proceeds.
        bytesToMigrate = Files.size(localFile);
      } catch (IOException ignore) {
        bytesToMigrate = 0L;
      }

      // Upload to S3
      contentStorageService.uploadLocalFileToS3(localFile, fileNameOnly.toString(), att.getContentType());

      // Point metadata at S3
      att.setStorageType(FileStorageType.S3);
      att.setStoragePath(config.getS3BucketName());
      att.setUpdatedAt(new Date());
      // A null version is treated as 0, so the saved record gets version 1; the change-log entry
      // uses the saved value.
      att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1);

      Attachment saved = attachmentRepository.save(att);

      // Log storage type change for Sync API
      changeLogService.logChange(
          saved, saved.getOwnerId(), SYNC_API_DEVICE_ID, "UPDATE", saved.getVersion());

      // Best-effort deletion of the local copy (controlled by config)
      if (config.isAttachmentLazyMigrationDeleteLocal()) {
        try {
          // Runs only after the S3 upload and metadata save succeeded, so the attachment never
          // points at S3 before the object exists; a failed delete is ignored and leaves the local
          // copy in place.
          Files.deleteIfExists(localFile);
        } catch (IOException ignore) {
          // ignore
        }
      }

      Duration d = Duration.ofNanos(System.nanoTime() - startedNs);
      migrationMetrics.success(bytesToMigrate, d);
      if (config.isAttachmentLazyMigrationLogSuccess()) {
        log.info(
            "Lazy migration OK: attachmentId={}, bytes={}, durationMs={}, key={}",
            attachmentId,
            bytesToMigrate,
            d.toMillis(),
            fileNameOnly);
      }

    } catch (Exception e) {
      // Any exception from loading, upload, save or change logging lands here; bytes is still 0 if
      // the failure came before the size was read.
      Duration d = Duration.ofNanos(System.nanoTime() - startedNs);
      migrationMetrics.failure(d);
      log.warn(
          "Lazy migration failed: attachmentId={}, bytes={}, durationMs={}, fileName={}",
          attachmentId,
          bytesToMigrate,
          d.toMillis(),
          fileName,
          e);
    } finally {
      try {
        // Release failures are swallowed so they cannot mask the migration's own outcome.
        leaseService.release(lease);
      } catch (Exception ignore) {
        // ignore
      }
    }
  }
}
