/*
 * Records when each video passes processing milestones and turns those timestamps into latency
 * statistics. onUploadCompleted creates or updates a video's row with its attachment, extension,
 * size and first upload-done time. The observe methods stamp one milestone each, keeping the first
 * stamp and creating the row if it is missing. get exposes a row with epoch-second timestamps, and
 * report measures, for rows created in a time range, the seconds from upload completion to each
 * milestone, then summarizes them as count, mean, percentiles and max.
 */
package com.eldanix.service;

import com.eldanix.dto.video.VideoSloDTO;
import com.eldanix.dto.video.VideoSloReportDTO;
import com.eldanix.dto.video.VideoSloReportDTO.MetricSummary;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoSloMetric;
import com.eldanix.repository.VideoSloMetricRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class VideoSloMetricService {

  private final VideoSloMetricRepository repo;

  @Transactional
  public void onUploadCompleted(VideoAsset v) {
    // Looks up the row for the video id or builds a new one, so repeated calls update a single
    // row.
    var m = repo.findById(v.getId()).orElseGet(() -> {
      var x = new VideoSloMetric();
      x.setVideoId(v.getId());
      x.setCreatedAt(new Date());
      return x;
    });
    if (m.getCreatedAt() == null) m.setCreatedAt(new Date());
    // Attachment, extension and size are overwritten on every call, while the upload-done time is
    // kept from the first call.
    m.setAttachmentId(v.getSourceAttachmentId());
    m.setExt(v.getExt());
    m.setBytesTotal(v.getBytesTotal());
    if (m.getUploadDoneAt() == null) m.setUploadDoneAt(new Date());
    m.setUpdatedAt(new Date());
    repo.save(m);
  }

  @Transactional
  public void observeProxyLqReady(UUID videoId) { touchTime(videoId, "proxyLqReadyAt"); }

  @Transactional
  public void observeProxyHqReady(UUID videoId) { touchTime(videoId, "proxyHqReadyAt"); }

  @Transactional
  public void observeVodReady(UUID videoId) { touchTime(videoId, "vodReadyAt"); }

  @Transactional
  public void observeFirstPlay(UUID videoId) { touchTime(videoId, "firstPlayAt"); }

  @Transactional(readOnly = true)
  public VideoSloDTO get(UUID videoId) {
    var m = repo.findById(videoId).orElse(null);
    // Returns null rather than an empty DTO when the video has no metrics row.
    if (m == null) return null;
    return new VideoSloDTO(
        m.getVideoId(),
        m.getAttachmentId(),
        m.getExt(),
        m.getBytesTotal(),
        epoch(m.getCreatedAt()),
        epoch(m.getUploadDoneAt()),
        epoch(m.getProxyLqReadyAt()),
        epoch(m.getProxyHqReadyAt()),
        epoch(m.getVodReadyAt()),
        epoch(m.getFirstPlayAt())
    );
  }

  @Transactional(readOnly = true)
  public VideoSloReportDTO report(Long fromBound, Long toBound) {
    // A missing bound leaves that side open: from the epoch, up to now.
    long fromEpochSec = fromBound == null ? 0L : fromBound;
    // Both bounds are epoch seconds and are converted to milliseconds for the query.
    long toEpochSec = toBound == null ? System.currentTimeMillis() / 1000L : toBound;
    Date from = new Date(fromEpochSec * 1000L);
    Date to = new Date(toEpochSec * 1000L);

    // Rows are selected by creation time, not by upload-done time.
    List<VideoSloMetric> rows = repo.findByCreatedAtBetween(from, to);

    Map<String, MetricSummary> metrics = new LinkedHashMap<>();

    metrics.put("timeToProxyLqSec", summarize(durationsSec(rows, VideoSloMetric::getProxyLqReadyAt)));
    metrics.put("timeToProxyHqSec", summarize(durationsSec(rows, VideoSloMetric::getProxyHqReadyAt)));
    metrics.put("timeToFullReadySec", summarize(durationsSec(rows, VideoSloMetric::getVodReadyAt)));
    metrics.put("timeToFirstPlaySec", summarize(durationsSec(rows, VideoSloMetric::getFirstPlayAt)));

    // The row count includes rows lacking some or all milestones, so it can exceed each metric's
    // own count.
    return new VideoSloReportDTO(fromEpochSec, toEpochSec, rows.size(), metrics);
  }

  /* ================= helpers ================= */

  private void touchTime(UUID videoId, String field) {
    var m = repo.findById(videoId).orElseGet(() -> {
      var x = new VideoSloMetric();
      x.setVideoId(videoId);
      x.setCreatedAt(new Date());
      return x;
    });
    Date now = new Date();
    if (m.getUpdatedAt() == null) m.setUpdatedAt(now);
    switch (field) {
      // Each milestone is set only while still null, so later observations of the same event do
      // not move it.
      case "proxyLqReadyAt"  -> { if (m.getProxyLqReadyAt() == null) m.setProxyLqReadyAt(now); }
      case "proxyHqReadyAt"  -> { if (m.getProxyHqReadyAt() == null) m.setProxyHqReadyAt(now); }
      case "vodReadyAt"      -> { if (m.getVodReadyAt() == null)     m.setVodReadyAt(now); }
      case "firstPlayAt"     -> { if (m.getFirstPlayAt() == null)    m.setFirstPlayAt(now); }
      // For an unknown field the method returns before save, so a newly built row is not
      // persisted.
      default -> { log.warn("Unknown SLO field: {}", field); return; }
    }
    m.setUpdatedAt(now);
    repo.save(m);
  }

  private static long epoch(Date d) { return d == null ? 0L : d.getTime() / 1000L; }

  /**
   * Durations are measured from uploadDoneAt. Rows missing either end, or whose end precedes the
   * start, are left out rather than counted as zero.
   */
  private static List<Double> durationsSec(List<VideoSloMetric> rows, Function<VideoSloMetric, Date> endGetter) {
    List<Double> out = new ArrayList<>();
    for (VideoSloMetric m : rows) {
      Date start = m.getUploadDoneAt();
      Date end = endGetter.apply(m);
      if (start == null || end == null) continue;
      long ms = end.getTime() - start.getTime();
      if (ms < 0) continue; // skip end times before upload completion
      out.add(ms / 1000.0);
    }
    return out;
  }

  private static MetricSummary summarize(List<Double> valuesSec) {
    if (valuesSec == null || valuesSec.isEmpty()) {
      // An empty input yields count 0 with every statistic null.
      return new MetricSummary(0, null, null, null, null, null, null);
    }
    // Sorts a copy so the caller's list is untouched; percentile requires ascending order.
    List<Double> v = new ArrayList<>(valuesSec);
    Collections.sort(v);
    int n = v.size();
    double avg = 0;
    double max = v.get(n - 1);
    for (double x : v) avg += x;
    avg /= n;

    Double p50 = percentile(v, 0.50);
    Double p90 = percentile(v, 0.90);
    Double p95 = percentile(v, 0.95);
    Double p99 = percentile(v, 0.99);

    return new MetricSummary(
        n,
        round3(avg),
        round3(p50),
        round3(p90),
        round3(p95),
        round3(p99),
        round3(max)
    );
  }

  private static Double percentile(List<Double> sorted, double p) {
    if (sorted == null || sorted.isEmpty()) return null;
    if (p <= 0) return sorted.get(0);
    if (p >= 1) return sorted.get(sorted.size() - 1);
    // Uses linear interpolation between neighbours. For the values 1, 2, 3, 4, 5 at p = 0.9, idx
    // is 3.6, giving 4 × 0.4 + 5 × 0.6 = 4.6; at p = 0.5, idx is exactly 2, giving 3.
    double idx = p * (sorted.size() - 1);
    int lo = (int) Math.floor(idx);
    int hi = (int) Math.ceil(idx);
    if (lo == hi) return sorted.get(lo);
    double w = idx - lo;
    return sorted.get(lo) * (1 - w) + sorted.get(hi) * w;
  }

  private static Double round3(Double v) {
    if (v == null) return null;
    // Rounds to three decimals with half-up rounding; for example, 1.23456 becomes 1234.56, rounds
    // to 1235, and ends as 1.235.
    return Math.round(v * 1000.0) / 1000.0;
  }
}
