package com.eldanix.forms.learning;

import com.eldanix.model.Form;
import com.eldanix.model.FormData;
import com.eldanix.model.FormTopicProgress;
import com.eldanix.repository.FormDataRepository;
import com.eldanix.repository.FormRepository;
import com.eldanix.repository.FormTopicProgressRepository;

import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Builds the personalised "what to recap next" view for one submission.
 *
 * <p>Every number is taken from the {@link FormAttemptMarks} produced by
 * {@link FormSubmissionScoring}; this class only tallies and arranges them and does not
 * re-decide correctness.</p>
 *
 * <p>The improvement comparison is strict: the same visitor, the same form, the topics this
 * form declares. The attempt is measured against that same visitor's immediately previous
 * submitted attempt.</p>
 */
@Service
@RequiredArgsConstructor
public class FormLearningPathService {

    /** Read access to the form, to validate it exists before reporting. */
    private final FormRepository formRepo;

    /** Read access to the submissions, for the visitor and the chronology. */
    private final FormDataRepository submissionRepo;

    /** Read the per-visitor "learned, done" ticks. */
    private final FormTopicProgressRepository progressRepo;

    /** The only source of marks. */
    private final FormSubmissionScoring scoring;

    // Returned when the attempt has no score to present.
    private static final FormLearningPathResponse NOTHING = FormLearningPathResponse.builder()
            .scored(false)
            .hasTopics(false)
            .build();

    /**
     * Report one attempt. {@link Optional#empty()} means the submission is not a
     * submission of this form, or the form is missing or deleted.
     */
    public Optional<FormLearningPathResponse> build(UUID formId, UUID submissionId) {
        // The submission must belong to THIS form.
        Optional<FormData> submission = submissionRepo.findByIdAndFormId(submissionId, formId);
        // A submission of another form and a missing or deleted form both give empty, so a caller
        // cannot tell them apart.
        if (submission.isEmpty()) return Optional.empty();
        Optional<Form> form = formRepo.findById(formId);
        if (form.isEmpty() || form.get().isDeleted()) return Optional.empty();
        return Optional.of(build(form.get(), submission.get()));
    }

    private FormLearningPathResponse build(Form form, FormData submission) {
        FormAttemptMarks marks = scoring.marks(form, submission);

        // Hidden or not yet scored: say nothing at all.
        if (!marks.isScored()) return NOTHING;

        double earned = marks.getPoints();
        double available = marks.getMaxPoints();

        // The catalogue is fetched only for detailed marks; score-only results never read topics.
        FormTopicCatalog catalog = marks.isDetailed() ? scoring.topics(form)
                                                      : FormTopicCatalog.empty();

        // Score-only, or detailed but without topics: the overall number is all there is.
        // An empty catalogue spends no query on the history.
        if (!marks.isDetailed() || catalog.isEmpty()) {
            return FormLearningPathResponse.builder()
                    .scored(true)
                    .hasTopics(false)
                    .totalPoints(round(earned))
                    .maxPoints(round(available))
                    .percent(percent(earned, available))
                    .build();
        }

        Map<String, Tally> current = tallyByTopic(catalog, marks.getQuestions());

        // The same visitor's previous submitted attempt.
        Map<String, Tally> previous = Map.of();
        FormLearningPathResponse.AttemptView previousView = null;
        // An earlier attempt that is not scored yields no comparison, which is the same result as
        // having no earlier attempt.
        Optional<FormData> earlier = previousAttempt(form, submission);
        if (earlier.isPresent()) {
            FormAttemptMarks earlierMarks = scoring.marks(form, earlier.get());
            if (earlierMarks.isScored()) {
                previous = tallyByTopic(catalog, earlierMarks.getQuestions());
                previousView = FormLearningPathResponse.AttemptView.builder()
                        .submissionId(earlier.get().getId().toString())
                        .submittedAt(millis(earlier.get().getSubmittedAt()))
                        .percent(percent(earlierMarks.getPoints(), earlierMarks.getMaxPoints()))
                        .build();
            }
        }

        // Ticks belong to the submission's visitor. A blank visitor shows every topic as not
        // completed.
        Map<String, FormTopicProgress> ticks = ticksOf(form.getId(), submission.getVisitorId());

        List<FormLearningPathResponse.TopicView> views = new ArrayList<>();
        for (FormTopic topic : catalog.topics()) {
            Tally tally = current.get(topic.getId());
            // A topic the graded attempt never touched has no score worth showing.
            if (tally == null || tally.maxPoints <= 0.0) continue;

            Tally before = previous.get(topic.getId());
            // No earlier tally, or a zero maximum, leaves previousPercent null, and deltaPercent
            // follows it as null rather than 0. Example: now 80, before 65 gives a delta of 15.
            Integer previousPercent = before != null && before.maxPoints > 0.0
                    ? percent(before.points, before.maxPoints)
                    : null;
            int nowPercent = percent(tally.points, tally.maxPoints);

            FormTopicProgress tick = ticks.get(topic.getId());

            views.add(FormLearningPathResponse.TopicView.builder()
                    .topicId(topic.getId())
                    .title(topic.getTitle())
                    .material(topic.getMaterial())
                    .questionCount(tally.questionCount)
                    .points(round(tally.points))
                    .maxPoints(round(tally.maxPoints))
                    .percent(nowPercent)
                    // Points left on the table exclude what still awaits manual review,
                    // so unreviewed answers are never called mistakes. A topic that is
                    // entirely manual shows no weakness at all.
                    .weak(tally.points < tally.maxPoints - tally.pendingMaxPoints)
                    .pendingReview(tally.pendingCount > 0)
                    .pendingPoints(round(tally.pendingMaxPoints))
                    .completed(tick != null && tick.isCompleted())
                    .completedAt(tick != null ? millis(tick.getCompletedAt()) : null)
                    .previousPercent(previousPercent)
                    .deltaPercent(previousPercent == null ? null : nowPercent - previousPercent)
                    .build());
        }

        // hasTopics can be false even with a non-empty catalogue, when every topic was skipped
        // above.
        return FormLearningPathResponse.builder()
                .scored(true)
                .hasTopics(!views.isEmpty())
                .totalPoints(round(earned))
                .maxPoints(round(available))
                .percent(percent(earned, available))
                .topics(List.copyOf(views))
                .path(pathOf(views))
                .previousAttempt(previousView)
                .build();
    }

    // ------------------------------------------------------------------ path

    /**
     * Order the recap path over the weak topics. Completed topics sink to the bottom, then
     * the most missed points (excluding pending review) come first, then the lowest percent.
     * Ties keep authored order.
     */
    private static List<String> pathOf(List<FormLearningPathResponse.TopicView> views) {
        // Stream.toList is unmodifiable, so the filtered topics are copied into a mutable list
        // before the in-place sort.
        List<FormLearningPathResponse.TopicView> weak = new ArrayList<>(
                views.stream().filter(FormLearningPathResponse.TopicView::isWeak).toList());
        // Authored order, so ties break predictably.
        Map<String, Integer> authored = new HashMap<>();
        // Indexes follow the views list, which is catalogue order with skipped topics removed.
        for (int i = 0; i < views.size(); i++) authored.put(views.get(i).getTopicId(), i);

        // Boolean order puts false first, so unfinished topics lead. Missed points are max minus
        // earned minus pending, all taken from the rounded view values. Example: 10 - 3 - 4 = 3.
        weak.sort(Comparator
                .comparing(FormLearningPathResponse.TopicView::isCompleted)
                .thenComparing(v -> v.getMaxPoints() - v.getPoints() - v.getPendingPoints(),
                        Comparator.reverseOrder())
                .thenComparingInt(v -> percent(v.getPoints(), v.getMaxPoints() - v.getPendingPoints()))
                .thenComparingInt(v -> authored.getOrDefault(v.getTopicId(), 0)));

        return weak.stream().map(FormLearningPathResponse.TopicView::getTopicId).toList();
    }

    // ---------------------------------------------------------- completion tick

    /**
     * Tick or untick a topic for one visitor.
     *
     * <p>The visitor is resolved from the server-stored submission. Returns a fresh path so
     * the caller can re-render from one response.</p>
     */
    @Transactional
    public Optional<FormLearningPathResponse> markCompleted(UUID formId, UUID submissionId,
                                                            String topicId, boolean completed) {
        // The visitor comes from the stored submission and never from the caller, so one visitor's
        // ticks cannot be written through another's submission id.
        Optional<FormData> submission = submissionRepo.findByIdAndFormId(submissionId, formId);
        if (submission.isEmpty()) return Optional.empty();
        if (topicId == null || topicId.isBlank()) return Optional.empty();
        String visitorId = submission.get().getVisitorId();
        if (visitorId == null || visitorId.isBlank()) return Optional.empty();

        Date now = new Date();
        // This finds or creates the row, so repeated ticks reuse one row per form, visitor and
        // topic. createdAt is set only on a new row.
        FormTopicProgress row = progressRepo.findFirstByFormIdAndVisitorIdAndTopicId(formId, visitorId, topicId)
                .orElseGet(() -> FormTopicProgress.builder()
                        .id(UUID.randomUUID())
                        .formId(formId)
                        .visitorId(visitorId)
                        .topicId(topicId)
                        .createdAt(now)
                        .build());
        row.setCompleted(completed);
        // Unticking clears completedAt, so it is non-null only while completed.
        row.setCompletedAt(completed ? now : null);
        row.setUpdatedAt(now);
        progressRepo.save(row);

        // The rebuild runs after the save. If the form is missing or deleted, the tick is still
        // saved and empty is returned.
        return build(formId, submissionId);
    }

    /** This visitor's ticks for the form, keyed by topic id. */
    private Map<String, FormTopicProgress> ticksOf(UUID formId, String visitorId) {
        if (visitorId == null || visitorId.isBlank()) return Map.of();
        Map<String, FormTopicProgress> byTopic = new LinkedHashMap<>();
        for (FormTopicProgress row : progressRepo.findByFormIdAndVisitorId(formId, visitorId)) {
            // When several rows share a topic, the last one returned wins.
            byTopic.put(row.getTopicId(), row);
        }
        return byTopic;
    }

    /**
     * The latest submitted attempt strictly before {@code current}, for the same visitor.
     */
    private Optional<FormData> previousAttempt(Form form, FormData current) {
        String visitorId = current.getVisitorId();
        // Without a visitor or a submit time there is nothing to order against, so there is no
        // comparison.
        if (visitorId == null || visitorId.isBlank() || current.getSubmittedAt() == null) {
            return Optional.empty();
        }
        // The list is newest first, so findFirst after the filters gives the latest earlier
        // attempt. An equal timestamp does not count as earlier.
        return submissionRepo
                .findByFormIdAndVisitorIdAndSubmittedTrueOrderBySubmittedAtDesc(form.getId(), visitorId)
                .stream()
                .filter(fd -> !fd.getId().equals(current.getId()))
                .filter(fd -> fd.getSubmittedAt() != null && fd.getSubmittedAt().before(current.getSubmittedAt()))
                .findFirst();
    }

    // ------------------------------------------------------------------ tally

    /**
     * Fold a per-question breakdown into per-topic totals.
     *
     * <p>A question not declared in any topic is dropped from the recap.</p>
     */
    private static Map<String, Tally> tallyByTopic(FormTopicCatalog catalog,
                                                   List<FormQuestionOutcome> outcomes) {
        Map<String, Tally> byTopic = new LinkedHashMap<>();
        for (FormQuestionOutcome outcome : outcomes) {
            String topicId = catalog.topicOf(outcome.getQuestionId());
            // Questions the catalogue does not map are dropped from every topic.
            if (topicId == null) continue;
            Tally tally = byTopic.computeIfAbsent(topicId, id -> new Tally());
            tally.points += outcome.getPoints();
            tally.maxPoints += outcome.getMaxPoints();
            tally.questionCount++;
            if (outcome.isManualReview()) {
                // Pending maximum stays inside maxPoints too. The weak test and the path subtract
                // it back out.
                tally.pendingMaxPoints += outcome.getMaxPoints();
                tally.pendingCount++;
            }
        }
        return byTopic;
    }

    private static int percent(double points, double max) {
        // A zero or negative maximum gives 0 instead of dividing by zero.
        if (max <= 0) return 0;
        // Example: 7 of 9 gives 77.78, which rounds to 78.
        return (int) Math.round((points * 100.0) / max);
    }

    /** Two decimal places. */
    private static double round(double value) {
        // Example: 1.666 becomes 166.6, then 167, then 1.67.
        return Math.round(value * 100.0) / 100.0;
    }

    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    /** Mutable per-topic totals. */
    private static final class Tally {
        private double points;
        private double maxPoints;
        private int questionCount;
        private double pendingMaxPoints;
        private int pendingCount;
    }
}
