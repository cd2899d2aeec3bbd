/*
 * Queues one row per stored object to delete for an account, then deletes the bytes in batches and
 * reschedules failures. Staging turns a file, page content or page draft into a row holding a kind
 * string and a storage type name. drain hands each due row to delete, which maps the kind back to
 * a ContentStorageService call. Every row is saved after each outcome, either stamped completed or
 * with more attempts and a later next try, so progress survives between runs.
 */
package com.eldanix.accountretention;

import com.eldanix.model.ContentStorageType;
import com.eldanix.model.FileStorageType;
import com.eldanix.service.ContentStorageService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Queues and drains deletions of stored bytes belonging to a retained account.
 * The queued rows have deterministic ids and failed deletions are retried
 * with backoff.
 */
@Service
@Profile("server")
public class AccountRetentionFilePurge {

  /**
   * These kind strings are stored in queued rows and matched again in delete, so renaming one
   * sends existing rows to the default branch, which throws and defers them.
   */
  static final String FILE = "FILE";
  static final String TRASH_FILE = "TRASH_FILE";
  static final String PAGE_CONTENT = "PAGE_CONTENT";
  static final String PAGE_DRAFT = "PAGE_DRAFT";
  private static final Logger log = LoggerFactory.getLogger(AccountRetentionFilePurge.class);

  private final AccountRetentionFileDeleteRepository jobs;
  private final ContentStorageService storage;

  public AccountRetentionFilePurge(AccountRetentionFileDeleteRepository jobs, ContentStorageService storage) {
    this.jobs = jobs;
    this.storage = storage;
  }

  /** Stage stored file bytes; trashOnly selects deletion from trash storage. */
  public void stageFile(UUID userId, UUID sourceId, String storageIdentifier,
      FileStorageType storageType, boolean trashOnly) {
    if (storageIdentifier == null || storageIdentifier.isBlank() || storageType == null) return;
    String kind = trashOnly ? TRASH_FILE : FILE;
    stage(userId, kind, sourceId, storageIdentifier, storageType.name());
  }

  public void stagePageContent(UUID userId, UUID pageId, String storagePath,
      ContentStorageType storageType) {
    if (storagePath == null || storagePath.isBlank() || storageType == null) return;
    // Also queue the companion plain-text key, even where it may not exist.
    stage(userId, PAGE_CONTENT, pageId, storagePath, storageType.name());
    stage(userId, PAGE_CONTENT, pageId, storagePath + "_plain", storageType.name());
  }

  /** Only drafts kept outside the database have bytes to delete. */
  public void stagePageDraft(UUID userId, UUID pageId, ContentStorageType storageType) {
    // The draft's key is the page id in string form, parsed back with UUID.fromString in delete.
    if (pageId == null || storageType == null || storageType == ContentStorageType.DATABASE) return;
    stage(userId, PAGE_DRAFT, pageId, pageId.toString(), storageType.name());
  }

  private void stage(UUID userId, String kind, UUID sourceId, String identifier, String storageType) {
    // The id is a name-based UUID over user, kind, source, storage type and identifier joined by
    // "|", so staging the same object again yields the same id.
    UUID id = UUID.nameUUIDFromBytes((userId + "|" + kind + "|" + sourceId + "|" + storageType + "|"
        + identifier).getBytes(StandardCharsets.UTF_8));
    // A repeat call for an already queued object does nothing, keeping the first row's createdAt
    // and attempt count.
    if (jobs.existsById(id)) return;
    AccountRetentionFileDelete row = new AccountRetentionFileDelete();
    row.setId(id);
    row.setUserId(userId);
    row.setKind(kind);
    row.setStorageType(storageType);
    row.setStorageIdentifier(identifier);
    row.setCreatedAt(Instant.now());
    jobs.save(row);
  }

  public DrainResult drainForUser(UUID userId, Instant now) {
    // Each call handles at most the first page of 200 due rows; more work needs further calls.
    return drain(jobs.findDueForUser(userId, now, PageRequest.of(0, 200)), now);
  }

  public DrainResult drainDue(Instant now) {
    return drain(jobs.findDue(now, PageRequest.of(0, 200)), now);
  }

  private DrainResult drain(List<AccountRetentionFileDelete> due, Instant now) {
    int ok = 0, deferred = 0;
    // Each row is tried on its own, so one failing deletion does not stop the rest of the batch.
    for (AccountRetentionFileDelete j : due) {
      try {
        delete(j);
        j.setCompletedAt(now);
        j.setLastError(null);
        jobs.save(j);
        ok++;
      } catch (Exception e) {
        // The failed row stays queued: attempts grows by one, the error text is cut to 1000
        // characters, and the next try waits per backoff.
        int attempts = j.getAttempts() + 1;
        j.setAttempts(attempts);
        j.setLastError(abbreviate(e.toString()));
        j.setNextAttemptAt(now.plus(backoff(attempts)));
        jobs.save(j);
        deferred++;
        log.warn("retention file purge deferred job={} err={}", j.getId(), e.toString());
      }
    }
    return new DrainResult(ok, deferred);
  }

  private void delete(AccountRetentionFileDelete j) throws Exception {
    switch (j.getKind()) {
      // valueOf throws for a storage type name the enum lacks; drain catches that like any other
      // exception and defers the row.
      case FILE -> storage.permanentlyDeleteFileBytes(j.getStorageIdentifier(),
          FileStorageType.valueOf(j.getStorageType()));
      case TRASH_FILE -> storage.permanentlyDeleteTrashFileBytes(j.getStorageIdentifier(),
          FileStorageType.valueOf(j.getStorageType()));
      case PAGE_CONTENT -> storage.deleteContent(j.getStorageIdentifier(),
          ContentStorageType.valueOf(j.getStorageType()));
      case PAGE_DRAFT -> storage.deletePageDraftContent(UUID.fromString(j.getStorageIdentifier()),
          ContentStorageType.valueOf(j.getStorageType()));
      default -> throw new IllegalArgumentException("unknown retention file job " + j.getKind());
    }
  }

  /**
   * Delay grows with attempts and caps at the fourth step: attempt 1 waits 5 minutes, 2 waits 1
   * hour, 3 waits 6 hours, and attempt 7 becomes min(7, 4) = 4, waiting 1 day.
   */
  private static Duration backoff(int attempts) {
    return switch (Math.min(attempts, 4)) {
      case 1 -> Duration.ofMinutes(5);
      case 2 -> Duration.ofHours(1);
      case 3 -> Duration.ofHours(6);
      default -> Duration.ofDays(1);
    };
  }

  private static String abbreviate(String s) {
    return s == null || s.length() <= 1000 ? s : s.substring(0, 1000);
  }

  /**
   * failed counts rows deferred for retry in this call, not rows given up on.
   */
  public record DrainResult(int completed, int failed) {}
}
