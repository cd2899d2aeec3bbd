/*
 * Serves loudness-over-time data for a recording through two GET endpoints. Each endpoint first
 * checks view permission through VideoStatusService, then asks VideoWaveformService for a
 * waveform. The video endpoint passes the waveform's stored fields through unchanged. The
 * attachment endpoint checks the requested bar count against the service's stored resolution and
 * folds the waveform down to that many values. It answers 204 when nothing comes back.
 */
package com.eldanix.controller;

import com.eldanix.model.Attachment;
import com.eldanix.model.VideoWaveform;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.VideoWaveformService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Loudness over time for a recording.
 * <p>
 * The video endpoint returns the stored waveform as base64 bytes; the attachment
 * endpoint folds it down to the number of bars the caller asks for. Both refuse
 * callers who are not allowed to view the recording.
 */
@RestController
@RequiredArgsConstructor
@Profile("!desktop")
public class VideoWaveformController {

  /**
   * Lowest accepted bucket count. Together with storedResolution() it bounds the buckets
   * parameter, so zero or a negative count gets a 400.
   */
  private static final int MIN_BUCKETS = 1;

  private final VideoWaveformService waveformService;
  private final VideoStatusService videoStatusService;
  private final AttachmentService attachmentService;

  @GetMapping("/v1/videos/{videoId}/waveform")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Loudness over time",
      description = "One byte per bucket, base64. Absent until the recording has been measured.")
  public ResponseEntity<?> waveform(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
    // Permission is checked before any lookup, so a refused caller gets 403 without the waveform
    // service being called.
    if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
    return waveformService.findOrMeasure(videoId)
        .<ResponseEntity<?>>map(waveform -> {
          // LinkedHashMap keeps insertion order, so the JSON fields come out as peakCount,
          // durationMs, peaks.
          Map<String, Object> body = new LinkedHashMap<>();
          body.put("peakCount", waveform.getPeakCount());
          body.put("durationMs", waveform.getDurationMs());
          body.put("peaks", waveform.getPeaksBase64());
          return ResponseEntity.ok(body);
        })
        // No waveform available: answered with a zero peak count rather than an error.
        .orElseGet(() -> ResponseEntity.ok(Map.of("peakCount", 0)));
  }

  @GetMapping("/v1/attachments/{attachmentId}/waveform")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Loudness over time, as many bars as asked for",
      description = "peaks: whole numbers 0..255, exactly `buckets` of them. "
          + "204 when the recording was never measured, is silent, or has no file left "
          + "— not an error.")
  public ResponseEntity<?> attachmentWaveform(
      @PathVariable UUID attachmentId,
      @RequestParam(name = "buckets", required = false) Integer buckets,
      @CurrentUser UserPrincipal currentUser) {
    // The stored resolution serves both as the upper bound for buckets and as the bucket count
    // when the parameter is omitted.
    int ceiling = VideoWaveformService.storedResolution();
    // A null buckets skips validation. With a ceiling of, say, 200, a request for 0 or 201 gets a
    // 400 reading "buckets must be between 1 and 200".
    if (buckets != null && (buckets < MIN_BUCKETS || buckets > ceiling)) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false,
              "buckets must be between " + MIN_BUCKETS + " and " + ceiling,
              "ERR_BAD_REQUEST"));
    }

    // The attachment is looked up before the permission check because both the fallback check and
    // the content type passed to the measurement depend on it. When it is absent, only the
    // video-asset check can allow the caller.
    Optional<Attachment> attachment = attachmentService.findAttachmentById(attachmentId);
    // Allowed when the caller may view the video asset or the attachment's content.
    boolean allowed = videoStatusService.canViewVideoAsset(attachmentId, currentUser.getId())
        || attachment.map(a -> attachmentService.canViewAttachmentContent(a, currentUser.getId())).orElse(false);
    if (!allowed) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    // The content type is null when no attachment record was found.
    Optional<VideoWaveform> measured = waveformService.findOrMeasureForAttachment(
        attachmentId, attachment.map(Attachment::getContentType).orElse(null));

    // An absent waveform becomes an empty array, so it and a fold that yields no values both reach
    // the 204 below.
    int[] peaks = measured
        .map(w -> VideoWaveformService.fold(w, buckets != null ? buckets : ceiling))
        .orElse(new int[0]);
    if (peaks.length == 0) {
      return ResponseEntity.noContent().build();
    }

    // Boxed into a List so the body serializes as a plain JSON array of numbers.
    List<Integer> out = new ArrayList<>(peaks.length);
    for (int peak : peaks) {
      out.add(peak);
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("peaks", out);
    // The duration comes from the same waveform the peaks were folded from.
    body.put("durationMs", measured.map(VideoWaveform::getDurationMs).orElse(0L));
    return ResponseEntity.ok(body);
  }

}
