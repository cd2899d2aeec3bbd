/*
 * Turns a claimed compute job into a JSON meeting model plus the audio length it covered, in whole
 * seconds. run first checks the job's media and what this installation can do, throwing
 * PermanentFailure with a code for each condition a retry would not change. It then transcribes,
 * loads the stored meeting model and, only for MEETING_ANALYSIS, runs the analysis and attaches
 * the extra parts. Each extra part runs through attempt, so a runtime exception drops only that
 * part. The two IllegalStateException cases mean the transcript is not ready, and they differ from
 * PermanentFailure by type.
 */
package com.eldanix.network.compute;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.service.MeetingAnalysisService;
import com.eldanix.service.MeetingDecisionChainService;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.MeetingRawMentionService;
import com.eldanix.service.MeetingToneService;
import com.eldanix.service.VideoSubtitleService;
import com.eldanix.service.portrait.MeetingPortraitService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds the {@link NeighbourMeetingModel} for a claimed {@link NetworkComputeJob}.
 *
 * <p>Every kind returns the meeting model rendered from the stored transcript. Only
 * <b>MEETING_ANALYSIS</b> runs the analysis and attaches the review material — tone, decision
 * chain, mentions and portraits. Each extra pass is read-only, and a failing pass costs only its
 * own part of the answer.</p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class NetworkComputeExecutor {

    /**
     * Lombok's generated constructor injects these final fields; portraitService is not final, so
     * it is left out of that constructor and injected by field only when such a bean exists.
     */
    private final VideoSubtitleService subtitleService;
    private final MeetingModelQueryService meetingModelQueryService;
    private final MeetingAnalysisService meetingAnalysisService;
    private final MeetingToneService toneService;
    private final MeetingDecisionChainService decisionChainService;
    private final MeetingRawMentionService rawMentionService;
    private final ObjectMapper objectMapper;

    /** Optional bean; without it no portraits are built. */
    @Autowired(required = false)
    private MeetingPortraitService portraitService;

    /**
     * Defaults to true when the property is absent; setting it false stops portraits even when the
     * bean is present.
     */
    @Value("${network.compute.portraits.enabled:true}")
    private boolean portraitsEnabled;

    /** @return the rendered model and the processed audio in seconds */
    public Outcome run(NetworkComputeJob job) {
        // Checked before any service call, so a job without a video row fails without touching
        // transcription.
        if (job.getVideoId() == null) {
            throw new PermanentFailure("MEDIA_MISSING", "The stored media for this job is gone");
        }
        String kind = job.getKind();

        // All capability checks come before transcribeExternalNodeMedia, so a job this node can
        // never serve fails before any work starts.
        if (!subtitleService.isAiEnabled()) {
            throw new PermanentFailure("TRANSCRIPTION_DISABLED",
                    "Transcription is switched off on this installation");
        }
        // Without a stored transcript there is no canonical model and nothing to render.
        if (!subtitleService.isCanonicalTranscriptEnabled()) {
            throw new PermanentFailure("MEETING_MODEL_UNAVAILABLE",
                    "This installation stores no canonical transcript, so it cannot return a meeting model");
        }
        // Any other kind, including null or an unknown string, is treated like plain
        // transcription: no speaker separation and no analysis.
        boolean wantsSpeakers = "DIARIZATION".equals(kind) || "MEETING_ANALYSIS".equals(kind);
        if (wantsSpeakers && !subtitleService.isDiarizationAvailable()) {
            throw new PermanentFailure("DIARIZATION_UNAVAILABLE",
                    "This installation cannot separate speakers; ask for TRANSCRIPTION instead");
        }

        // Transcribes the job's media, separating speakers when the kind asks for it.
        subtitleService.transcribeExternalNodeMedia(job.getVideoId(), job.getLanguage(), wantsSpeakers);

        MeetingModelResponse model;
        try {
            // Any RuntimeException from the query is reported as MEDIA_MISSING, and the cause is
            // not kept.
            model = meetingModelQueryService.getMeetingModel(job.getVideoId());
        } catch (RuntimeException e) {
            // Any failure to load the model is treated as missing media.
            throw new PermanentFailure("MEDIA_MISSING", "The stored media for this job is gone");
        }
        // This is an IllegalStateException rather than a PermanentFailure, because the transcript
        // may simply not have segments yet.
        if (model.segments() == null || model.segments().isEmpty()) {
            throw new IllegalStateException("Transcript produced no segments yet");
        }

        MeetingAnalysisService.Outcome analysis = null;
        NeighbourMeetingModel answer;
        // An empty Optional from analyze becomes an IllegalStateException, so a MEETING_ANALYSIS
        // job never returns a model without its analysis.
        if ("MEETING_ANALYSIS".equals(kind)) {
            analysis = meetingAnalysisService
                    .analyze(new MeetingAnalysisService.Request(job.getVideoId(), ExternalNodeMedia.OWNER_ID,
                            job.getLanguage()))
                    .orElse(null);
            if (analysis == null) {
                throw new IllegalStateException("The transcript is not ready to be analysed yet");
            }
            answer = NeighbourMeetingModel.of(model, analysis);
        } else {
            answer = NeighbourMeetingModel.of(model, null);
        }

        // The review material only accompanies an analysed meeting.
        if (analysis != null) {
            // analysis is non-null only on the MEETING_ANALYSIS branch. extras reads the findings
            // and task candidates already placed in answer, so answer must be built first.
            answer = answer.withExtras(extras(job, model, answer));
        }

        // Rounds milliseconds up to whole seconds, and Java's integer division truncates toward
        // zero: 1 gives 1, 1000 gives 1, 1001 gives 2. A negative duration such as -5000 gives -4,
        // which max raises to 0.
        long audioSeconds = Math.max(0L, (model.durationMs() + 999L) / 1000L);
        String json;
        try {
            json = objectMapper.writeValueAsString(answer);
        } catch (Exception e) {
            // The cause of the serialization error is dropped; only the code and message travel
            // on.
            throw new PermanentFailure("RESULT_NOT_SERIALIZABLE", "Could not render the meeting model");
        }
        // The optional parts are null-guarded and counted as 0 when absent. Segments, participants
        // and chapters are dereferenced directly.
        log.info("Built a meeting model for a neighbour. jobId={} kind={} contractVersion={} segments={} speakers={} chapters={} findings={} taskCandidates={} toneSpans={} decisionLinks={} mentions={} portraits={} hasSummary={} editorialSections={} audioSeconds={}",
                job.getId(), kind, answer.contractVersion(), answer.segments().size(),
                answer.participants().size(), answer.chapters().size(),
                answer.findings() == null ? 0 : answer.findings().size(),
                answer.taskCandidates() == null ? 0 : answer.taskCandidates().size(),
                answer.tone() == null ? 0 : answer.tone().spans().size(),
                answer.decisionLinks() == null ? 0 : answer.decisionLinks().size(),
                answer.mentions() == null ? 0 : answer.mentions().size(),
                answer.portraits() == null ? 0 : answer.portraits().size(),
                answer.summary() != null && !answer.summary().isBlank(),
                answer.editorialSections() == null ? 0 : answer.editorialSections().size(),
                audioSeconds);
        return new Outcome(json, audioSeconds);
    }

    /** The review material for the handed-out model — each part optional, each part its own pass. */
    private NeighbourMeetingModel.Extras extras(NetworkComputeJob job, MeetingModelResponse model,
                                                NeighbourMeetingModel answer) {
        // Each part is its own attempt, so a thrown pass leaves only that field of Extras null. An
        // empty tone reading also becomes null.
        MeetingToneService.ToneReading tone = attempt("tone", job,
                () -> toneService.readWithoutStoring(job.getVideoId(), ExternalNodeMedia.OWNER_ID, null).orElse(null));
        var links = attempt("decision chain", job,
                () -> decisionChainService.linksWithoutStoring(job.getVideoId(), ExternalNodeMedia.OWNER_ID,
                        conclusions(answer)));
        var mentions = attempt("mentions", job,
                () -> rawMentionService.readWithoutStoring(job.getVideoId(), ExternalNodeMedia.OWNER_ID));
        List<MeetingPortraitService.SpeakerPortrait> portraits = attempt("portraits", job,
                () -> portraits(job, model));
        return new NeighbourMeetingModel.Extras(tone, links, mentions, portraits);
    }

    /** Findings and task candidates as conclusions for the decision chain, indexed by position. */
    private static List<MeetingDecisionChainService.Conclusion> conclusions(NeighbourMeetingModel answer) {
        // Findings come first, then task candidates, and each list restarts its index at 0; for
        // example, two findings and one task give FINDING 0, FINDING 1 and TASK_CANDIDATE 0. Each
        // conclusion carries the quote of its first evidence entry, or null when there is none.
        // Task candidates carry no kind and no times.
        List<MeetingDecisionChainService.Conclusion> out = new ArrayList<>();
        List<NeighbourMeetingModel.Finding> findings = answer.findings() == null ? List.of() : answer.findings();
        for (int index = 0; index < findings.size(); index++) {
            NeighbourMeetingModel.Finding finding = findings.get(index);
            out.add(new MeetingDecisionChainService.Conclusion("FINDING", finding.kind(), index,
                    finding.text(),
                    finding.evidence().isEmpty() ? null : finding.evidence().get(0).quote(),
                    finding.startMs(), finding.endMs()));
        }
        List<NeighbourMeetingModel.TaskCandidate> candidates =
                answer.taskCandidates() == null ? List.of() : answer.taskCandidates();
        for (int index = 0; index < candidates.size(); index++) {
            NeighbourMeetingModel.TaskCandidate candidate = candidates.get(index);
            out.add(new MeetingDecisionChainService.Conclusion("TASK_CANDIDATE", null, index,
                    candidate.text(),
                    candidate.evidence().isEmpty() ? null : candidate.evidence().get(0).quote(),
                    null, null));
        }
        return out;
    }

    /** Portraits of the diarized speakers of the job's source attachment; null when none can be built. */
    private List<MeetingPortraitService.SpeakerPortrait> portraits(NetworkComputeJob job, MeetingModelResponse model) {
        // Returns null rather than an empty list when portraits are off. The null check on
        // portraitService comes before isAvailable so the call is never made on a missing bean.
        if (!portraitsEnabled || portraitService == null || !portraitService.isAvailable()) {
            return null;
        }
        if (job.getSourceAttachmentId() == null || model.segments() == null) {
            return null;
        }
        // LinkedHashMap keeps speakers in order of first appearance, with each speaker's spans in
        // segment order, and blank or null speaker keys are skipped. For example, A[0,1000],
        // B[1000,2000], A[2000,3000] gives A with two spans, then B with one.
        Map<String, List<long[]>> spans = new LinkedHashMap<>();
        for (MeetingTranscriptSegmentDto segment : model.segments()) {
            if (segment.speakerKey() == null || segment.speakerKey().isBlank()) {
                continue;
            }
            spans.computeIfAbsent(segment.speakerKey(), key -> new ArrayList<>())
                    .add(new long[]{segment.startMs(), segment.endMs()});
        }
        List<MeetingPortraitService.SpeakerSpeech> speakers = new ArrayList<>();
        spans.forEach((speakerKey, said) -> speakers.add(new MeetingPortraitService.SpeakerSpeech(speakerKey, said)));
        // The full media duration goes along with the spans.
        MeetingPortraitService.SpeakerPortraits result =
                portraitService.forDiarizedMedia(job.getSourceAttachmentId(), model.durationMs(), speakers);
        log.info("Portraits for a neighbour. attachmentId={} status={} portraits={} skipped={}",
                job.getSourceAttachmentId(), result.status(), result.portraits().size(), result.skipped().size());
        return result.portraits();
    }

    /**
     * Only RuntimeException is caught; Errors still propagate. The log records the exception's
     * class name but not its message, and the part is returned as null.
     */
    private <T> T attempt(String what, NetworkComputeJob job, Supplier<T> pass) {
        try {
            return pass.get();
        } catch (RuntimeException e) {
            log.warn("A neighbour's answer goes without one of its parts. jobId={} part={} errorType={}",
                    job.getId(), what, e.getClass().getSimpleName());
            return null;
        }
    }

    /** The rendered model and the processed audio in seconds. */
    public record Outcome(String resultJson, long audioSeconds) {
    }

    /** A failure that carries an error code. */
    public static class PermanentFailure extends RuntimeException {
        /**
         * A short machine-readable code such as MEDIA_MISSING, kept apart from the message text.
         */
        private final String code;

        public PermanentFailure(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
