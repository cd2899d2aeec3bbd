package com.eldanix.network.compute;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records and reports the work done for borrowed compute.
 *
 * <p>{@link #record} folds one finished job into the per-day row for its node and kind;
 * {@link #report} summarises those rows per node.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NetworkComputeUsageService {

  /**
   * Names of the queued and running states, passed to the per-node count of active jobs in the
   * report.
   */
  private static final List<String> ACTIVE_STATES = List.of(NetworkComputeJobState.QUEUED.name(),
      NetworkComputeJobState.RUNNING.name());

  private final NetworkComputeUsageRepository usageRepository;
  private final NetworkComputeJobRepository jobRepository;
  private final ComputeAccessGuard accessGuard;

  /**
   * Records one finished job: bumps the success or failure counter, adds the audio seconds and
   * media bytes to the current {@code (node, kind, day)} row, and adds the work to the counters
   * of the job's grant.
   *
   * <p>Runs in its own transaction. Updating the grant's counters is best-effort: a failure there
   * is logged and does not fail the call.
   *
   * @param job the finished job
   * @param succeeded whether the job succeeded
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void record(NetworkComputeJob job, boolean succeeded) {
    // A job with no node has no row to fold into, so nothing is recorded and the grant's counters
    // are left untouched too.
    if (job == null || job.getNodeId() == null) {
      return;
    }
    final Date now = new Date();
    // The row's day is taken in the JVM default zone, the same zone the report uses for its
    // window, so both agree on day boundaries.
    final LocalDate day = now.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    // Audio seconds count only on success; a failed job adds 0 seconds here and to the grant.
    final long seconds = succeeded ? job.audioSecondsOrZero() : 0L;

    final NetworkComputeUsage row = usageRepository.findFirstByNodeIdAndKindAndUsageDayOrderByCreatedAtAsc(
        job.getNodeId(), job.getKind(), day).orElseGet(() -> {
          final NetworkComputeUsage fresh = new NetworkComputeUsage();
          fresh.setId(UUID.randomUUID());
          fresh.setNodeId(job.getNodeId());
          fresh.setKind(job.getKind());
          fresh.setUsageDay(day);
          fresh.setJobsSucceeded(0L);
          fresh.setJobsFailed(0L);
          fresh.setAudioSeconds(0L);
          fresh.setMediaBytes(0L);
          // Set only when the row is created, so firstAt keeps the time of the day's first
          // recorded job.
          fresh.setFirstAt(now);
          fresh.setCreatedAt(now);
          return fresh;
        });

    // A job without a node name or grant id keeps the row's existing value instead of clearing it.
    row.setNodeName(job.getNodeName() == null ? row.getNodeName() : job.getNodeName());
    row.setGrantId(job.getGrantId() == null ? row.getGrantId() : job.getGrantId());
    if (succeeded) {
      row.setJobsSucceeded(row.jobsSucceededOrZero() + 1);
      row.setAudioSeconds(row.audioSecondsOrZero() + seconds);
    } else {
      row.setJobsFailed(row.jobsFailedOrZero() + 1);
    }
    // Media bytes are added for failed jobs as well as successful ones.
    row.setMediaBytes(row.mediaBytesOrZero() + job.mediaBytesOrZero());
    row.setLastAt(now);
    row.setUpdatedAt(now);
    usageRepository.save(row);

    // Runs after the row is saved, and the catch keeps a grant error from failing the call; one
    // job is counted against the grant even on failure.
    try {
      accessGuard.recordUsage(job.getGrantId(), seconds, 1);
    } catch (Exception e) {
      log.warn("Could not add finished work to the permission's counters. grantId={} errorType={}",
          job.getGrantId(), e.getClass().getSimpleName());
    }
  }

  /**
   * What was done over the window, per node and by work type and day, with the node's count of
   * queued or running jobs.
   *
   * <p>A node with no usage rows in the window is omitted.
   *
   * @param windowDays how many recent days to count, clamped to 1..366
   * @return the per-node report with totals
   */
  @Transactional(readOnly = true)
  public NetworkComputeUsageReport report(final int windowDays) {
    // Examples: 0 becomes 1 and 1000 becomes 366.
    final int days = Math.max(1, Math.min(366, windowDays));
    // Inclusive of today: days = 7 counts today and the 6 days before it.
    final LocalDate from = LocalDate.now(ZoneId.systemDefault()).minusDays(days - 1L);

    final List<NetworkComputeUsage> rows = usageRepository
        .findByUsageDayGreaterThanEqualOrderByUsageDayDesc(from);

    // Rows with no node id are dropped; the insertion order here is later replaced by the sort on
    // audio seconds.
    final Map<String, List<NetworkComputeUsage>> byNode = rows.stream()
        .filter(r -> r.getNodeId() != null)
        .collect(Collectors.groupingBy(NetworkComputeUsage::getNodeId, LinkedHashMap::new,
            Collectors.toList()));

    final List<NetworkComputeUsageReport.NodeUsage> nodes = new java.util.ArrayList<>();
    long allJobs = 0;
    long allFailed = 0;
    long allSeconds = 0;
    long allBytes = 0;

    for (Map.Entry<String, List<NetworkComputeUsage>> entry : byNode.entrySet()) {
      final List<NetworkComputeUsage> nodeRows = entry.getValue();
      // Counts successful jobs only; failures are summed separately.
      final long jobs = nodeRows.stream().mapToLong(NetworkComputeUsage::jobsSucceededOrZero).sum();
      final long failed = nodeRows.stream().mapToLong(NetworkComputeUsage::jobsFailedOrZero).sum();
      final long seconds = nodeRows.stream().mapToLong(NetworkComputeUsage::audioSecondsOrZero).sum();
      final long bytes = nodeRows.stream().mapToLong(NetworkComputeUsage::mediaBytesOrZero).sum();
      allJobs += jobs;
      allFailed += failed;
      allSeconds += seconds;
      allBytes += bytes;

      // A TreeMap gives kinds in name order, with a null kind reported as UNKNOWN.
      final List<NetworkComputeUsageReport.KindUsage> byKind = nodeRows.stream()
          .collect(Collectors.groupingBy(r -> r.getKind() == null ? "UNKNOWN" : r.getKind(),
              TreeMap::new, Collectors.toList()))
          .entrySet().stream()
          .map(e -> {
            final long s = e.getValue().stream().mapToLong(NetworkComputeUsage::audioSecondsOrZero)
                .sum();
            return new NetworkComputeUsageReport.KindUsage(e.getKey(),
                e.getValue().stream().mapToLong(NetworkComputeUsage::jobsSucceededOrZero).sum(),
                e.getValue().stream().mapToLong(NetworkComputeUsage::jobsFailedOrZero).sum(), s,
                NetworkComputeUsageReport.minutesOf(s));
          }).toList();

      // A reverse-ordered TreeMap lists the newest day first; days with no row for this node are
      // absent.
      final List<NetworkComputeUsageReport.DayUsage> byDay = nodeRows.stream()
          .collect(Collectors.groupingBy(NetworkComputeUsage::getUsageDay,
              () -> new TreeMap<LocalDate, List<NetworkComputeUsage>>(Comparator.reverseOrder()),
              Collectors.toList()))
          .entrySet().stream()
          .map(e -> {
            final long s = e.getValue().stream().mapToLong(NetworkComputeUsage::audioSecondsOrZero)
                .sum();
            return new NetworkComputeUsageReport.DayUsage(e.getKey(),
                e.getValue().stream().mapToLong(NetworkComputeUsage::jobsSucceededOrZero).sum(),
                e.getValue().stream().mapToLong(NetworkComputeUsage::jobsFailedOrZero).sum(), s,
                NetworkComputeUsageReport.minutesOf(s));
          }).toList();

      // Earliest firstAt and latest lastAt over the node's rows, or null when none has a
      // timestamp.
      final Date firstAt = nodeRows.stream().map(NetworkComputeUsage::getFirstAt)
          .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
      final Date lastAt = nodeRows.stream().map(NetworkComputeUsage::getLastAt)
          .filter(Objects::nonNull).max(Date::compareTo).orElse(null);

      // Rows arrive newest day first, so the name and grant id come from the most recent day that
      // has one; the active-job count is not limited to the window.
      nodes.add(new NetworkComputeUsageReport.NodeUsage(entry.getKey(),
          nodeRows.stream().map(NetworkComputeUsage::getNodeName).filter(Objects::nonNull).findFirst()
              .orElse(null),
          nodeRows.stream().map(NetworkComputeUsage::getGrantId).filter(Objects::nonNull).findFirst()
              .orElse(null),
          jobs, failed, seconds, NetworkComputeUsageReport.minutesOf(seconds), bytes,
          firstAt == null ? null : firstAt.toInstant(), lastAt == null ? null : lastAt.toInstant(),
          jobRepository.countByNodeIdAndStateIn(entry.getKey(), ACTIVE_STATES), byKind, byDay));
    }

    // Nodes with the most audio seconds come first; the sort is stable, so ties keep their earlier
    // order.
    nodes.sort(Comparator.comparingLong(NetworkComputeUsageReport.NodeUsage::audioSeconds).reversed());

    return new NetworkComputeUsageReport(Instant.now(), days, nodes,
        new NetworkComputeUsageReport.Totals(allJobs, allFailed, allSeconds,
            NetworkComputeUsageReport.minutesOf(allSeconds), allBytes));
  }
}
