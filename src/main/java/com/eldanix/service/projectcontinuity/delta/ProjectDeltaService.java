/*
 * Turns one analysed meeting into a proposed change set for a project's state and stores it
 * without applying anything. propose() loads the project's ACTIVE and BLOCKED items and sends
 * them, with the meeting's findings, to the model through the router. It then hands the raw JSON
 * reply to save() through the self proxy, so that save() runs in a transaction. save() checks each
 * change against the bundle's finding IDs and the loaded item IDs, attaches a parsed semantic
 * frame where one exists, and writes one PROPOSED delta plus its rows. Outcome reports kept and
 * dropped counts, or why the call was skipped.
 */
package com.eldanix.service.projectcontinuity.delta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.MeetingActivityStructure;
import com.eldanix.model.projectcontinuity.ProjectStateDelta;
import com.eldanix.model.projectcontinuity.ProjectStateDeltaItem;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.repository.projectcontinuity.MeetingActivityStructureRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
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
import com.eldanix.service.projectcontinuity.domain.ModelId;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;
import com.eldanix.service.projectcontinuity.frame.ContinuityEvidenceBundle;
import com.eldanix.service.projectcontinuity.lineage.SemanticFrames;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Как встреча изменила состояние проекта.
 *
 * <p><b>Ничего не принимает.</b> Он пишет только предложение ({@code PROPOSED}).
 *
 * <p>Встреча, обсудившая план, не исполняет его. Готовность считается только там,
 * где кто-то сказал, что она наступила.
 *
 * <p>Изменения проверяются по находкам и существующим id — модель не может сослаться на
 * выдуманное утверждение или на чужой пункт. Кроме того,
 * {@code COMPLETE}/{@code RESOLVE}/{@code REJECT}/{@code SUPERSEDE} без
 * {@code targetStateItemId} выбрасываются: нельзя закрыть то, чего нет в состоянии.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectDeltaService {

    /** Ключ этапа в настройках этапов. */
    static final String STAGE_KEY = "project-delta";

    /**
     * Sent with each request and stored on every delta, so each stored proposal can be tied to the
     * prompt text that produced it.
     */
    private static final String PROMPT_VERSION = "project-delta-v1";

    /** До приёма — только предложение. Принимаем мы, не модель. */
    static final String STATUS_PROPOSED = "PROPOSED";

    /** Операции, которым нужен состояние-пункт. Без него нечего «закрыть» и нечего «сделать». */
    private static final java.util.Set<String> CLOSING_OPERATIONS =
            java.util.Set.of("RESOLVE", "COMPLETE", "REJECT", "SUPERSEDE");

    private final ProjectContinuityProperties properties;
    private final MeetingAnalysisProperties analysisProperties;
    private final ObjectMapper objectMapper;
    private final ProjectDeltaSchema schemaBuilder;
    private final ProjectStateItemRepository itemRepository;
    private final ProjectStateDeltaRepository deltaRepository;
    private final ProjectStateDeltaItemRepository deltaItemRepository;
    private final MeetingAiClientRouter router;

    @Autowired
    @Lazy
    private ProjectDeltaService self;

    /** Необязателен: без него изменения пишутся без разобранного основания. */
    @Autowired(required = false)
    private MeetingActivityStructureRepository activityStructures;

    /** Reads the meeting's frames in their own transaction, apart from the one save() uses. */
    @Autowired(required = false)
    private PlatformTransactionManager transactionManager;

    /**
     * Replaces the injected proxy; save() is then reached through whatever instance is passed
     * here.
     */
    void useSelf(ProjectDeltaService self) {
        this.self = self;
    }

    /**
     * Предлагает изменения состояния по движению встречи.
     */
    public Outcome propose(MeetingAnalysisV2CompletedEvent event,
                           UUID continuityRunId,
                           UUID projectId,
                           UUID meetingProjectLinkId,
                           ContinuityEvidenceBundle bundle) {
        if (!properties.stageReady(STAGE_KEY)) {
            return Outcome.skipped("модель для изменений состояния не настроена");
        }
        // An empty bundle gives the model nothing to cite, and save() drops every change without a
        // known finding, so a call could yield no rows.
        if (bundle == null || bundle.isEmpty() || projectId == null) {
            return Outcome.skipped("предлагать нечего");
        }

        // Loaded once and reused for the prompt, the known-item check and the before-texts, so all
        // three work from the same snapshot.
        List<ProjectStateItem> current = currentState(projectId);

        // The system prompt carries the current state, the user input carries the findings, and
        // the schema with its name constrains the shape of the reply.
        MeetingAiResponse response = router.call(
                new MeetingAiRequest(MeetingAnalysisStage.PROJECT_DELTA, PROMPT_VERSION,
                        ProjectDeltaPrompt.systemPrompt(describe(current)),
                        buildInput(bundle),
                        schemaBuilder.schema(),
                        ProjectDeltaSchema.SCHEMA_NAME,
                        stageConfig(),
                        event.analysisRunId(),
                        event.videoId(),
                        event.transcriptRevisionId(),
                        null,
                        1),
                MeetingAiCallRecorder.Counts.none());

        // An empty reply is reported as skipped and nothing is written, not even an empty delta
        // header.
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            return Outcome.skipped("модель не вернула изменений");
        }

        // Going through the proxy makes the transaction start here, after the model call, rather
        // than around it.
        return self.save(event, continuityRunId, projectId, meetingProjectLinkId,
                bundle, current, response.outputText());
    }

    /**
     * Public so the proxy can intercept it. The delta header and its rows are saved inside one
     * transaction, so an unchecked exception from saveAll also rolls back the header.
     */
    @Transactional
    public Outcome save(MeetingAnalysisV2CompletedEvent event,
                        UUID continuityRunId,
                        UUID projectId,
                        UUID meetingProjectLinkId,
                        ContinuityEvidenceBundle bundle,
                        List<ProjectStateItem> current,
                        String json) {
        JsonNode root;
        try {
            // Unreadable JSON is handled like an empty reply: it is logged, reported as skipped,
            // and nothing is stored.
            root = objectMapper.readTree(json);
        } catch (Exception e) {
            log.warn("Ответ об изменениях состояния не прочитан: {}", e.toString());
            return Outcome.skipped("ответ модели не удалось прочитать");
        }

        // Only IDs from this bundle count as evidence, and only items loaded by currentState can
        // be targeted; any other ID in the reply is treated as invented.
        Set<UUID> knownFindings = new LinkedHashSet<>(bundle.findingIds());
        Set<UUID> knownItems = new LinkedHashSet<>();
        for (ProjectStateItem item : current) {
            knownItems.add(item.getId());
        }

        Date now = new Date();
        ProjectStateDelta delta = new ProjectStateDelta();
        delta.setId(UUID.randomUUID());
        delta.setProjectId(projectId);
        delta.setVideoId(event.videoId());
        delta.setRecordingId(event.recordingId());
        delta.setAnalysisRunId(event.analysisRunId());
        delta.setTranscriptRevisionId(event.transcriptRevisionId());
        delta.setContinuityRunId(continuityRunId);
        delta.setMeetingProjectLinkId(meetingProjectLinkId);
        // For an absent key path() returns a missing node. An absent summary therefore becomes
        // null, and absent openUnknowns become an empty list stored as [].
        delta.setContributionSummary(text(root.path("contributionSummary")));
        delta.setUnknownsJson(toJson(strings(root.path("openUnknowns"))));
        delta.setStatus(STATUS_PROPOSED);
        delta.setPromptVersion(PROMPT_VERSION);
        delta.setCreatedAt(now);

        // Разбор действия грузится одной выборкой на всю встречу.
        Map<UUID, MeetingActivityStructure> frames = framesOfMeeting(event.videoId());

        List<ProjectStateDeltaItem> rows = new ArrayList<>();
        // Example: of five changes, if one cites no bundle finding and one targets an ID not among
        // the loaded items, three rows are kept and dropped ends at 2.
        int dropped = 0;
        // An absent changes key iterates as empty, so the delta is still stored, with zero rows.
        for (JsonNode node : root.path("changes")) {
            List<UUID> support = onlyKnown(node.path("supportFindingIds"), knownFindings);
            String operation = text(node.path("operation"));
            String after = text(node.path("afterText"));
            // A target string that ModelId.parse rejects with IllegalArgumentException becomes
            // null, the same as having no target.
            UUID target = asUuid(text(node.path("targetStateItemId")));

            // Support is filtered before this check, so a change citing only unknown findings
            // counts as unsupported and is dropped here.
            if (support.isEmpty() || operation == null || after == null) {
                dropped++;
                continue;
            }
            // Чужой id — выдуманный.
            if (target != null && !knownItems.contains(target)) {
                dropped++;
                continue;
            }
            // Закрытие или завершение должно относиться к существующему пункту.
            if (CLOSING_OPERATIONS.contains(operation) && target == null) {
                dropped++;
                continue;
            }

            ProjectStateDeltaItem row = new ProjectStateDeltaItem();
            row.setId(UUID.randomUUID());
            row.setDeltaId(delta.getId());
            row.setOperation(operation);
            row.setItemKind(text(node.path("itemKind")));
            row.setTargetStateItemId(target);
            row.setAfterText(after);
            // Taken from the loaded snapshot; it is null for changes without a target.
            row.setBeforeText(beforeTextOf(current, target));
            // Every row is stored as PROPOSED with HYPOTHESIS provenance, whatever its operation;
            // the ProjectStateItem rows themselves are not modified here.
            row.setLifecycleStatus(ProjectStateLifecycle.PROPOSED.name());
            row.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
            row.setSupportFindingIdsJson(toJson(support));
            // Null when no supporting finding has a parsed activity structure, or when that
            // structure could not be read.
            row.setSemanticFrameJson(frameJson(frames, support));
            row.setReason(text(node.path("reason")));
            rows.add(row);
        }

        // The header is written before its rows, and it is written even when every change was
        // dropped, so an empty proposal is still recorded for the meeting.
        deltaRepository.save(delta);
        deltaItemRepository.saveAll(rows);
        // skippedBecause stays null, which marks a completed run as opposed to a skip.
        return new Outcome(rows.size(), dropped, null);
    }

    /** Разобранные высказывания встречи, по находке. */
    private Map<UUID, MeetingActivityStructure> framesOfMeeting(UUID videoId) {
        // The map is empty when the repository bean is absent or the event has no video, so every
        // row then gets a null frame.
        Map<UUID, MeetingActivityStructure> out = new LinkedHashMap<>();
        if (activityStructures == null || videoId == null) {
            return out;
        }
        try {
            Iterable<MeetingActivityStructure> found;
            // Without a transaction manager, the read joins whatever transaction is current.
            if (transactionManager == null) {
                found = activityStructures.findByVideoId(videoId);
            } else {
                // REQUIRES_NEW suspends the caller's transaction and reads in a separate read-only
                // one. A failure is therefore confined to this read and caught below, instead of
                // reaching the transaction that save() writes in.
                TransactionTemplate separate = new TransactionTemplate(transactionManager);
                separate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                separate.setReadOnly(true);
                found = separate.execute(status -> activityStructures.findByVideoId(videoId));
            }
            for (MeetingActivityStructure row : found) {
                if (row == null || row.getFindingId() == null) {
                    continue;
                }
                // When several rows share a finding, the first one returned is kept.
                out.putIfAbsent(row.getFindingId(), row);
            }
        } catch (Exception e) {
            // Разбор встречи не прочитан — изменения проекта всё равно пишем, просто
            // без основания.
            log.warn("Разбор действия по встрече не прочитан: {}", e.toString());
        }
        return out;
    }

    /** Основание по первой разобранной подтверждающей находке. */
    private String frameJson(Map<UUID, MeetingActivityStructure> frames, List<UUID> support) {
        // Walks the support list in the model's order. Example: with support [A, B] where only B
        // has a parsed row, B's frame is returned.
        for (UUID findingId : support) {
            MeetingActivityStructure row = frames.get(findingId);
            if (row != null) {
                return toJson(SemanticFrames.from(row));
            }
        }
        return null;
    }

    /**
     * ACTIVE and BLOCKED items are queried separately. A failing query is logged and its items are
     * left out, which hides them from the model and makes any change targeting them fail the
     * known-item check.
     */
    private List<ProjectStateItem> currentState(UUID projectId) {
        List<ProjectStateItem> out = new ArrayList<>();
        for (String lifecycle : new String[]{ProjectStateLifecycle.ACTIVE.name(),
                ProjectStateLifecycle.BLOCKED.name()}) {
            try {
                out.addAll(itemRepository.findByProjectIdAndLifecycleStatus(projectId, lifecycle));
            } catch (Exception e) {
                log.warn("Состояние проекта не прочитано: {}", e.toString());
            }
        }
        return out;
    }

    /**
     * A non-null target has already passed the known-item check against this same list, so it is
     * found here.
     */
    private static String beforeTextOf(List<ProjectStateItem> current, UUID target) {
        if (target == null) {
            return null;
        }
        for (ProjectStateItem item : current) {
            if (target.equals(item.getId())) {
                return item.getCanonicalText();
            }
        }
        return null;
    }

    /**
     * An empty list returns an empty string, which systemPrompt swaps for its placeholder.
     * Newlines are flattened so each item stays on one "- id=" line, whose id the model can quote
     * as targetStateItemId.
     */
    private static String describe(List<ProjectStateItem> items) {
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (ProjectStateItem item : items) {
            out.append("- id=").append(item.getId())
                    .append(" kind=").append(item.getKind())
                    .append(" status=").append(item.getLifecycleStatus())
                    .append(" text=").append(item.getCanonicalText() == null
                            ? "" : item.getCanonicalText().replace('\n', ' '))
                    .append('\n');
        }
        return out.toString();
    }

    /**
     * Each finding's id is printed so the model can cite it in supportFindingIds; the speaker part
     * is left out when no name is known.
     */
    private String buildInput(ContinuityEvidenceBundle bundle) {
        StringBuilder input = new StringBuilder("What was said in this meeting:\n");
        for (ContinuityEvidenceBundle.Finding finding : bundle.findings()) {
            input.append("- id=").append(finding.id())
                    .append(" kind=").append(finding.kind())
                    .append(" status=").append(finding.assertionStatus())
                    .append(finding.speakerName() == null ? "" : " by=" + finding.speakerName())
                    .append(" text=").append(finding.text() == null
                            ? "" : finding.text().replace('\n', ' '))
                    .append('\n');
        }
        return input.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static List<UUID> onlyKnown(JsonNode array, Set<UUID> known) {
        List<UUID> out = new ArrayList<>();
        for (JsonNode node : array) {
            UUID id = asUuid(node.asText(null));
            if (id != null && known.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Blank and JSON-null entries are skipped.
     */
    private static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode node : array) {
            String value = node.asText(null);
            if (value != null && !value.isBlank()) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Trims the value. Missing, JSON null or blank input gives null, so callers only need to test
     * for null.
     */
    private static String text(JsonNode node) {
        String value = node.asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Only IllegalArgumentException is caught; anything else ModelId.parse throws propagates to
     * the caller.
     */
    private static UUID asUuid(String raw) {
        try {
            return ModelId.parse(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null on a serialisation failure, so the stored JSON field is left empty rather than
     * the save failing.
     */
    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Provider, endpoint, key, reasoning settings and timeouts come from the EXTRACTION stage.
     * Only the model and output token limit come from the project-delta stage. With no such stage
     * entry, the model is null and the extraction token limit applies.
     */
    private StageModelConfig stageConfig() {
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage stage = properties.getStages().get(STAGE_KEY);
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

    /**
     * @param changesProposed предложено
     * @param dropped         отброшено при проверке
     * @param skippedBecause  почему не сделано, если не сделано
     */
    public record Outcome(int changesProposed, int dropped, String skippedBecause) {

        /**
         * Both counts are zero and a reason is set; a non-null skippedBecause is what separates a
         * skip from a run that kept nothing.
         */
        static Outcome skipped(String why) {
            return new Outcome(0, 0, why);
        }
    }
}
