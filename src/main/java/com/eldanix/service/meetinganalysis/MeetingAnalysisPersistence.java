/*
 * Stores the merged findings of one analysis run for a video, matching each against rows already
 * stored for that video by a fingerprint. The fingerprint is built from the pipeline version,
 * kind, domain, text, owner, due text and first verified start time. For each merged group the
 * representative is anchored to the transcript segments, a row is created or updated, and its
 * evidence rows are written anew. Rows with a human review status are counted and skipped.
 * supersede later marks rows outside the current run as superseded, leaving human-reviewed rows as
 * they are.
 */
package com.eldanix.service.meetinganalysis;

import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.service.meetinganalysis.consolidation.MeetingFindingConsolidationService;
import com.eldanix.service.meetinganalysis.consolidation.MeetingFindingFingerprint;
import com.eldanix.service.meetinganalysis.domain.MeetingActionStrength;
import com.eldanix.service.meetinganalysis.domain.MeetingAssertionStatus;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingDomain;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingImportance;
import com.eldanix.service.meetinganalysis.evidence.MeetingEvidenceAnchorService;
import com.eldanix.service.meetinganalysis.evidence.VerifiedEvidenceSpan;
import com.eldanix.service.meetinganalysis.extraction.ExtractedMeetingFinding;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisSegment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Запись итоговых пунктов V2 по отпечаткам, не трогая то, что отметил человек.
 */
@Service
public class MeetingAnalysisPersistence {

    private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisPersistence.class);

    /** Метка версии конвейера, входит в отпечаток пункта. */
    public static final String PIPELINE_VERSION = "meeting-analysis-v2";

    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingEvidenceRepository evidenceRepository;
    /**
     * Supplies, for each finding, the evidence spans and the overall verification status that the
     * stored row and its evidence rows take.
     */
    private final MeetingEvidenceAnchorService anchorService;

    public MeetingAnalysisPersistence(MeetingFindingRepository findingRepository,
                                      MeetingFindingEvidenceRepository evidenceRepository,
                                      MeetingEvidenceAnchorService anchorService) {
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.anchorService = anchorService;
    }

    /** Итог записи: сколько пунктов записано, подтверждено, не подтверждено и оставлено без изменений. */
    public record SaveOutcome(int written, int verified, int unverified, int leftAlone) {

    }

    /**
     * Записать итоговые пункты запуска.
     * Пункты, которые человек уже подтвердил, исправил или отклонил, не трогаем.
     */
    @Transactional
    public SaveOutcome save(UUID videoId, UUID recordingId, UUID analysisRunId, UUID transcriptRevisionId,
                            List<MeetingFindingConsolidationService.MergedFinding> merged,
                            List<MeetingAnalysisSegment> segments) {
        // Rows without a fingerprint are never matched, so save never updates them. If two rows
        // share a fingerprint, the one the repository returns later takes the map slot.
        Map<String, MeetingFinding> existingByFingerprint = new HashMap<>();
        for (MeetingFinding existing : findingRepository.findByVideoId(videoId)) {
            if (existing.getFingerprint() != null) {
                existingByFingerprint.put(existing.getFingerprint(), existing);
            }
        }

        // For each merged group exactly one of written or leftAlone grows, and each written row
        // adds to exactly one of verified or unverified.
        int written = 0;
        int verified = 0;
        int unverified = 0;
        int leftAlone = 0;
        // Only written rows take a number, so skipped groups leave no gap: groups A (written), B
        // (left alone) and C (written) get 0 and 1.
        int sequence = 0;

        for (MeetingFindingConsolidationService.MergedFinding group : merged) {
            ExtractedMeetingFinding source = group.representative();
            MeetingEvidenceAnchorService.AnchoredFinding anchored =
                    anchorService.anchor(source.text(), group.allEvidence(), segments);

            // This is null when no span is verified. Because it enters the fingerprint, the same
            // text anchored at another time gives a new fingerprint and so a new row.
            Long firstStartMs = anchored.evidence().stream()
                    .filter(VerifiedEvidenceSpan::isVerified)
                    .map(VerifiedEvidenceSpan::startMs)
                    .findFirst()
                    .orElse(null);
            // The kind is resolved once and reused for the fingerprint, the subtype and the
            // actionable flag.
            MeetingFindingKind kind = MeetingFindingKind.fromStored(source.kind());
            String fingerprint = MeetingFindingFingerprint.of(PIPELINE_VERSION, kind.name(),
                    MeetingFindingDomain.fromStored(source.domain()).name(),
                    source.text(), source.trimmedOwner(), source.trimmedDueText(), firstStartMs);

            MeetingFinding existing = existingByFingerprint.get(fingerprint);
            // A human-reviewed match keeps all its fields and evidence, and it takes no sequence
            // number.
            if (existing != null && isUserOwned(existing)) {
                leftAlone++;
                continue;
            }

            // Only new rows get an id, a creation time, UNREVIEWED status and MODEL origin, so an
            // updated row keeps its earlier review status and origin.
            MeetingFinding row = existing == null ? new MeetingFinding() : existing;
            if (existing == null) {
                row.setId(UUID.randomUUID());
                row.setCreatedAt(new Date());
                row.setReviewStatus("UNREVIEWED");
                row.setOrigin("MODEL");
            }
            // Every other field is overwritten from this run, including the run id, so supersede
            // treats an updated row as part of the current run.
            row.setVideoId(videoId);
            row.setRecordingId(recordingId);
            row.setAnalysisRunId(analysisRunId);
            row.setTranscriptRevisionId(transcriptRevisionId);
            row.setKind(kind.name());
            row.setSubtype(subtypeOf(kind, source));
            // The stored text is capped at 2000 characters, but the fingerprint above was built
            // from the full text.
            row.setText(trim(source.text(), 2000));
            row.setSpeakerKey(source.speakerKey());
            row.setConfidence(source.confidence());
            row.setFingerprint(fingerprint);
            row.setUpdatedAt(new Date());

            row.setDomain(MeetingFindingDomain.fromStored(source.domain()).name());
            row.setAssertionStatus(MeetingAssertionStatus.fromStored(source.assertionStatus()).name());
            row.setVerificationStatus(anchored.verificationStatus().name());
            row.setImportance(MeetingImportance.fromStored(source.importance()).name());
            row.setSourceStage("EXTRACTION");
            row.setSequenceNo(sequence++);
            // Признак «к действию» определяется видом пункта, а не моделью.
            row.setActionable(kind.canBecomeAction());

            // Bounds run from the first span's start to the last span's end in list order, whether
            // or not those spans are verified. With no spans, an updated row keeps its earlier
            // bounds.
            if (!anchored.evidence().isEmpty()) {
                VerifiedEvidenceSpan first = anchored.evidence().get(0);
                row.setStartMs(first.startMs());
                row.setEndMs(anchored.evidence().get(anchored.evidence().size() - 1).endMs());
            }

            // The id of the saved instance is the one its evidence rows point to.
            MeetingFinding saved = findingRepository.save(row);
            written++;
            if (anchored.verificationStatus().isVerified()) {
                verified++;
            } else {
                unverified++;
            }
            // Evidence is written again with order starting from 0 on each save, so an updated
            // row first drops its earlier evidence.
            if (existing != null) {
                evidenceRepository.deleteAll(
                        evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(List.of(saved.getId())));
            }
            saveEvidence(saved.getId(), anchored.evidence());
        }

        log.info("Meeting analysis V2 saved findings. videoId={} written={} verified={} unverified={} leftAlone={}",
                videoId, written, verified, unverified, leftAlone);
        return new SaveOutcome(written, verified, unverified, leftAlone);
    }

    /**
     * For ACTION the subtype holds the action strength; for every other kind it holds the
     * extracted subtype text.
     */
    private static String subtypeOf(MeetingFindingKind kind, ExtractedMeetingFinding source) {
        if (kind == MeetingFindingKind.ACTION) {
            return MeetingActionStrength.fromStored(source.actionStrength()).name();
        }
        return source.trimmedSubtype();
    }

    /**
     * Spans are numbered from 0 in list order. The segment link reuses the start segment id, and
     * quotes are capped at 2000 characters.
     */
    private void saveEvidence(UUID findingId, List<VerifiedEvidenceSpan> spans) {
        int order = 0;
        for (VerifiedEvidenceSpan span : spans) {
            MeetingFindingEvidence row = new MeetingFindingEvidence();
            row.setId(UUID.randomUUID());
            row.setFindingId(findingId);
            row.setEvidenceOrder(order++);
            row.setTranscriptSegmentId(span.startSegmentId());
            row.setStartSegmentId(span.startSegmentId());
            row.setEndSegmentId(span.endSegmentId());
            row.setStartOrdinal(span.startOrdinal());
            row.setEndOrdinal(span.endOrdinal());
            row.setStartMs(span.startMs());
            row.setEndMs(span.endMs());
            row.setQuote(trim(span.quote(), 2000));
            row.setVerificationStatus(span.verificationStatus().name());
            row.setSimilarity(span.similarity());
            row.setRejectionReason(span.rejectionReason());
            row.setCreatedAt(new Date());
            evidenceRepository.save(row);
        }
    }

    /**
     * Only these three statuses count as human-owned. Any other status, UNREVIEWED included, can
     * be overwritten by save or superseded.
     */
    private static boolean isUserOwned(MeetingFinding finding) {
        String status = finding.getReviewStatus();
        return "CONFIRMED".equals(status) || "EDITED".equals(status) || "REJECTED".equals(status);
    }

    /**
     * The cut counts UTF-16 chars, and null passes through as null.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Уступить место актуальному прогону: всё, что не от него и не отмечено
     * человеком, помечается как вытесненное, а не стирается.
     */
    public List<MeetingFinding> supersede(UUID videoId, UUID currentRunId) {
        List<MeetingFinding> superseded = new ArrayList<>();
        for (MeetingFinding finding : findingRepository.findByVideoId(videoId)) {
            // currentRunId must not be null, since equals is called on it. Rows of the current
            // run, including those updated by save, are skipped.
            if (currentRunId.equals(finding.getAnalysisRunId()) || isUserOwned(finding)) {
                continue;
            }
            finding.setReviewStatus("SUPERSEDED");
            finding.setSupersededAt(new Date());
            finding.setUpdatedAt(new Date());
            // The list holds the saved instances, in the order the repository returned the rows.
            superseded.add(findingRepository.save(finding));
        }
        return superseded;
    }
}
