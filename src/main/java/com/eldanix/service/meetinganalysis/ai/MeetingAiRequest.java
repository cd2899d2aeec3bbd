package com.eldanix.service.meetinganalysis.ai;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * A request for one analysis stage: the rendered instructions and input, the
 * response schema, the model configuration and the identifiers the call is
 * recorded under.
 */
public record MeetingAiRequest(
        MeetingAnalysisStage stage,
        String promptVersion,
        String instructions,
        String input,
        JsonNode schema,
        String schemaName,
        StageModelConfig modelConfig,
        UUID analysisRunId,
        UUID videoId,
        UUID transcriptRevisionId,
        Integer windowIndex,
        int attempt) {
}
