/*
 * Reads an attachment's storyboard metadata JSON and maps a playback time to one tile inside a
 * sprite-sheet image. thumbForTime calls tryReadMeta, clamps the time into the video, turns it
 * into a frame index, then into a sheet number and grid cell, and returns that tile's pixel offset
 * and size with a sheet URL. It returns null when the metadata or the sheet file is absent.
 * StoryboardMeta is the same descriptor the scene-cut service reads frames through.
 */
package com.eldanix.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.video.VideoChapterThumbDTO;
import com.eldanix.util.PathHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class VideoStoryboardThumbService {

  private final PathHelper path;
  private final ObjectMapper objectMapper;

  /**
   * Unknown JSON fields are ignored, so extra keys in the metadata file do not stop it from being
   * read.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class StoryboardMeta {
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int framesPerSheet;
    public int sheetCount;
    public int totalFrames;
    public double intervalSec;
    public double durationSec;

    @Override
    public String toString() {
      return String.format(Locale.ROOT,
          "StoryboardMeta{tile=%dx%d, grid=%dx%d, fpsheet=%d, sheets=%d, frames=%d, interval=%.3f, duration=%.3f}",
          tileWidth, tileHeight, columns, rows, framesPerSheet, sheetCount, totalFrames, intervalSec, durationSec
      );
    }
  }

  public Optional<StoryboardMeta> tryReadMeta(UUID attachmentId) {
    try {
      Path metaPath = path.storyboardMeta(attachmentId);
      if (!Files.exists(metaPath)) return Optional.empty();
      StoryboardMeta meta = objectMapper.readValue(metaPath.toFile(), StoryboardMeta.class);
      if (meta == null) return Optional.empty();
      // Positive interval, frame count and framesPerSheet are required because the callers divide
      // by them.
      if (meta.intervalSec <= 0 || meta.totalFrames <= 0 || meta.framesPerSheet <= 0) return Optional.empty();
      return Optional.of(meta);
    } catch (Exception ignore) {
      return Optional.empty();
    }
  }

  /**
   * Returns sprite coordinates that point directly into the storyboard sheet for the requested time.
   */
  public VideoChapterThumbDTO thumbForTime(UUID attachmentId, double timeSec) {
    Optional<StoryboardMeta> metaOpt = tryReadMeta(attachmentId);
    if (metaOpt.isEmpty()) return null;

    StoryboardMeta meta = metaOpt.get();
    // When durationSec is missing or zero, it falls back to frames times interval, e.g. 100 frames
    // at 2s gives 200s.
    double duration = meta.durationSec > 0 ? meta.durationSec : (meta.totalFrames * meta.intervalSec);
    double t = timeSec;
    if (!Double.isFinite(t) || t < 0) t = 0.0;
    // Keeping t just under the duration stops the end time from landing one frame past the last
    // tile.
    if (duration > 0) t = Math.min(t, Math.max(0.0, duration - 0.001));

    // Example: intervalSec 2 and t 37 give frame 18; with 25 frames per sheet and 5 columns that
    // is sheet 0, col 3, row 3, so x = 3 * tileWidth.
    int frameIndex = (int) Math.floor(t / meta.intervalSec);
    if (frameIndex < 0) frameIndex = 0;
    if (frameIndex >= meta.totalFrames) frameIndex = meta.totalFrames - 1;

    int sheetIndex = frameIndex / meta.framesPerSheet;
    int idx = frameIndex % meta.framesPerSheet;

    int col = idx % meta.columns;
    int row = idx / meta.columns;

    int x = col * meta.tileWidth;
    int y = row * meta.tileHeight;

    Path sheetPath;
    try {
      sheetPath = path.storyboardSheet(attachmentId, sheetIndex);
      if (!Files.exists(sheetPath)) return null;
    } catch (Exception ignore) {
      return null;
    }

    // The URL is built from the sheet index only after the file check above has passed.
    String sheetUrl = "/v1/storyboards/attachment/" + attachmentId + "/sheet_" + sheetIndex + ".jpg";

    return new VideoChapterThumbDTO(
        true,
        sheetUrl,
        sheetIndex,
        x,
        y,
        meta.tileWidth,
        meta.tileHeight
    );
  }
}
