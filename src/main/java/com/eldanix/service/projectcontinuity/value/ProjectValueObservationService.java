/*
 * Turns a meeting's findings into stored value-impact rows for a project. observe checks that the
 * stage is configured and that there is evidence. It then builds a prompt from the project's
 * active profile, success criteria and findings, and calls the model through the router. The raw
 * JSON goes to save through the self proxy, so saving runs in its own transaction. save keeps only
 * the finding and criterion IDs that were part of the input, lets settleStage decide each row's
 * stage, and writes all rows in one saveAll. Outcome reports the counts or why the run was
 * skipped.
 */
package com.eldanix.service.projectcontinuity.value;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.ProjectSuccessCriterion;
import com.eldanix.model.projectcontinuity.ProjectValueImpact;
import com.eldanix.model.projectcontinuity.ProjectValueProfile;
import com.eldanix.repository.projectcontinuity.ProjectValueImpactRepository;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.ProjectValueProfileService;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.ModelId;
import com.eldanix.service.projectcontinuity.domain.ProjectValueDimension;
import com.eldanix.service.projectcontinuity.domain.ValueImpactDirection;
import com.eldanix.service.projectcontinuity.domain.ValueImpactStage;
import com.eldanix.service.projectcontinuity.frame.ContinuityEvidenceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads what a meeting claims about the project's value, and records it.
 *
 * <p>Two stages:
 * <ol>
 *     <li>the model says what it heard — what, where from, how solid the support is;</li>
 *     <li>code decides what that means as a result. The line is drawn in code, after
 *         the fact, where a model cannot argue with it.</li>
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectValueObservationService {

    /**
     * Key used in ProjectContinuityProperties both for the readiness check and for looking up this
     * stage's model settings.
     */
    static final String STAGE_KEY = "value-observation";
    /**
     * Sent with the request and stamped on every saved row, so each row can be traced to the
     * prompt that produced it.
     */
    private static final String PROMPT_VERSION = "value-observation-v1";

    /** Markers that betray a promise or a plan dressed up as a result. */
    private static final List<String> PROMISE_MARKERS = List.of(
            "сэкономит", "сэкономим", "сократит", "сократим", "ускорит", "ускорим",
            "позволит", "даст возможность", "планируем", "планируется", "ожидаем", "ожидается",
            "рассчитываем", "собираемся", "хотим", "должно дать", "должен дать", "должна дать",
            "будет экономить",
            "will save", "will cut", "will reduce", "will let", "we expect", "we plan",
            "going to", "should give", "should save");

    private final ProjectContinuityProperties properties;
    private final MeetingAnalysisProperties analysisProperties;
    private final ObjectMapper objectMapper;
    private final ValueObservationSchema schemaBuilder;
    private final ProjectValueProfileService valueProfiles;
    private final ProjectValueImpactRepository impactRepository;
    private final MeetingAiClientRouter router;

    @Autowired
    @Lazy
    private ProjectValueObservationService self;

    /**
     * Sets the proxy reference directly. If neither this nor injection has set it, observe fails
     * on the null self when it reaches save.
     */
    void useSelf(ProjectValueObservationService self) {
        this.self = self;
    }

    /** Reads the meeting and records what it found. */
    public Outcome observe(MeetingAnalysisV2CompletedEvent event,
                           UUID continuityRunId,
                           UUID projectId,
                           UUID meetingProjectLinkId,
                           ContinuityEvidenceBundle bundle) {
        // Checked before anything else, so an unconfigured stage skips without any lookup or model
        // call.
        if (!properties.stageReady(STAGE_KEY)) {
            return Outcome.skipped("модель для наблюдений ценности не настроена");
        }
        // Missing or empty evidence, or no project, also skips; Outcome.skipped carries the reason
        // and sets every count to zero.
        if (bundle == null || bundle.isEmpty() || projectId == null) {
            return Outcome.skipped("наблюдать нечего");
        }
        // Loaded once and used twice: listed in the system prompt, and passed to save as the only
        // criterion IDs a row may point to.
        List<ProjectSuccessCriterion> criteria = valueProfiles.activeCriteria(projectId);

        // The system prompt carries the project's success description, and the input carries the
        // findings with their IDs so the model can cite them.
        MeetingAiRequest request = new MeetingAiRequest(
                MeetingAnalysisStage.VALUE_OBSERVATION,
                PROMPT_VERSION,
                ValueObservationPrompt.systemPrompt(describeSuccess(projectId, criteria)),
                buildInput(bundle),
                schemaBuilder.schema(),
                "project_value_observation_v1",
                stageConfig(),
                event.analysisRunId(),
                event.videoId(),
                event.transcriptRevisionId(),
                null,
                1);

        // A missing or blank answer skips before save; malformed JSON is handled inside save.
        MeetingAiResponse response = router.call(request, MeetingAiCallRecorder.Counts.none());
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            return Outcome.skipped("модель не вернула наблюдений ценности");
        }
        // Going through self puts the parsing and saveAll inside save's transaction, while the
        // slower model call above stays outside it.
        return self.save(event, continuityRunId, projectId, meetingProjectLinkId, bundle,
                criteria, response.outputText());
    }

    /**
     * Decides what each observation becomes and stores it.
     *
     * <p>A result is only kept as a result if it arrives with a concrete observation
     * basis and does not sound like a promise. Anything else is stored as a discussion
     * or, at most, an expectation.
     */
    @Transactional
    public Outcome save(MeetingAnalysisV2CompletedEvent event,
                        UUID continuityRunId,
                        UUID projectId,
                        UUID meetingProjectLinkId,
                        ContinuityEvidenceBundle bundle,
                        List<ProjectSuccessCriterion> criteria,
                        String json) {
        JsonNode root;
        // Unparseable JSON is logged and reported as skipped, and no rows are written.
        try {
            root = objectMapper.readTree(json);
        } catch (Exception e) {
            log.warn("Ответ о наблюдениях ценности не прочитан: {}", e.toString());
            return Outcome.skipped("ответ модели не удалось прочитать");
        }

        // Only finding IDs that were in the bundle may be cited; onlyKnown removes any other IDs
        // the model returns.
        Set<UUID> knownFindings = new LinkedHashSet<>(bundle.findingIds());
        Set<UUID> knownCriteria = new LinkedHashSet<>();
        for (ProjectSuccessCriterion c : criteria) knownCriteria.add(c.getId());

        // One timestamp is shared as created and updated time by every row of this run.
        Date now = new Date();
        List<ProjectValueImpact> rows = new ArrayList<>();
        // downgraded counts rows the model claimed as observed that settled lower; dropped counts
        // observations discarded outright. Discussed rows are saved but counted in neither
        // observations nor expectations.
        int observations = 0, expectations = 0, downgraded = 0, dropped = 0;

        // A missing observations field iterates as empty, which saves no rows and returns all-zero
        // counts.
        for (JsonNode node : root.path("observations")) {
            String statement = text(node.path("statement"));
            String dimension = dimensionOf(text(node.path("dimension")));
            List<UUID> support = onlyKnown(node.path("supportFindingIds"), knownFindings);
            // Both a statement and a dimension that matches a ProjectValueDimension name are
            // required; otherwise the item is dropped before any other field is read.
            if (statement == null || dimension == null) {
                dropped++;
                continue;
            }
            // A claim with no source is a claim nobody can check. Drop it here rather
            // than storing something that looks like knowledge.
            if (support.isEmpty()) {
                dropped++;
                continue;
            }

            String claimed = text(node.path("impactStage"));
            String basis = text(node.path("observationBasis"));
            // The line is drawn in code. The model may call something reportedObserved;
            // only a basis in the meeting itself, and a statement that does not sound
            // like a promise, lets that stand.
            String stage = settleStage(claimed, basis, statement);
            // Example: a claim of REPORTED_OBSERVED with a basis and the statement "We will save
            // two hours a week" matches the marker "will save" and settles to EXPECTED, so
            // downgraded goes up by one.
            if (ValueImpactStage.REPORTED_OBSERVED.name().equals(claimed)
                    && !stage.equals(claimed)) {
                downgraded++;
            }

            ProjectValueImpact row = new ProjectValueImpact();
            row.setId(UUID.randomUUID());
            row.setProjectId(projectId);
            row.setVideoId(event.videoId());
            row.setAnalysisRunId(event.analysisRunId());
            row.setContinuityRunId(continuityRunId);
            row.setMeetingProjectLinkId(meetingProjectLinkId);
            row.setDimension(dimension);
            // A missing or unrecognised direction becomes UNKNOWN instead of causing the row to be
            // dropped.
            row.setDirection(directionOf(text(node.path("direction"))));
            row.setImpactStage(stage);
            row.setStatement(statement);
            // The basis is stored only for rows that stay observed; a downgraded row loses it.
            row.setObservationBasis(ValueImpactStage.REPORTED_OBSERVED.name().equals(stage)
                    ? basis : null);
            row.setBaselineText(text(node.path("baselineText")));
            // text() also returns the digits of a JSON number, so number() accepts measured and
            // baseline values sent either as numbers or as strings.
            row.setMeasuredValue(number(text(node.path("measuredValue"))));
            row.setBaselineValue(number(text(node.path("baselineValue"))));
            row.setUnit(text(node.path("unit")));
            // A criterion ID that is not among the project's active criteria, or that does not
            // parse, is stored as null and the row is still kept.
            row.setSuccessCriterionId(onlyKnownCriterion(
                    text(node.path("successCriterionId")), knownCriteria));
            // Only a JSON number counts as confidence; a numeric string is stored as null.
            row.setConfidence(node.path("confidence").isNumber()
                    ? node.path("confidence").asDouble() : null);
            // toJson returns null if serialisation fails, and the row is still saved.
            row.setSupportFindingIdsJson(toJson(support));
            // A reading of the transcript, not something anyone has confirmed. It stays
            // a proposal until a human says otherwise.
            row.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
            row.setHumanConfirmationStatus(HumanConfirmationStatus.PROPOSED.name());
            row.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
            row.setPromptVersion(PROMPT_VERSION);
            row.setCreatedBy(event.actorId());
            row.setCreatedAt(now);
            row.setUpdatedAt(now);
            rows.add(row);

            // DISCUSSED rows pass through both branches without being counted.
            if (ValueImpactStage.REPORTED_OBSERVED.name().equals(stage)) observations++;
            else if (ValueImpactStage.EXPECTED.name().equals(stage)) expectations++;
        }

        // All rows are written together after the loop. An empty list still goes to saveAll, but
        // the summary is logged only when there are rows.
        impactRepository.saveAll(rows);
        if (!rows.isEmpty()) {
            log.info("Ценность по встрече. videoId={} наблюдений={} ожиданий={} понижено={} отброшено={}",
                    event.videoId(), observations, expectations, downgraded, dropped);
        }
        // A null skippedBecause marks a run that completed, even one that saved nothing.
        return new Outcome(observations, expectations, downgraded, dropped, null);
    }

    /**
     * A null project returns an empty list; otherwise the project's rows come back newest first.
     */
    public List<ProjectValueImpact> byProject(UUID projectId) {
        if (projectId == null) {
            return List.of();
        }
        return impactRepository.findByProjectIdOrderByCreatedAtDesc(projectId);
    }

    /**
     * Draws the line:
     *
     * <ul>
     *     <li>anything called a discussion stays a discussion;</li>
     *     <li>anything else not claimed as an observed result is an expectation;</li>
     *     <li>a "result" without a basis in the meeting is not a result;</li>
     *     <li>a statement that plainly sounds like a promise is not a result either,
     *         even when the model dressed it up.</li>
     * </ul>
     */
    private static String settleStage(String claimed, String basis, String statement) {
        // Order matters. DISCUSSED is checked first, so it is never upgraded. Any other claim that
        // is not REPORTED_OBSERVED, including null or an unrecognised value, becomes EXPECTED.
        if (ValueImpactStage.DISCUSSED.name().equals(claimed)) return ValueImpactStage.DISCUSSED.name();
        if (!ValueImpactStage.REPORTED_OBSERVED.name().equals(claimed)) {
            return ValueImpactStage.EXPECTED.name();
        }
        // basis is null when it was missing or blank, because text() normalises both to null.
        if (basis == null) return ValueImpactStage.EXPECTED.name();
        if (soundsLikeApromise(statement)) return ValueImpactStage.EXPECTED.name();
        return ValueImpactStage.REPORTED_OBSERVED.name();
    }

    private static boolean soundsLikeApromise(String statement) {
        // The check lowercases with Locale.ROOT and then looks for substrings. "Will Save"
        // matches, and so does a marker that appears inside a longer phrase.
        String lower = statement.toLowerCase(Locale.ROOT);
        for (String marker : PROMISE_MARKERS) {
            if (lower.contains(marker)) return true;
        }
        return false;
    }

    /**
     * Produces a "Desired outcome:" line when the active profile has a non-blank one, then one
     * line per criterion, such as "- id=<uuid> title=Faster onboarding target=2 days unit=days".
     * Newlines in the outcome and titles are flattened so each item stays on a single line.
     */
    private String describeSuccess(UUID projectId, List<ProjectSuccessCriterion> criteria) {
        StringBuilder out = new StringBuilder();
        Optional<ProjectValueProfile> profile = valueProfiles.activeProfile(projectId);
        profile.ifPresent(p -> {
            if (p.getDesiredOutcome() != null && !p.getDesiredOutcome().isBlank()) {
                out.append("Desired outcome: ").append(p.getDesiredOutcome().replace('\n', ' ')).append('\n');
            }
        });
        for (ProjectSuccessCriterion c : criteria) {
            out.append("- id=").append(c.getId())
                    .append(" title=").append(c.getTitle() == null ? "" : c.getTitle().replace('\n', ' '))
                    .append(c.getTargetText() == null ? "" : " target=" + c.getTargetText())
                    .append(c.getUnit() == null ? "" : " unit=" + c.getUnit())
                    .append('\n');
        }
        return out.toString();
    }

    /**
     * One line per finding, with its id, kind, assertion status, optional speaker and flattened
     * text; these ids are the only ones save accepts back.
     */
    private String buildInput(ContinuityEvidenceBundle bundle) {
        StringBuilder input = new StringBuilder("What was said in this meeting:\n");
        for (ContinuityEvidenceBundle.Finding f : bundle.findings()) {
            input.append("- id=").append(f.id())
                    .append(" kind=").append(f.kind())
                    .append(" status=").append(f.assertionStatus())
                    .append(f.speakerName() == null ? "" : " by=" + f.speakerName())
                    .append(" text=").append(f.text() == null ? "" : f.text().replace('\n', ' '))
                    .append('\n');
        }
        return input.toString();
    }

    /**
     * Matches enum names ignoring case and returns the enum's own spelling. A value that matches
     * no name returns null, which makes save drop the observation.
     */
    private static String dimensionOf(String raw) {
        if (raw == null) return null;
        for (ProjectValueDimension v : ProjectValueDimension.values()) {
            if (v.name().equalsIgnoreCase(raw)) return v.name();
        }
        return null;
    }

    private static String directionOf(String raw) {
        if (raw != null) {
            for (ValueImpactDirection v : ValueImpactDirection.values()) {
                if (v.name().equalsIgnoreCase(raw)) return v.name();
            }
        }
        return ValueImpactDirection.UNKNOWN.name();
    }

    private static UUID onlyKnownCriterion(String raw, Set<UUID> known) {
        UUID id = asUuid(raw);
        return (id != null && known.contains(id)) ? id : null;
    }

    /**
     * Entries that are missing, fail to parse or are not in known are skipped; the rest keep the
     * order of the model's array.
     */
    private static List<UUID> onlyKnown(JsonNode array, Set<UUID> known) {
        List<UUID> out = new ArrayList<>();
        for (JsonNode node : array) {
            UUID id = asUuid(node.asText(null));
            if (id != null && known.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Example: " 3,5" has its comma replaced and is trimmed to "3.5", giving 3.5; text that cannot
     * be parsed gives null instead of an error.
     */
    private static Double number(String raw) {
        try {
            return raw == null ? null : Double.valueOf(raw.replace(',', '.').trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing node, a JSON null and a blank string all come back as null; any other value is
     * trimmed.
     */
    private static String text(JsonNode node) {
        String value = node.asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Only an IllegalArgumentException from ModelId.parse is turned into null; other exceptions
     * propagate.
     */
    private static UUID asUuid(String raw) {
        try {
            return ModelId.parse(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts from the EXTRACTION stage's connection, retry and reasoning settings, and takes only
     * the model and the output-token limit from this stage's entry. With no entry, the model is
     * null and the base token limit is used.
     */
    private StageModelConfig stageConfig() {
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage stage = properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(
                base.provider(), base.protocol(),
                stage == null ? null : stage.getModel(),
                base.endpoint(), base.apiKey(),
                stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
                base.reasoningEffort(), base.verbosity(),
                base.supportsReasoning(), base.supportsVerbosity(), base.store(),
                base.connectTimeoutMs(), base.readTimeoutMs(), base.maxAttempts());
    }

    /**
     * Counts returned to the caller; skippedBecause is set only by skipped(), which also zeroes
     * every count.
     */
    public record Outcome(int observationsRecorded, int expectationsRecorded,
                          int downgraded, int dropped, String skippedBecause) {
        static Outcome skipped(String why) {
            return new Outcome(0, 0, 0, 0, why);
        }
    }
}
