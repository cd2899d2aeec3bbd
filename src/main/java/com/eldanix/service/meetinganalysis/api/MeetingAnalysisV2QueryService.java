/*
 * Assembles the read-only V2 view of one video's meeting analysis. forVideo loads the video's
 * findings and drops rejected and superseded ones. It orders the rest, attaches each finding's
 * evidence, and keeps only active relations whose two ends both survived the filter. It then adds
 * a health block from the most recent analysis run that has a pipeline version, plus the newest
 * current brief, whose highlighted ids are parsed from stored JSON. All data comes from the five
 * injected repositories, and the class holds no other state.
 */
package com.eldanix.service.meetinganalysis.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.repository.MeetingAnalysisBriefRepository;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRelationRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingImportance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MeetingAnalysisV2QueryService {

    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingEvidenceRepository evidenceRepository;
    private final MeetingAnalysisRunRepository runRepository;
    private final MeetingAnalysisBriefRepository briefRepository;
    private final MeetingFindingRelationRepository relationRepository;

    public MeetingAnalysisV2QueryService(MeetingFindingRepository findingRepository,
                                         MeetingFindingEvidenceRepository evidenceRepository,
                                         MeetingAnalysisRunRepository runRepository,
                                         MeetingAnalysisBriefRepository briefRepository,
                                         MeetingFindingRelationRepository relationRepository) {
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.runRepository = runRepository;
        this.briefRepository = briefRepository;
        this.relationRepository = relationRepository;
    }

    public MeetingAnalysisV2Response forVideo(UUID videoId) {
        // The filter and sort below order findings by importance rank ascending, then by
        // sequenceNo. A missing sequenceNo counts as Integer.MAX_VALUE, so two findings of equal
        // rank with sequence 3 and null come out as 3, then null.
        List<MeetingFinding> all = findingRepository.findByVideoId(videoId);

        // Отклонённые и вытесненные находки не показываются.
        List<MeetingFinding> visible = all.stream()
                .filter(f -> !"REJECTED".equals(f.getReviewStatus()))
                .filter(f -> !"SUPERSEDED".equals(f.getReviewStatus()))
                .sorted(Comparator
                        .comparingInt((MeetingFinding f) -> MeetingImportance.fromStored(f.getImportance()).rank())
                        .thenComparing(f -> f.getSequenceNo() == null ? Integer.MAX_VALUE : f.getSequenceNo()))
                .toList();

        // One batched query fetches the evidence of all visible findings, and it is skipped when
        // nothing is visible. groupingBy keeps the repository's evidenceOrder sequence inside each
        // finding's list.
        Map<UUID, List<MeetingFindingEvidence>> evidenceByFinding = visible.isEmpty()
                ? Map.of()
                : evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(
                                visible.stream().map(MeetingFinding::getId).toList()).stream()
                        .collect(Collectors.groupingBy(MeetingFindingEvidence::getFindingId));

        List<MeetingAnalysisV2Response.Finding> findings = new ArrayList<>();
        for (MeetingFinding finding : visible) {
            // Findings with no evidence get an empty list. The start segment falls back to
            // transcriptSegmentId when startSegmentId is null, so evidence tied to one segment
            // still reports a start.
            List<MeetingAnalysisV2Response.Evidence> evidence = evidenceByFinding
                    .getOrDefault(finding.getId(), List.of()).stream()
                    .map(e -> new MeetingAnalysisV2Response.Evidence(
                            e.getStartSegmentId() == null ? e.getTranscriptSegmentId() : e.getStartSegmentId(),
                            e.getEndSegmentId(),
                            e.getStartOrdinal(), e.getEndOrdinal(),
                            e.getStartMs(), e.getEndMs(),
                            e.getQuote(), e.getVerificationStatus(), e.getSimilarity(), e.getRejectionReason()))
                    .toList();
            // The kind is mapped through MeetingFindingKind.fromStored and emitted as the
            // constant's name. Importance is returned as stored, although it was mapped to a rank
            // for sorting.
            findings.add(new MeetingAnalysisV2Response.Finding(
                    finding.getId(), MeetingFindingKind.fromStored(finding.getKind()).name(),
                    finding.getDomain(), finding.getAssertionStatus(), finding.getVerificationStatus(),
                    finding.getImportance(), finding.getText(), finding.getSubtype(),
                    finding.getSpeakerKey(), finding.getConfidence(), finding.getActionable(),
                    finding.getReviewStatus(), finding.getStartMs(), finding.getEndMs(), evidence));
        }

        // Связи — только между видимыми находками.
        Set<UUID> visibleIds = findings.stream()
                .map(MeetingAnalysisV2Response.Finding::id).collect(Collectors.toSet());
        // The status is fixed to ACTIVE and creation order is kept. Endpoints are checked against
        // the built findings' ids, so a still-active relation to a rejected or superseded finding
        // is dropped.
        List<MeetingAnalysisV2Response.Relation> relations = relationRepository
                .findByVideoIdAndStatusOrderByCreatedAtAsc(videoId, "ACTIVE").stream()
                .filter(r -> visibleIds.contains(r.getSourceFindingId())
                        && visibleIds.contains(r.getTargetFindingId()))
                .map(r -> new MeetingAnalysisV2Response.Relation(r.getId(), r.getSourceFindingId(),
                        r.getTargetFindingId(), r.getRelation(), r.getConfidence(), r.getVerificationStatus()))
                .toList();

        return new MeetingAnalysisV2Response(health(videoId, findings), brief(videoId), findings, relations);
    }

    /**
     * Takes the newest brief with status CURRENT by createdAt; with none, the response's brief is
     * null.
     */
    private MeetingAnalysisV2Response.Brief brief(UUID videoId) {
        return briefRepository.findFirstByVideoIdAndStatusOrderByCreatedAtDesc(
                        videoId, "CURRENT")
                .map(b -> new MeetingAnalysisV2Response.Brief(
                        b.getId(), b.getStatus(), b.getExecutiveSummary(), b.getSectionsJson(),
                        parseIds(b.getHighlightedFindingIdsJson())))
                .orElse(null);
    }

    /**
     * Null, blank or unparsable JSON all yield an empty list, so a bad stored value does not fail
     * the whole query.
     */
    private static List<String> parseIds(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            return new ObjectMapper()
                    .readValue(json, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Counts come from the run's stored fields with null read as zero. The findings list is used
     * only when no run is found.
     */
    private MeetingAnalysisV2Response.Health health(UUID videoId,
                                                    List<MeetingAnalysisV2Response.Finding> findings) {
        // Scans all runs, keeps this video's runs that carry a pipeline version, and takes the one
        // with the latest startedAt.
        MeetingAnalysisRun latest = runRepository.findAll().stream()
                .filter(r -> videoId.equals(r.getVideoId()))
                .filter(r -> r.getPipelineVersion() != null)
                .max(Comparator.comparing(MeetingAnalysisRun::getStartedAt))
                .orElse(null);

        // With no qualifying run, status is FAILED and the run counters are zero. findingCount is
        // the number of visible findings, and one warning says V2 analysis was never run.
        if (latest == null) {
            return new MeetingAnalysisV2Response.Health(
                    null, "FAILED", null, 0, 0, 0.0, 0, 0, findings.size(), 0, 0,
                    List.of(), List.of("анализ V2 на этой встрече не запускался"));
        }

        int segments = orZero(latest.getTranscriptSegmentCount());
        int covered = orZero(latest.getCoveredSegmentCount());
        // coverageShare is covered divided by segments, so 120 of 150 gives 0.8, and zero segments
        // gives 0.0 instead of dividing by zero. Warnings are the stored text split on newlines.
        return new MeetingAnalysisV2Response.Health(
                latest.getId(), latest.getStatus(), latest.getPipelineVersion(),
                segments, covered,
                segments == 0 ? 0.0 : (double) covered / segments,
                orZero(latest.getExtractionWindowCount()),
                orZero(latest.getCompletedWindowCount()),
                orZero(latest.getFindingCount()),
                orZero(latest.getVerifiedFindingCount()),
                orZero(latest.getUnverifiedFindingCount()),
                missingRanges(latest),
                latest.getWarningJson() == null ? List.of() : List.of(latest.getWarningJson().split("\n")));
    }

    /** Число непрочитанных сегментов, если покрытие неполное. */
    private static List<String> missingRanges(MeetingAnalysisRun run) {
        // With 150 segments and 120 covered, this yields one entry reporting 30 of 150 unread.
        // Zero segments or full coverage yields an empty list.
        int segments = orZero(run.getTranscriptSegmentCount());
        int covered = orZero(run.getCoveredSegmentCount());
        if (segments != 0 && covered < segments) {
            return List.of("не прочитано сегментов: " + (segments - covered) + " из " + segments);
        }
        return List.of();
    }

    private static int orZero(Integer v) {
        return v == null ? 0 : v;
    }
}
