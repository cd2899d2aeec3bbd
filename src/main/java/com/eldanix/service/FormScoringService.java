package com.eldanix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Form;
import com.eldanix.model.FormData;
import com.eldanix.model.FormScoring;
import com.eldanix.model.FormSubmissionScore;
import com.eldanix.payload.request.FormScoringConfigRequest;
import com.eldanix.payload.request.ScoringQuestionSpec;
import com.eldanix.payload.request.ScoringTopicSpec;
import com.eldanix.payload.response.FormAttemptResultResponse;
import com.eldanix.payload.response.FormScoringConfigResponse;
import com.eldanix.payload.response.FormScoringTopicsView;
import com.eldanix.repository.FormRepository;
import com.eldanix.repository.FormScoringRepository;
import com.eldanix.repository.FormSubmissionScoreRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Weighted multi-question scoring.
 * <p>
 * Two seams:
 * <ul>
 *   <li><b>Admin</b> ({@link #readConfig}/{@link #saveConfig}): read/overwrite the answer key.
 *       Overwriting bumps {@code keyVersion}; already-stored scores keep their old
 *       {@code keyVersion} and are not re-graded.</li>
 *   <li><b>Engine</b> ({@link #gradeSubmission}/{@link #findResult}): grade a submission and
 *       read the stored result. Idempotent by {@code (submissionId, formId)} — a repeat call
 *       returns the same stored score.</li>
 * </ul>
 * The grading core is PURE (see {@link #grade}) — no DB, no mutable state.
 * Grading contract:
 *   <ul>
 *     <li>choice/dropdown/pictureChoice/yesNo → all-or-nothing.</li>
 *     <li>multipleChoice → {@code partialCredit} ? (hits − wrongPicks)/total, floored at 0 :
 *         all-or-nothing.</li>
 *     <li>text/email → match against {@code correctText} aliases, whitespace-collapsed,
 *         case-insensitive unless {@code caseSensitive}.</li>
 *     <li>number/rating/slider/scale → |answer − correct| ≤ tolerance.</li>
 *     <li>longText or {@code manualReview} → zero + flag; such scores stay
 *         {@code pendingManualReview=true}.</li>
 *     <li>unanswered (null/empty) → 0 regardless of question type (manual review only flags it).</li>
 *   </ul>
 */
@Service
public class FormScoringService {

    /** Types graded by exact option identity. */
    private static final Set<String> OPTION_TYPES = Set.of("choice", "dropdown", "pictureChoice", "multipleChoice");
    /** Types graded by text alias match (yesNo handled separately via {@code correctBoolean}). */
    private static final Set<String> TEXT_TYPES = Set.of("text", "email");
    /** Types graded against a numeric canon with tolerance window. */
    private static final Set<String> NUMBER_TYPES = Set.of("number", "rating", "slider", "scale");
    private static final String MULTI = "multipleChoice";
    private static final String YES_NO = "yesNo";
    /** Types graded by a human reviewer (left pending). */
    private static final Set<String> HUMAN_GRADED = Set.of("longText");
    /** Stored retake policies. */
    private static final Set<String> RETAKE_POLICIES = Set.of("FIRST", "LAST", "BEST");

    private final FormScoringRepository scoringRepository;
    private final FormSubmissionScoreRepository scoreRepository;
    private final FormRepository formRepository;
    private final ObjectMapper mapper = new ObjectMapper();

    public FormScoringService(FormScoringRepository scoringRepository,
                              FormSubmissionScoreRepository scoreRepository,
                              FormRepository formRepository) {
        this.scoringRepository = scoringRepository;
        this.scoreRepository = scoreRepository;
        this.formRepository = formRepository;
    }

    // ===================================================================== ADMIN

    /**
     * Returns the live scoring config of a form. A form without a config row reads as
     * disabled with default settings and an empty key.
     */
    public FormScoringConfigResponse readConfig(UUID formId) {
        FormScoring cfg = scoringRepository.findById(formId).orElse(null);
        if (cfg == null) {
            // A form without a config has no passPercent and no updatedAt; both stay null.
            return FormScoringConfigResponse.builder()
                    .formId(formId.toString())
                    .enabled(false)
                    .revealToRespondent(true)
                    .retakePolicy("LAST")
                    .keyVersion(0)
                    .questions(List.of())
                    .build();
        }
        return FormScoringConfigResponse.builder()
                .formId(formId.toString())
                .enabled(cfg.isEnabled())
                .passPercent(cfg.getPassPercent())
                .revealToRespondent(cfg.isRevealToRespondent())
                .retakePolicy(cfg.getRetakePolicy())
                .keyVersion(cfg.getKeyVersion())
                .updatedAt(cfg.getUpdatedAt())
                .questions(parseKey(cfg.getAnswerKey()))
                .topics(parseTopics(cfg.getTopics()))
                .build();
    }

    /**
     * The form's topic list plus a quick question → topic lookup.
     * A form without a config row reads as {@link FormScoringTopicsView#empty()}.
     */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public FormScoringTopicsView readTopics(UUID formId) {
        FormScoring cfg = scoringRepository.findById(formId).orElse(null);
        if (cfg == null) return FormScoringTopicsView.empty();
        Map<String, String> byQuestion = new java.util.LinkedHashMap<>();
        for (ScoringQuestionSpec q : parseKey(cfg.getAnswerKey())) {
            if (q != null && !isBlank(q.getQuestionId()) && !isBlank(q.getTopicId())) {
                // Ids and topic ids are trimmed to match what saveConfig stores.
                byQuestion.put(q.getQuestionId().trim(), q.getTopicId().trim());
            }
        }
        return FormScoringTopicsView.builder()
                .topics(parseTopics(cfg.getTopics()))
                .topicIdByQuestionId(Map.copyOf(byQuestion))
                .build();
    }

    /** All stored scores of a form, newest first. */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public List<FormSubmissionScore> readResults(UUID formId) {
        return scoreRepository.findByFormIdOrderByScoredAtDesc(formId);
    }

    /**
     * Upsert the answer key. Validates percent range, retake policy, question ids present and
     * unique, points and tolerance non-negative. Each saved key gets {@code manualReview} forced
     * for {@code longText}, and question ids are checked against the form WHEN its canon is
     * resolvable (best-effort — an unresolvable canon is not a save failure).
     */
    @org.springframework.transaction.annotation.Transactional
    public FormScoringConfigResponse saveConfig(UUID formId, FormScoringConfigRequest req, UUID userId) {
        // ---- normalise + validate ----
        if (req.getPassPercent() != null
                && (req.getPassPercent() < 0 || req.getPassPercent() > 100)) {
            throw new IllegalArgumentException("passPercent must be between 0 and 100");
        }
        // A missing policy defaults to LAST; the value is trimmed and upper-cased before
        // validation, so " best " is accepted.
        String policy = req.getRetakePolicy() == null ? "LAST"
                : req.getRetakePolicy().trim().toUpperCase(Locale.ROOT);
        if (!RETAKE_POLICIES.contains(policy)) {
            throw new IllegalArgumentException("retakePolicy must be one of FIRST, LAST, BEST");
        }
        // Topics are normalised BEFORE the questions: question topicIds are checked (and
        // auto-created) against this exact list, so the saved key can never reference a
        // topic the dictionary doesn't contain.
        List<ScoringTopicSpec> topics = normaliseTopics(req.getTopics());
        final java.util.Set<String> topicIds = new java.util.LinkedHashSet<>();
        for (ScoringTopicSpec t : topics) topicIds.add(t.getId());

        Map<String, String> controlTypes = readControlTypes(formId); // best-effort
        List<ScoringQuestionSpec> questions = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A null question list saves an empty key, and gradeSubmission then returns empty for this
        // form.
        for (ScoringQuestionSpec q : Optional.ofNullable(req.getQuestions()).orElse(List.of())) {
            if (q == null || isBlank(q.getQuestionId())) {
                throw new IllegalArgumentException("questionId is required for every scored question");
            }
            String qid = q.getQuestionId().trim();
            if (!seen.add(qid)) {
                throw new IllegalArgumentException("duplicate questionId in answer key: " + qid);
            }
            // Only meaningful when the canon resolved — otherwise accept as submitted.
            if (!controlTypes.isEmpty() && !controlTypes.containsKey(qid)) {
                throw new IllegalArgumentException("no such question in this form: " + qid);
            }
            if (q.getPoints() < 0) {
                throw new IllegalArgumentException("points must not be negative for question " + qid);
            }
            if (q.getTolerance() < 0) {
                throw new IllegalArgumentException("tolerance must not be negative for question " + qid);
            }
            // Trust only the live canon's controlType; an unresolvable canon keeps the submitted one.
            String type = controlTypes.getOrDefault(qid, q.getType());
            q.setQuestionId(qid);
            q.setType(type);
            if (type != null && HUMAN_GRADED.contains(type)) {
                q.setManualReview(true);
            }
            // A topic id on a question that is not in the topic dictionary is auto-created
            // as a topic titled with its id, so the reference is never lost.
            if (isBlank(q.getTopicId())) {
                // A blank topicId is stored as null so it never appears in the topic lookup.
                q.setTopicId(null);
            } else {
                String topicId = q.getTopicId().trim();
                q.setTopicId(topicId);
                if (!topicIds.contains(topicId)) {
                    // Auto-created topics are appended after the requested ones, in order of first
                    // reference, titled with their id.
                    topics.add(ScoringTopicSpec.builder().id(topicId).title(topicId).build());
                    topicIds.add(topicId);
                }
            }
            questions.add(q);
        }

        // ---- upsert ----
        FormScoring cfg = scoringRepository.findById(formId)
                .orElseGet(() -> FormScoring.builder().formId(formId).build());
        cfg.setEnabled(req.isEnabled());
        cfg.setPassPercent(req.getPassPercent());
        // A null reveal flag means reveal; only an explicit false hides the breakdown.
        cfg.setRevealToRespondent(req.getRevealToRespondent() == null || req.getRevealToRespondent());
        cfg.setRetakePolicy(policy);
        cfg.setAnswerKey(writeKey(questions));
        // topics: null with no question topics leaves the existing dictionary as is; otherwise the list replaces it.
        if (req.getTopics() != null || !topics.isEmpty()) {
            cfg.setTopics(writeTopics(topics));
        }
        // Every save bumps the version, even one that changes nothing; stored scores keep the
        // version they were graded with.
        cfg.setKeyVersion(cfg.getKeyVersion() + 1);
        cfg.setUpdatedAt(new Date());
        cfg.setUpdatedBy(userId);
        scoringRepository.save(cfg);
        return readConfig(formId);
    }

    // =================================================================== ENGINE

    /**
     * Grade one finalised submission and persist the result. Idempotent by
     * {@code (submissionId, formId)}: repeat calls return the stored score —
     * {@code attemptNo} is decided at FIRST grading and never changes.
     *
     * @param submission the saved {@link FormData} (its {@code data} is the answer JSON)
     * @return a respondent-shaped result, or empty when scoring is disabled for the form,
     *         the submission is not submitted, or the key is empty.
     */
    @org.springframework.transaction.annotation.Transactional
    public Optional<FormAttemptResultResponse> gradeSubmission(FormData submission) {
        if (submission == null || submission.getFormId() == null) return Optional.empty();
        FormScoring cfg = scoringRepository.findById(submission.getFormId()).orElse(null);
        // A disabled form returns empty here even when a score is already stored; findResult does
        // not check enabled.
        if (cfg == null || !cfg.isEnabled()) return Optional.empty();

        // Idempotency: already scored → return the stored result (attemptNo never changes).
        Optional<FormSubmissionScore> existing = scoreRepository
                .findBySubmissionIdAndFormId(submission.getId(), submission.getFormId());
        // A stored score is returned before the submitted and empty-key checks. Later key edits or
        // an unsubmitted flag never change it, but official and breakdown visibility are worked
        // out from the current config.
        if (existing.isPresent()) return Optional.of(render(existing.get(), cfg));

        // Only submitted entries with a usable key are graded.
        if (!submission.isSubmitted()) return Optional.empty();
        List<ScoringQuestionSpec> key = parseKey(cfg.getAnswerKey());
        if (key.isEmpty()) return Optional.empty();

        Map<String, JsonNode> answers = parseAnswers(submission.getData());
        List<FormAttemptResultResponse.QuestionResult> perQuestion = new ArrayList<>(key.size());
        double total = 0;
        double max = 0;
        boolean pendingReview = false;
        for (ScoringQuestionSpec q : key) {
            // Answers are looked up by the key's questionId, which saveConfig trimmed, so the
            // answer JSON must use the same untrimmed-equal key.
            FormAttemptResultResponse.QuestionResult r = grade(q, answers.get(q.getQuestionId()));
            perQuestion.add(r);
            total += r.getPoints();
            max += r.getMaxPoints();
            if (r.isManualReview()) pendingReview = true;
        }
        // The percent uses the unrounded sums, so 2 of 3 points gives 66.67. A max of 0 (every
        // question zero-point or manual-review) gives 0.0 rather than a division by zero.
        double percent = max > 0 ? round2(total / max * 100.0) : 0.0;
        // With no passPercent configured, passed stays null (not false), meaning there is no
        // pass/fail verdict.
        Boolean passed = cfg.getPassPercent() == null ? null
                : percent >= cfg.getPassPercent();

        // attemptNo: 1 + previous attempts by the SAME respondent. A null visitor id cannot
        // be correlated across submissions — every such submission is attempt 1 and therefore
        // always official.
        String visitorId = submission.getVisitorId();
        // The count runs before this score is saved, so a visitor's first graded submission is
        // attempt 1, the next one 2, and so on.
        int attemptNo = isBlank(visitorId) ? 1
                : (int) scoreRepository.countByFormIdAndVisitorId(submission.getFormId(), visitorId) + 1;

        FormSubmissionScore score = FormSubmissionScore.builder()
                .submissionId(submission.getId())
                .formId(submission.getFormId())
                .visitorId(visitorId)
                .totalPoints(round2(total))
                .maxPoints(round2(max))
                .percent(percent)
                .passed(passed)
                .attemptNo(attemptNo)
                .pendingManualReview(pendingReview)
                .keyVersion(cfg.getKeyVersion())
                .perQuestion(writeBreakdown(perQuestion))
                .scoredAt(new Date())
                .build();
        scoreRepository.save(score);
        return Optional.of(render(score, cfg));
    }

    /**
     * The lazy read path: the stored score for a submission. Returns empty when the form has
     * no scoring config or the submission was never graded.
     */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public Optional<FormAttemptResultResponse> findResult(UUID formId, UUID submissionId) {
        FormScoring cfg = scoringRepository.findById(formId).orElse(null);
        if (cfg == null) return Optional.empty();
        return scoreRepository.findBySubmissionIdAndFormId(submissionId, formId)
                .map(score -> render(score, cfg));
    }

    // ==================================================================== GRADING

    /**
     * Grade one question. PURE: depends only on its arguments. {@code earned} is clamped to
     * {@code [0, questionMax]}; manual-review questions always score 0 here.
     */
    private FormAttemptResultResponse.QuestionResult grade(ScoringQuestionSpec q, JsonNode answer) {
        // Negative points in a stored key count as 0, so they can neither lower a total nor flip
        // the sign of a percent.
        final double max = Math.max(0, q.getPoints());
        String type = q.getType() == null ? "" : q.getType();
        boolean unanswered = isEmptyAnswer(answer);
        FormAttemptResultResponse.QuestionResult.QuestionResultBuilder out =
                FormAttemptResultResponse.QuestionResult.builder()
                        .questionId(q.getQuestionId())
                        .maxPoints(round2(max));

        // Manual review is checked before the unanswered test, so a blank long-text answer is
        // still flagged for a human rather than silently closed at 0.
        if (q.isManualReview() || HUMAN_GRADED.contains(type)) {
            // Manual review wins over every other branch, unanswered included.
            return out.manualReview(true).unanswered(unanswered).correct(false).points(0).build();
        }
        if (unanswered) {
            return out.correct(false).points(0).unanswered(true).build();
        }

        double earned;
        if (MULTI.equals(type)) {
            earned = gradeMultipleChoice(q, answer, max);
        } else if (OPTION_TYPES.contains(type)) {
            Set<String> given = asOptionIds(answer);
            // Single-answer types need exactly one given option. An array holding a correct and a
            // wrong option scores 0, and so does one holding two correct options.
            earned = (given.size() == 1 && correctOptions(q).contains(given.iterator().next())) ? max : 0;
        } else if (YES_NO.equals(type)) {
            Boolean given = asBoolean(answer);
            earned = (given != null && given.equals(q.getCorrectBoolean())) ? max : 0;
        } else if (TEXT_TYPES.contains(type)) {
            earned = matchesText(q, answer.asText(null)) ? max : 0;
        } else if (NUMBER_TYPES.contains(type)) {
            Double given = asNumber(answer);
            earned = (given != null && q.getCorrectNumber() != null
                    && Math.abs(given - q.getCorrectNumber()) <= q.getTolerance()) ? max : 0;
        } else {
            // Unknown control type — never award blind; surface it for a human.
            return out.manualReview(true).correct(false).points(0).build();
        }
        // Clamp to [0, max] and round last. For example, 3.3333 becomes 3.33, and a computed value
        // above max is cut to max.
        earned = round2(Math.max(0, Math.min(max, earned)));
        return out.points(earned)
                .correct(max > 0 && earned >= max)
                .partial(earned > 0 && earned < max)
                .build();
    }

    private double gradeMultipleChoice(ScoringQuestionSpec q, JsonNode answer, double max) {
        Set<String> correct = correctOptions(q);
        Set<String> given = asOptionIds(answer);
        // An empty key would divide by zero below and would also match an empty pick set, so it
        // always scores 0.
        if (correct.isEmpty()) return 0; // misconfigured key: never award
        // Without partial credit the given set must equal the key exactly; a missing or extra pick
        // scores 0.
        if (!q.isPartialCredit()) return given.equals(correct) ? max : 0;
        long hits = given.stream().filter(correct::contains).count();
        long wrongPicks = given.size() - hits;
        // Credit is net correct picks over the number of correct options, floored at 0. For
        // example, correct {A,B,C}, given {A,B,D} and max 10 gives hits 2, wrongPicks 1, so 10 × 1
        // / 3 = 3.33 after rounding. The denominator is the key's size, so picking every option
        // never beats picking only the right ones.
        return max * Math.max(0L, hits - wrongPicks) / correct.size();
    }

    private static Set<String> correctOptions(ScoringQuestionSpec q) {
        if (q.getCorrectOptionIds() == null) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String s : q.getCorrectOptionIds()) {
            if (!isBlank(s)) out.add(s.trim());
        }
        return out;
    }

    private boolean matchesText(ScoringQuestionSpec q, String given) {
        if (given == null || q.getCorrectText() == null) return false;
        String a = normalizeText(given, q.isCaseSensitive());
        // An answer that is blank after normalising never matches, even against a blank alias.
        if (a.isEmpty()) return false;
        for (String expected : q.getCorrectText()) {
            if (expected != null && a.equals(normalizeText(expected, q.isCaseSensitive()))) return true;
        }
        return false;
    }

    private static String normalizeText(String raw, boolean caseSensitive) {
        // NBSP → space: a pasted non-breaking space must not break a match written with regular ones.
        String s = raw.replace('\u00A0', ' ').trim().replaceAll("\\s+", " ");
        // Folding ё to е happens only in case-insensitive mode, so a case-sensitive key
        // distinguishes them.
        if (!caseSensitive) s = s.toLowerCase(Locale.ROOT).replace('ё', 'е');
        return s;
    }

    // -------------------------------------------------------------- answer parsing

    private Map<String, JsonNode> parseAnswers(String data) {
        Map<String, JsonNode> out = new HashMap<>();
        if (isBlank(data)) return out;
        try {
            JsonNode root = mapper.readTree(data);
            if (root == null || !root.isObject()) return out;
            // Only top-level fields become answers; nested objects are kept whole as a single
            // answer node.
            root.fields().forEachRemaining(e -> out.put(e.getKey(), e.getValue()));
        } catch (Exception ignored) {
            // An unparseable data blob degrades to "no answers" → every question unanswered.
        }
        return out;
    }

    /** null / JSON-null / blank string / empty array → unanswered. Numeric and boolean 0/false are answers. */
    private static boolean isEmptyAnswer(JsonNode n) {
        // JSON null, missing, a blank string or an empty array means unanswered. Numeric 0 and
        // boolean false are real answers and are graded.
        if (n == null || n.isNull() || n.isMissingNode()) return true;
        if (n.isTextual()) return n.asText().trim().isEmpty();
        if (n.isArray()) return n.isEmpty();
        return false;
    }

    private static Set<String> asOptionIds(JsonNode n) {
        Set<String> out = new LinkedHashSet<>();
        if (n == null || n.isNull()) return out;
        // Null and blank elements are dropped and repeats collapse in the set, so ["A","A"] counts
        // as a single pick of A.
        if (n.isArray()) {
            n.forEach(e -> {
                if (e != null && !e.isNull()) {
                    String asText = e.asText("").trim();
                    if (!asText.isEmpty()) out.add(asText);
                }
            });
        } else {
            String s = n.asText("").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    private static Boolean asBoolean(JsonNode n) {
        if (n == null || n.isNull()) return null;
        if (n.isBoolean()) return n.booleanValue();
        String s = n.asText("").trim().toLowerCase(Locale.ROOT);
        // Besides JSON booleans, the strings true/yes/false/no are accepted in any case. Anything
        // else yields null and scores 0.
        if ("true".equals(s) || "yes".equals(s)) return Boolean.TRUE;
        if ("false".equals(s) || "no".equals(s)) return Boolean.FALSE;
        return null;
    }

    private static Double asNumber(JsonNode n) {
        if (n == null || n.isNull()) return null;
        if (n.isNumber()) return n.doubleValue();
        String s = n.asText("").trim()
                .replace(',', '.').replace("\u00A0", "").replace("\u202F", "").replace(" ", "");
        if (s.isEmpty()) return null;
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ----------------------------------------------------------------- rendering

    private FormAttemptResultResponse render(FormSubmissionScore score, FormScoring cfg) {
        // When reveal is off, perQuestion is null (not an empty list), while an unreadable stored
        // breakdown reads as an empty list.
        List<FormAttemptResultResponse.QuestionResult> breakdown = cfg.isRevealToRespondent()
                ? parseBreakdown(score.getPerQuestion()) : null;
        return FormAttemptResultResponse.builder()
                .scored(true)
                .totalPoints(score.getTotalPoints())
                .maxPoints(score.getMaxPoints())
                .percent(score.getPercent())
                .passed(score.getPassed())
                .perQuestion(breakdown)
                .attemptNo(score.getAttemptNo())
                .official(isOfficial(score, cfg))
                .pendingManualReview(score.isPendingManualReview())
                .keyVersion(score.getKeyVersion())
                .scoredAt(score.getScoredAt())
                .build();
    }

    /**
     * retakePolicy semantics: this attempt is official when it is the respondent's only
     * attempt, or it wins the policy tie-break among that respondent's attempts
     * (ties go to the earlier finalisation — {@code scoredAt ASC} order, the first maximal
     * element wins). No visitor id → always official (see {@link #gradeSubmission}).
     */
    private Boolean isOfficial(FormSubmissionScore score, FormScoring cfg) {
        if (isBlank(score.getVisitorId())) return Boolean.TRUE;
        List<FormSubmissionScore> attempts = scoreRepository
                .findByFormIdAndVisitorIdOrderByScoredAtAsc(score.getFormId(), score.getVisitorId());
        // A visitor with one stored attempt is always official, whatever the policy.
        if (attempts.size() <= 1) return Boolean.TRUE;
        FormSubmissionScore chosen;
        // A null stored policy, or any value outside the three cases, is treated as LAST.
        switch (cfg.getRetakePolicy() == null ? "LAST" : cfg.getRetakePolicy()) {
            case "FIRST":
                chosen = attempts.get(0);
                break;
            case "BEST":
                // BEST compares raw totalPoints, not percent, so attempts graded under keys with
                // different maxima are compared on points. Stream.max keeps the first of equal
                // elements, so with ascending scoredAt the earliest tied attempt wins.
                chosen = attempts.stream()
                        .max(Comparator.comparingDouble(FormSubmissionScore::getTotalPoints))
                        .orElse(attempts.get(0));
                break;
            case "LAST":
            default:
                chosen = attempts.get(attempts.size() - 1);
        }
        // Compare by submission id, not object identity: attempts.get(x) and score may be
        // different instances of the same row.
        FormSubmissionScore winner = chosen;
        return winner.getSubmissionId().equals(score.getSubmissionId());
    }

    // -------------------------------------------------------------- canon + JSON helpers

    /**
     * {@code questionId → original controlType} from the form's canon; empty when the
     * form is missing or none of its configs yields any controls.
     */
    private Map<String, String> readControlTypes(UUID formId) {
        Form form = formRepository.findById(formId).orElse(null);
        if (form == null) return Map.of();
        // Tried in order: public config, form data, editor config; the first with controls wins.
        for (String source : List.of(
                Optional.ofNullable(form.getPublicConfig()).orElse(""),
                Optional.ofNullable(form.getFormData()).orElse(""),
                Optional.ofNullable(form.getEditorConfig()).orElse(""))) {
            Map<String, String> types = extractControlTypes(source);
            if (!types.isEmpty()) return types;
        }
        return Map.of();
    }

    private Map<String, String> extractControlTypes(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        if (isBlank(json)) return out;
        try {
            JsonNode root = mapper.readTree(json);
            if (root == null) return out;
            collectControls(root, out);
        } catch (Exception ignored) {
            // opaque/unparseable canon → best-effort check simply not performed
        }
        return out;
    }

    private void collectControls(JsonNode node, Map<String, String> out) {
        if (node == null) return;
        if (node.isArray()) {
            node.forEach(child -> collectControls(child, out));
            return;
        }
        if (!node.isObject()) return;
        JsonNode id = node.get("id");
        JsonNode type = node.get("controlType");
        if (id != null && id.isTextual() && type != null && type.isTextual()) {
            // The first id seen in depth-first order wins, and the search still descends into a
            // matched node's children.
            out.putIfAbsent(id.asText(), type.asText());
        }
        node.fields().forEachRemaining(e -> collectControls(e.getValue(), out));
    }

    private List<ScoringQuestionSpec> parseKey(String json) {
        if (isBlank(json)) return List.of();
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode questions = root == null ? null : root.get("questions");
            if (questions == null || !questions.isArray()) return List.of();
            // A malformed key reads as empty, which makes grading return empty rather than fail.
            return mapper.convertValue(questions, new TypeReference<List<ScoringQuestionSpec>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Normalise + dedupe a topic list: blank/null ids dropped, an empty title falls back to the id. */
    private List<ScoringTopicSpec> normaliseTopics(List<ScoringTopicSpec> raw) {
        List<ScoringTopicSpec> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ScoringTopicSpec t : Optional.ofNullable(raw).orElse(List.of())) {
            if (t == null || isBlank(t.getId())) continue;
            String id = t.getId().trim();
            if (!seen.add(id)) continue;
            out.add(ScoringTopicSpec.builder()
                    .id(id)
                    .title(isBlank(t.getTitle()) ? id : t.getTitle().trim())
                    .material(t.getMaterial())
                    .build());
        }
        return out;
    }

    private List<ScoringTopicSpec> parseTopics(String json) {
        if (isBlank(json)) return List.of();
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode topics = root == null ? null : root.get("topics");
            if (topics == null || !topics.isArray()) return List.of();
            return mapper.convertValue(topics, new TypeReference<List<ScoringTopicSpec>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    private String writeTopics(List<ScoringTopicSpec> topics) {
        try {
            return mapper.writeValueAsString(Map.of("topics", topics));
        } catch (Exception e) {
            throw new IllegalArgumentException("topics could not be serialised", e);
        }
    }

    private String writeKey(List<ScoringQuestionSpec> questions) {
        try {
            return mapper.writeValueAsString(Map.of("questions", questions));
        } catch (Exception e) {
            throw new IllegalArgumentException("answer key could not be serialised", e);
        }
    }

    private String writeBreakdown(List<FormAttemptResultResponse.QuestionResult> results) {
        try {
            return mapper.writeValueAsString(results);
        } catch (Exception e) {
            // The breakdown is informative; the durable total + flags are what matter.
            return "[]";
        }
    }

    private List<FormAttemptResultResponse.QuestionResult> parseBreakdown(String json) {
        if (isBlank(json)) return List.of();
        try {
            return mapper.readValue(json, new TypeReference<List<FormAttemptResultResponse.QuestionResult>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    // ------------------------------------------------------------------ shared

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Round to 2dp (half-up). */
    private static double round2(double v) {
        // Math.round rounds .5 toward positive infinity. Binary doubles can land just below .5, so
        // some decimal halves round down.
        return Math.round(v * 100.0) / 100.0;
    }
}
