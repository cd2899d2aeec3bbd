/*
 * Runs the communication-frame stage for one completed meeting analysis. It gathers the evidence
 * bundle, renders it as a compact text block, sends that through the router with the prompt and
 * strict schema, and parses the answer into a CommunicationFrame. Before the typed read, support
 * ids that the ModelId check rejects are stripped from the JSON tree. The returned Result also
 * carries the known finding ids and the bundle, and those ids are what
 * CommunicationFrameValidator.validate takes as its second argument.
 */
package com.eldanix.service.projectcontinuity.frame;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.domain.ModelId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Стадия рамки звонка.
 *
 * <p>Получает собранный {@link ContinuityEvidenceBundle}, вызывает модель с
 * {@code CommunicationFrameSchema} и парсит ответ в {@link CommunicationFrame}.
 * Таблицы здесь <b>не</b> пишутся. Батчей нет: рамка строится одним вызовом
 * по всем выжимкам.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommunicationFrameService {

    /**
     * This key is used to look up the stage's readiness and its own model entry in
     * ProjectContinuityProperties.
     */
    private static final String STAGE_KEY = "communication-frame";
    /** Версия промта для запроса к модели. */
    static final String PROMPT_VERSION = "communication-frame-v1";

    private final ProjectContinuityProperties properties;
    private final ObjectMapper objectMapper;
    private final CommunicationFrameSchema schemaBuilder;
    private final ContinuityEvidenceBuilder evidenceBuilder;
    private final MeetingAiClientRouter router;
    /**
     * Supplies the base connection settings that stageConfig reuses.
     */
    private final MeetingAnalysisProperties analysisProperties;

    /**
     * Исход стадии.
     *
     * @param frame           рамка, либо {@code null} при сбое вызова/парсинга или без данных
     * @param knownFindingIds реальные id находок, на которые можно ссылаться
     * @param bundle          собранные выжимки, либо {@code null}, если данных не было
     */
    public record Result(CommunicationFrame frame, List<UUID> knownFindingIds,
            ContinuityEvidenceBundle bundle) {
    }

    /**
     * Строит рамку. Возвращает {@code null}, если стадия не настроена. Если данных
     * нет — результат с {@code frame == null} и пустыми {@code knownFindingIds}.
     * Если вызов модели не удался — результат с {@code frame == null}, но с id
     * известных находок.
     */
    public Result build(MeetingAnalysisV2CompletedEvent event) {
        // An unready stage returns null, which differs from a Result with a null frame, so a
        // caller can tell a skipped stage from a failed one.
        if (!properties.stageReady(STAGE_KEY)) {
            log.debug("\u0421\u0442\u0430\u0434\u0438\u044f \u0440\u0430\u043c\u043a\u0438 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u0430, \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u044e");
            return null;
        }
        ContinuityEvidenceBundle bundle = evidenceBuilder.build(event, null);
        // With no findings, no model call is made and the Result carries neither a frame nor the
        // bundle.
        if (bundle.isEmpty()) {
            return new Result(null, List.of(), null);
        }
        // The ids are captured before the call, so a failed call still reports which findings
        // existed.
        List<UUID> knownIds = bundle.findingIds();

        // A single request covers the whole bundle, and the prompt gets no language instruction.
        MeetingAiResponse response = router.call(new MeetingAiRequest(
                MeetingAnalysisStage.COMMUNICATION_FRAME,
                PROMPT_VERSION,
                CommunicationFramePrompt.systemPrompt(null),
                buildInput(bundle),
                schemaBuilder.schema(),
                CommunicationFrameSchema.SCHEMA_NAME,
                stageConfig(),
                event.analysisRunId(),
                event.videoId(),
                event.transcriptRevisionId(),
                null,
                1), MeetingAiCallRecorder.Counts.none());
        // Null or blank output counts as a failed call, and parse is not attempted.
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            return new Result(null, knownIds, bundle);
        }
        // Битые ссылки на находки убираются в parse до разбора, чтобы один
        // неверный id не ронял всю рамку.
        return new Result(parse(response.outputText()), knownIds, bundle);
    }

    /** Компактный входной блок стадии: разметка + по строке на выжимку с id и таймкодом. */
    private String buildInput(ContinuityEvidenceBundle bundle) {
        // For example, a finding with startMs 83500 is rendered as "- id=<id> at=83s by=<speaker>
        // kind=<kind> text=...", because integer division truncates to whole seconds; each of its
        // quotes follows on an indented line of its own.
        StringBuilder sb = new StringBuilder();
        if (bundle.meetingTitle() != null && !bundle.meetingTitle().isBlank()) {
            sb.append("Meeting: ").append(bundle.meetingTitle()).append('\n');
        }
        if (bundle.coverageNote() != null) {
            sb.append("Coverage: ").append(bundle.coverageNote()).append('\n');
        }
        if (!bundle.participants().isEmpty()) {
            sb.append("\nParticipants:\n");
            for (ContinuityEvidenceBundle.Participant p : bundle.participants()) {
                // Each participant line gives the speaker key, then the display name in
                // parentheses and the spokenMs value, each only when present.
                sb.append("- ").append(p.speakerKey())
                        .append(p.displayName() == null ? "" : " (" + p.displayName() + ")")
                        .append(p.spokenMs() == null ? "" : ", statements: " + p.spokenMs())
                        .append('\n');
            }
        }
        sb.append("\nWhat was said, in order:\n");
        for (ContinuityEvidenceBundle.Finding f : bundle.findings()) {
            sb.append("- id=").append(f.id());
            if (f.startMs() != null) {
                sb.append(" at=").append(f.startMs() / 1000).append("s");
            }
            // The speaker name is preferred over the key; when both are null, the by= field is
            // omitted.
            String who = f.speakerName() != null ? f.speakerName() : f.speakerKey();
            if (who != null) {
                sb.append(" by=").append(who);
            }
            sb.append(" kind=").append(f.kind());
            if (f.assertionStatus() != null) {
                sb.append(" assertion=").append(f.assertionStatus());
            }
            if (f.importance() != null) {
                sb.append(" importance=").append(f.importance());
            }
            // Newlines in text and in quotes become spaces, so each finding and each quote stays
            // on one line of the list.
            sb.append(" text=").append(f.text() == null ? "" : f.text().replace('\n', ' ')).append('\n');
            for (String quote : f.quotes()) {
                sb.append("    quote: ").append(quote.replace('\n', ' ')).append('\n');
            }
        }
        if (!bundle.relations().isEmpty()) {
            sb.append("\nHow those relate:\n");
            for (ContinuityEvidenceBundle.Relation r : bundle.relations()) {
                // Each relation is written as from-id, type, to-id, using the same ids as the
                // finding lines above.
                sb.append("- ").append(r.fromFindingId()).append(" ").append(r.type())
                        .append(" ").append(r.toFindingId()).append('\n');
            }
        }
        return sb.toString();
    }

    private StageModelConfig stageConfig() {
        // Provider, protocol, endpoint, key, reasoning, verbosity, store, timeouts and attempts
        // come from the EXTRACTION stage config. Only the model and max output tokens come from
        // this stage's entry. With no entry, the model is null and max output tokens fall back to
        // the extraction value.
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage s = properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(
                base.provider(),
                base.protocol(),
                s == null ? null : s.getModel(),
                base.endpoint(),
                base.apiKey(),
                s == null ? base.maxOutputTokens() : s.getMaxOutputTokens(),
                base.reasoningEffort(),
                base.verbosity(),
                base.supportsReasoning(),
                base.supportsVerbosity(),
                base.store(),
                base.connectTimeoutMs(),
                base.readTimeoutMs(),
                base.maxAttempts());
    }

    /** JSON ответа → рамка; сбой парсинга → null. */
    CommunicationFrame parse(String outputText) {
        try {
            // Reading into a tree first lets the support ids be filtered before the typed mapping.
            JsonNode root = objectMapper.readTree(outputText);
            dropUnparsableSupportIds(root);
            // Unknown properties are ignored, so extra fields in the answer do not fail the read.
            // Any exception, whether malformed JSON or a value that cannot be mapped onto the
            // record, ends in a logged warning and null.
            return objectMapper.reader()
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(root, CommunicationFrame.class);
        } catch (Exception e) {
            log.warn("\u041d\u0435 \u0441\u043c\u043e\u0433 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u043e\u0442\u0432\u0435\u0442 \u0441\u0442\u0430\u0434\u0438\u0438 \u0440\u0430\u043c\u043a\u0438. \u0442\u0438\u043f={} \u043f\u0440\u0438\u0447\u0438\u043d\u0430={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Рекурсивно убирает из каждого {@code supportFindingIds}-массива ссылки, которые
     * не принимает {@link ModelId#isId}. Остальные поля ответа не задеты. Неизвестный,
     * но валидный id остаётся.
     */
    private static void dropUnparsableSupportIds(JsonNode node) {
        // Walks the whole tree, so nested statements such as gap.missing and the items of every
        // array are covered too.
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            // Matching names are collected first and replaced afterwards, so the object is not
            // modified while its field names are being iterated.
            Iterator<String> names = obj.fieldNames();
            List<String> arrays = new ArrayList<>();
            while (names.hasNext()) {
                String name = names.next();
                if ("supportFindingIds".equals(name)) {
                    arrays.add(name);
                }
            }
            for (String name : arrays) {
                JsonNode value = obj.get(name);
                // Only array values are filtered; a supportFindingIds value that is not an array
                // is left for the typed read.
                if (value != null && value.isArray()) {
                    ArrayNode kept = objectMapperStatic.createArrayNode();
                    for (JsonNode ref : value) {
                        // For example, in ["<id>", "abc", null] only the entries that isId accepts
                        // survive, in their original order. A JSON null reads as a null string
                        // here and is passed to the check as null.
                        if (isUuid(ref.asText(null))) {
                            kept.add(ref.asText());
                        }
                    }
                    // set keeps the field at its position; the recursion below then revisits the
                    // new array, which holds only text nodes.
                    obj.set(name, kept);
                }
            }
            // The recursion descends into every child value after this object's own arrays have
            // been filtered.
            obj.forEach(CommunicationFrameService::dropUnparsableSupportIds);
        } else if (node.isArray()) {
            node.forEach(CommunicationFrameService::dropUnparsableSupportIds);
        }
    }

    /** Проверка id через {@link ModelId#isId}; исключение считается отказом. */
    private static boolean isUuid(String raw) {
        // An IllegalArgumentException from isId counts as a rejection, so such a failure drops the
        // reference instead of stopping the filter.
        try {
            return ModelId.isId(raw);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Статический ObjectMapper для создания массивов принятых ссылок. */
    private static final ObjectMapper objectMapperStatic = new ObjectMapper();

    /** Сериализация записи в JSON. */
    public String toJson(Object value) {
        // A null input gives null rather than the JSON text "null".
        if (value == null) {
            return null;
        }
        try {
            // Uses the injected mapper. A serialization failure is logged and returns null, so the
            // caller must handle a missing JSON value.
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            log.warn("\u041d\u0435 \u0441\u043c\u043e\u0433 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0447\u0430\u0441\u0442\u044c \u0440\u0430\u043c\u043a\u0438. \u0442\u0438\u043f={} \u043f\u0440\u0438\u0447\u0438\u043d\u0430={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }
}
