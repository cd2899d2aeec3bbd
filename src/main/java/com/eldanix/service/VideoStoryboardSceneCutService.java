package com.eldanix.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.service.VideoStoryboardThumbService.StoryboardMeta;
import com.eldanix.util.PathHelper;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Suggests chapter start times from scene changes between storyboard tiles. The cut list for each
 * attachment can be cached in scenes.json next to the storyboard.
 */
@Service
@RequiredArgsConstructor
public class VideoStoryboardSceneCutService {

  private static final Logger log =
      LoggerFactory.getLogger(VideoStoryboardSceneCutService.class);
  private final PathHelper path;
  private final ObjectMapper objectMapper;

  // Enable/disable scene-cut based automatic chapters.
  @Value("${video.autoChapters.scene.enabled:true}")
  private boolean enabled;

  /**
   * Minimum number of seconds between auto chapters. This is the main knob to avoid "too many" chapters.
   * Example: 45 => no auto chapter boundary closer than 45s.
   */
  @Value("${video.autoChapters.scene.minGapSec:45}")
  private double minGapSec;

  /**
   * Optional hard cap on the number of chapters (including the first chapter at 0s).
   * If <=0, the caller's cap is used, or 1 if the caller gives none (see resolveMax()).
   */
  @Value("${video.autoChapters.scene.maxChapters:12}")
  private int maxChapters;

  /**
   * Fraction of video duration (from each end) where we avoid placing new chapters (first/last X%).
   */
  @Value("${video.autoChapters.scene.safeFraction:0.06}")
  private double safeFraction;

  /**
   * Sampling grid used to compute scene-change signals from the storyboard tiles.
   * Smaller = faster. Still reasonably sensitive.
   */
  @Value("${video.autoChapters.scene.sampleCols:16}")
  private int sampleCols;

  @Value("${video.autoChapters.scene.sampleRows:9}")
  private int sampleRows;

  /**
   * Threshold tuning for scene-cut detection.
   * Signal is mean absolute difference between successive sampled frames.
   */
  @Value("${video.autoChapters.scene.stdMultiplier:2.7}")
  private double stdMultiplier;

  @Value("${video.autoChapters.scene.thresholdMin:18}")
  private double thresholdMin;

  /**
   * Enable caching to avoid re-scanning storyboard sheets on every request.
   * Cache is stored alongside storyboard artifacts as scenes.json.
   */
  @Value("${video.autoChapters.scene.cache:true}")
  private boolean cacheEnabled;

  /**
   * If cache exists but is older than this age (seconds), it is treated as stale and recomputed.
   * Set to 0 to disable staleness checks.
   */
  @Value("${video.autoChapters.scene.cacheMaxAgeSec:604800}") // 7 days
  private long cacheMaxAgeSec;

  /**
   * Returns suggested chapter starts in seconds.
   * Always includes 0.0 at index 0.
   *
   * Returns an empty list if it cannot produce safe results (e.g., no storyboard, unreadable sheets).
   */
  public List<Double> suggestSceneChapterStarts(
      UUID attachmentId,
      StoryboardMeta meta,
      Integer hardMaxCount
  ) {
    if (!enabled) return List.of();
    if (attachmentId == null || meta == null) return List.of();

    final int max = resolveMax(hardMaxCount);
    if (max <= 0) return List.of();

    // Try cache first (if enabled)
    if (cacheEnabled) {
      List<Double> cached = tryReadCache(attachmentId, meta);
      // A cached list goes through clampAndNormalize again, so the current max is applied at read
      // time and not only when the list was written.
      if (cached != null && !cached.isEmpty()) {
        return clampAndNormalize(cached, meta, max);
      }
    }

    List<Double> cuts = computeSceneCuts(attachmentId, meta, max);

    // An empty result is never cached, so a video with no detectable cuts is rescanned on every
    // call. A list that reached max may have been cut short by it, so it is not cached either.
    if (cacheEnabled && cuts != null && !cuts.isEmpty() && cuts.size() < max) {
      tryWriteCache(attachmentId, meta, cuts);
    }

    return cuts == null ? List.of() : cuts;
  }

  private List<Double> computeSceneCuts(UUID attachmentId, StoryboardMeta meta, int maxChaptersResolved) {
    try {
      // When durationSec is missing, duration is estimated from the frame count. Example: 300
      // frames at 2s gives 600s.
      final double duration = meta.durationSec > 0.0 ? meta.durationSec : (meta.totalFrames * meta.intervalSec);
      if (!(duration > 1.0) || meta.totalFrames <= 1 || meta.intervalSec <= 0.0) return List.of();

      // The safe edge is at least 1s. Example: a 600s video with safeFraction 0.06 gives an edge
      // of 36s, so the safe region is [36, 564].
      final double safeEdge = Math.max(1.0, duration * clamp01(safeFraction));
      final double safeStart = safeEdge;
      final double safeEnd = Math.max(0.0, duration - safeEdge);

      final int frames = meta.totalFrames;

      // Build signal array: diff(t) = mean absolute change between sampled frame t and t-1
      double[] diffs = new double[frames];
      // diffs[0] stays 0 because frame 0 has no predecessor. Both the stats and the peak loops
      // skip it.
      int[] prev = null;

      // Cache sheets to avoid repeated ImageIO.read for every frame.
      Map<Integer, BufferedImage> sheetCache = new HashMap<>();

      int processed = 0;
      for (int i = 0; i < frames; i++) {
        int[] cur = descriptorForFrame(attachmentId, meta, i, sheetCache);
        // The scan stops at the first frame whose sheet is missing or unreadable. Only frames [0,
        // processed) are used afterwards.
        if (cur == null) break; // if storyboard sheets are missing, abort scene-cut approach

        processed++;
        if (prev != null) {
          diffs[i] = diff(prev, cur);
        }
        prev = cur;
      }

      if (processed < 8) return List.of(); // not enough frames to be meaningful

      // Compute mean/std over "safe" region only (avoid intro/outro)
      Stats st = computeStats(diffs, processed, meta.intervalSec, safeStart, safeEnd);
      // With fewer than 5 samples inside the safe region the mean and std are too noisy to set a
      // threshold.
      if (st.count < 5) return List.of();

      // Diffs are on the 0..255 luma scale. Example: mean 6, std 4 and multiplier 2.7 give 16.8,
      // so the floor of 18 wins.
      double thr = Math.max(thresholdMin, st.mean + (stdMultiplier * st.std));

      // Candidate peaks: local maxima above thr within safe region, and away from edges
      List<Candidate> candidates = new ArrayList<>();
      // Starting at 2 keeps diffs[i - 1] a real diff and not the unused diffs[0]. Stopping at
      // processed - 1 keeps diffs[i + 1] inside the scanned frames.
      for (int i = 2; i < processed - 1; i++) {
        double t = i * meta.intervalSec;
        if (t < safeStart || t > safeEnd) continue;

        double d = diffs[i];
        if (d < thr) continue;

        // local maximum
        if (d <= diffs[i - 1] || d < diffs[i + 1]) continue;

        // Reaching here means d is strictly above the previous diff and not below the next. On a
        // pair of equal peaks only the earlier one survives.
        candidates.add(new Candidate(t, d));
      }

      if (candidates.isEmpty()) return List.of();

      // Enforce minimum gap; keep higher-score peak when too close
      candidates.sort(Comparator.comparingDouble(c -> c.timeSec));

      // Each candidate is compared only with the last kept one. After a replacement, the gap is
      // measured from the stronger peak.
      List<Candidate> filtered = new ArrayList<>();
      for (Candidate c : candidates) {
        if (filtered.isEmpty()) {
          filtered.add(c);
          continue;
        }
        Candidate last = filtered.get(filtered.size() - 1);
        if ((c.timeSec - last.timeSec) >= Math.max(0.0, minGapSec)) {
          filtered.add(c);
          continue;
        }

        // Too close: keep the stronger one
        if (c.score > last.score) {
          filtered.set(filtered.size() - 1, c);
        }
      }

      // Cap to maxChapters (including the first chapter at 0s)
      int maxExtra = Math.max(0, maxChaptersResolved - 1);
      // One slot is reserved for 0.0. Example: max 12 leaves room for 11 cuts, chosen by score and
      // then put back in time order.
      if (filtered.size() > maxExtra) {
        // choose top maxExtra by score, then re-sort by time
        filtered.sort((a, b) -> Double.compare(b.score, a.score));
        filtered = new ArrayList<>(filtered.subList(0, maxExtra));
        filtered.sort(Comparator.comparingDouble(c -> c.timeSec));
      }

      // Build final list starting with 0.0
      List<Double> out = new ArrayList<>();
      out.add(0.0);
      for (Candidate c : filtered) out.add(c.timeSec);

      return clampAndNormalize(out, meta, maxChaptersResolved);
    } catch (Exception e) {
      log.debug("Scene-cut auto chapters failed. attachmentId={} err={}", attachmentId, e.toString());
      return List.of();
    }
  }

  /**
   * Mean and sample std (n - 1) over the safe region. Non-finite diffs are skipped.
   */
  private static Stats computeStats(double[] diffs, int processed, double intervalSec, double safeStart, double safeEnd) {
    // mean/std computed over safe region only
    int count = 0;
    double sum = 0.0;

    for (int i = 1; i < processed; i++) {
      double t = i * intervalSec;
      if (t < safeStart || t > safeEnd) continue;
      double d = diffs[i];
      if (!Double.isFinite(d)) continue;
      sum += d;
      count++;
    }

    // A single sample has no spread, so std is reported as 0.
    if (count <= 1) return new Stats(count, 0.0, 0.0);

    double mean = sum / count;
    double var = 0.0;

    for (int i = 1; i < processed; i++) {
      double t = i * intervalSec;
      if (t < safeStart || t > safeEnd) continue;
      double d = diffs[i];
      if (!Double.isFinite(d)) continue;
      double x = d - mean;
      var += x * x;
    }

    var = var / (count - 1);
    double std = Math.sqrt(Math.max(0.0, var));

    return new Stats(count, mean, std);
  }

  /**
   * Returns null on a missing or undecodable sheet or on any exception, such as a zero columns
   * value. The caller treats null as the end of the storyboard.
   */
  private int[] descriptorForFrame(UUID attachmentId, StoryboardMeta meta, int frameIndex, Map<Integer, BufferedImage> sheetCache) {
    try {
      // Frames fill each sheet row by row. Example: 25 frames per sheet and 5 columns put frame 27
      // on sheet 1 at col 2, row 0.
      int sheetIndex = frameIndex / meta.framesPerSheet;
      int idx = frameIndex % meta.framesPerSheet;

      int col = idx % meta.columns;
      int row = idx / meta.columns;

      int x = col * meta.tileWidth;
      int y = row * meta.tileHeight;

      BufferedImage sheet = sheetCache.get(sheetIndex);
      if (sheet == null) {
        Path sheetPath = path.storyboardSheet(attachmentId, sheetIndex);
        // Decoded sheets stay in sheetCache for the whole scan, so each sheet is read from disk
        // once.
        if (!Files.exists(sheetPath)) return null;
        sheet = ImageIO.read(sheetPath.toFile());
        if (sheet == null) return null;
        sheetCache.put(sheetIndex, sheet);
      }

      return sampleTile(sheet, x, y, meta.tileWidth, meta.tileHeight, sampleCols, sampleRows);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Returns a rows x cols grid of luma samples, row-major, or null when the tile lies outside the
   * sheet.
   */
  private static int[] sampleTile(BufferedImage sheet, int x, int y, int w, int h, int cols, int rows) {
    if (sheet == null || cols <= 0 || rows <= 0 || w <= 0 || h <= 0) return null;
    int maxX = Math.min(sheet.getWidth(), x + w);
    int maxY = Math.min(sheet.getHeight(), y + h);
    if (x < 0 || y < 0 || x >= maxX || y >= maxY) return null;

    int[] out = new int[cols * rows];

    // Sample from the actual tile bounds (not assuming perfect tileWidth/Height inside sheet)
    for (int ry = 0; ry < rows; ry++) {
      double fy = (ry + 0.5) / rows;
      // Samples are taken at cell centres within the tile, clipped to the sheet. Example: 9 rows
      // over 90px put the first sample at y + 5.
      int py = y + (int) Math.floor(fy * (maxY - y));
      py = clamp(py, y, maxY - 1);

      for (int cx = 0; cx < cols; cx++) {
        double fx = (cx + 0.5) / cols;
        int px = x + (int) Math.floor(fx * (maxX - x));
        px = clamp(px, x, maxX - 1);

        int rgb = sheet.getRGB(px, py);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = (rgb) & 0xFF;

        // Simple luma proxy (cheap, stable)
        int y8 = (r * 30 + g * 59 + b * 11) / 100;
        // The weights 30/59/11 sum to 100, so luma stays in 0..255.
        out[ry * cols + cx] = y8;
      }
    }
    return out;
  }

  private static double diff(int[] a, int[] b) {
    if (a == null || b == null || a.length == 0 || a.length != b.length) return 0.0;
    long sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += Math.abs(a[i] - b[i]);
    }
    // The mean absolute difference per sample, also in 0..255. Arrays of unequal length give 0.
    return (double) sum / (double) a.length;
  }

  private static int clamp(int v, int lo, int hi) {
    if (v < lo) return lo;
    if (v > hi) return hi;
    return v;
  }

  /**
   * NaN and infinities map to 0, so a bad safeFraction disables the edge margin but leaves the 1s
   * minimum in place.
   */
  private static double clamp01(double v) {
    if (!Double.isFinite(v)) return 0.0;
    if (v < 0.0) return 0.0;
    if (v > 1.0) return 1.0;
    return v;
  }

  /**
   * The result is always at least 1, which yields [0.0] alone when neither cap is set.
   */
  private int resolveMax(Integer hardMaxCount) {
    int hard = hardMaxCount != null ? hardMaxCount : 0;
    int soft = maxChapters;

    // Prefer the smaller of the two if both set, else whichever is set.
    int max;
    if (hard > 0 && soft > 0) max = Math.min(hard, soft);
    else if (hard > 0) max = hard;
    else max = soft;

    // If both are <= 0, return 1 so we still produce [0.0] only.
    return Math.max(1, max);
  }

  /**
   * Values that are null, negative or non-finite become 0 or are dropped. The result is sorted,
   * deduplicated, starts at 0.0 and holds at most max entries.
   */
  private static List<Double> clampAndNormalize(List<Double> in, StoryboardMeta meta, int max) {
    if (in == null || in.isEmpty() || meta == null) return List.of();

    final double duration = meta.durationSec > 0.0 ? meta.durationSec : (meta.totalFrames * meta.intervalSec);

    // Clamp to [0, duration)
    List<Double> out = new ArrayList<>();
    for (Double t0 : in) {
      if (t0 == null) continue;
      double t = t0;
      if (!Double.isFinite(t) || t < 0.0) t = 0.0;
      // The 0.001s margin keeps every start strictly inside the video.
      if (duration > 0.0) t = Math.min(t, Math.max(0.0, duration - 0.001));
      out.add(t);
    }

    out.sort(Double::compareTo);

    // Dedup (in case of near-equal candidates)
    double eps = Math.max(0.01, meta.intervalSec * 0.5);
    // eps is half a storyboard interval with a 0.01s floor. Example: a 2s interval merges starts
    // within 1s, and the earlier one is kept.
    List<Double> dedup = new ArrayList<>();
    for (double t : out) {
      if (dedup.isEmpty()) {
        dedup.add(t);
        continue;
      }
      double last = dedup.get(dedup.size() - 1);
      if (Math.abs(t - last) > eps) dedup.add(t);
    }

    // Ensure first is 0
    if (dedup.isEmpty() || dedup.get(0) > eps) {
      // A first start within eps of zero is snapped to 0.0 instead of getting a second entry.
      dedup.add(0, 0.0);
    } else {
      dedup.set(0, 0.0);
    }

    if (max > 0 && dedup.size() > max) {
      dedup = dedup.subList(0, max);
    }

    return Collections.unmodifiableList(dedup);
  }

  private Path cachePath(UUID attachmentId) {
    return path.storyboardDir(attachmentId).resolve("scenes.json");
  }

  /**
   * Returns null, which means recompute, when the file is missing, older than cacheMaxAgeSec by
   * mtime, unreadable, of another version, empty, or built for a different frame count or
   * interval.
   */
  private List<Double> tryReadCache(UUID attachmentId, StoryboardMeta meta) {
    try {
      Path p = cachePath(attachmentId);
      if (!Files.exists(p)) return null;

      if (cacheMaxAgeSec > 0) {
        FileTime ft = Files.getLastModifiedTime(p);
        long ageSec = Math.max(0, Instant.now().getEpochSecond() - ft.toInstant().getEpochSecond());
        if (ageSec > cacheMaxAgeSec) return null;
      }

      SceneCache c = objectMapper.readValue(p.toFile(), SceneCache.class);
      if (c == null) return null;
      if (c.version != 1) return null;

      // Basic compatibility checks vs current meta
      if (c.totalFrames != meta.totalFrames) return null;
      // The interval is compared within 1e-6 so a JSON round trip of the double still matches.
      if (!approxEq(c.intervalSec, meta.intervalSec, 1e-6)) return null;

      if (c.cuts == null || c.cuts.isEmpty()) return null;

      return c.cuts;
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Write failures are swallowed, so a failed write only costs a rescan on the next call.
   */
  private void tryWriteCache(UUID attachmentId, StoryboardMeta meta, List<Double> cuts) {
    try {
      if (cuts == null || cuts.isEmpty()) return;
      Path p = cachePath(attachmentId);
      Files.createDirectories(p.getParent());

      SceneCache c = new SceneCache();
      c.version = 1;
      c.createdAtEpochSec = Instant.now().getEpochSecond();
      c.totalFrames = meta.totalFrames;
      c.intervalSec = meta.intervalSec;
      c.durationSec = meta.durationSec > 0.0 ? meta.durationSec : (meta.totalFrames * meta.intervalSec);
      c.cuts = new ArrayList<>(cuts);

      objectMapper.writerWithDefaultPrettyPrinter().writeValue(p.toFile(), c);
    } catch (Exception ignore) {
      // ignore cache write errors
    }
  }

  private static boolean approxEq(double a, double b, double eps) {
    if (!Double.isFinite(a) || !Double.isFinite(b)) return false;
    return Math.abs(a - b) <= eps;
  }

  /**
   * Holds the result of computeStats.
   */
  private static class Stats {
    final int count;
    final double mean;
    final double std;

    Stats(int count, double mean, double std) {
      this.count = count;
      this.mean = mean;
      this.std = std;
    }
  }

  private record Candidate(double timeSec, double score) {}

  /**
   * Unknown fields in scenes.json are ignored on read.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class SceneCache {
    public int version;
    public long createdAtEpochSec;
    public int totalFrames;
    public double intervalSec;
    public double durationSec;
    public List<Double> cuts;

    public SceneCache() {}

    @Override
    public String toString() {
      return String.format(Locale.ROOT, "SceneCache{v=%d, frames=%d, interval=%.3f, cuts=%d}",
          version, totalFrames, intervalSec, cuts == null ? 0 : cuts.size());
    }
  }
}
