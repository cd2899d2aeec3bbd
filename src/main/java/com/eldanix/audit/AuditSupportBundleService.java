/*
 * Builds a ZIP support bundle for one item: it fetches recent access events, aggregate views and
 * changelog rows, optionally verifies the tail of the workspace hash chain, then streams
 * everything as JSON into a temp file. Control passes from buildAuditBundleToTempFile through a
 * global DB circuit breaker and a per-user/workspace concurrency lease into sequential fetches.
 * Between fetches it checks a time deadline. writeZip then writes entries under a time limit, a
 * soft byte cap and a hard byte cap. Any failure or refusal still yields a small error bundle
 * carrying a code. The result code is fed back to the circuit breaker so that only slow or failing
 * exports count against it.
 */
package com.eldanix.audit;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.ParentType;
import com.eldanix.repository.ChangeLogRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Builds a ZIP "support bundle" containing an item's recent access events,
 * aggregate views, activity log,
 * plus audit-chain verification status for this item's workspace.
 *
 * Enforces optional max-bytes and max-ms budgets. Streams JSON to disk (no giant
 * in-heap strings).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuditSupportBundleService {

  /**
   * Supplies every budget this class reads: max events, max bytes, max milliseconds, partial mode,
   * footer reserve, verify window and temp directory.
   */
  private final AuditConfig auditConfig;

  private final AccessEventRepo accessEventRepo;
  private final UserItemViewRepo userItemViewRepo;
  private final ChangeLogRepository changeLogRepository;

  private final AuditWorkspaceResolver workspaceResolver;
  private final AuditHashingService hashingService;

  private final ObjectMapper objectMapper;

  private final AuditMetrics metrics;

  /**
   * Hands out a lease per requesting user and workspace; buildAuditBundleInternal treats a null
   * lease as another export already running.
   */
  private final AuditExportConcurrencyLimiter exportConcurrencyLimiter;

  /**
   * Shared breaker: it is checked before any export starts and updated after each one from the
   * bundle's code.
   */
  private final AuditDbCircuitBreaker dbCircuitBreaker;

  /**
   * The two budget kinds; their names() become the code strings "MAX_BYTES" and "MAX_TIME" that
   * recordBreakerForExportResult and ExportedBundle.code compare against.
   */
  private enum BundleLimitCode {
    MAX_BYTES,
    MAX_TIME
  }

  /**
   * Unchecked so it can cross the Jackson and ZIP layers; CountingBoundedOutputStream wraps it in
   * an IOException, and writeZip and writePartialFooter unwrap it again.
   */
  private static final class BundleLimitExceededException extends RuntimeException {
    final BundleLimitCode code;

    BundleLimitExceededException(BundleLimitCode code, String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * Returned by stopReason when a budget is hit before a write, so the caller can close the entry
   * cleanly instead of throwing mid-entry.
   */
  private record StopReason(BundleLimitCode code, String message) {
  }

  /**
   * Records a time overrun that happened during the fetch phase, with the stage name after which
   * it was noticed, e.g. "after_changelog".
   */
  private record Truncation(BundleLimitCode code, String stage) {
    static Truncation time(String stage) {
      return new Truncation(BundleLimitCode.MAX_TIME, stage);
    }
  }

  /**
   * Mutable summary filled in by writeZip: the partial flag with its code and stage, and
   * per-dataset row counts that writePartialFooter copies into partial.json.
   */
  private static final class WriteOutcome {
    boolean partial;
    String partialCode;
    String partialStage;

    int accessEventsWritten;
    int aggregateViewsWritten;
    int changeLogWritten;
  }

  /**
   * written counts rows only for JSONL entries; single-document entries report 0 and writeZip
   * derives their count itself.
   */
  private static final class EntryWriteResult {
    final int written;
    final StopReason stop;

    EntryWriteResult(int written, StopReason stop) {
      this.written = written;
      this.stop = stop;
    }

    static EntryWriteResult ok() {
      return new EntryWriteResult(0, null);
    }

    static EntryWriteResult stopped(StopReason stop) {
      return new EntryWriteResult(0, stop);
    }
  }

  /**
   * ObjectMapper for ZIP exporting that does not let Jackson close the
   * underlying ZipOutputStream.
   */
  private ObjectMapper zipObjectMapper;

  /**
   * Runs once after injection, so zipObjectMapper is set before any export calls putJson.
   */
  @PostConstruct
  void initZipObjectMapper() {
    // Copy the app mapper so we keep app-wide configuration, but disable closing
    // the target stream.
    zipObjectMapper = objectMapper.copy();
    zipObjectMapper.getFactory().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
  }

  /**
   * Bytes-safe export result: streams the ZIP to a temp file.
   * The caller is responsible for streaming it to the HTTP response and deleting
   * it.
   */
  @Getter
  public static final class ExportedBundle {
    /**
     * Temp file owned by the caller after return; nothing here deletes a successfully returned
     * bundle.
     */
    private final Path path;
    private final long sizeBytes;
    // true if we had to truncate due to time/bytes budget
    private final boolean partial;
    // limit/error code of the bundle, or null for a complete bundle
    private final String code;

    /**
     * For a partial bundle code holds the partial code such as "MAX_TIME"; for an error bundle it
     * holds the error code and partial is false.
     */
    ExportedBundle(Path path, long sizeBytes, boolean partial, String code) {
      this.path = path;
      this.sizeBytes = sizeBytes;
      this.partial = partial;
      this.code = code;
    }
  }

  /**
   * Build the support bundle ZIP and return the temp file path (streamable).
   */
  public ExportedBundle buildAuditBundleToTempFile(
      UUID requestedByUserId,
      ParentType itemType,
      UUID itemId,
      int maxEvents) {

    // Start time feeds both the overall deadline and the export timer recorded in the finally
    // block.
    long startNs = System.nanoTime();
    // With exportMaxMs=2000 the deadline is startNs + 2,000,000,000 ns; a value of 0 or less gives
    // Long.MAX_VALUE, which every deadline check treats as no limit.
    long deadlineNs = computeDeadlineNs(startNs, auditConfig.getExportMaxMs());

    try {
      // Clamps the request into [1, exportMaxEvents]; with a max of 1000, maxEvents=0 becomes 1
      // and maxEvents=5000 becomes 1000. Here it only feeds the meta of the circuit-open bundle.
      int safeLimit = Math.min(Math.max(maxEvents, 1), auditConfig.getExportMaxEvents());

      // If DB latency/error rate is spiking, fail FAST for exports (global breaker).
      // This protects the shared DB pool from being hogged by audit export.
      if (!dbCircuitBreaker.tryAcquire()) {
        // No workspace is resolved on this path, so the meta carries a null workspaceId and no
        // hash-chain state.
        Map<String, Object> meta = buildMeta(
            requestedByUserId, itemType, itemId, null,
            null, null,
            auditConfig.getExportMaxBytes(), auditConfig.getExportMaxMs(), safeLimit,
            false);
        return buildErrorBundleToTempFile(meta, "CIRCUIT_OPEN",
            "Audit export temporarily unavailable (db circuit open)");
      }

      // Passes the raw maxEvents; the internal method applies the same clamp again.
      return buildAuditBundleInternal(requestedByUserId, itemType, itemId, maxEvents, deadlineNs);
    } finally {
      // Recorded in finally, so circuit-open, error and normal exports are all timed.
      metrics.exportBundleTimer.record(System.nanoTime() - startNs, TimeUnit.NANOSECONDS);
    }
  }

  private ExportedBundle buildAuditBundleInternal(
      UUID requestedByUserId,
      ParentType itemType,
      UUID itemId,
      int maxEvents,
      long deadlineNs) {

    // Separate from the outer start so breaker latency covers only the work done after the breaker
    // admitted the export.
    long opStartNs = System.nanoTime(); // use local for breaker latency inside op

    int safeLimit = Math.min(Math.max(maxEvents, 1), auditConfig.getExportMaxEvents());
    int maxBytes = auditConfig.getExportMaxBytes();

    UUID workspaceId = null;

    List<AccessEvent> events = List.of();
    List<UserItemView> aggViews = List.of();
    List<ChangeLogEntry> changes = List.of();
    AuditChainVerificationResult verify = null;

    Long verifyFromSeq = null;
    Long verifyToSeq = null;

    // Non-null once a fetch finishes past the deadline; later fetches are then skipped, but data
    // already fetched is still written.
    Truncation preTruncation = null;

    AuditExportConcurrencyLimiter.Lease lease = null;
    // Kept outside the try so the finally block can report the returned bundle to the breaker.
    ExportedBundle result = null; // remember what we returned
    boolean recordBreaker = false;

    try {
      // Resolved before taking the lease because the lease is keyed by user and workspace. A
      // failure here goes to the catch block with lease still null.
      workspaceId = workspaceResolver.resolveWorkspaceId(itemType, itemId);

      lease = exportConcurrencyLimiter.tryAcquire(requestedByUserId, workspaceId);
      if (lease == null) {
        metrics.exportConcurrentRejectedCounter.increment();
        Map<String, Object> meta = buildMeta(
            requestedByUserId, itemType, itemId, workspaceId,
            null, null,
            maxBytes, auditConfig.getExportMaxMs(), safeLimit,
            false);
        // Rejection returns an error bundle rather than throwing; recordBreaker stays false, so
        // the breaker is not updated for it.
        result = buildErrorBundleToTempFile(meta, "CONCURRENT_EXPORT",
            "Another audit export is already in progress for this user/workspace");
        return result;
      }

      // Newest first, first page of safeLimit rows.
      events = accessEventRepo.findByItemIdAndItemTypeOrderByEventTimeDesc(
          itemId, itemType, PageRequest.of(0, safeLimit));
      // The deadline is only checked between fetches, so a slow query runs to completion before
      // the overrun is noticed.
      if (deadlineExceeded(deadlineNs))
        preTruncation = Truncation.time("after_access_events");

      if (preTruncation == null) {
        aggViews = userItemViewRepo.findByItemIdAndItemType(
            itemId, itemType, PageRequest.of(0, Math.min(safeLimit, 500)));
        if (deadlineExceeded(deadlineNs))
          preTruncation = Truncation.time("after_aggregate_views");
      }

      if (preTruncation == null) {
        changes = changeLogRepository.findByEntityIdOrderBySeqDesc(
            itemId, PageRequest.of(0, Math.min(safeLimit, 2000)));
        if (deadlineExceeded(deadlineNs))
          preTruncation = Truncation.time("after_changelog");
      }

      // Verification runs only when nothing was truncated yet, a workspace was resolved and
      // hashing is enabled; otherwise verify stays null and no hashchain_verify.json entry is
      // written.
      if (preTruncation == null && workspaceId != null && hashingService.isEnabled()) {
        long lastSeq = hashingService.getLastSeqForWorkspace(workspaceId);
        if (lastSeq > 0L) {
          long maxWindow = Math.max(1L, auditConfig.getVerifyMaxWindow());
          // Checks only the newest window of the chain; with lastSeq=120 and verifyMaxWindow=50,
          // window=50 and fromSeq=71, so sequences 71..120 are verified. With lastSeq=30,
          // fromSeq=1.
          long window = Math.min(lastSeq, maxWindow);
          long fromSeq = Math.max(1L, lastSeq - window + 1L);

          verifyFromSeq = fromSeq;
          verifyToSeq = lastSeq;
          verify = hashingService.verifyWorkspace(workspaceId, fromSeq, lastSeq);
        }
        if (deadlineExceeded(deadlineNs))
          preTruncation = Truncation.time("after_hashchain_verify");
      }

      // Only this normal-path meta asks for the live last sequence and hash; the error paths pass
      // false.
      Map<String, Object> meta = buildMeta(
          requestedByUserId, itemType, itemId, workspaceId,
          verifyFromSeq, verifyToSeq,
          maxBytes, auditConfig.getExportMaxMs(), safeLimit,
          true);

      result = buildZipToTempFile(meta, events, aggViews, changes, verify, preTruncation, deadlineNs);

      // We built a bundle (even if partial/too-large etc). Mark for breaker update.
      recordBreaker = true;
      return result;

    } catch (Exception e) {
      // Reached when resolution, a fetch or verification throws; recordBreaker stays false, so the
      // finally block will not report this export a second time.
      metrics.exportErrorsCounter.increment();

      long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - opStartNs);

      // Only count REAL DB problems as failures.
      if (AuditDbCircuitBreaker.isDbException(e)) {
        dbCircuitBreaker.onFailure(e, elapsedMs);
      }

      Map<String, Object> meta = buildMeta(
          requestedByUserId, itemType, itemId, workspaceId,
          verifyFromSeq, verifyToSeq,
          maxBytes, auditConfig.getExportMaxMs(), safeLimit,
          false);
      // Falls back to the exception's class name when it has no message, so the error bundle never
      // gets a null message.
      String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
      log.warn("Failed to build audit support bundle for {} {}", itemType, itemId, e);
      result = buildErrorBundleToTempFile(meta, "ERROR", msg);
      return result;
    } finally {
      // Released on every exit path, including the error path, so a failed export does not block
      // the next one for the same user and workspace.
      if (lease != null)
        lease.close();

      // Record breaker outcome for the work we did.
      // Critical: normal results (too large, partial) should
      // NOT trip a DB circuit breaker.
      if (recordBreaker && result != null) {
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - opStartNs); // breaker latency
        recordBreakerForExportResult(result, elapsedMs);
      }
    }
  }

  /**
   * Maps bundle codes to breaker outcomes: a null or blank code counts as success, "MAX_TIME" as
   * slow, "ERROR" as failure, and any other code (such as "MAX_BYTES" or "CONCURRENT_EXPORT") as
   * success.
   */
  private void recordBreakerForExportResult(ExportedBundle bundle, long elapsedMs) {
    if (bundle == null)
      return;
    // Nothing is reported while the breaker is disabled.
    if (!dbCircuitBreaker.isEnabled())
      return;

    String code = bundle.getCode();
    if (code == null || code.isBlank()) {
      dbCircuitBreaker.onSuccess(elapsedMs);
      return;
    }

    // Only penalize the breaker for real slow/error behavior.
    if ("MAX_TIME".equals(code)) {
      dbCircuitBreaker.onSlow(elapsedMs);
      return;
    }
    if ("ERROR".equals(code)) {
      dbCircuitBreaker.onFailure(new RuntimeException("audit_export_error"), elapsedMs);
      return;
    }

    // Everything else (e.g. MAX_BYTES) is treated as ok.
    dbCircuitBreaker.onSuccess(elapsedMs);
  }

  /**
   * Turns writeZip's outcome into an ExportedBundle, and turns any budget exception or other
   * failure into an error bundle after deleting the half-written temp file.
   */
  private ExportedBundle buildZipToTempFile(
      Map<String, Object> meta,
      List<AccessEvent> events,
      List<UserItemView> aggViews,
      List<ChangeLogEntry> changes,
      AuditChainVerificationResult verify,
      Truncation preTruncation,
      long deadlineNs) {

    Path tmp = null;
    try {
      tmp = createTempZipPath();
      WriteOutcome outcome = writeZip(tmp, meta, events, aggViews, changes, verify, preTruncation, deadlineNs);

      // Measured after writeZip returns, when try-with-resources has closed the ZIP, so the size
      // includes the central directory.
      long size = Files.size(tmp);

      // Hard max-bytes means ABORT (do not corrupt the ZIP by cutting bytes).
      int hardMax = auditConfig.getExportMaxBytes();
      // A final check on the finished file: rather than truncating bytes, an oversized bundle is
      // deleted and replaced by a MAX_BYTES error bundle.
      if (hardMax > 0 && size > hardMax) {
        metrics.exportTooLargeCounter.increment();
        tryDelete(tmp);
        // Cleared so the catch blocks below do not try to delete the file a second time.
        tmp = null;
        return buildErrorBundleToTempFile(meta, "MAX_BYTES",
            "Audit bundle exceeded max bytes (maxBytes=" + hardMax + ")");
      }

      if (outcome.partial) {
        metrics.exportPartialCounter.increment();
      }

      // A partial bundle returns its partial code, e.g. "MAX_TIME", which the breaker treats as
      // slow.
      return new ExportedBundle(tmp, size, outcome.partial, outcome.partialCode);

    } catch (BundleLimitExceededException e) {

      // Reached when partial mode is off and a budget stops writing, or when the hard byte cap
      // trips anywhere, including in the footer.
      if (e.code == BundleLimitCode.MAX_BYTES) {
        metrics.exportTooLargeCounter.increment();
      } else if (e.code == BundleLimitCode.MAX_TIME) {
        metrics.exportTimeoutCounter.increment();
      } else {
        // Should never happen, but treat as an error bucket.
        metrics.exportErrorsCounter.increment();
      }

      if (tmp != null)
        tryDelete(tmp);
      // The enum name becomes the bundle code, so the breaker sees "MAX_TIME" or "MAX_BYTES" here
      // just as for partial bundles.
      return buildErrorBundleToTempFile(meta, e.code.name(), e.getMessage());

    } catch (Exception e) {
      metrics.exportErrorsCounter.increment();

      if (tmp != null)
        tryDelete(tmp);
      String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
      return buildErrorBundleToTempFile(meta, "ERROR", msg);
    }
  }

  private WriteOutcome writeZip(
      Path outFile,
      Map<String, Object> meta,
      List<AccessEvent> events,
      List<UserItemView> aggViews,
      List<ChangeLogEntry> changes,
      AuditChainVerificationResult verify,
      Truncation preTruncation,
      long deadlineNs) throws Exception {

    // In partial mode, budget stops are recorded and a footer is written; otherwise each stop
    // becomes a BundleLimitExceededException.
    boolean partialEnabled = auditConfig.isExportPartialEnabled();
    int hardMaxBytes = auditConfig.getExportMaxBytes();
    long footerReserve = Math.max(0L, auditConfig.getExportPartialFooterReserveBytes());

    // Soft cap used only for partial mode (reserves space for footer entries).
    long softMaxBytes = hardMaxBytes;
    if (hardMaxBytes > 0 && partialEnabled) {
      // With hardMax=1,000,000 and reserve=16,384, softMaxBytes=983,616. A reserve at or above
      // hardMax yields 0, which stopReason treats as no soft limit.
      softMaxBytes = Math.max(0L, hardMaxBytes - footerReserve);
    }
    // Data fetched before a time truncation is still written; only the byte caps apply to it.
    long writeDeadlineNs = (preTruncation != null) ? Long.MAX_VALUE : deadlineNs;

    // ZIP bytes pass through the counting stream, so every cap applies to the compressed on-disk
    // size. The hard cap throws as soon as a write would cross it.
    try (OutputStream fileOut = Files.newOutputStream(
        outFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        CountingBoundedOutputStream out = new CountingBoundedOutputStream(fileOut, hardMaxBytes);
        ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8)) {

      // Always write meta first (small)
      putJson(zos, "meta.json", meta);

      WriteOutcome outcome = new WriteOutcome();

      // If we already planned to truncate due to time before writing datasets
      if (preTruncation != null) {
        if (!partialEnabled) {
          // Without partial mode, a time overrun during fetching fails the whole export with a
          // MAX_TIME error bundle.
          throw new BundleLimitExceededException(preTruncation.code, "Audit bundle generation timed out");
        }
        outcome.partial = true;
        outcome.partialCode = preTruncation.code.name();
        outcome.partialStage = preTruncation.stage;
      }

      EntryWriteResult r;

      // 1) access_events
      r = putJsonLinesBudgeted(zos, "access_events.jsonl", events, writeDeadlineNs, out, softMaxBytes);
      outcome.accessEventsWritten = r.written;
      if (r.stop != null) {
        if (!partialEnabled)
          throw new BundleLimitExceededException(r.stop.code, r.stop.message);
        outcome.partial = true;
        outcome.partialCode = r.stop.code.name();
        outcome.partialStage = "access_events";
      }
      // After any stop the footer is written and later datasets are skipped, so partial.json stage
      // names the first dataset that was cut.
      if (r.stop != null) {
        if (partialEnabled)
          writePartialFooter(zos, outcome, deadlineNs, out, softMaxBytes, hardMaxBytes);
        return outcome;
      }

      // 2) aggregate_views.json
      r = putJsonBudgeted(zos, "aggregate_views.json", aggViews, writeDeadlineNs, out, softMaxBytes);
      // A single JSON document is all-or-nothing: its count is the list size if written and 0 if
      // skipped.
      outcome.aggregateViewsWritten = (r.stop == null && aggViews != null) ? aggViews.size() : 0;
      if (r.stop != null) {
        if (!partialEnabled)
          throw new BundleLimitExceededException(r.stop.code, r.stop.message);
        outcome.partial = true;
        outcome.partialCode = r.stop.code.name();
        outcome.partialStage = "aggregate_views";
      }
      if (r.stop != null) {
        if (partialEnabled)
          writePartialFooter(zos, outcome, deadlineNs, out, softMaxBytes, hardMaxBytes);
        return outcome;
      }

      // 3) changelog.jsonl
      r = putJsonLinesBudgeted(zos, "changelog.jsonl", changes, writeDeadlineNs, out, softMaxBytes);
      outcome.changeLogWritten = r.written;
      if (r.stop != null) {
        if (!partialEnabled)
          throw new BundleLimitExceededException(r.stop.code, r.stop.message);
        outcome.partial = true;
        outcome.partialCode = r.stop.code.name();
        outcome.partialStage = "changelog";
      }
      if (r.stop != null) {
        if (partialEnabled)
          writePartialFooter(zos, outcome, deadlineNs, out, softMaxBytes, hardMaxBytes);
        return outcome;
      }

      // 4) hash verify (optional)
      if (verify != null) {
        r = putJsonBudgeted(zos, "hashchain_verify.json", verify, writeDeadlineNs, out, softMaxBytes);
        if (r.stop != null) {
          if (!partialEnabled)
            throw new BundleLimitExceededException(r.stop.code, r.stop.message);
          outcome.partial = true;
          outcome.partialCode = r.stop.code.name();
          outcome.partialStage = "hashchain_verify";
        }
      }

      // Also writes the footer for a pre-fetch time truncation where every dataset was still
      // written in full.
      if (outcome.partial && partialEnabled) {
        writePartialFooter(zos, outcome, deadlineNs, out, softMaxBytes, hardMaxBytes);
      }
      return outcome;
    } catch (IOException e) {
      // If our bounded OutputStream tripped the MAX_BYTES guard, CountingBounded...
      // will wrap
      // in IOException. Unwrap and throw the domain exception instead.
      Throwable c = e.getCause();
      // Rethrown unwrapped so buildZipToTempFile's BundleLimitExceededException handler maps it to
      // a MAX_BYTES error bundle instead of the generic ERROR handler.
      if (c instanceof BundleLimitExceededException bl)
        throw bl;
      throw e;
    }
  }

  /**
   * Writes partial.json describing where and why the export stopped; it is skipped if the hard cap
   * is already reached.
   */
  private void writePartialFooter(
      ZipOutputStream zos,
      WriteOutcome outcome,
      long deadlineNs,
      CountingBoundedOutputStream out,
      long softMaxBytes,
      int hardMaxBytes) {
    try {
      // Budget footer writes to the hard max.
      if (hardMaxBytes > 0 && out.count() >= hardMaxBytes)
        return;

      Map<String, Object> footer = new HashMap<>();
      footer.put("partial", true);
      footer.put("code", outcome.partialCode);
      footer.put("stage", outcome.partialStage);
      footer.put("generatedAt", Instant.now().toString());
      footer.put("hardMaxBytes", hardMaxBytes);
      // Bytes written so far, counted before the footer itself is added.
      footer.put("bytesWritten", out.count());

      Map<String, Object> written = new HashMap<>();
      written.put("accessEvents", outcome.accessEventsWritten);
      written.put("aggregateViews", outcome.aggregateViewsWritten);
      written.put("changeLog", outcome.changeLogWritten);
      footer.put("written", written);

      putJson(zos, "partial.json", footer);
    } catch (Exception ex) {
      // A hard-cap overflow while writing the footer is still propagated, so the export becomes a
      // MAX_BYTES error bundle; the soft-cap reserve exists to leave room for this entry. Any
      // other failure only loses the footer.
      if (ex.getCause() instanceof BundleLimitExceededException bl)
        throw bl;
      // otherwise best-effort footer
    }
  }

  /**
   * Shared by all paths so success and error bundles describe the request and effective budgets
   * the same way. workspaceId and the verify range may be null when those steps did not run.
   */
  private Map<String, Object> buildMeta(
      UUID requestedByUserId,
      ParentType itemType,
      UUID itemId,
      UUID workspaceId,
      Long verifyFromSeq,
      Long verifyToSeq,
      int maxBytes,
      int maxMs,
      int safeLimit,
      boolean includeHashchainState) {

    Map<String, Object> meta = new HashMap<>();
    meta.put("generatedAt", Instant.now().toString());
    meta.put("requestedByUserId", requestedByUserId != null ? requestedByUserId.toString() : null);

    meta.put("itemType", (itemType != null) ? itemType.name() : null);
    meta.put("itemId", itemId != null ? itemId.toString() : null);

    meta.put("workspaceId", (workspaceId != null) ? workspaceId.toString() : null);

    meta.put("auditMode", auditConfig.getMode().name());
    meta.put("tamperEvidentEnabled", auditConfig.isTamperEvidentEnabled());
    meta.put("tamperEvidentEffective", hashingService.isEnabled());

    meta.put("hashchainVerifiedFromSeq", verifyFromSeq);
    meta.put("hashchainVerifiedToSeq", verifyToSeq);

    // These can be inherently racy if workspace is globally busy, so only include
    // on normal success path.
    if (includeHashchainState) {
      if (workspaceId != null && hashingService.isEnabled()) {
        // Reads the chain tail again at write time, so these values can be newer than the verified
        // range if the workspace is being appended to.
        meta.put("hashchainLastSeq", hashingService.getLastSeqForWorkspace(workspaceId));
        meta.put("hashchainLastHash", hashingService.getLastHashForWorkspace(workspaceId));
      }
    }

    meta.put("exportMaxEventsEffective", safeLimit);
    meta.put("exportMaxBytes", maxBytes);
    meta.put("exportMaxMs", maxMs);

    meta.put("exportPartialEnabled", auditConfig.isExportPartialEnabled());
    return meta;
  }

  /**
   * Always returns a bundle for the given code: a capped ZIP with meta.json and error.json, or, if
   * that fails, a plain JSON file. It throws only if both attempts fail.
   */
  private ExportedBundle buildErrorBundleToTempFile(Map<String, Object> meta, String code, String message) {
    // Keep tiny and predictable.
    Path tmp = null;
    try {
      tmp = createTempZipPath();

      // Best-effort cap error bundle too
      int maxBytes = auditConfig.getExportMaxBytes();
      // The cap is the smaller of exportMaxBytes and 256 KiB; with maxBytes=100,000 the cap is
      // 100,000, and with maxBytes=0 it is 262,144.
      int cap = (maxBytes > 0) ? Math.min(maxBytes, 256 * 1024) : 256 * 1024;

      try (OutputStream fileOut = Files.newOutputStream(tmp, StandardOpenOption.WRITE,
          StandardOpenOption.TRUNCATE_EXISTING);
          CountingBoundedOutputStream out = new CountingBoundedOutputStream(fileOut, cap);
          ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8)) {

        // If caps are tiny, this may fail; best-effort.
        putJson(zos, "meta.json", meta);
        putJson(zos, "error.json", Map.of("code", code, "message", message));
      }

      long size = Files.size(tmp);
      // Error bundles are never marked partial; the code alone tells the caller and the breaker
      // what happened.
      return new ExportedBundle(tmp, size, false, code);

    } catch (Exception ignore) {
      // If everything else fails, return a single JSON blob.
      if (tmp != null)
        tryDelete(tmp);
      try {
        tmp = createTempZipPath();
        // Uses the app mapper because it writes to a byte array, not to a shared ZIP stream. The
        // file keeps the .zip suffix but holds plain JSON.
        byte[] fallback = objectMapper.writeValueAsBytes(
            Map.of("error", "Failed to build audit bundle",
                "code", code,
                "message", message));
        Files.write(tmp, fallback, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        return new ExportedBundle(tmp, fallback.length, false, code);
      } catch (Exception ex2) {
        throw new RuntimeException("Failed to build audit error bundle", ex2);
      }
    }
  }

  /**
   * Writes one whole entry with no budget check; only the hard cap on the underlying stream can
   * stop it.
   */
  private void putJson(ZipOutputStream zos, String path, Object obj) throws Exception {
    ZipEntry e = new ZipEntry(path);
    zos.putNextEntry(e);

    // Stream JSON; don't allocate big strings.
    zipObjectMapper.writerWithDefaultPrettyPrinter().writeValue(zos, obj);

    zos.closeEntry();
  }

  /**
   * Checks the budgets once before opening the entry; an entry that is started is written whole,
   * so it can run past the soft cap but not past the hard cap.
   */
  private EntryWriteResult putJsonBudgeted(
      ZipOutputStream zos,
      String path,
      Object obj,
      long deadlineNs,
      CountingBoundedOutputStream out,
      long softMaxBytes) throws Exception {
    StopReason stop = stopReason(deadlineNs, out, softMaxBytes);
    if (stop != null)
      return EntryWriteResult.stopped(stop);

    ZipEntry e = new ZipEntry(path);
    zos.putNextEntry(e);
    zipObjectMapper.writerWithDefaultPrettyPrinter().writeValue(zos, obj);
    zos.closeEntry();
    return EntryWriteResult.ok();
  }

  /**
   * Writes a JSONL entry but can stop early due to time or size.
   */
  private EntryWriteResult putJsonLinesBudgeted(
      ZipOutputStream zos,
      String path,
      List<?> rows,
      long deadlineNs,
      CountingBoundedOutputStream out,
      long softMaxBytes) throws Exception {
    // A stop before the first row returns without creating the entry, so a skipped dataset leaves
    // no empty file in the ZIP.
    StopReason initialStop = stopReason(deadlineNs, out, softMaxBytes);
    if (initialStop != null)
      return EntryWriteResult.stopped(initialStop);

    ZipEntry e = new ZipEntry(path);
    zos.putNextEntry(e);

    int written = 0;

    if (rows != null) {
      for (Object row : rows) {
        StopReason stop = stopReason(deadlineNs, out, softMaxBytes);
        if (stop != null) {
          // Closes the entry before returning so the rows already written form a valid entry.
          zos.closeEntry();
          return new EntryWriteResult(written, stop);
        }

        // NOTE: zipObjectMapper has AUTO_CLOSE_TARGET=false, so Jackson won't close
        // 'zos'.
        zipObjectMapper.writeValue(zos, row);
        // Byte 10 ends each JSON row, making the entry newline-delimited JSON.
        zos.write(10); // '\n'
        written++;
      }
    }

    zos.closeEntry();
    return new EntryWriteResult(written, null);
  }

  /**
   * Time is checked before bytes, so when both limits are hit the reason is MAX_TIME. Passing
   * Long.MAX_VALUE turns off the time check.
   */
  private static StopReason stopReason(
      long deadlineNs,
      CountingBoundedOutputStream out,
      long softMaxBytes) {

    if (deadlineNs != Long.MAX_VALUE && System.nanoTime() > deadlineNs) {
      return new StopReason(BundleLimitCode.MAX_TIME, "Audit bundle generation timed out");
    }
    // A soft cap of 0 or less disables the byte check; otherwise reaching the cap exactly already
    // counts as a stop.
    if (softMaxBytes > 0 && out.count() >= softMaxBytes) {
      return new StopReason(BundleLimitCode.MAX_BYTES,
          "Audit bundle reached soft max bytes (softMaxBytes=" + softMaxBytes + ")");
    }
    return null;
  }

  private static long computeDeadlineNs(long startNs, int maxMs) {
    if (maxMs <= 0)
      return Long.MAX_VALUE;
    return startNs + TimeUnit.MILLISECONDS.toNanos(maxMs);
  }

  private static boolean deadlineExceeded(long deadlineNs) {
    return deadlineNs != Long.MAX_VALUE && System.nanoTime() > deadlineNs;
  }

  /**
   * Uses the configured directory, creating it if missing, else the JVM's default temp directory.
   */
  private Path createTempZipPath() throws IOException {
    Path base = resolveExportTempDir();
    if (base != null) {
      Files.createDirectories(base);
      return Files.createTempFile(base, "audit_bundle_", ".zip");
    }
    return Files.createTempFile("audit_bundle_", ".zip");
  }

  private Path resolveExportTempDir() {
    String raw = auditConfig.getExportTempDir();
    if (raw == null || raw.isBlank())
      return null;
    try {
      // Paths.get throws for a malformed string; that is caught and the default temp directory is
      // used instead.
      return Paths.get(raw.trim());
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Errors from deleting are swallowed so cleanup never replaces the result or exception already
   * in progress.
   */
  private void tryDelete(Path p) {
    if (p == null)
      return;
    try {
      Files.deleteIfExists(p);
    } catch (Exception ignore) {
    }
  }

  /**
   * Wraps an OutputStream, counts bytes, and hard-stops after maxBytes.
   * If maxBytes <= 0, no limit.
   */
  private static final class CountingBoundedOutputStream extends OutputStream implements AutoCloseable {
    private final OutputStream delegate;
    private final long maxBytes; // <= 0 means no limit
    /**
     * Counts only bytes that reached the delegate, so a rejected write leaves it unchanged.
     */
    private long count;

    CountingBoundedOutputStream(OutputStream delegate, long maxBytes) {
      this.delegate = delegate;
      this.maxBytes = maxBytes;
    }

    long count() {
      return count;
    }

    @Override
    public void write(int b) throws IOException {
      // The check runs before the delegate write, so a write that would cross the cap writes
      // nothing.
      ensureCapacity(1);
      delegate.write(b);
      count += 1;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // A null buffer or a non-positive length is ignored and not counted.
      if (b == null)
        return;
      if (len <= 0)
        return;
      ensureCapacity(len);
      delegate.write(b, off, len);
      count += len;
    }

    @Override
    public void flush() throws IOException {
      delegate.flush();
    }

    @Override
    public void close() throws IOException {
      delegate.close();
    }

    private void ensureCapacity(int additional) throws IOException {
      if (maxBytes <= 0)
        return;
      // With maxBytes=100 and count=95, a 10-byte write gives 105 > 100 and throws; a 5-byte write
      // reaching exactly 100 is allowed.
      if (count + additional > maxBytes) {
        var ex = new BundleLimitExceededException(BundleLimitCode.MAX_BYTES,
            "Audit bundle exceeded max bytes (maxBytes=" + maxBytes + ")");
        // Wrapped in IOException because OutputStream.write may only throw that checked type;
        // writeZip and writePartialFooter recover the domain exception from the cause.
        throw new IOException(ex.getMessage(), ex);
      }
    }
  }
}
