package com.eldanix.network.compute;

import com.eldanix.dto.meeting.MeetingChapterDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingParticipantDto;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.service.MeetingAnalysis;
import com.eldanix.service.MeetingAnalysisService;
import com.eldanix.service.MeetingDecisionChainService;
import com.eldanix.service.MeetingEditorialSection;
import com.eldanix.service.MeetingFindingService;
import com.eldanix.service.MeetingRawMentionService;
import com.eldanix.service.MeetingToneService;
import com.eldanix.service.portrait.MeetingPortraitService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The meeting model one installation hands back to the neighbour that lent it the media: the
 * transcript timeline and, for MEETING_ANALYSIS, the analysis and its review material. This is the
 * JSON the borrowing side reads ({@code NetworkComputeDelegationService},
 * {@code NeighbourAnalysisAdapter}): {@code segments[].startMs/endMs/speakerKey/speakerName/text},
 * {@code findings}, {@code taskCandidates}, {@code tone.spans}, {@code decisionLinks},
 * {@code mentions}, {@code portraits[].imageBase64}, {@code summary}, {@code editorialSections}.
 */
public record NeighbourMeetingModel(
        int contractVersion,
        String modelRevision,
        long durationMs,
        String summary,
        List<MeetingTranscriptSegmentDto> segments,
        List<MeetingParticipantDto> participants,
        List<MeetingChapterDto> chapters,
        List<Finding> findings,
        List<TaskCandidate> taskCandidates,
        List<MeetingEditorialSection> editorialSections,
        MeetingToneService.ToneReading tone,
        List<DecisionLink> decisionLinks,
        List<MeetingRawMentionService.RawMention> mentions,
        List<Portrait> portraits) {

    /** Version of this shape. */
    public static final int CONTRACT_VERSION = 1;

    /** A quote backing a conclusion, with its place in the transcript when known. */
    public record Evidence(String quote, Long startMs, Long endMs) {
    }

    public record Finding(String kind, String subtype, String text, String speakerKey, Long startMs, Long endMs,
                          Double confidence, List<Evidence> evidence) {
    }

    public record TaskCandidate(String text, String commitmentType, String proposedAssignee,
                                String proposedDueDate, List<Evidence> evidence) {
    }

    /** A link between two conclusions, addressed by kind (FINDING / TASK_CANDIDATE) and index. */
    public record DecisionLink(String sourceKind, int sourceIndex, String targetKind, int targetIndex,
                               String relation, String quote, Long startMs, Long endMs) {
    }

    /** A speaker's portrait as base64 JPEG. */
    public record Portrait(String speakerKey, String imageBase64, double atSecond, double score) {
    }

    /** The optional review material of an analysed meeting. */
    public record Extras(MeetingToneService.ToneReading tone,
                         List<MeetingDecisionChainService.Link> links,
                         List<MeetingRawMentionService.RawMention> mentions,
                         List<MeetingPortraitService.SpeakerPortrait> portraits) {
    }

    /** The model rendered from the stored transcript, with the analysis when there is one. */
    public static NeighbourMeetingModel of(MeetingModelResponse model, MeetingAnalysisService.Outcome outcome) {
        MeetingAnalysis analysis = outcome == null ? null : outcome.analysis();
        List<Finding> findings = null;
        List<TaskCandidate> candidates = null;
        if (analysis != null) {
            findings = new ArrayList<>();
            if (analysis.findings() != null) {
                for (MeetingFindingService.FindingDraft f : analysis.findings()) {
                    List<Evidence> evidence = new ArrayList<>();
                    if (f.evidence() != null) {
                        for (MeetingFindingService.EvidenceDraft e : f.evidence()) {
                            evidence.add(new Evidence(e.quote(), e.startMs(), e.endMs()));
                        }
                    }
                    findings.add(new Finding(f.kind(), f.subtype(), f.text(), f.speakerKey(), f.startMs(),
                            f.endMs(), f.confidence(), evidence));
                }
            }
            candidates = new ArrayList<>();
            for (MeetingAnalysis.Commitment c : analysis.commitments()) {
                candidates.add(new TaskCandidate(c.text(), c.commitmentType(), c.proposedAssignee(),
                        c.proposedDueDate(), c.quotes().stream().map(q -> new Evidence(q, null, null)).toList()));
            }
        }
        String summary = analysis != null && analysis.summary() != null ? analysis.summary() : model.summary();
        return new NeighbourMeetingModel(CONTRACT_VERSION, model.modelRevision(), model.durationMs(), summary,
                model.segments() == null ? List.of() : model.segments(),
                model.participants() == null ? List.of() : model.participants(),
                model.chapters() == null ? List.of() : model.chapters(),
                findings, candidates, analysis == null ? null : analysis.editorialSections(),
                null, null, null, null);
    }

    /** This model with the review material attached; a part that could not be built stays null. */
    public NeighbourMeetingModel withExtras(Extras extras) {
        List<DecisionLink> links = extras.links() == null ? null : extras.links().stream()
                .map(l -> new DecisionLink(l.sourceType(), l.sourceIndex(), l.targetType(), l.targetIndex(),
                        l.relation(), l.quote(), l.startMs(), l.endMs()))
                .toList();
        List<Portrait> faces = extras.portraits() == null ? null : extras.portraits().stream()
                .map(p -> new Portrait(p.speakerKey(), Base64.getEncoder().encodeToString(p.jpeg()),
                        p.atSecond(), p.score()))
                .toList();
        return new NeighbourMeetingModel(contractVersion, modelRevision, durationMs, summary, segments,
                participants, chapters, findings, taskCandidates, editorialSections,
                extras.tone(), links, extras.mentions(), faces);
    }
}
