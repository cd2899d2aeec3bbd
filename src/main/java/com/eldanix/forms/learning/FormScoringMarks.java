package com.eldanix.forms.learning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Form;
import com.eldanix.model.FormData;
import com.eldanix.payload.request.ScoringTopicSpec;
import com.eldanix.payload.response.FormAttemptResultResponse;
import com.eldanix.payload.response.FormScoringTopicsView;
import com.eldanix.service.FormScoringService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads the server-produced grading from {@link FormScoringService} and restates it.
 *
 * <p>This class does no marking of its own. Correctness, partial credit and manual review
 * are fixed decisions by the time they arrive here; this class only copies them.</p>
 */
@Component
public class FormScoringMarks implements FormSubmissionScoring {

    /**
     * One mapper is shared by every call, and it is only used to read trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final FormScoringService scoring;

    public FormScoringMarks(FormScoringService scoring) {
        this.scoring = scoring;
    }

    /**
     * The result is looked up by both the form id and the submission id; a missing result
     * means not scored.
     */
    @Override
    public FormAttemptMarks marks(Form form, FormData submission) {
        // Any missing id means no lookup is possible, so the attempt is reported as unscored.
        if (form == null || form.getId() == null || submission == null || submission.getId() == null) {
            return FormAttemptMarks.none();
        }
        FormAttemptResultResponse result = scoring.findResult(form.getId(), submission.getId()).orElse(null);
        if (result == null) return FormAttemptMarks.none();

        List<FormAttemptResultResponse.QuestionResult> breakdown = result.getPerQuestion();
        // A null breakdown gives totals only. An empty list still counts as detailed, with no
        // outcomes, so no topic views come out.
        if (breakdown == null) {
            // No per-question breakdown: the overall number is all there is to show.
            return FormAttemptMarks.totalsOnly(result.getTotalPoints(), result.getMaxPoints());
        }

        List<FormQuestionOutcome> outcomes = new ArrayList<>(breakdown.size());
        for (FormAttemptResultResponse.QuestionResult q : breakdown) {
            // Null entries are skipped, so the outcome count can be lower than the breakdown size.
            if (q == null) continue;
            outcomes.add(FormQuestionOutcome.builder()
                    .questionId(q.getQuestionId())
                    .correct(q.isCorrect())
                    .partial(q.isPartial())
                    .points(q.getPoints())
                    .maxPoints(q.getMaxPoints())
                    .manualReview(q.isManualReview())
                    .build());
        }
        return FormAttemptMarks.detailed(result.getTotalPoints(), result.getMaxPoints(), outcomes);
    }

    /**
     * The topic catalogue.
     *
     * <p>Read from the separately-stored scoring config first. When that yields nothing it
     * falls back to topics authored inline on the form definition.</p>
     */
    @Override
    public FormTopicCatalog topics(Form form) {
        if (form == null || form.getId() == null) return FormTopicCatalog.empty();

        FormScoringTopicsView stored = scoring.readTopics(form.getId());
        // Stored topics always take precedence. Inline topics are read only when the stored config
        // is empty.
        if (!stored.isEmpty()) {
            List<FormTopic> declared = new ArrayList<>(stored.getTopics().size());
            for (ScoringTopicSpec t : stored.getTopics()) {
                declared.add(FormTopic.builder()
                        .id(t.getId())
                        .title(t.getTitle())
                        .material(t.getMaterial())
                        .build());
            }
            // The question-to-topic map comes from the stored config, so questionIds on each
            // FormTopic keeps its empty default.
            return FormTopicCatalog.of(declared, stored.getTopicIdByQuestionId());
        }

        return FormTopicCatalog.from(readJson(definitionOf(form)));
    }

    private static String definitionOf(Form form) {
        // The definition is taken from publicConfig first, then uiConfig, then formData, using the
        // first one that is not blank.
        if (notBlank(form.getPublicConfig())) return form.getPublicConfig();
        if (notBlank(form.getUiConfig())) return form.getUiConfig();
        return form.getFormData();
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static JsonNode readJson(String raw) {
        // Blank or unparseable JSON both become null before being handed to FormTopicCatalog.from.
        if (!notBlank(raw)) return null;
        try {
            return MAPPER.readTree(raw);
        } catch (Exception ignored) {
            return null;
        }
    }
}
