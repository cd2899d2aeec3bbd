/*
 * Builds an advisory executive brief for one analysis run. compose takes the video's findings from
 * that run, drops rejected ones, renders them as prompt text with ids and verification marks, and
 * calls the AI router. It then passes the response to write through the lazy self-reference, so
 * the write runs inside a transaction. write either records a FAILED brief, or marks every
 * existing CURRENT brief of the video as superseded and saves a new CURRENT one. The ids of the
 * rendered findings go to the schema reader along with the model's JSON.
 */
package com.eldanix.service.meetinganalysis.brief;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.MeetingAnalysisBrief;
import com.eldanix.model.MeetingFinding;
import com.eldanix.repository.MeetingAnalysisBriefRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The short executive "conclusion" of the meeting.
 *
 * <p>It composes the brief from the run's non-rejected findings, each marked as verified by the
 * recording or not, and the model may only cite findings by their known ids.
 *
 * <p>It is <b>advisory</b>: a failed or empty brief changes nothing in findings and actions; only
 * the brief records themselves are written.
 */
@Service
public class MeetingBriefService {

    private static final Logger log = LoggerFactory.getLogger(MeetingBriefService.class);

    private final MeetingFindingRepository findingRepository;
    private final MeetingAnalysisBriefRepository briefRepository;
    private final MeetingAiClientRouter router;
    private final MeetingBriefPrompt prompt;
    private final MeetingBriefSchema schema;
    private final ObjectMapper objectMapper;

    /** Self-reference so the write runs in its own transaction (same class, direct call skips it). */
    @Autowired @Lazy
    private MeetingBriefService self;

    public MeetingBriefService(
            MeetingFindingRepository findingRepository,
            MeetingAnalysisBriefRepository briefRepository,
            MeetingAiClientRouter router,
            MeetingBriefPrompt prompt,
            MeetingBriefSchema schema,
            ObjectMapper objectMapper
    ) {
        this.findingRepository = findingRepository;
        this.briefRepository = briefRepository;
        this.router = router;
        this.prompt = prompt;
        this.schema = schema;
        this.objectMapper = objectMapper;
    }

    /**
     * Replaces the injected self-reference. compose calls write only through this field, so when
     * Spring has not injected it, it must be set before compose runs.
     */
    void useSelf(MeetingBriefService self) {
        this.self = self;
    }

    /**
     * briefId is null and written is false whenever no CURRENT brief was saved, even when a FAILED
     * record was stored. In that case reason holds the user-facing message. warnings comes from
     * the schema reader, or is empty when the reader never ran.
     */
    public record BriefOutcome(UUID briefId, boolean written, String reason, List<String> warnings) {
    }

    /**
     * Both early returns happen before any model call and write no brief record at all. The router
     * call itself runs outside the transaction that write opens.
     */
    public BriefOutcome compose(UUID videoId, UUID recordingId, UUID analysisRunId,
                                UUID transcriptRevisionId, String language, boolean partial,
                                StageModelConfig config) {
        // Loads every finding of the video and keeps only this run's. A finding with a null run id
        // never matches. analysisRunId itself must be non-null, or the equals call throws.
        List<MeetingFinding> findings = findingRepository.findByVideoId(videoId).stream()
                .filter(f -> analysisRunId.equals(f.getAnalysisRunId()))
                .filter(f -> !"REJECTED".equals(f.getReviewStatus()))
                .toList();
        if (findings.isEmpty()) {
            return new BriefOutcome(null, false, "нет находок для заключения", List.of());
        }
        if (!config.isUsable()) {
            return new BriefOutcome(null, false, "модель для заключения не настроена", List.of());
        }

        // Insertion order keeps the ids in the same order the findings are rendered, and repeated
        // ids collapse into one entry.
        Set<String> knownIds = new LinkedHashSet<>();
        findings.forEach(f -> knownIds.add(f.getId().toString()));

        // The prompt version string here matches the one stamped on both CURRENT and FAILED brief
        // records.
        MeetingAiRequest request = new MeetingAiRequest(
                MeetingAnalysisStage.BRIEF,
                "brief-v2.0",
                prompt.instructions(language, partial),
                renderFindings(findings, partial),
                schema.schema(),
                "meeting_brief_v2",
                config,
                analysisRunId, videoId, transcriptRevisionId, null, 1);

        MeetingAiResponse response = router.call(request, MeetingAiCallRecorder.Counts.none());
        // The call goes through the proxy rather than this, so the superseding of old briefs and
        // the insert of the new one commit or roll back together.
        return self.write(videoId, recordingId, analysisRunId, transcriptRevisionId, language,
                response, knownIds, findings);
    }

    @Transactional
    public BriefOutcome write(UUID videoId, UUID recordingId, UUID analysisRunId,
                              UUID transcriptRevisionId, String language,
                              MeetingAiResponse response, Set<String> knownIds,
                              List<MeetingFinding> findings) {
        // A null parsed body is treated as a model failure. The schema reader is never reached, so
        // the outcome carries no warnings.
        if (response.parsedJson() == null) {
            // A failed brief is advisory — nothing else is touched; only the failure itself is recorded.
            saveFailed(videoId, recordingId, analysisRunId, transcriptRevisionId, language);
            return new BriefOutcome(null, false, "модель не вернула заключение", List.of());
        }

        MeetingBriefSchema.ReadBrief read = schema.read(response.parsedJson(), knownIds);
        // A missing or whitespace-only summary also counts as a failure. The reader's warnings are
        // still returned to the caller.
        if (read.executiveSummary() == null || read.executiveSummary().isBlank()) {
            saveFailed(videoId, recordingId, analysisRunId, transcriptRevisionId, language);
            return new BriefOutcome(null, false, "заключение пустое", read.warnings());
        }

        // Only one CURRENT brief per video — the previous one is superseded, not deleted.
        briefRepository.findByVideoIdOrderByCreatedAtDesc(videoId).stream()
                .filter(b -> "CURRENT".equals(b.getStatus()))
                .forEach(b -> {
                    // Every CURRENT brief found is flipped, not just the newest. For example, if
                    // two CURRENT rows exist from earlier data, both become SUPERSEDED here before
                    // the new one is inserted.
                    b.setStatus("SUPERSEDED");
                    b.setSupersededAt(new Date());
                    b.setUpdatedAt(new Date());
                    briefRepository.save(b);
                });

        MeetingAnalysisBrief brief = new MeetingAnalysisBrief();
        brief.setId(UUID.randomUUID());
        brief.setVideoId(videoId);
        brief.setRecordingId(recordingId);
        brief.setAnalysisRunId(analysisRunId);
        brief.setTranscriptRevisionId(transcriptRevisionId);
        brief.setLanguage(language);
        brief.setExecutiveSummary(read.executiveSummary());
        brief.setSectionsJson(read.sectionsJson());
        // json returns null if serialization fails, so the brief is still saved, with no
        // highlighted ids stored.
        brief.setHighlightedFindingIdsJson(json(read.highlightedFindingIds()));
        brief.setStatus("CURRENT");
        brief.setPromptVersion("brief-v2.0");
        brief.setCreatedAt(new Date());
        brief.setUpdatedAt(new Date());
        briefRepository.save(brief);

        // The droppedCitations field logs the size of the reader's warnings list, whatever those
        // warnings are.
        log.info("Meeting brief composed. videoId={} findings={} highlighted={} droppedCitations={}",
                videoId, findings.size(), read.highlightedFindingIds().size(), read.warnings().size());
        return new BriefOutcome(brief.getId(), true, null, read.warnings());
    }

    /** What the model is allowed to see: the run's findings, each with its id and verification mark. */
    private String renderFindings(List<MeetingFinding> findings, boolean partial) {
        // Output is one header line, then two lines per finding in repository order. The first
        // looks like "- id=<uuid> вид=ACTION тема=<domain> статус=<assertion>" followed by the
        // verification mark, and the second is the finding text indented by two spaces. When
        // partial is true, a warning line and a blank line come first.
        StringBuilder out = new StringBuilder();
        if (partial) {
            out.append("ВНИМАНИЕ: часть встречи не прочитана, находки ниже — не весь разговор.\n\n");
        }
        out.append("Находки встречи:\n");
        for (MeetingFinding finding : findings) {
            // Each finding is marked as confirmed by the recording or not.
            MeetingVerificationStatus verification = MeetingVerificationStatus.fromStored(finding.getVerificationStatus());
            // The kind is printed as the enum constant name returned by fromStored, not as the raw
            // stored string. Domain and assertion status are printed as stored, including null.
            out.append("- id=").append(finding.getId())
               .append(" вид=").append(MeetingFindingKind.fromStored(finding.getKind()).name())
               .append(" тема=").append(finding.getDomain())
               .append(" статус=").append(finding.getAssertionStatus())
               .append(verification.isVerified() ? " подтверждено записью" : " НЕ подтверждено записью")
               .append('\n').append("  ").append(finding.getText()).append('\n');
        }
        return out.toString();
    }

    private void saveFailed(UUID videoId, UUID recordingId, UUID analysisRunId,
                            UUID transcriptRevisionId, String language) {
        // Any exception while saving is logged and swallowed, so the caller still gets its failure
        // outcome instead of an exception.
        try {
            MeetingAnalysisBrief failed = new MeetingAnalysisBrief();
            failed.setId(UUID.randomUUID());
            failed.setVideoId(videoId);
            failed.setRecordingId(recordingId);
            failed.setAnalysisRunId(analysisRunId);
            failed.setTranscriptRevisionId(transcriptRevisionId);
            failed.setLanguage(language);
            // A FAILED record carries an empty summary and an empty sections array. Highlighted
            // ids are left unset.
            failed.setExecutiveSummary("");
            failed.setSectionsJson("[]");
            failed.setStatus("FAILED");
            failed.setPromptVersion("brief-v2.0");
            failed.setCreatedAt(new Date());
            failed.setUpdatedAt(new Date());
            briefRepository.save(failed);
        } catch (Exception e) {
            log.warn("Could not record a failed brief. videoId={} error={}", videoId, e.toString());
        }
    }

    /**
     * Returns null instead of throwing when the list cannot be serialized.
     */
    private String json(List<String> ids) {
        try {
            return objectMapper.writeValueAsString(ids);
        } catch (Exception e) {
            return null;
        }
    }
}
