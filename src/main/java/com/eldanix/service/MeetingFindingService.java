/*
 * Records one model analysis of a meeting and serves the resulting findings back for display and
 * human review. recordAnalysis saves a run row, marks every still-unreviewed finding of the same
 * video as superseded, then saves each usable draft as a finding with its evidence rows. Evidence
 * is pinned to a segment of the newest active transcript revision when its start time lands close
 * enough to a segment start. visibleFindings and evidenceFor read the stored rows back, and review
 * moves a single finding to confirmed, rejected or edited. All writes in one call share one
 * timestamp.
 */
package com.eldanix.service;

import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes model output about a meeting.
 *
 * A rerun writes a new {@link MeetingAnalysisRun}; it never deletes earlier
 * output. A fresh analysis supersedes the still-unreviewed findings of the
 * runs before it, and {@link #visibleFindings(UUID)} hides superseded and
 * rejected findings.
 *
 * An analysis that produced nothing is recorded as EMPTY rather than left
 * unwritten, so a silent extractor and one that never ran are
 * distinguishable.
 */
@Service
public class MeetingFindingService {

    private static final Logger log = LoggerFactory.getLogger(MeetingFindingService.class);

    /** How far evidence may sit from a segment start and still resolve to it. */
    private static final long SEGMENT_MATCH_TOLERANCE_MS = 250;

    private final MeetingAnalysisRunRepository runRepository;
    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingEvidenceRepository evidenceRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;

    public MeetingFindingService(MeetingAnalysisRunRepository runRepository,
                                 MeetingFindingRepository findingRepository,
                                 MeetingFindingEvidenceRepository evidenceRepository,
                                 TranscriptRevisionRepository revisionRepository,
                                 TranscriptSegmentRepository segmentRepository) {
        this.runRepository = runRepository;
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
    }

    /** One finding as the model described it, before it has an id. */
    public record FindingDraft(
            String kind,
            String subtype,
            String text,
            String speakerKey,
            Long startMs,
            Long endMs,
            Double confidence,
            List<EvidenceDraft> evidence
    ) {}

    public record EvidenceDraft(String quote, Long startMs, Long endMs) {}

    /** Everything a run needs to record that is not the findings themselves. */
    public record AnalysisContext(
            UUID videoId,
            UUID recordingId,
            UUID sourceAttachmentId,
            String provider,
            String modelName,
            String promptVersion
    ) {}

    /**
     * Record one analysis: a run, its findings, and their evidence, and
     * retire the unreviewed output of every earlier run.
     */
    @Transactional
    public Optional<MeetingAnalysisRun> recordAnalysis(AnalysisContext context,
                                                       List<FindingDraft> drafts) {
        // A missing context or video id writes nothing at all, not even an EMPTY run, so the
        // caller gets an empty Optional.
        if (context == null || context.videoId() == null) return Optional.empty();

        // Null drafts and drafts with null or blank text are dropped here; if all are dropped the
        // run is still saved, with status EMPTY.
        List<FindingDraft> usable = drafts == null ? List.of()
                : drafts.stream()
                .filter(draft -> draft != null && draft.text() != null && !draft.text().isBlank())
                .toList();

        Date now = new Date();
        // The highest-numbered active revision of the attachment is used; with no attachment or no
        // active revision this is null, so no segments are loaded and every evidence row keeps a
        // null segment pointer.
        UUID revisionId = context.sourceAttachmentId() == null ? null
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(
                        context.sourceAttachmentId()).map(TranscriptRevision::getId).orElse(null);

        MeetingAnalysisRun run = new MeetingAnalysisRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(context.videoId());
        run.setRecordingId(context.recordingId());
        run.setSourceAttachmentId(context.sourceAttachmentId());
        run.setTranscriptRevisionId(revisionId);
        run.setProvider(context.provider());
        run.setModelName(context.modelName());
        run.setPromptVersion(context.promptVersion());
        run.setStatus(usable.isEmpty() ? "EMPTY" : "COMPLETED");
        run.setStartedAt(now);
        run.setCompletedAt(now);
        run.setCreatedAt(now);
        // The run is saved before superseding, and superseding runs before any new finding is
        // saved; reversed, the query for UNREVIEWED findings would also catch this run's own
        // findings and retire them at once.
        runRepository.save(run);

        // A fresh analysis replaces whatever a person had not yet looked at.
        // Findings a person confirmed or edited stay.
        supersedeUnreviewed(context.videoId(), now);

        // Segments are loaded once per analysis and shared by every draft's evidence matching.
        List<TranscriptSegment> segments = revisionId == null ? List.of()
                : segmentRepository.findByRevisionIdOrderByOrdinalAsc(revisionId);

        for (FindingDraft draft : usable) {
            MeetingFinding finding = new MeetingFinding();
            finding.setId(UUID.randomUUID());
            finding.setVideoId(context.videoId());
            finding.setRecordingId(context.recordingId());
            finding.setAnalysisRunId(run.getId());
            finding.setTranscriptRevisionId(revisionId);
            finding.setKind(draft.kind());
            finding.setSubtype(draft.subtype());
            // Text is whitespace-trimmed, then cut to 2000 characters.
            finding.setText(trim(draft.text(), 2000));
            finding.setSpeakerKey(draft.speakerKey());
            finding.setStartMs(draft.startMs());
            finding.setEndMs(draft.endMs());
            finding.setConfidence(draft.confidence());
            finding.setReviewStatus("UNREVIEWED");
            finding.setOrigin("MODEL");
            // The fingerprint is taken from the untrimmed draft text, but its own normalisation
            // makes length-only differences beyond the cut the only divergence from the stored
            // text.
            finding.setFingerprint(fingerprint(draft.kind(), draft.text()));
            finding.setCreatedAt(now);
            finding.setUpdatedAt(now);
            findingRepository.save(finding);

            saveEvidence(finding, draft.evidence(), segments, now);
        }

        log.info("Recorded meeting analysis. videoId={} runId={} findings={} revisionId={}",
                context.videoId(), run.getId(), usable.size(), revisionId);
        return Optional.of(run);
    }

    /**
     * Every UNREVIEWED finding of the video is retired, whatever run produced it; CONFIRMED,
     * EDITED and REJECTED findings are left untouched. An EMPTY run still retires them.
     */
    private void supersedeUnreviewed(UUID videoId, Date now) {
        List<MeetingFinding> stale = findingRepository.findByVideoIdAndReviewStatus(
                videoId, "UNREVIEWED");
        for (MeetingFinding finding : stale) {
            finding.setReviewStatus("SUPERSEDED");
            finding.setSupersededAt(now);
            finding.setUpdatedAt(now);
            findingRepository.save(finding);
        }
    }

    private void saveEvidence(MeetingFinding finding, List<EvidenceDraft> evidence,
                              List<TranscriptSegment> segments, Date now) {
        if (evidence == null || evidence.isEmpty()) return;
        // The order counter only advances for non-null drafts, so stored evidence orders stay
        // contiguous from zero even when nulls are skipped.
        int order = 0;
        for (EvidenceDraft draft : evidence) {
            if (draft == null) continue;
            MeetingFindingEvidence row = new MeetingFindingEvidence();
            row.setId(UUID.randomUUID());
            row.setFindingId(finding.getId());
            row.setEvidenceOrder(order++);
            row.setStartMs(draft.startMs());
            row.setEndMs(draft.endMs());
            row.setQuote(trim(draft.quote(), 2000));
            // No matching segment leaves the pointer null; the evidence row itself is still saved.
            row.setTranscriptSegmentId(matchSegment(draft, segments)
                    .map(TranscriptSegment::getId).orElse(null));
            row.setCreatedAt(now);
            evidenceRepository.save(row);
        }
    }

    /**
     * Tie a quote to the segment whose start is nearest, within the
     * tolerance; without a match the evidence is still recorded, just
     * without a pointer.
     */
    private Optional<TranscriptSegment> matchSegment(EvidenceDraft draft,
                                                     List<TranscriptSegment> segments) {
        if (draft == null || draft.startMs() == null || segments.isEmpty()) return Optional.empty();
        long pointMs = draft.startMs();
        // Finds the segment with the nearest start, then keeps it only within the tolerance. For
        // segments starting at 1000 and 1400 ms, evidence at 1300 ms is 300 and 100 ms away and
        // resolves to the 1400 segment; evidence at 2000 ms is 600 ms from its nearest start and
        // resolves to nothing.
        return segments.stream()
                .min(Comparator.comparingLong(segment -> Math.abs(segment.getStartMs() - pointMs)))
                .filter(segment -> Math.abs(segment.getStartMs() - pointMs) <= SEGMENT_MATCH_TOLERANCE_MS);
    }

    static String fingerprint(String kind, String text) {
        // Kind is trimmed and upper-cased, text is trimmed, lower-cased and has whitespace runs
        // collapsed to one space, joined by "|". So kind "decision" with text " Ship  it\n" and
        // kind "DECISION" with text "ship it" hash alike, and null kind or text count as empty.
        String normalized = (kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT))
                + "|" + (text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, which is 64 hex characters, so the substring keeps the
            // whole digest.
            return HexFormat.of().formatHex(hash).substring(0, 64);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    /** Superseded and rejected findings are never shown. */
    public List<MeetingFinding> visibleFindings(UUID videoId) {
        if (videoId == null) return List.of();
        List<MeetingFinding> visible = new ArrayList<>();
        for (MeetingFinding finding : findingRepository.findByVideoId(videoId)) {
            String status = finding.getReviewStatus();
            // Every other status, including UNREVIEWED, CONFIRMED and EDITED, is shown.
            if (!"SUPERSEDED".equals(status)
                    && !"REJECTED".equals(status)) {
                visible.add(finding);
            }
        }
        // A null start sorts as 0, putting such findings first; ties fall back to creation time.
        // Findings from one run share a creation time, and the stable list sort then keeps their
        // repository order.
        visible.sort(Comparator.comparing((MeetingFinding finding) ->
                        finding.getStartMs() == null ? 0 : finding.getStartMs())
                .thenComparing(MeetingFinding::getCreatedAt));
        return visible;
    }

    public List<MeetingFindingEvidence> evidenceFor(List<MeetingFinding> findings) {
        if (findings == null || findings.isEmpty()) return List.of();
        // Evidence for all the given findings comes back in one list ordered only by evidence
        // order, so rows of different findings interleave and callers must group them by finding
        // id.
        return evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(
                findings.stream().map(MeetingFinding::getId).toList());
    }

    /** The video a finding belongs to, or empty when the finding is unknown. */
    public java.util.Optional<java.util.UUID> videoIdOf(java.util.UUID findingId) {
        if (findingId == null) return java.util.Optional.empty();
        return findingRepository.findById(findingId).map(MeetingFinding::getVideoId);
    }

    public enum ReviewAction { CONFIRM, EDIT, REJECT }

    /**
     * Apply a person's decision. Editing keeps the original text.
     */
    @Transactional
    public Optional<MeetingFinding> review(UUID findingId, ReviewAction action, String editedText) {
        // Null arguments or an unknown id return empty and change nothing.
        if (findingId == null || action == null) return Optional.empty();
        return findingRepository.findById(findingId).map(finding -> {
            switch (action) {
                // A confirmed finding is no longer UNREVIEWED, so later analyses will not
                // supersede it; a rejected one is hidden by visibleFindings.
                case CONFIRM -> finding.setReviewStatus("CONFIRMED");
                case REJECT -> finding.setReviewStatus("REJECTED");
                case EDIT -> {
                    String text = trim(editedText, 2000);
                    // Thrown inside the transactional method, so the edit is not saved.
                    if (text == null || text.isBlank()) {
                        throw new IllegalArgumentException("Edited text is required");
                    }
                    // Only the first edit records the original, so repeated edits keep the model's
                    // wording rather than the previous edit.
                    if (finding.getOriginalText() == null) {
                        finding.setOriginalText(finding.getText());
                    }
                    finding.setText(text);
                    finding.setReviewStatus("EDITED");
                    finding.setOrigin("USER");
                }
            }
            finding.setUpdatedAt(new Date());
            return findingRepository.save(finding);
        });
    }

    private static String trim(String value, int max) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Whitespace is stripped before the length check; "  abcd  " with max 3 becomes "abc", and
        // null stays null.
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
