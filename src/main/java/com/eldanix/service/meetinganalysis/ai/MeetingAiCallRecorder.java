/*
 * Builds one stage-run row from a call's request, its normalised response and the item counts from
 * validating it, then saves the row and returns the saved row. Identifiers, stage, window, attempt
 * and prompt version come from the request; provider, model, status, tokens, latency and error
 * details come from the response. Long text is cut to a fixed prefix, and diagnostics are stored
 * as JSON. Any exception while building or saving is logged at warn and turned into a null return,
 * so callers must accept a null row.
 */
package com.eldanix.service.meetinganalysis.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.MeetingAnalysisStageRun;
import com.eldanix.repository.MeetingAnalysisStageRunRepository;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes one {@code meeting_analysis_stage_run} row per API call.
 *
 * <p>This is observability, and nothing it does may break the analysis that
 * it is watching: a failure to write the row is logged and swallowed.
 */
@Component
public class MeetingAiCallRecorder {

    private static final Logger log = LoggerFactory.getLogger(MeetingAiCallRecorder.class);

    private final MeetingAnalysisStageRunRepository repository;
    private final ObjectMapper objectMapper;

    public MeetingAiCallRecorder(MeetingAnalysisStageRunRepository repository,
                                 ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }

    /**
     * Persist one call record. {@code counts} carries what the call produced —
     * accepted, unverified and rejected items — because those numbers are not
     * in the response, they are the outcome of validating it.
     */
    public MeetingAnalysisStageRun record(MeetingAiRequest request,
                                          MeetingAiResponse response,
                                          Date startedAt,
                                          Counts counts) {
        try {
            MeetingAnalysisStageRun row = new MeetingAnalysisStageRun();
            // A fresh random id is made on every call, so recording the same attempt twice gives
            // two rows.
            row.setId(UUID.randomUUID());
            row.setAnalysisRunId(request.analysisRunId());
            row.setVideoId(request.videoId());
            row.setTranscriptRevisionId(request.transcriptRevisionId());
            row.setStage(request.stage().name());
            row.setWindowIndex(request.windowIndex());
            row.setAttempt(request.attempt());
            row.setProvider(response.provider());
            row.setProtocol(response.protocol());
            row.setModelName(response.model());
            row.setPromptVersion(request.promptVersion());
            row.setStatus(statusOf(response));
            row.setProviderRequestId(response.providerRequestId());
            row.setProviderResponseId(response.providerResponseId());
            row.setOutputHash(response.rawResponseHash());
            // Without a usage block all four token columns stay unset rather than zero.
            if (response.usage() != null) {
                row.setInputTokens(response.usage().inputTokens());
                row.setOutputTokens(response.usage().outputTokens());
                row.setReasoningTokens(response.usage().reasoningTokens());
                row.setTotalTokens(response.usage().totalTokens());
            }
            row.setLatencyMs(response.latencyMs());
            row.setResponseIncompleteReason(response.incompleteReason());
            // A 1500-character refusal reason keeps only its first 1000 characters; error code and
            // message are cut the same way to 64 and 2000.
            row.setRefusalReason(trim(response.refusalReason(), 1000));

            // Null counts, like the all-null values from Counts.none(), leave the three item
            // columns unset.
            if (counts != null) {
                row.setAcceptedItemCount(counts.accepted());
                row.setUnverifiedItemCount(counts.unverified());
                row.setRejectedItemCount(counts.rejected());
            }

            row.setDiagnosticsJson(json(response.diagnostics()));
            row.setErrorCode(trim(response.errorCode(), 64));
            row.setErrorMessage(trim(response.errorMessage(), 2000));
            row.setStartedAt(startedAt);
            // The completion time is the moment of recording, not a time reported by the response.
            row.setCompletedAt(new Date());
            row.setCreatedAt(new Date());

            return repository.save(row);
        } catch (Exception e) {
            log.warn("Could not record an analysis stage; the analysis itself is unaffected. stage={} error={}",
                    request.stage(), e.toString());
            return null;
        }
    }

    private static String statusOf(MeetingAiResponse response) {
        String s;
        // Any status other than the three named constants, STATUS_FAILED included, is stored as
        // FAILED; a null status throws NullPointerException from the switch, which record catches
        // and logs.
        switch (response.status()) {
            case MeetingAiResponse.STATUS_COMPLETED:
                s = "COMPLETED";
                break;
            case MeetingAiResponse.STATUS_INCOMPLETE:
                s = "INCOMPLETE";
                break;
            case MeetingAiResponse.STATUS_REFUSED:
                s = "REFUSED";
                break;
            default:
                s = "FAILED";
                break;
        }
        return s;
    }

    private String json(Map<String, Object> diagnostics) {
        // An empty map is stored as null, the same as a missing one.
        if (diagnostics == null || diagnostics.isEmpty()) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(diagnostics);
        } catch (Exception e) {
            // A map that cannot be serialised drops only the diagnostics; the rest of the row is
            // still saved.
            return null;
        }
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        // Length counts UTF-16 chars, so with max 64 a 70-char value keeps chars 0 to 63.
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * What a call <em>produced</em>, counted after validation.
     */
    public record Counts(Integer accepted, Integer unverified, Integer rejected) {

        /**
         * All three counts are null, which records the same as passing null counts.
         */
        public static Counts none() {
            return new Counts(null, null, null);
        }
    }
}
