/*
 * Builds a diagnostic report for one video by combining its processing status, the state of the
 * processing worker, one row for each of a fixed set of task types, a stall verdict and recent
 * telemetry events. buildReport runs these steps in order: status, source attachment id,
 * correlation id, worker snapshot, tasks, stall detection, an optional throttled telemetry event,
 * then assembly. The stall rules use thresholds from configuration properties, and
 * computeInProgressThresholdSec scales the IN_PROGRESS limit by file size. getTelemetryContext is
 * a lighter entry point that checks access and returns only the correlation id and whether
 * processing is available.
 */
package com.eldanix.service;

import com.eldanix.dto.telemetry.TelemetryContextDTO;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.dto.video.VideoProblemReportDTO;
import com.eldanix.dto.video.VideoProblemReportDTO.StallInfo;
import com.eldanix.dto.video.VideoProblemReportDTO.TaskInfo;
import com.eldanix.dto.video.VideoProblemReportDTO.WorkerInfo;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.WorkerHeartbeat;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.WorkerHeartbeatRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds a compact correlated report for one video.
 */
@Service
@RequiredArgsConstructor
public class VideoProblemReportService {

  private final VideoStatusService statusService;
  private final VideoAssetRepository videoRepo;
  private final ProcessingTaskRepository taskRepo;
  private final WorkerHeartbeatRepository heartbeatRepo;
  private final VideoCapabilitiesService capabilitiesService;
  private final AccessManager accessManager;
  private final TelemetryService telemetry;

  // Stall threshold knobs
  @Value("${telemetry.stall.pendingSec:120}")
  private long pendingStallSec;

  /**
   * Assumed processing throughput in bytes per second, used to estimate how long an IN_PROGRESS
   * task should take; computeInProgressThresholdSec raises it to at least 256 KiB/s.
   */
  @Value("${telemetry.stall.assumedBytesPerSec:2097152}") // ~2 MiB/s
  private long assumedBytesPerSec; // for IN_PROGRESS heuristic

  /**
   * Safety factor applied to the size-based estimate; values below 1.0 are treated as 1.0.
   */
  @Value("${telemetry.stall.multiplier:3.0}")
  private double multiplier;

  /**
   * Lower bound for the IN_PROGRESS threshold; values below 60 are raised to 60 when used.
   */
  @Value("${telemetry.stall.inProgressMinSec:600}") // at least 10 min
  private long inProgressMinSec;

  /**
   * Upper bound for the IN_PROGRESS threshold; it is raised to the effective minimum if configured
   * lower.
   */
  @Value("${telemetry.stall.inProgressMaxSec:21600}") // at most 6 h
  private long inProgressMaxSec;

  /**
   * Minimum spacing between stall events for the same video; buildReport passes at least 30
   * seconds whatever is configured.
   */
  @Value("${telemetry.stall.emitIntervalSec:300}") // rate-limit for stall event
  private long emitIntervalSec;

  /**
   * Throws IllegalArgumentException for an unknown video and SecurityException unless the user
   * holds VIEW or EDIT on the video's parent. userId must be non-null because toString is called
   * on it.
   */
  public TelemetryContextDTO getTelemetryContext(UUID videoId, UUID userId, String deviceId, String sessionId) {
    VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.VIEW)
        && !accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
      throw new SecurityException("Access denied");
    }
    String correlationId = telemetry.computeCorrelationId(videoId, userId, deviceId, sessionId);
    boolean available = capabilitiesService.isProcessingAvailable();
    return new TelemetryContextDTO(videoId, correlationId, available);
  }

  /**
   * limit is passed straight to the recent telemetry query. Access is not checked here directly,
   * and the status lookup runs before the video lookup.
   */
  public VideoProblemReportDTO buildReport(UUID videoId, UUID userId, String deviceId, String sessionId, int limit) {
    // 1) Status
    VideoStatusDTO status = statusService.getStatus(videoId, userId);

    // 2) Resolve attachmentId
    VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    // May be null, in which case loadTasks returns an empty list and no stall can be suspected.
    UUID attachmentId = v.getSourceAttachmentId();

    // 3) Correlation id & worker info
    String correlationId = telemetry.computeCorrelationId(videoId, userId, deviceId, sessionId);
    WorkerInfo workerInfo = workerInfo();

    // 4) Tasks
    long bytesTotal = status.getFile() != null
        ? status.getFile().getBytesTotal() : 0L;

    List<TaskInfo> tasks = loadTasks(attachmentId);
    // When the status has no file, bytesTotal is 0, and the IN_PROGRESS threshold falls back to
    // its configured minimum.
    StallInfo stall = detectStall(tasks, bytesTotal, workerInfo);

    // 5) If clear stall -> audit event (throttled)
    if (Boolean.TRUE.equals(stall.getSuspected())) {
      // An insertion-ordered map keeps the event payload keys in the order written here.
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("stalledTaskTypes", stall.getStalledTaskTypes());
      data.put("pendingStallSec", stall.getPendingStallSec());
      data.put("inProgressStallSec", stall.getInProgressStallSec());
      data.put("workerOnline", workerInfo.getOnline());

      // Emitted only when at least one task is judged stalled; an offline worker with queued tasks
      // does not trigger it.
      telemetry.recordServerEventThrottled(
          "processing.stall_server",
          userId, videoId, attachmentId, deviceId, sessionId,
          data,
          Duration.ofSeconds(Math.max(30, emitIntervalSec))
      );
    }

    // 6) Recent telemetry
    List<TelemetryEventDTO> events = telemetry.recentForVideo(videoId, limit);

    // 7) Assemble
    var dto = new VideoProblemReportDTO();
    dto.setCorrelationId(correlationId);
    dto.setGeneratedAtMs(System.currentTimeMillis());
    dto.setVideoId(videoId);
    dto.setAttachmentId(attachmentId);
    dto.setWorker(workerInfo);
    dto.setStall(stall);
    dto.setStatus(status);
    dto.setTasks(tasks);
    // An empty event list is reported as null rather than as an empty array.
    dto.setTelemetry(events.isEmpty() ? null : events);
    return dto;
  }

  /* ================= helpers ================= */

  private WorkerInfo workerInfo() {
    // Online status comes from the capabilities service and not from the heartbeat age, so a
    // worker can be online with an old or missing heartbeat.
    String workerId = capabilitiesService.getWorkerId();
    boolean online = capabilitiesService.isProcessingAvailable();
    WorkerHeartbeat hb = null;
    try {
      hb = heartbeatRepo.findById(workerId).orElse(null);
    } catch (Exception ignore) {}
    // Converted to epoch seconds. The age is clamped at 0 in case the stored time is ahead of this
    // server's clock.
    Long lastSeen = (hb != null && hb.getLastSeenAt() != null) ? hb.getLastSeenAt().getTime() / 1000L : null;
    Long ageSec = null;
    if (hb != null && hb.getLastSeenAt() != null) {
      ageSec = Math.max(0, (System.currentTimeMillis() - hb.getLastSeenAt().getTime()) / 1000);
    }
    return new WorkerInfo(workerId, online, lastSeen, ageSec, hb != null ? hb.getMeta() : null);
  }

  /**
   * For a non-null attachment, returns exactly one entry per listed type in list order, with
   * MISSING placeholders where no task row exists.
   */
  private List<TaskInfo> loadTasks(UUID attachmentId) {
    List<TaskInfo> out = new ArrayList<>();
    if (attachmentId == null) return out;

    // Task types reported for the video.
    List<TaskTypeAtt> types = List.of(
        TaskTypeAtt.VIDEO_PREVIEW,
        TaskTypeAtt.VIDEO_STORYBOARD,
        TaskTypeAtt.VOD_HLS_CMAF
    );

    for (TaskTypeAtt type : types) {
      ProcessingTask t = taskRepo.findByAttachmentIdAndType(attachmentId, type).orElse(null);
      out.add(toTaskInfo(t, type));
    }

    return out;
  }

  /**
   * A null task becomes a MISSING entry carrying only the type name. Otherwise age is measured
   * from updatedAt, falling back to createdAt; for example, an update 90 s ago gives ageSec 90
   * whatever the creation time.
   */
  private static TaskInfo toTaskInfo(ProcessingTask t, TaskTypeAtt type) {
    if (t == null) {
      return new TaskInfo(null, type == null ? null : type.name(), "MISSING",
          null, null, null, null);
    }
    Long createdAt = (t.getCreatedAt() != null ? t.getCreatedAt().getTime() / 1000L : null);
    Long updatedAt = (t.getUpdatedAt() != null ? t.getUpdatedAt().getTime() / 1000L : null);
    Long ageSec = null;
    Date base = (t.getUpdatedAt() != null ? t.getUpdatedAt() : t.getCreatedAt());
    if (base != null) ageSec = Math.max(0, (System.currentTimeMillis() - base.getTime()) / 1000);

    return new TaskInfo(
        t.getId(),
        (t.getType() != null ? t.getType().name() : (type == null ? null : type.name())),
        (t.getStatus() != null ? t.getStatus().name() : null),
        createdAt,
        updatedAt,
        ageSec,
        t.getErrorMessage()
    );
  }

  /**
   * PENDING and IN_PROGRESS tasks count as stalled only while the worker is online and their age
   * strictly exceeds the threshold; with the default of 120 s, age 121 stalls and 120 does not.
   * MISSING tasks add a reason but no stalled type, and ERROR tasks are ignored.
   */
  private StallInfo detectStall(List<TaskInfo> tasks, long bytesTotal, WorkerInfo worker) {
    boolean workerOnline = worker != null && Boolean.TRUE.equals(worker.getOnline());
    long inProgThreshold = computeInProgressThresholdSec(bytesTotal);

    List<String> stalledTypes = new ArrayList<>();
    List<String> reasons = new ArrayList<>();

    boolean anyPending = false;

    if (tasks != null) {
      for (TaskInfo t : tasks) {
        if (t == null || t.getType() == null) continue;
        String status = t.getStatus();
        if (status == null) continue;

        if ("PENDING".equals(status)) {
          anyPending = true;
          // anyPending is set before the online check so that the offline-queue case below can
          // still see pending tasks.
          if (workerOnline && t.getAgeSec() != null && t.getAgeSec() > pendingStallSec) {
            stalledTypes.add(t.getType());
            reasons.add("Task " + t.getType() + " is PENDING for " + t.getAgeSec() + "s (threshold " + pendingStallSec + "s)");
          }
        }

        if ("IN_PROGRESS".equals(status) && workerOnline && t.getAgeSec() != null && t.getAgeSec() > inProgThreshold) {
          stalledTypes.add(t.getType());
          reasons.add("Task " + t.getType() + " is IN_PROGRESS for " + t.getAgeSec() + "s (threshold " + inProgThreshold + "s)");
        }

        if ("MISSING".equals(status)) {
          reasons.add("Task " + t.getType() + " is missing in DB (was it created on upload completion?)");
        }

        if (TaskStatusAtt.ERROR.name().equals(status)) {
          // errors are not treated as a stall
        }
      }
    }

    // Pending work while the worker is offline is reported as queued rather than stalled, so
    // suspected stays false in that case.
    boolean queuedBecauseWorkerOffline = (!workerOnline && anyPending);
    if (queuedBecauseWorkerOffline) {
      reasons.add("Worker appears offline; pending tasks are queued until it returns.");
    }

    // Only stalled types decide the verdict; reasons alone, from MISSING or offline tasks, do not.
    boolean suspected = !stalledTypes.isEmpty();

    return new StallInfo(
        suspected,
        stalledTypes.isEmpty() ? null : stalledTypes,
        reasons.isEmpty() ? null : reasons,
        pendingStallSec,
        inProgThreshold,
        queuedBecauseWorkerOffline
    );
  }

  /**
   * The threshold is bytes divided by assumed rate, times the multiplier, rounded up and clamped
   * to the minimum and maximum. With defaults, 1 GiB gives 512 × 3 = 1536 s, 100 MiB gives 150 s
   * raised to 600, and 20 GiB gives 30720 s capped at 21600.
   */
  private long computeInProgressThresholdSec(long bytesTotal) {
    long min = Math.max(60, inProgressMinSec);
    long max = Math.max(min, inProgressMaxSec);

    long assumed = Math.max(256 * 1024, assumedBytesPerSec); // at least 256 KiB/s
    double base = (bytesTotal > 0 ? (double) bytesTotal / assumed : 0.0);
    double scaled = base * Math.max(1.0, multiplier);
    long calc = (long) Math.ceil(scaled);
    long v = Math.max(min, calc);
    if (v > max) v = max;
    return v;
  }
}
