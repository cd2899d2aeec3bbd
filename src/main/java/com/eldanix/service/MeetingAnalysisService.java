/*
 * Resolves the request's id to a video asset and works from that asset's source attachment. Cues
 * come from the highest active transcript revision, or else from the default subtitle track, or
 * else from the earliest track. Chapters are the stored ones, or else are derived by the engine
 * from the cues. The engine is then run with the language copy, wrapped by the heavy-analysis gate
 * when that bean exists. Any missing asset, attachment or cues stops the process early with an
 * empty Optional, before the engine is called.
 */
package com.eldanix.service;

import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoChapter;
import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;
import com.eldanix.video.WebVttUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point for meeting analysis. Given a video asset it loads the
 * transcript cues (the active transcript revision, or else a stored subtitle
 * track) and the chapters, and returns one {@link MeetingAnalysis} without
 * composing a page.
 */
@Service
public class MeetingAnalysisService {

    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisService.class);

    private final MeetingAnalysisEngine engine;
    private final VideoAssetRepository videoAssetRepository;
    private final VideoChapterRepository chapterRepository;
    private final VideoSubtitleTrackRepository subtitleTrackRepository;

    /**
     * The revision path needs both revision and segment repositories; if either is missing, only
     * subtitle tracks are read.
     */
    @Autowired(required = false)
    private TranscriptRevisionRepository revisionRepository;
    @Autowired(required = false)
    private TranscriptSegmentRepository segmentRepository;
    /**
     * When absent, analyze calls the engine directly instead of handing the call to the gate.
     */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    @Value("${app.default-user-language:en}")
    private String defaultLanguage;

    public MeetingAnalysisService(MeetingAnalysisEngine engine,
                           VideoAssetRepository videoAssetRepository,
                           VideoChapterRepository chapterRepository,
                           VideoSubtitleTrackRepository subtitleTrackRepository) {
        this.engine = engine;
        this.videoAssetRepository = videoAssetRepository;
        this.chapterRepository = chapterRepository;
        this.subtitleTrackRepository = subtitleTrackRepository;
    }

    /** Request to analyse one video asset; {@code billedTo} is the user the analysis is billed to. */
    public record Request(UUID videoId, UUID billedTo, String language) {}

    /**
     * Result of one analysis pass, together with the chapters it was based on.
     */
    public record Outcome(MeetingAnalysis analysis, List<VideoChapter> chapters) {
    }

    @Transactional(readOnly = true)
    public Optional<Outcome> analyze(Request request) {
        if (request == null || request.videoId() == null) return Optional.empty();
        // The id may be either an asset id or a source attachment id. The asset id is tried first,
        // then the newest match by attachment.
        VideoAsset video = videoAssetRepository.findById(request.videoId())
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(request.videoId()))
                .orElse(null);
        // Cues and chapters are keyed by the source attachment, so an asset without one cannot be
        // analysed.
        if (video == null || video.getSourceAttachmentId() == null) return Optional.empty();
        UUID attachmentId = video.getSourceAttachmentId();
        List<WebVttUtils.Cue> cues = transcriptCues(attachmentId);
        // With no cues the engine is never called, and the caller gets an empty Optional rather
        // than an empty analysis.
        if (cues.isEmpty()) return Optional.empty();
        List<VideoChapter> chapters = chapters(attachmentId, cues);
        // A null or blank requested language falls back to the configured default.
        MeetingCopy copy = MeetingCopy.forLanguage(
                request.language() == null || request.language().isBlank() ? defaultLanguage : request.language());
        MeetingAnalysis analysis;
        if (heavyAnalysisGate == null) {
            analysis = engine.analyze(engineRequest(request, video, attachmentId, cues, chapters, copy));
        } else {
            // The engine call is passed to the gate as a supplier together with the asset id, so
            // the gate decides when and how it runs.
            analysis = heavyAnalysisGate.asExplicitlyRequested(video.getId(),
                    () -> engine.analyze(engineRequest(request, video, attachmentId, cues, chapters, copy)));
        }
        log.info("Analysed a meeting without composing a page. videoId={} cues={} chapters={} findings={} candidates={} aiGenerated={}",
                video.getId(), cues.size(), chapters.size(), analysis.findings().size(),
                analysis.actionCandidates().size(), analysis.aiGenerated());
        return Optional.of(new Outcome(analysis, chapters));
    }

    /**
     * Uses the copy's fallback meeting name as the meeting name and always passes the same two
     * flags, true and false.
     */
    private static MeetingAnalysisEngine.Request engineRequest(Request request, VideoAsset video, UUID attachmentId,
                                                               List<WebVttUtils.Cue> cues, List<VideoChapter> chapters, MeetingCopy copy) {
        return new MeetingAnalysisEngine.Request(
                request.billedTo(), video.getId(), attachmentId,
                copy.fallbackMeetingName(), cues, chapters, true, false, copy);
    }

    private List<VideoChapter> chapters(UUID attachmentId, List<WebVttUtils.Cue> cues) {
        List<VideoChapter> stored = chapterRepository == null
                ? List.of()
                : chapterRepository.findBySourceAttachmentIdOrderByIdxAsc(attachmentId);
        // Stored chapters always win; the engine derives chapters from the transcript only when
        // none are stored.
        if (!stored.isEmpty()) return stored;
        return engine.chaptersFromTranscript(attachmentId, cues);
    }

    private List<WebVttUtils.Cue> transcriptCues(UUID attachmentId) {
        if (revisionRepository != null && segmentRepository != null) {
            // Only active revisions are considered, and among them the highest revision number is
            // used.
            Optional<TranscriptRevision> revision =
                    revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
            if (revision.isPresent()) {
                List<TranscriptSegment> segments =
                        segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId());
                List<WebVttUtils.Cue> cues = new ArrayList<>(segments.size());
                for (TranscriptSegment segment : segments) {
                    // Normalized text is preferred and raw text is the fallback; a segment whose
                    // text is blank in both is skipped.
                    String text = segment.getNormalizedText() != null && !segment.getNormalizedText().isBlank()
                            ? segment.getNormalizedText()
                            : segment.getRawText();
                    if (text == null || text.isBlank()) continue;
                    // Milliseconds become seconds, and an end earlier than the start is clamped to
                    // the start, e.g. start 5000 and end 4000 give a cue from 5.0 to 5.0.
                    cues.add(new WebVttUtils.Cue(
                            segment.getStartMs() / 1000.0,
                            Math.max(segment.getStartMs(), segment.getEndMs()) / 1000.0,
                            text,
                            speakerLabel(segment)
                    ));
                }
                // A revision whose segments are all blank falls through to the subtitle tracks
                // instead of returning no cues.
                if (!cues.isEmpty()) return cues;
            }
        }
        if (subtitleTrackRepository == null) return List.of();
        // The earliest default track is preferred; otherwise the earliest track of any kind is
        // used.
        VideoSubtitleTrack track = subtitleTrackRepository
                .findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(attachmentId)
                .orElseGet(() -> subtitleTrackRepository
                        .findTopBySourceAttachmentIdOrderByCreatedAtAsc(attachmentId)
                        .orElse(null));
        if (track == null || track.getPayload() == null || track.getPayload().isBlank()) return List.of();
        return WebVttUtils.parseCues(track.getPayload());
    }

    /**
     * The speaker name is used when it is non-blank; otherwise the speaker key, which may itself
     * be null.
     */
    private static String speakerLabel(TranscriptSegment segment) {
        if (segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()) {
            return segment.getSpeakerName();
        }
        return segment.getSpeakerKey();
    }
}
