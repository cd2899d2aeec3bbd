/*
 * Collects the latest state snapshot of each non-deleted project under a workspace root and sends
 * them, with fixed instructions and a strict JSON schema, to the model in one call. rebuild
 * gathers the input and stops with a skip reason when the feature or its model is off, when fewer
 * than two projects have a state, or when the reply cannot be read. Only then does save run: it
 * first retires earlier unconfirmed hypotheses, then writes one hypothesis per surviving intent
 * and one link row per project serving it. Project ids in the reply are parsed strictly and
 * checked against the projects actually sent.
 */
package com.eldanix.service.projectcontinuity.portfolio;

import com.eldanix.model.Project;
import com.eldanix.model.projectcontinuity.PortfolioIntentHypothesis;
import com.eldanix.model.projectcontinuity.PortfolioIntentProjectLink;
import com.eldanix.model.projectcontinuity.ProjectStateSnapshot;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.projectcontinuity.PortfolioIntentHypothesisRepository;
import com.eldanix.repository.projectcontinuity.PortfolioIntentProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateSnapshotRepository;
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
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.ModelId;
import com.eldanix.service.projectcontinuity.domain.PortfolioIntentStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectLinkStrength;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

import org.springframework.stereotype.Service;

/**
 * Portfolio-level intents: a shared aim that several projects of a workspace
 * serve together, proposed by the model from the projects' current states.
 *
 * <p>Every rebuild replaces the previous unconfirmed hypotheses; ones a
 * person confirmed stay. An intent must name at least two of the workspace's
 * projects, by ids it was given, or it is dropped.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PortfolioIntentService {

    /**
     * Key for both the readiness check in rebuild and the per-stage model and output budget in
     * stageConfig.
     */
    static final String STAGE_KEY = "portfolio-intent";
    private static final String PROMPT_VERSION = "portfolio-intent-v1";
    private static final String SCHEMA_NAME = "portfolio_intent_v1";
    /**
     * Each snapshot's JSON is cut to its first 6000 characters, so a 9000-character state sends
     * characters 0 to 5999 and the prompt grows at most linearly with the project count.
     */
    private static final int MAX_STATE_CHARS = 6000;

    private final ProjectContinuityProperties properties;
    private final MeetingAnalysisProperties analysisProperties;
    private final ProjectRepository projectRepository;
    private final ProjectStateSnapshotRepository snapshotRepository;
    private final PortfolioIntentHypothesisRepository hypothesisRepository;
    private final PortfolioIntentProjectLinkRepository linkRepository;
    private final MeetingAiClientRouter router;
    private final ObjectMapper objectMapper;

    public record Outcome(int intentsProposed, int dropped, String skippedBecause) {
        static Outcome skipped(String why) {
            return new Outcome(0, 0, why);
        }
    }

    /**
     * The feature flag is checked before the model configuration, and both before any repository
     * read.
     */
    public Outcome rebuild(UUID workspaceId, UUID actorId) {
        if (!properties.isPortfolioEnabled()) {
            return Outcome.skipped("портфельный уровень выключен");
        }
        if (!properties.stageReady(STAGE_KEY)) {
            return Outcome.skipped("модель для портфельных гипотез не настроена");
        }
        Map<UUID, Project> projects = new LinkedHashMap<>();
        StringBuilder input = new StringBuilder();
        // Projects are read by root id equal to the workspace id, deleted ones excluded; a project
        // without a snapshot, or whose latest snapshot has null JSON, is left out of both the
        // prompt and the allowed ids.
        for (Project project : projectRepository.findByRootIdAndDeletedFalse(workspaceId)) {
            // The snapshot with the highest version number is taken as the project's current
            // state.
            ProjectStateSnapshot snapshot = snapshotRepository
                    .findFirstByProjectIdOrderByVersionNoDesc(project.getId()).orElse(null);
            if (snapshot == null || snapshot.getSnapshotJson() == null) {
                continue;
            }
            // This map is the allow-list save checks every returned project id against, so only
            // projects the model was actually shown can be linked.
            projects.put(project.getId(), project);
            String state = snapshot.getSnapshotJson();
            // The header "## Project [id] name" is the bracketed form the instructions tell the
            // model to copy ids from.
            input.append("## Project [").append(project.getId()).append("] ").append(project.getName()).append('\n')
                    .append(state.length() > MAX_STATE_CHARS ? state.substring(0, MAX_STATE_CHARS) : state)
                    .append("\n\n");
        }
        // One project cannot share an aim with another, so the model is not called when fewer than
        // two have a state.
        if (projects.size() < 2) {
            return Outcome.skipped("для портфеля нужно хотя бы два проекта с состоянием");
        }

        // No run, video or meeting ids are passed, since the call belongs to a workspace rather
        // than to a meeting.
        MeetingAiResponse response = router.call(new MeetingAiRequest(
                MeetingAnalysisStage.PORTFOLIO_INTENT, PROMPT_VERSION, instructions(), input.toString(),
                schema(), SCHEMA_NAME, stageConfig(), null, null, null, null, 1),
                MeetingAiCallRecorder.Counts.none());
        // An unreadable reply returns before save, so existing hypotheses are left untouched.
        JsonNode parsed = parsed(response);
        if (parsed == null) {
            return Outcome.skipped("модель не ответила");
        }
        return save(workspaceId, actorId, projects, parsed);
    }

    /**
     * Superseding happens before any new row is written and regardless of what the reply holds, so
     * a reply with an empty intents list still retires every unconfirmed hypothesis.
     */
    private Outcome save(UUID workspaceId, UUID actorId, Map<UUID, Project> projects, JsonNode parsed) {
        Date now = new Date();
        for (PortfolioIntentHypothesis old : hypothesisRepository.findByWorkspaceIdOrderByCreatedAtDesc(workspaceId)) {
            // Confirmed hypotheses are never touched, and ones already superseded keep their
            // original supersededAt.
            if (!HumanConfirmationStatus.CONFIRMED.name().equals(old.getHumanConfirmationStatus())
                    && old.getSupersededAt() == null) {
                old.setStatus(PortfolioIntentStatus.SUPERSEDED.name());
                old.setSupersededAt(now);
                old.setUpdatedAt(now);
                hypothesisRepository.save(old);
            }
        }
        int proposed = 0;
        int dropped = 0;
        // A reply without an intents array iterates as empty, giving zero proposed and zero
        // dropped.
        for (JsonNode intent : parsed.path("intents")) {
            String title = text(intent.path("workingTitle"));
            // Keyed by project id with putIfAbsent, so a project named twice keeps its first entry
            // and counts once: projects [A, A, unknown] leave one entry, and the intent is
            // dropped.
            Map<UUID, JsonNode> serving = new LinkedHashMap<>();
            for (JsonNode p : intent.path("projects")) {
                // A missing or blank projectId reads as null, which ModelId refuses, so id returns
                // null and the entry is skipped.
                UUID id = id(text(p.path("projectId")));
                if (id != null && projects.containsKey(id)) {
                    serving.putIfAbsent(id, p);
                }
            }
            // An intent needs a title and at least two distinct known projects; anything less is
            // counted as dropped and writes nothing.
            if (title == null || serving.size() < 2) {
                dropped++;
                continue;
            }
            PortfolioIntentHypothesis h = new PortfolioIntentHypothesis();
            h.setId(UUID.randomUUID());
            h.setWorkspaceId(workspaceId);
            h.setWorkingTitle(title);
            h.setProblemStatement(text(intent.path("problemStatement")));
            h.setDesiredTransformation(text(intent.path("desiredTransformation")));
            h.setExpectedOutcome(text(intent.path("expectedOutcome")));
            h.setExplanation(text(intent.path("explanation")));
            h.setSpecificityAssessment(text(intent.path("specificityAssessment")));
            // A numeric confidence is clamped into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0;
            // a non-numeric one stores null.
            h.setConfidence(intent.path("confidence").isNumber()
                    ? Math.max(0.0, Math.min(1.0, intent.path("confidence").asDouble())) : null);
            // New hypotheses start as emerging, proposed, model-originated and unreviewed, which
            // is the state superseding acts on at the next rebuild unless a person confirms them.
            h.setStatus(PortfolioIntentStatus.EMERGING.name());
            h.setHumanConfirmationStatus(HumanConfirmationStatus.PROPOSED.name());
            h.setOrigin(ContinuityProvenance.HYPOTHESIS.name());
            h.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
            h.setCreatedBy(actorId);
            h.setCreatedAt(now);
            h.setUpdatedAt(now);
            // The hypothesis is saved before its links; its id was already set on creation, so
            // every link can reference it.
            hypothesisRepository.save(h);
            for (Map.Entry<UUID, JsonNode> e : serving.entrySet()) {
                PortfolioIntentProjectLink link = new PortfolioIntentProjectLink();
                link.setId(UUID.randomUUID());
                link.setHypothesisId(h.getId());
                link.setProjectId(e.getKey());
                link.setContributionRole(text(e.getValue().path("contributionRole")));
                // Strength is normalised to a known enum name, with anything unrecognised stored
                // as LOW.
                link.setStrength(strength(text(e.getValue().path("strength"))));
                link.setReason(text(e.getValue().path("reason")));
                link.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
                link.setCreatedAt(now);
                link.setUpdatedAt(now);
                linkRepository.save(link);
            }
            proposed++;
        }
        log.info("Портфельные гипотезы пересобраны. воркспейс={} предложено={} отброшено={}",
                workspaceId, proposed, dropped);
        return new Outcome(proposed, dropped, null);
    }

    /**
     * The bracketed-id rule here matches the header format rebuild writes, and the two-project
     * rule is enforced again in save, whatever the model returns.
     */
    private static String instructions() {
        return """
                You are given the current state of several projects of one organisation. Find shared intents:
                an aim that two or more of these projects serve together, which none of them states alone.

                For each intent give: workingTitle, problemStatement, desiredTransformation, expectedOutcome,
                explanation (why these projects serve it), specificityAssessment (how concrete the evidence is),
                confidence 0..1, and projects: for each project that serves it, projectId copied from the
                "[...]" you were given, contributionRole, strength (VERY_HIGH, HIGH, MEDIUM or LOW) and reason.

                Hard rules:
                - An intent names at least two projects. One project's own goal is not a portfolio intent.
                - Sharing a word is not sharing an aim. Use only what the states say.
                - Use only project ids from the input. An empty list is a correct answer.
                - Return JSON matching the schema and nothing else.
                """;
    }

    /**
     * Every object level forbids extra properties and requires all of its fields, and the strength
     * enum is built from ProjectLinkStrength, so the schema and strength() accept the same names;
     * projectId is only a plain string here, and its form is checked later by id().
     */
    private JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);
        ObjectNode intents = root.putObject("properties").putObject("intents");
        intents.put("type", "array");
        ObjectNode item = intents.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode p = item.putObject("properties");
        List<String> texts = List.of("workingTitle", "problemStatement", "desiredTransformation",
                "expectedOutcome", "explanation", "specificityAssessment");
        texts.forEach(f -> p.putObject(f).put("type", "string"));
        p.putObject("confidence").put("type", "number");
        ObjectNode projects = p.putObject("projects");
        projects.put("type", "array");
        ObjectNode link = projects.putObject("items");
        link.put("type", "object");
        link.put("additionalProperties", false);
        ObjectNode lp = link.putObject("properties");
        lp.putObject("projectId").put("type", "string");
        lp.putObject("contributionRole").put("type", "string");
        ObjectNode strength = lp.putObject("strength");
        strength.put("type", "string");
        ArrayNode strengths = strength.putArray("enum");
        for (ProjectLinkStrength s : ProjectLinkStrength.values()) {
            strengths.add(s.name());
        }
        lp.putObject("reason").put("type", "string");
        ArrayNode linkRequired = link.putArray("required");
        List.of("projectId", "contributionRole", "strength", "reason").forEach(linkRequired::add);
        ArrayNode itemRequired = item.putArray("required");
        texts.forEach(itemRequired::add);
        itemRequired.add("confidence");
        itemRequired.add("projects");
        root.putArray("required").add("intents");
        return root;
    }

    /**
     * Prefers JSON the router already parsed, otherwise parses the raw text; blank text or a parse
     * error gives null, which rebuild treats as no answer.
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
     * Trims and upper-cases before matching, so "high " becomes HIGH, while an unknown word such
     * as "strong", or a missing value, becomes LOW.
     */
    private static String strength(String raw) {
        Set<String> known = new LinkedHashSet<>();
        for (ProjectLinkStrength s : ProjectLinkStrength.values()) known.add(s.name());
        String v = raw == null ? null : raw.trim().toUpperCase(Locale.ROOT);
        return v != null && known.contains(v) ? v : ProjectLinkStrength.LOW.name();
    }

    /**
     * Returns null instead of throwing, so one bad id only drops its own link entry.
     */
    private static UUID id(String raw) {
        try {
            return ModelId.parse(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Missing, JSON null and blank values read as null; anything else is trimmed.
     */
    private static String text(JsonNode node) {
        String value = node == null || node.isMissingNode() || node.isNull() ? null : node.asText(null);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Transport from the extraction stage; model and output budget from this stage. */
    private StageModelConfig stageConfig() {
        // Without an entry for this stage the model is null and the output budget is the
        // extraction stage's; rebuild calls this only after stageReady has passed.
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage stage = properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(base.provider(), base.protocol(),
                stage == null ? null : stage.getModel(), base.endpoint(), base.apiKey(),
                stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
                base.reasoningEffort(), base.verbosity(), base.supportsReasoning(), base.supportsVerbosity(),
                base.store(), base.connectTimeoutMs(), base.readTimeoutMs(), base.maxAttempts());
    }
}
