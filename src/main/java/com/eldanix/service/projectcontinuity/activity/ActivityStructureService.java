/*
 * Turns findings already extracted by the analysis step into stored activity frames for one
 * continuity run. describe first checks that the stage is configured and the evidence bundle has
 * content. It then sends the findings as text lines, with the prompt, schema and a per-stage model
 * config, to the router in a single call. The reply text goes to save through the self proxy so
 * that @Transactional applies. save parses the frames, drops those with an unknown findingId or no
 * action, and writes the rest with one saveAll. Every result is an Outcome with saved and dropped
 * counts, or a skip reason.
 */
package com.eldanix.service.projectcontinuity.activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.MeetingActivityStructure;
import com.eldanix.repository.projectcontinuity.MeetingActivityStructureRepository;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.ModelId;
import com.eldanix.service.projectcontinuity.domain.ProjectSemanticFrame;
import com.eldanix.service.projectcontinuity.domain.SemanticActorRef;
import com.eldanix.service.projectcontinuity.domain.SemanticObjectRef;
import com.eldanix.service.projectcontinuity.domain.SpeechAct;
import com.eldanix.service.projectcontinuity.frame.ContinuityEvidenceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Собирает структуру действия по находкам, которые шаг 1 уже выделил в обсуждении.
 *
 * <p>Каждая сохранённая рамка ссылается на находку, из которой получена.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ActivityStructureService {

    /**
     * skippedBecause is non-null only when the stage stopped before any frame was examined; both
     * counts are then zero. A parsed reply that yields no rows still has a null reason.
     */
    public record Outcome(int framesSaved, int dropped, String skippedBecause) {
        static Outcome skipped(String why) {
            return new Outcome(0, 0, why);
        }
    }

    /**
     * The same key is used for properties.stageReady and for the getStages lookup in stageConfig,
     * so it must match the configuration entry.
     */
    static final String STAGE_KEY = "activity-structure";

    /**
     * Sent in the request and written onto every saved row, so stored frames can be traced to the
     * prompt text that produced them.
     */
    private static final String PROMPT_VERSION = "activity-structure-v1";
    /**
     * These keys mirror the scope properties in ActivityStructureSchema; a scope key missing from
     * this list is ignored when the reply is read.
     */
    private static final List<String> SCOPE_KEYS =
            List.of("audience", "organization", "workspace", "version", "region");

    private final ProjectContinuityProperties properties;
    private final MeetingAnalysisProperties analysisProperties;
    private final ObjectMapper objectMapper;
    private final ActivityStructureSchema schemaBuilder;
    private final MeetingAiClientRouter router;
    private final MeetingActivityStructureRepository repository;

    /** Собственный прокси: вызов {@link #save} через него идёт в транзакции. */
    @Autowired
    @Lazy
    private ActivityStructureService self;

    /** Задаёт прокси вручную, когда его не внедрил Spring. */
    void useSelf(ActivityStructureService self) {
        this.self = self;
    }

    /** Рамки получаются только моделью; без настроенной модели стадия пропускается. */
    public Outcome describe(
            MeetingAnalysisV2CompletedEvent event,
            UUID continuityRunId,
            ContinuityEvidenceBundle bundle) {
        // This check comes first, so an unconfigured stage makes no model call and does not
        // inspect the bundle.
        if (!properties.stageReady(STAGE_KEY)) {
            return Outcome.skipped("модель для структуры действия не настроена");
        }
        if (bundle == null || bundle.isEmpty()) {
            return Outcome.skipped("разбирать нечего");
        }
        // All findings travel in one prompt, so a single reply has to cover the whole bundle. The
        // analysis run, video and transcript revision ids from the event go with the request.
        MeetingAiResponse response = router.call(
                new MeetingAiRequest(
                        MeetingAnalysisStage.ACTIVITY_STRUCTURE,
                        PROMPT_VERSION,
                        ActivityStructurePrompt.systemPrompt(),
                        buildInput(bundle),
                        schemaBuilder.schema(),
                        ActivityStructureSchema.SCHEMA_NAME,
                        stageConfig(),
                        event.analysisRunId(),
                        event.videoId(),
                        event.transcriptRevisionId(),
                        null,
                        1),
                MeetingAiCallRecorder.Counts.none());
        // Missing or blank output is reported as a skip rather than passed to save, so no
        // transaction is opened.
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            return Outcome.skipped("модель не вернула разбора");
        }
        // Going through self rather than this routes the call through the Spring proxy; a plain
        // this.save would bypass @Transactional. self must be set, by injection or by useSelf,
        // before describe runs.
        return self.save(event, continuityRunId, bundle, response.outputText());
    }

    /**
     * Разбирает ответ модели и в одной транзакции сохраняет рамки, привязанные к известным
     * находкам.
     */
    @Transactional
    public Outcome save(
            MeetingAnalysisV2CompletedEvent event,
            UUID continuityRunId,
            ContinuityEvidenceBundle bundle,
            String json) {
        JsonNode root;
        try {
            // A reply that cannot be parsed returns a skip with zero dropped, so the outcome does
            // not show how many frames it held.
            root = objectMapper.readTree(json);
        } catch (Exception e) {
            log.warn("Ответ о структуре действия не прочитан: {}", e.toString());
            return Outcome.skipped("ответ модели не удалось прочитать");
        }
        // A set gives constant-time membership checks for each frame; duplicate ids in the bundle
        // collapse into one entry.
        Set<UUID> knownFindings = new LinkedHashSet<>(bundle.findingIds());
        // One timestamp is shared by every row from this reply, as both created and updated time.
        Date now = new Date();
        List<MeetingActivityStructure> rows = new ArrayList<>();
        int dropped = 0;
        // When "frames" is absent, path returns a missing node, the loop body never runs, and the
        // result is Outcome(0, 0, null).
        for (JsonNode node : root.path("frames")) {
            // An id that ModelId.parse rejects with IllegalArgumentException becomes null, so that
            // frame is counted as dropped.
            UUID findingId = asUuid(text(node.path("findingId")));
            if (findingId == null || !knownFindings.contains(findingId)) {
                // Рамку без известной находки не к чему привязать — отбрасываем.
                dropped++;
                continue;
            }
            String action = text(node.path("action"));
            // A frame with a known finding but a blank or missing action is also dropped. Example:
            // three frames, one with an unknown id, one with a blank action and one valid, give
            // Outcome(1, 2, null).
            if (action == null) {
                dropped++;
                continue;
            }
            // Nothing here limits frames per finding; several frames naming the same finding are
            // each saved as a row.
            rows.add(toRow(event, continuityRunId, framed(node, findingId, action), now));
        }
        if (rows.isEmpty()) {
            // With no surviving rows nothing is written. The null reason tells a parsed but empty
            // reply apart from a skip.
            return new Outcome(0, dropped, null);
        }
        // All rows are written inside the transaction opened for save, so they are stored together
        // or not at all.
        repository.saveAll(rows);
        return new Outcome(rows.size(), dropped, null);
    }

    /** Переносит разобранную моделью рамку в {@link ProjectSemanticFrame}. */
    private Framed framed(JsonNode node, UUID findingId, String action) {
        // path never returns null, so a missing actor or object yields missing nodes whose text()
        // is null. Both references are always built, with all-null fields in that case.
        JsonNode actor = node.path("actor");
        JsonNode object = node.path("object");
        // The user-id and object-id slots are null because the model returns only names; toRow
        // copies these nulls into actorUserId and objectId.
        ProjectSemanticFrame frame = new ProjectSemanticFrame(
                new SemanticActorRef(
                        text(actor.path("displayName")),
                        null,
                        text(actor.path("role")),
                        text(actor.path("organization"))),
                action,
                new SemanticObjectRef(
                        text(object.path("displayName")),
                        text(object.path("kind")),
                        null),
                text(node.path("purpose")),
                text(node.path("reason")),
                text(node.path("means")),
                text(node.path("condition")),
                text(node.path("expectedOutcome")),
                strings(node.path("qualifiers")),
                scope(node.path("scope")));
        // Confidence is kept only when it is a JSON number; a quoted "0.8" is stored as null.
        return new Framed(
                findingId,
                speechAct(text(node.path("speechAct"))),
                frame,
                node.path("confidence").isNumber() ? node.path("confidence").asDouble() : null);
    }

    /** Строит строку таблицы из разобранной рамки. */
    private MeetingActivityStructure toRow(
            MeetingAnalysisV2CompletedEvent event, UUID continuityRunId, Framed framed, Date now) {
        ProjectSemanticFrame frame = framed.frame();
        MeetingActivityStructure row = new MeetingActivityStructure();
        row.setId(UUID.randomUUID());
        row.setVideoId(event.videoId());
        row.setRecordingId(event.recordingId());
        row.setAnalysisRunId(event.analysisRunId());
        row.setContinuityRunId(continuityRunId);
        row.setFindingId(framed.findingId());
        // A speech act that speechAct could not recognise is stored as a null column.
        row.setSpeechAct(framed.speechAct() == null ? null : framed.speechAct().name());
        if (frame.subject() != null) {
            row.setActorDisplayName(frame.subject().displayName());
            row.setActorUserId(frame.subject().userId());
            row.setActorRole(frame.subject().role());
            row.setActorOrganization(frame.subject().organization());
        }
        row.setActionText(frame.predicate());
        if (frame.object() != null) {
            row.setObjectDisplayName(frame.object().displayName());
            row.setObjectKind(frame.object().kind());
            row.setObjectId(frame.object().objectId());
        }
        row.setPurpose(frame.purpose());
        row.setReason(frame.reason());
        row.setMeans(frame.means());
        row.setConditionText(frame.condition());
        row.setExpectedOutcome(frame.expectedOutcome());
        // Qualifiers and scope are stored as JSON text. An empty list becomes "[]" and an empty
        // scope "{}", while a serialization failure stores null.
        row.setQualifiersJson(toJson(frame.qualifiers()));
        row.setScopeJson(toJson(frame.scope()));
        row.setConfidence(framed.confidence());
        // Every row is labelled RECONSTRUCTION with review status UNREVIEWED, whatever the frame's
        // content.
        row.setSourceLabel(ContinuityProvenance.RECONSTRUCTION.name());
        row.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
        row.setPromptVersion(PROMPT_VERSION);
        row.setCreatedAt(now);
        row.setUpdatedAt(now);
        return row;
    }

    /** Рамка, разобранная из ответа модели, вместе с находкой, речевым актом и уверенностью. */
    record Framed(UUID findingId, SpeechAct speechAct, ProjectSemanticFrame frame, Double confidence) {
    }

    private static SpeechAct speechAct(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // Trimming and upper-casing in Locale.ROOT let " commitment " map to COMMITMENT; any
            // other unknown name returns null.
            return SpeechAct.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> scope(JsonNode node) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : SCOPE_KEYS) {
            // Only the five known keys are read; blank values are skipped, so {"region":" north "}
            // yields {region=north}.
            String value = text(node.path(key));
            if (value != null) {
                out.put(key, value);
            }
        }
        return out;
    }

    private static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        // A missing or empty qualifiers node gives an empty list. Blank entries are skipped and
        // the others are trimmed.
        for (JsonNode node : array) {
            // Number elements turn into their text, such as 3 into "3". Nested arrays or objects
            // give empty text and are skipped.
            String value = node.asText(null);
            if (value != null && !value.isBlank()) {
                out.add(value.trim());
            }
        }
        return out;
    }

    private static String text(JsonNode node) {
        // Missing, JSON-null and blank nodes all become null, and other text is trimmed, so " plan
        // " gives "plan".
        String value = node.asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static UUID asUuid(String raw) {
        try {
            // Only IllegalArgumentException is caught here; any other exception from ModelId.parse
            // propagates out of save.
            return ModelId.parse(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String toJson(Object value) {
        try {
            // A serialization error is swallowed, and the column is left null instead of failing
            // the save.
            return value == null ? null : objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    private String buildInput(ContinuityEvidenceBundle bundle) {
        // Each finding becomes one line: newlines in its text are replaced by spaces, and "by=" is
        // omitted when the speaker is unknown. The printed id is what the model must copy back and
        // what save checks against the bundle.
        StringBuilder input = new StringBuilder("What was said in this meeting:\n");
        for (ContinuityEvidenceBundle.Finding finding : bundle.findings()) {
            input.append("- id=").append(finding.id())
                    .append(" kind=").append(finding.kind())
                    .append(" status=").append(finding.assertionStatus())
                    .append(finding.speakerName() == null ? "" : " by=" + finding.speakerName())
                    .append(" text=")
                    .append(finding.text() == null ? "" : finding.text().replace('\n', ' '))
                    .append('\n');
        }
        return input.toString();
    }

    private StageModelConfig stageConfig() {
        // Модель и лимит ответа берём из настроек этой стадии, остальное — у стадии извлечения.
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        // When there is no stage entry, the model is null and the output limit falls back to the
        // extraction stage's value.
        ProjectContinuityProperties.Stage stage =
                properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(
                base.provider(),
                base.protocol(),
                stage == null ? null : stage.getModel(),
                base.endpoint(),
                base.apiKey(),
                stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
                base.reasoningEffort(),
                base.verbosity(),
                base.supportsReasoning(),
                base.supportsVerbosity(),
                base.store(),
                base.connectTimeoutMs(),
                base.readTimeoutMs(),
                base.maxAttempts());
    }
}
