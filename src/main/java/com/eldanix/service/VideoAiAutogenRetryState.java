package com.eldanix.service;

import com.eldanix.service.meetinganalysis.ProcessingFailureReason;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Durable retry state for auto-generated video AI artifacts, one row per (source document, task
 * type): {@code video_ai_autogen_task(id, video_id, source_attachment_id, user_id, task_type,
 * status, attempts, next_run_at, error_message, created_at, updated_at)}.
 *
 * <p>Task types are TRANSCRIPT | SUBTITLES | CHAPTERS.
 *
 * <p>The catch-all row type {@value #LEGACY_TASK_TYPE} is adopted lazily: its status fans out to
 * the supported types on first touch of the document and the row is deleted.
 */
@Service
@RequiredArgsConstructor
public class VideoAiAutogenRetryState {

  static final String LEGACY_TASK_TYPE = "ARTIFACTS";

  /** Task types that are reset together as one unit. */
  public static final List<String> TRANSCRIPTION_TYPES = List.of("TRANSCRIPT", "SUBTITLES");

  /**
   * The order in which legacy state is fanned out.
   */
  private static final List<String> SUPPORTED_TYPES =
      List.of("TRANSCRIPT", "SUBTITLES", "CHAPTERS");

  private final JdbcTemplate jdbcTemplate;

  @Value("${video.ai.autogen.retry.maxAttempts:5}")
  private int maxAttempts;

  @Value("${video.ai.autogen.retry.maxTransientAttempts:16}")
  private int maxTransientAttempts;

  @Value("${video.ai.autogen.retry.baseDelayMs:120000}")
  private long baseDelayMs;

  @Value("${video.ai.autogen.retry.runningTimeoutMs:900000}")
  private long runningTimeoutMs;

  @Value("${video.ai.autogen.retry.dependencyDelayMs:60000}")
  private long dependencyDelayMs;

  /** Claims each listed task type independently and returns the ones that were claimed. */
  public Set<String> claimGroup(
      UUID videoId, UUID sourceId, UUID userId, List<String> taskTypes) {
    // Insertion order follows taskTypes. A type listed twice is claimed only once, since the
    // second claim finds a fresh RUNNING row.
    Set<String> claimed = new LinkedHashSet<>();
    // A null list claims nothing.
    if (taskTypes == null) return claimed;
    for (String taskType : taskTypes) {
      if (claim(videoId, sourceId, userId, taskType)) {
        claimed.add(taskType);
      }
    }
    return claimed;
  }

  /**
   * Claims the task for a run that is about to start: inserts it RUNNING, or takes over an
   * existing row, or recovers a RUNNING row whose last update is older than the running timeout.
   * Returns false when the task is permanently failed, already owned by a live attempt, or
   * waiting out its next run time.
   */
  public boolean claim(UUID videoId, UUID sourceId, UUID userId, String taskType) {
    // Legacy rows are fanned out first so the lookup below sees per-type rows and does not insert
    // a fresh RUNNING row beside the legacy state.
    adoptLegacyRow(videoId, sourceId, userId);
    List<Map<String, Object>> rows =
        jdbcTemplate.queryForList(
            "SELECT id, status, attempts, next_run_at, updated_at FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ? ORDER BY created_at DESC",
            sourceId.toString(),
            taskType);
    Instant now = Instant.now();
    if (rows.isEmpty()) {
      try {
        insertRunningRow(videoId, sourceId, userId, taskType, now);
        return true;
      } catch (DataAccessException duplicate) {
        // A concurrent caller may have inserted the same (source, type) in the meantime.
        rows =
            jdbcTemplate.queryForList(
                "SELECT id, status, attempts, next_run_at, updated_at FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ? ORDER BY created_at DESC",
                sourceId.toString(),
                taskType);
        // Still no row after a failed insert: report not claimed rather than rethrow.
        if (rows.isEmpty()) return false;
      }
    }
    Map<String, Object> row = rows.get(0);
    String status = String.valueOf(row.get("status"));
    int attempts = ((Number) row.getOrDefault("attempts", 0)).intValue();
    // Only FAILED at or past the limit blocks. A FAILED row with fewer attempts, e.g. after
    // maxAttempts was raised, is claimed again.
    if ("FAILED".equals(status) && attempts >= Math.max(1, maxAttempts)) {
      return false;
    }
    Object updatedRaw = row.get("updated_at");
    // A RUNNING row belongs to a live attempt until updated_at plus the timeout passes (default 15
    // min, never under 10 s). With no updated_at it counts as stale at once.
    if ("RUNNING".equals(status)
        && updatedRaw instanceof Date updated
        && updated
            .toInstant()
            .plusMillis(Math.max(10_000L, runningTimeoutMs))
            .isAfter(now)) {
      return false;
    }
    Object nextRaw = row.get("next_run_at");
    if (nextRaw instanceof Date next
        && next.toInstant().isAfter(now)) {
      return false;
    }
    // Compare-and-set on the status read above: if another caller changed the row meanwhile,
    // nothing updates and the claim fails.
    int claimed =
        jdbcTemplate.update(
            "UPDATE video_ai_autogen_task SET status = ?, next_run_at = NULL, error_message = ?, updated_at = ? WHERE id = ? AND status = ?",
            "RUNNING",
            "Recovered stale or incomplete video AI attempt",
            Timestamp.from(now),
            row.get("id"),
            status);
    return claimed > 0;
  }

  /**
   * Records a non-failure deferral: moves a RUNNING row to WAITING without consuming an attempt
   * and schedules it after the dependency delay.
   */
  public void markWaiting(UUID sourceId, String taskType, String reason) {
    Instant now = Instant.now();
    Instant next = now.plusMillis(Math.max(10_000L, dependencyDelayMs));
    String message =
        reason == null || reason.isBlank() ? "WAITING_FOR_DEPENDENCY" : reason;
    // Truncated to 2048 chars, the same cap markFailed uses.
    if (message.length() > 2048) {
      message = message.substring(0, 2048);
    }
    // Only a RUNNING row moves to WAITING; attempts stay unchanged. In any other status this is a
    // no-op.
    jdbcTemplate.update(
        "UPDATE video_ai_autogen_task SET status = ?, next_run_at = ?, error_message = ?, updated_at = ? WHERE source_attachment_id = ? AND task_type = ? AND status = ?",
        "WAITING",
        Timestamp.from(next),
        message,
        Timestamp.from(now),
        sourceId.toString(),
        taskType,
        "RUNNING");
  }

  public void markDone(UUID sourceId, String taskType) {
    // Marks DONE whatever the current status is.
    jdbcTemplate.update(
        "UPDATE video_ai_autogen_task SET status = ?, next_run_at = NULL, error_message = NULL, updated_at = ? WHERE source_attachment_id = ? AND task_type = ?",
        "DONE",
        Timestamp.from(Instant.now()),
        sourceId.toString(),
        taskType);
  }

  /**
   * Re-arms auto retry for the unit the artifact type belongs to, including any
   * {@value #LEGACY_TASK_TYPE} row of the document.
   */
  public int resetForManualRetry(UUID sourceId, String artifactType) {
    return reset(sourceId, unitOf(artifactType));
  }

  public FailureOutcome markFailed(UUID sourceId, String taskType, Exception error) {
    List<Map<String, Object>> rows =
        jdbcTemplate.queryForList(
            "SELECT id, video_id, attempts FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ? ORDER BY created_at DESC",
            sourceId.toString(),
            taskType);
    // Returns null when the document has no row of this type.
    if (rows.isEmpty()) return null;
    Map<String, Object> row = rows.get(0);
    // The count includes this failure, so the first failure stores 1.
    int attempts = ((Number) row.getOrDefault("attempts", 0)).intValue() + 1;
    String message = error.getClass().getSimpleName() + ": " + error.getMessage();
    // Provider outages get the larger transient budget; other failures are bounded by maxAttempts.
    boolean providerOutage = isProviderOutage(message);
    // The transient budget is never smaller than maxAttempts.
    int budget =
        providerOutage
            ? Math.max(maxAttempts, maxTransientAttempts)
            : Math.max(1, maxAttempts);
    boolean terminal = attempts >= Math.max(1, budget);
    Instant now = Instant.now();
    // Doubling backoff from attempt 1, exponent capped at 6, total capped at 6 h. With the 120 s
    // default: attempt 1 waits 120 s, attempt 3 waits 480 s, attempt 7 and later wait 7,680 s.
    Instant next =
        now.plus(
            Duration.ofMillis(
                Math.min(
                    6L * 60L * 60L * 1000L,
                    Math.max(10_000L, baseDelayMs)
                        * (1L << Math.max(0, Math.min(6, attempts - 1))))));
    if (message.length() > 2048) message = message.substring(0, 2048);
    jdbcTemplate.update(
        "UPDATE video_ai_autogen_task SET status = ?, attempts = ?, next_run_at = ?, error_message = ?, updated_at = ? WHERE id = ?",
        terminal ? "FAILED" : "RETRY",
        attempts,
        terminal ? null : Timestamp.from(next),
        message,
        Timestamp.from(Instant.now()),
        row.get("id"));
    // Touch the video so it stays in the autogen window while backing off from an outage.
    if (providerOutage && !terminal) {
      keepInAutogenWindow(row.get("video_id"));
    }
    // A terminal outcome still reports the computed delay, though no next run time is stored.
    return new FailureOutcome(Duration.between(now, next), terminal);
  }

  /** Uses the outage classification of {@link ProcessingFailureReason}. */
  static boolean isProviderOutage(String message) {
    ProcessingFailureReason reason = ProcessingFailureReason.of(message);
    return reason == ProcessingFailureReason.PROVIDER_UNREACHABLE
        || reason == ProcessingFailureReason.PROVIDER_RATE_LIMITED;
  }

  private void keepInAutogenWindow(Object videoId) {
    // With no video id there is nothing to touch.
    if (videoId == null) return;
    try {
      jdbcTemplate.update(
          "UPDATE video_asset SET updated_at = ? WHERE id = ?",
          Timestamp.from(Instant.now()),
          String.valueOf(videoId));
    } catch (DataAccessException ignored) {
      // Best effort only: the failure is already recorded on the autogen-task row.
    }
  }

  /** The unit a stored artifact type belongs to. TRANSCRIPT and SUBTITLES form one unit. */
  private static List<String> unitOf(String artifactType) {
    if ("TRANSCRIPT".equals(artifactType) || "SUBTITLES".equals(artifactType)) {
      return TRANSCRIPTION_TYPES;
    }
    if ("CHAPTERS".equals(artifactType)) {
      return List.of("CHAPTERS");
    }
    return List.of();
  }

  private int reset(UUID sourceId, List<String> taskTypes) {
    // An unknown artifact type resets nothing and returns 0.
    if (taskTypes.isEmpty()) return 0;
    List<Object> args = new ArrayList<>();
    args.add(sourceId.toString());
    args.addAll(taskTypes);
    args.add(LEGACY_TASK_TYPE);
    // One placeholder per type plus one for the legacy type. Two types give "?,?,?".
    String placeholders = "?,".repeat(taskTypes.size()) + "?";
    Timestamp now = Timestamp.from(Instant.now());
    // next_run_at is set to now and attempts to 0, so the next claim can take the row at once with
    // a full budget.
    return jdbcTemplate.update(
        "UPDATE video_ai_autogen_task SET status = 'RETRY', attempts = 0, next_run_at = ?, error_message = NULL, updated_at = ? WHERE source_attachment_id = ? AND task_type IN ("
            + placeholders
            + ")",
        concat(now, now, args));
  }

  /**
   * The order must match the SQL: next_run_at, updated_at, then source id, the types and the
   * legacy type.
   */
  private static Object[] concat(Object first, Object second, List<Object> rest) {
    Object[] args = new Object[rest.size() + 2];
    args[0] = first;
    args[1] = second;
    for (int i = 0; i < rest.size(); i++) args[i + 2] = rest.get(i);
    return args;
  }

  private void adoptLegacyRow(UUID videoId, UUID sourceId, UUID userId) {
    List<Map<String, Object>> legacy =
        jdbcTemplate.queryForList(
            "SELECT video_id, user_id, status, attempts, next_run_at, error_message, created_at, updated_at FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ? ORDER BY created_at DESC",
            sourceId.toString(),
            LEGACY_TASK_TYPE);
    if (legacy.isEmpty()) return;
    Map<String, Object> row = legacy.get(0);
    Set<String> existing =
        new LinkedHashSet<>(
            jdbcTemplate.queryForList(
                "SELECT task_type FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type <> ?",
                String.class,
                sourceId.toString(),
                LEGACY_TASK_TYPE));
    // Only types without a row are created. Existing per-type rows keep their own state. Each new
    // row copies the legacy status, attempts and times.
    for (String taskType : SUPPORTED_TYPES) {
      if (existing.contains(taskType)) continue;
      jdbcTemplate.update(
          "INSERT INTO video_ai_autogen_task (id, video_id, source_attachment_id, user_id, task_type, status, attempts, next_run_at, error_message, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
          UUID.randomUUID().toString(),
          stringOr(row.get("video_id"), videoId),
          sourceId.toString(),
          stringOr(row.get("user_id"), userId),
          taskType,
          String.valueOf(row.get("status")),
          ((Number) row.getOrDefault("attempts", 0)).intValue(),
          timestampOrNull(row.get("next_run_at")),
          row.get("error_message"),
          timestampOrNow(row.get("created_at")),
          timestampOrNow(row.get("updated_at")));
    }
    // Deletes every legacy row of the document, not only the newest one that was copied.
    jdbcTemplate.update(
        "DELETE FROM video_ai_autogen_task WHERE source_attachment_id = ? AND task_type = ?",
        sourceId.toString(),
        LEGACY_TASK_TYPE);
  }

  private void insertRunningRow(UUID videoId, UUID sourceId, UUID userId, String taskType, Instant now) {
    jdbcTemplate.update(
        "INSERT INTO video_ai_autogen_task (id, video_id, source_attachment_id, user_id, task_type, status, attempts, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        UUID.randomUUID().toString(),
        videoId.toString(),
        sourceId.toString(),
        userId.toString(),
        taskType,
        "RUNNING",
        0,
        Timestamp.from(now),
        Timestamp.from(now));
  }

  private static String stringOr(Object value, UUID fallback) {
    if (value == null) return fallback == null ? null : fallback.toString();
    String text = String.valueOf(value);
    // A blank stored id falls back to the caller's id, just like a null one.
    return text.isBlank() ? (fallback == null ? null : fallback.toString()) : text;
  }

  private static Timestamp timestampOrNull(Object value) {
    return value instanceof Date date ? new Timestamp(date.getTime()) : null;
  }

  private static Timestamp timestampOrNow(Object value) {
    Timestamp ts = timestampOrNull(value);
    // A missing timestamp is taken as now.
    return ts == null ? Timestamp.from(Instant.now()) : ts;
  }

  public record FailureOutcome(Duration delay, boolean terminal) {}
}
