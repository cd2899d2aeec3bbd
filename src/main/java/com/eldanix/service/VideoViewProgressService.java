/*
 * Keeps one playback position per video and user and returns it as a DTO whose update time is in
 * epoch seconds. upsertProgress clamps the inputs, creates the record on the first write, and
 * overwrites it on later ones.
 */
package com.eldanix.service;

import com.eldanix.dto.video.VideoProgressDTO;
import com.eldanix.model.VideoViewProgress;
import com.eldanix.repository.VideoViewProgressRepository;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class VideoViewProgressService {

  private final VideoViewProgressRepository repo;

  /**
   * Empty when the user has no stored progress for the video.
   */
  public Optional<VideoProgressDTO> getProgress(UUID videoId, UUID userId) {
    return repo.findByVideoIdAndUserId(videoId, userId)
      .map(p -> new VideoProgressDTO(
        p.getPositionSec(),
        p.getDurationSec(),
        epoch(p.getUpdatedAt())
      ));
  }

  /**
   * NaN, infinite or negative values become 0 and values above 86400 become 86400; a non-positive
   * duration is stored as null, and the position is capped at the duration, so position 700 with
   * duration 600 is stored as 600.
   */
  @Transactional
  public VideoProgressDTO upsertProgress(UUID videoId, UUID userId, double positionSec, Double durationSec) {
    positionSec = sanitizeSeconds(positionSec);
    if (durationSec != null) {
      durationSec = sanitizeSeconds(durationSec);
      if (durationSec <= 0) durationSec = null;
    }
    if (durationSec != null && positionSec > durationSec) positionSec = durationSec;

    VideoViewProgress p = repo.findByVideoIdAndUserId(videoId, userId).orElse(null);
    Date now = new Date();
    if (p == null) {
      p = new VideoViewProgress();
      p.setId(UUID.randomUUID());
      p.setVideoId(videoId);
      p.setUserId(userId);
      p.setCreatedAt(now);
    }
    p.setPositionSec(positionSec);
    p.setDurationSec(durationSec);
    p.setUpdatedAt(now);

    repo.save(p);
    return new VideoProgressDTO(positionSec, durationSec, epoch(now));
  }

  private static double sanitizeSeconds(double v) {
    if (!Double.isFinite(v) || v < 0) return 0.0;
    // Protect from crazy values
    if (v > 86_400) return 86_400.0;
    return v;
  }

  /**
   * A null date gives 0; otherwise milliseconds are divided by 1000, dropping the fraction.
   */
  private static long epoch(Date d) {
    return d == null ? 0L : (d.getTime() / 1000L);
  }
}
