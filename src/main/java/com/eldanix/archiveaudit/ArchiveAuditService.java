/*
 * Runs area-wide document audits as persisted jobs. start records a QUEUED job and hands run to
 * the executor, while get, cancel, csv and xlsx read the stored job back, scoped to its workspace.
 * run claims the job, lists the files, paces inspections to filesPerSecond, and saves one row per
 * file. After each file it writes running totals into the job record, so reports show progress
 * while the job runs. Reports rebuild rows from the stored record by splitting the joined category
 * and warning strings.
 */
package com.eldanix.archiveaudit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.archiveaudit.ArchiveAuditFileSource.AuditFile;
import com.eldanix.archiveaudit.ArchiveAuditReport.Row;
import com.eldanix.cluster.InstanceIdProvider;
import com.eldanix.inspect.DocumentInspectionResult;
import com.eldanix.inspect.DocumentInspectionService;
import com.eldanix.scan.AttachmentScanBlockedException;
import com.eldanix.scan.AttachmentScanState;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

/** Durable area-wide Office macro audit orchestration. */
@Service
@Slf4j
public class ArchiveAuditService {
  /**
   * Categories that count as an external connection, both in transition warnings and in Counters.
   */
  static final java.util.Set<String> EXTERNAL =
      java.util.Set.of(
          "external-link", "data-connection", "power-query", "external-template",
          "data-exchange-field");
  static final java.util.Set<String> EMBEDDED =
      java.util.Set.of("embedded-object", "embedded-control");

  /**
   * Statuses treated as active: start reuses a fresh job in one of them, and get leaves rows out
   * for them.
   */
  private static final List<String> ACTIVE = List.of("QUEUED", "RUNNING");
  private static final Duration RETENTION = Duration.ofDays(7);
  /**
   * A RUNNING job whose heartbeat is older than this is stale; a job with no heartbeat is judged
   * by its creation time.
   */
  private static final Duration RUNNING_STALE = Duration.ofMinutes(10);
  /**
   * A job in any status other than RUNNING is stale once it was created longer ago than this.
   */
  private static final Duration QUEUED_STALE = Duration.ofHours(24);
  private static final TypeReference<Map<String, Integer>> COUNTS =
      new TypeReference<>() {};
  private final ArchiveAuditFileSource files;
  private final DocumentInspectionService inspections;
  private final ArchiveAuditJobRepository jobs;
  private final ArchiveAuditRowRepository rows;
  private final InstanceIdProvider instance;
  private final ObjectMapper json;
  private final TaskExecutor executor;
  private final int filesPerSecond;
  private final String publicUrl;
  /**
   * Not final, so setClock can replace it; every timestamp and staleness check reads it through
   * now().
   */
  private Clock clock = Clock.systemUTC();

  public ArchiveAuditService(
      ArchiveAuditFileSource files,
      DocumentInspectionService inspections,
      ArchiveAuditJobRepository jobs,
      ArchiveAuditRowRepository rows,
      InstanceIdProvider instance,
      ObjectMapper json,
      @Qualifier("archiveAuditExecutor") TaskExecutor executor,
      @Value("${layers.archive-audit.files-per-second:2}") int filesPerSecond,
      @Value("${layers.public-url:}") String publicUrl) {
    this.files = files;
    this.inspections = inspections;
    this.jobs = jobs;
    this.rows = rows;
    this.instance = instance;
    this.json = json;
    this.executor = executor;
    // Values below 1 become 1, so the interval division in run never divides by zero.
    this.filesPerSecond = Math.max(1, filesPerSecond);
    // Trailing slashes are stripped so the link built in row has a single slash before v1; an
    // empty value yields relative links.
    this.publicUrl = publicUrl == null ? "" : publicUrl.trim().replaceAll("/+$", "");
  }

  void setClock(Clock clock) {
    this.clock = clock;
  }

  /**
   * Old jobs are purged first. The first active job that is not stale is returned without rows,
   * and no new job is created. Stale active jobs are marked FAILED before a fresh QUEUED job is
   * saved.
   */
  public synchronized ArchiveAuditReport start(UUID workspaceId, UUID folderId) {
    purgeExpired();
    for (ArchiveAuditJobRecord existing :
        jobs.findByWorkspaceIdAndStatusIn(workspaceId, ACTIVE)) {
      if (!stale(existing)) return report(existing, false);
      jobs.finish(existing.getId(), "FAILED", now(),
          "Проверка прервана: узел перезапущен");
    }
    ArchiveAuditJobRecord job = jobs.save(ArchiveAuditJobRecord.builder()
        .workspaceId(workspaceId)
        .folderId(folderId)
        .status("QUEUED")
        .createdAt(now())
        .build());
    UUID id = job.getId();
    try {
      // If the executor rejects the task, the saved record is deleted so no QUEUED job is left
      // that nothing will run, and the exception reaches the caller.
      executor.execute(() -> run(id));
    } catch (RejectedExecutionException full) {
      jobs.deleteById(id);
      throw full;
    }
    // The record is re-read because run may already have claimed it on another thread; the saved
    // copy is used if the record is gone.
    return report(jobs.findById(id).orElse(job), false);
  }

  public ArchiveAuditReport get(UUID workspaceId, UUID jobId) {
    ArchiveAuditJobRecord job = require(workspaceId, jobId);
    // Rows are loaded only for statuses outside ACTIVE.
    return report(job, !ACTIVE.contains(job.getStatus()));
  }

  public ArchiveAuditReport cancel(UUID workspaceId, UUID jobId) {
    require(workspaceId, jobId);
    // Sets the flag that run checks before each file; cancelQueued then receives the current time.
    jobs.requestCancel(jobId);
    jobs.cancelQueued(jobId, now());
    return get(workspaceId, jobId);
  }

  public byte[] csv(UUID workspaceId, UUID jobId) {
    return ArchiveAuditWorkbookWriter.csv(finished(workspaceId, jobId));
  }

  public byte[] xlsx(UUID workspaceId, UUID jobId) {
    return ArchiveAuditWorkbookWriter.xlsx(finished(workspaceId, jobId));
  }

  /**
   * An unknown id and a job of another workspace both throw NoSuchElementException, so callers
   * cannot tell them apart.
   */
  private ArchiveAuditJobRecord require(UUID workspaceId, UUID jobId) {
    return jobs.findById(jobId)
        .filter(job -> job.getWorkspaceId().equals(workspaceId))
        .orElseThrow(NoSuchElementException::new);
  }

  private ArchiveAuditReport finished(UUID workspaceId, UUID jobId) {
    ArchiveAuditJobRecord job = require(workspaceId, jobId);
    // Only COMPLETED or CANCELLED jobs export; FAILED and active jobs throw IllegalStateException.
    if (!"COMPLETED".equals(job.getStatus())
        && !"CANCELLED".equals(job.getStatus())) {
      throw new IllegalStateException("Отчёт ещё не готов");
    }
    return report(job, true);
  }

  private boolean stale(ArchiveAuditJobRecord job) {
    Instant now = now();
    if ("RUNNING".equals(job.getStatus())) {
      // With the 10-minute limit, a heartbeat 11 minutes old makes the job stale, and one 9
      // minutes old does not.
      Instant beat = job.getHeartbeatAt() == null ? job.getCreatedAt() : job.getHeartbeatAt();
      return beat.isBefore(now.minus(RUNNING_STALE));
    }
    return job.getCreatedAt().isBefore(now.minus(QUEUED_STALE));
  }

  /**
   * At most 100 expired jobs go per call, each one's rows before the job itself; any remaining
   * expired jobs wait for a later start.
   */
  private void purgeExpired() {
    for (ArchiveAuditJobRecord old :
        jobs.findTop100ByCompletedAtBefore(now().minus(RETENTION))) {
      rows.deleteByJob(old.getId());
      jobs.deleteById(old.getId());
    }
  }

  void run(UUID jobId) {
    // A zero count means no record was switched to RUNNING, so this call leaves the job alone.
    if (jobs.markRunning(jobId, instance.getNodeId(), now()) == 0) return;
    ArchiveAuditJobRecord job = jobs.findById(jobId).orElse(null);
    if (job == null) return;
    try {
      List<AuditFile> source = files.list(job.getWorkspaceId(), job.getFolderId());
      jobs.total(jobId, source.size(), now());
      Counters counters = new Counters();
      // At 2 files per second this gives 500,000,000 ns between files.
      long intervalNanos = 1_000_000_000L / filesPerSecond;
      long next = System.nanoTime();
      int index = 0;
      for (AuditFile file : source) {
        // An empty result also counts as a cancel request, so a job whose record has disappeared
        // stops here.
        if (jobs.cancelRequested(jobId).orElse(true)) {
          jobs.finish(jobId, "CANCELLED", now(), null);
          return;
        }
        long wait = next - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        // next never lags behind the current time. After a slow file the pace restarts from now,
        // instead of running several files back to back to catch up.
        next = Math.max(next + intervalNanos, System.nanoTime());
        Row row = row(file);
        // The row is stored under the 0-based index, and index then holds the processed count
        // passed to progress.
        rows.save(record(jobId, index++, row));
        counters.add(row);
        // The two maps are stored as JSON text, which counts parses back when a report is built.
        jobs.progress(jobId, index, counters.macros, counters.autorun,
            counters.external, counters.embedded,
            json.writeValueAsString(counters.risks),
            json.writeValueAsString(counters.antivirus), now());
      }
      jobs.finish(jobId, "COMPLETED", now(), null);
    } catch (Exception failure) {
      log.warn("Archive audit {} failed: {}", jobId, failure.getClass().getSimpleName());
      // NoSuchElementException, as thrown for a missing or deleted folder, gets the
      // folder-not-found text. Other failures use their message, or a generic listing text when
      // the message is null.
      String reason = failure instanceof NoSuchElementException
          ? "Папка не найдена"
          : failure.getMessage() == null
          ? "Не удалось собрать список файлов" : failure.getMessage();
      jobs.finish(jobId, "FAILED", now(), reason);
    }
  }

  /**
   * Categories are deduplicated and sorted, so stored rows have a stable order that survives the
   * join and split round trip.
   */
  private Row row(AuditFile file) {
    DocumentInspectionResult inspected = inspect(file);
    List<String> categories = inspected.findings().stream()
        .map(DocumentInspectionResult.Finding::category)
        .distinct()
        .sorted()
        .toList();
    return new Row(file.id(), file.name(),
        publicUrl + "/v1/attachments/" + file.id(),
        inspected.riskLevel(), categories, verdict(file.scanState()),
        file.scanEngine(), transitionWarnings(categories));
  }

  /**
   * The size check runs first, without reading any content, and INFECTED files are never read.
   * Missing content, a scan block and any other read or inspection error all yield an "unknown"
   * result with no findings, so one bad file does not fail the whole job.
   */
  private DocumentInspectionResult inspect(AuditFile file) {
    Optional<DocumentInspectionResult> tooLarge =
        inspections.rejectBySize(file.size());
    if (tooLarge.isPresent()) {
      return tooLarge.get();
    }
    if (file.scanState() == AttachmentScanState.INFECTED) {
      return unknown();
    }
    try {
      Optional<byte[]> bytes = files.content(file.id());
      return bytes.isEmpty()
          ? unknown() : inspections.inspect(file.name(), bytes.get());
    } catch (AttachmentScanBlockedException blocked) {
      return unknown();
    } catch (Exception unreadable) {
      log.info("Archive audit skipped attachment {}: {}", file.id(),
          unreadable.getClass().getSimpleName());
      return unknown();
    }
  }

  /**
   * Status.valueOf throws if the stored status string is not a constant of the enum.
   */
  private ArchiveAuditReport report(ArchiveAuditJobRecord job, boolean withRows) {
    List<Row> list = withRows
        ? rows.findByJobIdOrderByRowIndexAsc(job.getId()).stream()
            .map(ArchiveAuditService::row)
            .toList()
        : List.of();
    return new ArchiveAuditReport(job.getId(), job.getWorkspaceId(),
        job.getFolderId(), ArchiveAuditReport.Status.valueOf(job.getStatus()),
        job.getTotalFiles(), job.getProcessedFiles(), job.getCreatedAt(),
        job.getCompletedAt(),
        new ArchiveAuditReport.Summary(job.getMacros(), job.getAutorun(),
            job.getExternalConnections(), job.getEmbeddedObjects(),
            counts(job.getRiskLevelsJson()), counts(job.getAntivirusJson())),
        list, job.getError());
  }

  /**
   * Null, blank or unparsable JSON gives an empty map; otherwise the counts come back in a TreeMap
   * sorted by key.
   */
  private Map<String, Integer> counts(String value) {
    if (value == null || value.isBlank()) return Map.of();
    try {
      return new TreeMap<>(json.readValue(value, COUNTS));
    } catch (Exception broken) {
      return Map.of();
    }
  }

  /**
   * Categories are joined with ";" and warnings with a newline; the static row method splits them
   * back with the same separators.
   */
  private static ArchiveAuditRowRecord record(UUID jobId, int index, Row row) {
    return ArchiveAuditRowRecord.builder()
        .jobId(jobId)
        .rowIndex(index)
        .attachmentId(row.attachmentId())
        .fileName(row.fileName())
        .link(row.link())
        .riskLevel(row.riskLevel())
        .categories(String.join(";", row.categories()))
        .antivirusVerdict(row.antivirusVerdict())
        .antivirusEngine(row.antivirusEngine())
        .transitionWarnings(String.join("\n", row.transitionWarnings()))
        .build();
  }

  private static Row row(ArchiveAuditRowRecord record) {
    return new Row(record.getAttachmentId(), record.getFileName(),
        record.getLink(), record.getRiskLevel(),
        split(record.getCategories(), ";"), record.getAntivirusVerdict(),
        record.getAntivirusEngine(),
        split(record.getTransitionWarnings(), "\n"));
  }

  private static List<String> split(String value, String separator) {
    // Without this check an empty string would split into one empty element; split also drops
    // trailing empty pieces.
    return value == null || value.isEmpty() ? List.of()
        : List.of(value.split(Pattern.quote(separator)));
  }

  private Instant now() {
    return clock.instant();
  }

  private static DocumentInspectionResult unknown() {
    return new DocumentInspectionResult("unknown", List.of());
  }

  /**
   * A missing scan state is reported as DISABLED.
   */
  private static String verdict(AttachmentScanState state) {
    return (state == null ? AttachmentScanState.DISABLED : state).name();
  }

  /**
   * Gives up to three warnings in a fixed order. For example, categories external-link and
   * macro-project give the VBA warning first, then the external-source one.
   */
  private static List<String> transitionWarnings(List<String> categories) {
    List<String> warnings = new ArrayList<>();
    if (categories.contains("macro-project")) {
      warnings.add("Проверьте поддержку VBA и подписи макросов");
    }
    if (categories.stream().anyMatch(EXTERNAL::contains)) {
      warnings.add("Проверьте доступность внешних источников данных");
    }
    if (categories.stream().anyMatch(EMBEDDED::contains)) {
      warnings.add("Проверьте встроенные объекты вручную");
    }
    return List.copyOf(warnings);
  }

  /**
   * Per-run tallies: each file adds at most one to each flag counter, however many matching
   * categories it has. risks and antivirus count files per risk level and per verdict.
   */
  private static final class Counters {
    int macros;
    int autorun;
    int external;
    int embedded;
    final Map<String, Integer> risks = new TreeMap<>();
    final Map<String, Integer> antivirus = new TreeMap<>();

    void add(Row row) {
      risks.merge(row.riskLevel(), 1, Integer::sum);
      antivirus.merge(row.antivirusVerdict(), 1, Integer::sum);
      if (row.categories().contains("macro-project")) macros++;
      if (row.categories().contains("macro-autorun")) autorun++;
      if (row.categories().stream().anyMatch(EXTERNAL::contains)) external++;
      if (row.categories().stream().anyMatch(EMBEDDED::contains)) embedded++;
    }
  }
}
