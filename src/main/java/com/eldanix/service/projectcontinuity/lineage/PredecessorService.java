/*
 * Reads every item of a project, splits it into the items just added and earlier items still in a
 * living lifecycle state, and sends both lists to the model in one schema-bound call through the
 * router. Each transition in the reply must pass in turn: both ids parse strictly and land in the
 * right group, the relation names a known constant, TransitionGrounding accepts it, and no row yet
 * exists for the same pair. Survivors are saved as unreviewed hypothesis rows stamped with the
 * origin. describe and side share one reading of an item's semantic frame, so the prompt and the
 * grounding check see the same object and purpose.
 */
package com.eldanix.service.projectcontinuity.lineage;

import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateTransition;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateTransitionRepository;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.ModelId;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;
import com.eldanix.service.projectcontinuity.domain.ProjectStateRelationType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Proposes, for elements a meeting just added to a project, the earlier
 * element each one grew out of. The model proposes; {@link TransitionGrounding}
 * decides whether the proposal stands; a person confirms it later. Nothing
 * here changes the project's state.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PredecessorService {

    /**
     * Serves both as the readiness key checked first in propose and as the key stageConfig uses to
     * look up this stage's model and output budget.
     */
    static final String STAGE_KEY = "state-predecessor";
    /**
     * Sent with the request and written onto every saved row, tying each row to the prompt that
     * produced it.
     */
    private static final String PROMPT_VERSION = "state-predecessor-v1";
    /**
     * Lifecycle names an earlier item needs to be offered as a predecessor; any other status,
     * including a null one (String.valueOf turns it into "null"), keeps the item out of the
     * prompt.
     */
    private static final Set<String> LIVING = Set.of(ProjectStateLifecycle.ACTIVE.name(),
            ProjectStateLifecycle.BLOCKED.name(), ProjectStateLifecycle.RESOLVED.name(),
            ProjectStateLifecycle.COMPLETED.name());

    private final ProjectContinuityProperties properties;
    private final MeetingAnalysisProperties analysisProperties;
    private final ProjectStateItemRepository itemRepository;
    private final ProjectStateTransitionRepository transitionRepository;
    private final PredecessorSchema schema;
    private final MeetingAiClientRouter router;
    private final ObjectMapper objectMapper;

    /** Where the new elements came from; every part may be null. */
    public record Origin(UUID videoId, UUID recordingId, UUID analysisRunId, UUID continuityRunId, Date occurredAt) {
        public static Origin none() {
            return new Origin(null, null, null, null, null);
        }
    }

    /**
     * skippedBecause is null only when the model was called and its reply parsed; then the two
     * counts add up to the number of transitions the reply held.
     */
    public record Outcome(int transitionsProposed, int dropped, String skippedBecause) {
        static Outcome skipped(String why) {
            return new Outcome(0, 0, why);
        }
    }

    /**
     * Checks run cheapest first: stage configuration, then arguments, then the repository read,
     * then the model call, so a skipped run costs no model call.
     */
    public Outcome propose(UUID projectId, Collection<UUID> newItemIds, Origin origin) {
        if (!properties.stageReady(STAGE_KEY)) {
            return Outcome.skipped("модель для поиска предшественников не настроена");
        }
        if (projectId == null || newItemIds == null || newItemIds.isEmpty()) {
            return Outcome.skipped("новых элементов нет");
        }
        // A null origin becomes all-null parts, so every origin field copied onto a row below is
        // simply null.
        Origin from = origin == null ? Origin.none() : origin;
        // Insertion-ordered maps keep the repository's item order in the prompt lists and give
        // constant-time lookup of the ids the model returns.
        Map<UUID, ProjectStateItem> fresh = new LinkedHashMap<>();
        Map<UUID, ProjectStateItem> earlier = new LinkedHashMap<>();
        for (ProjectStateItem item : itemRepository.findByProjectId(projectId)) {
            if (item == null || item.getId() == null) continue;
            // An item listed in newItemIds counts as fresh whatever its lifecycle; ids in
            // newItemIds that do not belong to this project are just never found.
            if (newItemIds.contains(item.getId())) {
                fresh.put(item.getId(), item);
            } else if (LIVING.contains(String.valueOf(item.getLifecycleStatus()))) {
                earlier.put(item.getId(), item);
            }
        }
        // With either group empty no predecessor–successor pair can exist, so the model is not
        // called.
        if (fresh.isEmpty() || earlier.isEmpty()) {
            return Outcome.skipped("не с чем связывать");
        }

        // Earlier items go into the system prompt as the candidates and fresh items into the user
        // message; the analysis run and video ids from the origin may be null.
        MeetingAiResponse response = router.call(new MeetingAiRequest(
                MeetingAnalysisStage.STATE_PREDECESSOR, PROMPT_VERSION,
                PredecessorPrompt.systemPrompt(describe(earlier.values())),
                "New elements:\n" + describe(fresh.values()),
                schema.schema(), PredecessorSchema.SCHEMA_NAME, stageConfig(),
                from.analysisRunId(), from.videoId(), null, null, 1), MeetingAiCallRecorder.Counts.none());
        // A missing or unreadable reply ends the run with no rows written.
        JsonNode parsed = parsed(response);
        if (parsed == null) {
            return Outcome.skipped("модель не ответила");
        }

        int proposed = 0;
        int dropped = 0;
        // One timestamp is shared by every row created in this call.
        Date now = new Date();
        // A reply without a transitions array yields a missing node that iterates as empty, giving
        // zero proposed and zero dropped rather than a skip.
        for (JsonNode t : parsed.path("transitions")) {
            UUID predecessorId = id(t.path("predecessorItemId").asText(null));
            UUID successorId = id(t.path("successorItemId").asText(null));
            // The predecessor is looked up only among earlier items and the successor only among
            // fresh ones; if the model swaps them, both lookups miss and the proposal is dropped.
            ProjectStateItem predecessor = predecessorId == null ? null : earlier.get(predecessorId);
            ProjectStateItem successor = successorId == null ? null : fresh.get(successorId);
            // Relation text is trimmed and upper-cased before matching the enum, so " x " is tried
            // as "X"; an unknown name becomes null and drops the proposal.
            ProjectStateRelationType relation = relation(t.path("relation").asText(null));
            if (predecessor == null || successor == null || relation == null) {
                dropped++;
                continue;
            }
            String reason = text(t.path("reason"));
            TransitionGrounding.Verdict verdict = TransitionGrounding.evaluate(
                    side(predecessor), side(successor), relation, reason, predecessorId.equals(successorId));
            // Any stored row for this ordered pair, whatever its review state, makes the new
            // proposal a duplicate and it is dropped rather than saved twice.
            if (!verdict.accepted()
                    || !transitionRepository.findByPredecessorItemIdAndSuccessorItemId(predecessorId, successorId).isEmpty()) {
                dropped++;
                continue;
            }
            ProjectStateTransition row = new ProjectStateTransition();
            row.setId(UUID.randomUUID());
            row.setProjectId(projectId);
            // Workspace and activity thread come from the successor, the newly added item the
            // transition leads to.
            row.setWorkspaceId(successor.getWorkspaceId());
            row.setActivityThreadId(successor.getActivityThreadId());
            row.setPredecessorItemId(predecessorId);
            row.setSuccessorItemId(successorId);
            row.setRelation(relation.name());
            row.setGround(verdict.ground());
            row.setGroundingText(verdict.explanation());
            // The grounding's shared object and purpose take precedence; the model's own text
            // fills in only where the verdict left them null.
            row.setSharedObject(verdict.sharedObject() != null ? verdict.sharedObject() : text(t.path("sharedObject")));
            row.setSharedPurpose(verdict.sharedPurpose() != null ? verdict.sharedPurpose() : text(t.path("sharedPurpose")));
            row.setModelReason(reason);
            // The supportFindingIds node is kept verbatim as JSON text, whatever shape the model
            // gave it; an absent key stores null.
            row.setSupportFindingIdsJson(t.has("supportFindingIds") ? t.path("supportFindingIds").toString() : null);
            row.setVideoId(from.videoId());
            row.setRecordingId(from.recordingId());
            row.setAnalysisRunId(from.analysisRunId());
            row.setContinuityRunId(from.continuityRunId());
            row.setOccurredAt(from.occurredAt());
            // A numeric confidence is stored as given, with no clamping; any other value stores
            // null.
            row.setConfidence(t.path("confidence").isNumber() ? t.path("confidence").asDouble() : null);
            // Every row starts as an unreviewed hypothesis, leaving confirmation to a person.
            row.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
            row.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
            row.setStatus(ProjectStateLifecycle.ACTIVE.name());
            row.setPromptVersion(PROMPT_VERSION);
            row.setCreatedAt(now);
            row.setUpdatedAt(now);
            transitionRepository.save(row);
            proposed++;
        }
        log.info("Предшественники предложены. проект={} предложено={} отброшено={}", projectId, proposed, dropped);
        return new Outcome(proposed, dropped, null);
    }

    /**
     * Each item becomes one line such as "- [id] KIND: text | object: X | purpose: Y"; newlines
     * inside the text become spaces so an item never spills onto a second line, and the object and
     * purpose parts appear only when the frame has them.
     */
    private String describe(Collection<ProjectStateItem> items) {
        StringBuilder out = new StringBuilder();
        for (ProjectStateItem item : items) {
            out.append("- [").append(item.getId()).append("] ").append(item.getKind()).append(": ")
                    .append(item.getCanonicalText() == null ? "" : item.getCanonicalText().replace('\n', ' '));
            // Uses the same side() the grounding check uses, so the model is shown exactly the
            // object and purpose that will later be compared.
            TransitionGrounding.Side side = side(item);
            if (side.object() != null) out.append(" | object: ").append(side.object());
            if (side.purpose() != null) out.append(" | purpose: ").append(side.purpose());
            out.append('\n');
        }
        return out.toString();
    }

    /** The element's comparable essence, its object and purpose read from its semantic frame. */
    private TransitionGrounding.Side side(ProjectStateItem item) {
        // All four frame fields start null and stay null when the item has no frame, when a field
        // is missing or blank, or when the frame JSON cannot be parsed; kind and canonical text
        // always come from the item itself.
        String object = null, objectKind = null, purpose = null, outcome = null;
        if (item.getSemanticFrameJson() != null) {
            try {
                JsonNode frame = objectMapper.readTree(item.getSemanticFrameJson());
                object = text(frame.path("object").path("displayName"));
                objectKind = text(frame.path("object").path("kind"));
                purpose = text(frame.path("purpose"));
                outcome = text(frame.path("expectedOutcome"));
            } catch (Exception unreadable) {
                // an unreadable frame counts as no frame
            }
        }
        return new TransitionGrounding.Side(item.getKind(), item.getCanonicalText(), object, objectKind, purpose, outcome);
    }

    /**
     * Prefers JSON the router already parsed and falls back to parsing the raw output text; blank
     * text or any parse error gives null, which propose treats as no answer.
     */
    private JsonNode parsed(MeetingAiResponse response) {
        if (response == null) return null;
        if (response.parsedJson() != null) return response.parsedJson();
        if (response.outputText() == null || response.outputText().isBlank()) return null;
        try {
            return objectMapper.readTree(response.outputText());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns ModelId's refusal into null, so a made-up or truncated id simply fails the lookup
     * instead of aborting the loop.
     */
    private static UUID id(String raw) {
        try {
            return ModelId.parse(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ProjectStateRelationType relation(String raw) {
        try {
            return raw == null ? null : ProjectStateRelationType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Missing, JSON null and blank values all read as null; anything else is trimmed. An object or
     * array node reads as empty text and therefore as null.
     */
    private static String text(JsonNode node) {
        String value = node == null || node.isMissingNode() || node.isNull() ? null : node.asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Transport from the extraction stage; model and output budget from this stage. */
    private StageModelConfig stageConfig() {
        // With no entry for this stage the model is null and the output budget falls back to the
        // extraction stage's; propose reaches here only after stageReady has passed.
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage stage = properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(base.provider(), base.protocol(),
                stage == null ? null : stage.getModel(), base.endpoint(), base.apiKey(),
                stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
                base.reasoningEffort(), base.verbosity(), base.supportsReasoning(), base.supportsVerbosity(),
                base.store(), base.connectTimeoutMs(), base.readTimeoutMs(), base.maxAttempts());
    }
}
