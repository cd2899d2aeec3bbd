/*
 * Turns a stored WebVTT subtitle track into a ready canonical transcript revision for an
 * attachment, but only when the video.transcript.canonical.enabled property is true. adopt exits
 * early when the attachment already has an active revision. Otherwise it takes the
 * earliest-created enabled vtt track with at least MIN_MEANINGFUL_CHARS characters, and skips it
 * if alreadyEvaluated finds a subtitles revision at least as new as the track.
 * orderedForCanonicalUse cleans and sorts the chosen payload before it is handed to
 * CanonicalTranscriptService, and every failure becomes an empty result.
 */
package com.eldanix.service;

import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.video.WebVttUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Promotes an uploaded video's existing subtitle track to its transcript only when that track has usable weight.
 */
@Service
@Slf4j
public class UploadedVideoTranscriptAdopter {

    /**
     * Compared against the raw payload length, so the WEBVTT header and the timing lines count
     * toward the 200.
     */
    private static final int MIN_MEANINGFUL_CHARS = 200;

    @Value("${video.transcript.canonical.enabled:false}")
    private boolean canonicalEnabled = false;

    private final VideoSubtitleTrackRepository subtitleRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final CanonicalTranscriptService canonicalTranscriptService;

    public UploadedVideoTranscriptAdopter(
            VideoSubtitleTrackRepository subtitleRepository,
            TranscriptRevisionRepository revisionRepository,
            CanonicalTranscriptService canonicalTranscriptService
    ) {
        this.subtitleRepository = subtitleRepository;
        this.revisionRepository = revisionRepository;
        this.canonicalTranscriptService = canonicalTranscriptService;
    }

    /**
     * True when the latest revision came from subtitles and is not older than the track's last change.
     */
    private boolean alreadyEvaluated(UUID sourceAttachmentId, VideoSubtitleTrack track) {
        // If both timestamps are null, any latest subtitles revision counts as covering the track.
        Date changed = track.getUpdatedAt() != null
                ? track.getUpdatedAt()
                : track.getCreatedAt();
        // Only the newest revision is inspected, so a newer revision from another provider makes
        // the track eligible again. Equal timestamps count as evaluated because only isBefore
        // rejects a revision.
        return revisionRepository.findFirstBySourceAttachmentIdOrderByRevisionDesc(sourceAttachmentId)
                .filter(revision -> "subtitles".equals(revision.getProvider()))
                .filter(revision -> changed == null
                        || (revision.getCreatedAt() != null
                        && !revision.getCreatedAt().isBefore(changed.toInstant())))
                .isPresent();
    }

    /**
     * Adds a ready revision only when the payload is long enough, the attachment has no active
     * transcript and the current track was not already evaluated.
     */
    public Optional<UUID> adopt(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null || !canonicalEnabled) {
            return Optional.empty();
        }
        if (revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(
                sourceAttachmentId).isPresent()) {
            return Optional.empty();
        }

        // The cues are sorted in a copy; the stored payload is left untouched.
        Optional<VideoSubtitleTrack> track = subtitleRepository
                .findBySourceAttachmentIdOrderByCreatedAtAsc(sourceAttachmentId)
                .stream()
                .filter(candidate -> candidate != null && !candidate.isDisabled())
                .filter(candidate -> "vtt".equalsIgnoreCase(String.valueOf(candidate.getFormat())))
                .filter(candidate -> candidate.getPayload() != null)
                .filter(candidate -> candidate.getPayload().length() >= MIN_MEANINGFUL_CHARS)
                .findFirst();
        if (track.isEmpty() || alreadyEvaluated(sourceAttachmentId, track.get())) {
            return Optional.empty();
        }

        try {
            String vtt = orderedForCanonicalUse(track.get().getPayload());
            CanonicalTranscriptService.CanonicalTranscript transcript =
                    canonicalTranscriptService.createReadyRevisionFromVtt(
                            sourceAttachmentId,
                            null,
                            vtt,
                            "subtitles",
                            null,
                            CanonicalTranscriptService.TranscriptLanguage.requested(track.get().getLang()));
            log.info("Adopted subtitles as the transcript of an upload. attachmentId={} revisionId={} chars={}",
                    sourceAttachmentId, transcript.revisionId(), track.get().getPayload().length());
            // A null revision id from the service yields an empty result rather than an exception.
            return Optional.ofNullable(transcript.revisionId());
        } catch (Exception e) {
            log.warn("Could not adopt subtitles as a transcript. attachmentId={} errorType={} error={}",
                    sourceAttachmentId, e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Drops null or blank cues, negative starts and cues whose end is not after their start, then
     * orders the rest by start time. For example, cues at 12.0 to 14.0, 3.5 to 5.0 and 6.0 to 6.0
     * come out as 3.5 to 5.0 then 12.0 to 14.0. List.sort is stable, so cues with equal starts
     * keep their parse order.
     */
    static String orderedForCanonicalUse(String vtt) {
        List<WebVttUtils.Cue> cues = new ArrayList<>(WebVttUtils.parseCues(vtt));
        cues.removeIf(cue -> cue == null || cue.text() == null || cue.text().isBlank()
                || cue.startSec() < 0 || cue.endSec() <= cue.startSec());
        cues.sort(Comparator.comparingDouble(WebVttUtils.Cue::startSec));
        return WebVttUtils.fromCues(cues);
    }
}
