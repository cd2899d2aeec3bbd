/*
 * Links a meeting's findings to the workspace's existing projects by asking a model, then keeps
 * only what the model could actually have seen. match checks three things first: that the stage is
 * configured, that the evidence bundle is not empty and that the project catalogue is not empty.
 * It then sends the catalogue as the system prompt and the findings as input through the router.
 * The reply is parsed against that same catalogue and bundle, so unknown project or finding ids
 * are dropped before persistence stores the proposed links. Each early exit returns an Outcome
 * carrying a skip reason instead of throwing.
 */
package com.eldanix.service.projectcontinuity.matching;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.eldanix.service.projectcontinuity.frame.ContinuityEvidenceBundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Matches what a meeting contains to the projects known in the workspace.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectMatchingService {

  /**
   * Package-visible key shared by the readiness check in match and the stage lookup in
   * stageConfig, so both read the same configuration entry.
   */
  static final String STAGE_KEY = "project-matching";
  private static final String PROMPT_VERSION = "project-matching-v1";

  private final ProjectContinuityProperties properties;
  private final MeetingAnalysisProperties analysisProperties;
  private final ObjectMapper objectMapper;
  private final ProjectMatchingSchema schemaBuilder;
  private final ProjectContextCatalogService catalogService;
  private final ProjectMatchingPersistence persistence;
  private final MeetingAiClientRouter router;

  /**
   * Returns counts of stored links, new-project suggestions and unassigned findings, or an
   * all-zero Outcome with a reason. All gating checks run before the router call, so no model call
   * is made when the stage is unconfigured or there is nothing to match.
   */
  public Outcome match(MeetingAnalysisV2CompletedEvent event,
      UUID continuityRunId, ContinuityEvidenceBundle bundle, UUID workspaceId) {

    if (!properties.stageReady(STAGE_KEY)) {
      return Outcome.skipped("модель для сопоставления не настроена");
    }
    if (bundle == null || bundle.isEmpty()) {
      return Outcome.skipped("сопоставлять нечего");
    }

    // Nothing to compare against, so no call is made.
    List<ProjectContextCatalogService.ProjectContext> known =
        catalogService.catalogue(workspaceId, event.actorId());
    if (known.isEmpty()) {
      return Outcome.skipped("в пространстве нет проектов, с которыми можно связать");
    }

    // The catalogue goes into the system prompt and the findings into the input, so the model sees
    // exactly the ids that parse later accepts; the schema and its name constrain the shape of the
    // reply.
    MeetingAiResponse response = router.call(
        new MeetingAiRequest(
            MeetingAnalysisStage.PROJECT_MATCHING,
            PROMPT_VERSION,
            ProjectMatchingPrompt.systemPrompt(describe(known)),
            buildInput(bundle),
            schemaBuilder.schema(),
            "meeting_project_matching_v1",
            stageConfig(),
            // Ties the call to the analysis run, video and transcript revision.
            event.analysisRunId(),
            event.videoId(),
            event.transcriptRevisionId(),
            null,
            1),
        MeetingAiCallRecorder.Counts.none());

    // A null or blank reply becomes a skip rather than an exception, so match still returns
    // normally.
    if (response == null || response.outputText() == null
        || response.outputText().isBlank()) {
      return Outcome.skipped("модель не вернула сопоставление");
    }
    // Parsing filters against the same known list and bundle that were sent to the model; null
    // means the reply could not be read.
    ProjectMatchingResult parsed = parse(response.outputText(), known, bundle);
    if (parsed == null) {
      return Outcome.skipped("ответ модели не удалось прочитать");
    }

    // The link count comes from persistence rather than from parsed, so it reflects what
    // saveProposed reports. The other two counts come from the parsed result, with null lists
    // counting as zero.
    int links = persistence.saveProposed(event, continuityRunId, parsed);
    return new Outcome(links,
        parsed.newProjectSuggestions() == null ? 0 : parsed.newProjectSuggestions().size(),
        parsed.unassignedFindingIds() == null ? 0 : parsed.unassignedFindingIds().size(),
        null);
  }

  /** A malformed payload costs the matching, not the meeting. */
  private ProjectMatchingResult parse(String json,
      List<ProjectContextCatalogService.ProjectContext> known, ContinuityEvidenceBundle bundle) {
    try {
      // readTree throws on malformed JSON, and the catch below turns that into null. Sections
      // reached through path() that are absent are missing nodes that iterate as empty, so an
      // absent section yields an empty list.
      JsonNode root = objectMapper.readTree(json);

      // Lookup sets are built once so each id check below is a set lookup.
      Set<UUID> knownProjects = new LinkedHashSet<>();
      for (ProjectContextCatalogService.ProjectContext c : known) {
        knownProjects.add(c.id());
      }
      Set<UUID> knownFindings = new LinkedHashSet<>(bundle.findingIds());

      List<ProjectMatchingResult.ProjectLink> links = new ArrayList<>();
      // Ids that fail to parse become null through asUuid and are dropped along with ids outside
      // the catalogue.
      for (JsonNode l : root.path("projectLinks")) {
        UUID projectId = asUuid(l.path("projectId").asText(null));
        // A project that wasn't in the list isn't proposed.
        if (projectId == null || !knownProjects.contains(projectId)) {
          log.debug("Сопоставление указало на неизвестный проект — пропускаю");
          continue;
        }
        // Only finding ids from this bundle survive; for example, supportFindingIds [A, X] with
        // bundle {A, B} gives [A]. If none survive, the link is discarded below.
        List<UUID> support = onlyKnown(l.path("supportFindingIds"), knownFindings);
        // A link with no supporting finding is not evidence of anything.
        if (support.isEmpty()) {
          continue;
        }
        // The two List.of() slots stay empty. relevanceScore is kept only when the JSON value is
        // numeric, otherwise it is null.
        links.add(new ProjectMatchingResult.ProjectLink(
            projectId,
            l.path("primaryRole").asText(null),
            List.of(),
            l.path("strength").asText(null),
            l.path("relevanceScore").isNumber() ? l.path("relevanceScore").asDouble() : null,
            l.path("reason").asText(null),
            support,
            List.of()));
      }

      List<ProjectMatchingResult.NewProjectSuggestion> suggestions = new ArrayList<>();
      // Suggestions need a non-blank workingTitle but, unlike links, are kept even when none of
      // their supporting finding ids survive the filter.
      for (JsonNode s : root.path("newProjectSuggestions")) {
        String title = s.path("workingTitle").asText(null);
        if (title == null || title.isBlank()) {
          continue;
        }
        suggestions.add(new ProjectMatchingResult.NewProjectSuggestion(
            title,
            s.path("reason").asText(null),
            onlyKnown(s.path("supportFindingIds"), knownFindings)));
      }

      // Unassigned ids pass the same bundle filter, so the unassigned count in Outcome covers only
      // findings from this bundle.
      return new ProjectMatchingResult(
          links, onlyKnown(root.path("unassignedFindingIds"), knownFindings), suggestions);
    } catch (Exception e) {
      log.warn("Ответ сопоставления не прочитан: {}", e.toString());
      return null;
    }
  }

  /**
   * Keeps input order and duplicates and skips unparsable ids and ids absent from known. A scalar
   * or missing node yields an empty list.
   */
  private static List<UUID> onlyKnown(JsonNode array, Set<UUID> known) {
    List<UUID> out = new ArrayList<>();
    for (JsonNode n : array) {
      UUID id = asUuid(n.asText(null));
      if (id != null && known.contains(id)) {
        out.add(id);
      }
    }
    return out;
  }

  /**
   * Turns an IllegalArgumentException from ModelId.parse into null, so one bad id skips one entry
   * instead of failing the whole parse.
   */
  private static UUID asUuid(String raw) {
    try {
      return ModelId.parse(raw);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Renders one line per project, for example "- id=<uuid> name=Alpha about=Billing rewrite".
   * Description newlines become spaces so each project stays on one line, a null name prints
   * empty, and a null or blank description drops the about part.
   */
  private static String describe(List<ProjectContextCatalogService.ProjectContext> known) {
    StringBuilder out = new StringBuilder();
    for (ProjectContextCatalogService.ProjectContext c : known) {
      out.append("- id=").append(c.id())
          .append(" name=").append(c.name() == null ? "" : c.name())
          .append(c.description() == null || c.description().isBlank()
              ? "" : " about=" + c.description().replace('\n', ' '))
          .append('\n');
    }
    return out.toString();
  }

  /**
   * Uses the same one-line-per-entry format for findings. The id printed here is what the model
   * must echo in supportFindingIds for a link to survive parse; the speaker is omitted when null
   * and a null text prints as empty.
   */
  private String buildInput(ContinuityEvidenceBundle bundle) {
    StringBuilder input = new StringBuilder("What was said in this meeting:\n");
    for (ContinuityEvidenceBundle.Finding f : bundle.findings()) {
      input.append("- id=").append(f.id())
          .append(" kind=").append(f.kind())
          .append(f.speakerName() == null ? "" : " by=" + f.speakerName())
          .append(" text=")
          .append(f.text() == null ? "" : f.text().replace('\n', ' '))
          .append('\n');
    }
    return input.toString();
  }

  /**
   * Matching shares the extraction stage's transport settings but runs on its
   * own model and output budget.
   */
  private StageModelConfig stageConfig() {
    StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
    var stage = properties.getStages().get(STAGE_KEY);
    // Only the model and the output budget come from the stage entry. With no entry, the model is
    // null and the extraction budget is kept; with an entry, its budget replaces the base whatever
    // value it holds.
    return new StageModelConfig(
        base.provider(), base.protocol(),
        stage == null ? null : stage.getModel(),
        base.endpoint(), base.apiKey(),
        stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
        base.reasoningEffort(), base.verbosity(),
        base.supportsReasoning(), base.supportsVerbosity(),
        base.store(),
        base.connectTimeoutMs(), base.readTimeoutMs(), base.maxAttempts());
  }

  /**
   * skippedBecause is null on success and set, with all counts zero, by skipped, so callers can
   * tell the two cases apart by that field.
   */
  public record Outcome(int linksProposed, int suggestions, int unassigned, String skippedBecause) {
    static Outcome skipped(String why) {
      return new Outcome(0, 0, 0, why);
    }
  }
}
