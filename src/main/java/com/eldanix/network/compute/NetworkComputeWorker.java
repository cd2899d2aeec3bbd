package com.eldanix.network.compute;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Drains the queue of borrowed work. Only active when {@code network.compute.enabled} is
 * {@code true}.
 *
 * <p>Each sweep runs as a cluster singleton, so only one pod dispatches at a time. Jobs run on the
 * worker pool, off the scheduler thread.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "network.compute.enabled", havingValue = "true")
public class NetworkComputeWorker {

  private final ClusterJobRunner clusterJobRunner;
  private final NetworkComputeJobService jobService;
  private final NetworkComputeJobRepository jobRepository;
  private final NetworkComputeExecutor executor;
  private final TaskExecutor workerPool;

  /** Jobs handed to the worker pool and not yet finished, so a tick never double-dispatches one. */
  private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();

  @Value("${network.compute.batchSize:4}")
  private int batchSize;

  public NetworkComputeWorker(ClusterJobRunner clusterJobRunner, NetworkComputeJobService jobService,
      NetworkComputeJobRepository jobRepository, NetworkComputeExecutor executor,
      @Qualifier("videoAiAutogenExecutor") TaskExecutor workerPool) {
    this.clusterJobRunner = clusterJobRunner;
    this.jobService = jobService;
    this.jobRepository = jobRepository;
    this.executor = executor;
    this.workerPool = workerPool;
  }

  @Scheduled(fixedDelayString = "${network.compute.pollMs:5000}",
      initialDelayString = "${network.compute.initialDelayMs:15000}")
  public void tick() {
    clusterJobRunner.runSingleton("networkComputeJobs", Duration.ofMinutes(2), this::sweep);
  }

  /** One pass: requeue abandoned jobs, then dispatch the due batch to the worker pool. */
  private void sweep() {
    // Jobs in this pod's in-flight set are skipped while reclaiming, so work still running here is
    // not failed back.
    reclaimAbandoned();

    final List<NetworkComputeJob> due = jobService.due(batchSize);
    for (NetworkComputeJob job : due) {
      final UUID jobId = job.getId();
      // add returns false when an earlier tick's dispatch of this job has not finished yet.
      if (!inFlight.add(jobId)) {
        continue;
      }
      // Re-check the permission before any work begins; a job it no longer allows is cancelled.
      try {
        ComputeAccessVerdict verdict = jobService.recheck(job);
        if (!verdict.granted() || !verdict.allows(job.getKind())) {
          // A granted verdict that does not allow this kind is cancelled as NOT_ALLOWED; otherwise
          // the verdict's own reason is used.
          jobService.cancel(jobId, verdict.granted() ? "NOT_ALLOWED" : verdict.reason());
          inFlight.remove(jobId);
          continue;
        }
      } catch (RuntimeException | Error e) {
        inFlight.remove(jobId);
        throw e;
      }
      try {
        // The in-flight entry stays until runOne's finally removes it on the pool thread.
        workerPool.execute(() -> runOne(jobId));
      } catch (TaskRejectedException e) {
        // Pool saturated: leave this and the rest of the batch for a later tick.
        inFlight.remove(jobId);
        return;
      }
    }
  }

  /** Runs one job on a pool thread once it is claimed, recording success or failure. */
  private void runOne(UUID jobId) {
    try {
      // An empty claim means this job is not to be run here; nothing is recorded for it.
      NetworkComputeJob claimed = jobService.claim(jobId).orElse(null);
      if (claimed == null) {
        return;
      }
      try {
        NetworkComputeExecutor.Outcome outcome = executor.run(claimed);
        jobService.succeed(jobId, outcome.resultJson(), outcome.audioSeconds());
      } catch (NetworkComputeExecutor.PermanentFailure e) {
        jobService.fail(jobId, e.getCode(), e.getMessage(), false);
      } catch (SecurityException e) {
        // Refused work is terminal and not retried.
        jobService.fail(jobId, "REFUSED", e.getMessage(), false);
      } catch (Exception e) {
        // Anything else is treated as transient and retried; the stored reason carries the
        // cause chain.
        log.warn("Attempt at borrowed work failed. jobId={} errorType={}", jobId,
            e.getClass().getSimpleName(), e);
        jobService.fail(jobId, "ATTEMPT_FAILED", describeFailure(e), true);
      }
    } finally {
      // In a finally block so the entry is cleared even when recording the outcome throws.
      inFlight.remove(jobId);
    }
  }

  /**
   * A failure rendered as its {@code type: message} cause chain, bounded in depth and length and
   * stopping at a self-referencing cause.
   */
  static String describeFailure(Throwable t) {
    StringBuilder sb = new StringBuilder();
    Throwable c = t;
    int depth = 0;
    // Up to 12 causes; the length is checked before appending, so one long message can push the
    // text past 1800 characters.
    while (c != null && depth < 12 && sb.length() < 1800) {
      if (sb.length() > 0) {
        sb.append(" | caused by: ");
      }
      sb.append(c.getClass().getSimpleName());
      if (c.getMessage() != null) {
        sb.append(": ").append(c.getMessage());
      }
      // Only a direct self-cause is caught here; longer cycles end at the depth limit.
      if (c.getCause() == c) {
        break;
      }
      c = c.getCause();
      depth++;
    }
    return sb.toString();
  }

  /** Fails back, for retry, abandoned jobs that are not running on this pod. */
  private void reclaimAbandoned() {
    List<NetworkComputeJob> abandoned = jobRepository.findAbandoned(new Date());
    for (NetworkComputeJob job : abandoned) {
      if (inFlight.contains(job.getId())) {
        continue;
      }
      jobService.fail(job.getId(), "WORKER_LOST", "The worker holding this job stopped before finishing it", true);
      log.info("Requeued borrowed work abandoned by a lost worker. jobId={}", job.getId());
    }
  }
}
