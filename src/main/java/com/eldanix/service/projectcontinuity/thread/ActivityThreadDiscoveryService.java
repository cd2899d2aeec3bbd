/*
 * Finds activity threads in a meeting's findings and records them against the workspace. discover
 * reads the known threads, sends them to the AI router together with the findings, and parses the
 * JSON reply. It then hands everything to apply through the proxied self reference. apply matches
 * each proposed thread to an existing one by fingerprint, by title words or by a repository
 * lookup, and follows merge chains to the live thread. It creates new or branching threads where
 * there is no match, updates their status, and saves one meeting link plus support rows per
 * thread. The known list travels from discover into apply and grows as threads are created there.
 */
package com.eldanix.service.projectcontinuity.thread;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.ActivityProjectThreadSupport;
import com.eldanix.model.projectcontinuity.MeetingActivityProjectLink;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadSupportRepository;
import com.eldanix.repository.projectcontinuity.MeetingActivityProjectLinkRepository;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.domain.ActivityThreadStatus;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.ThreadSupportType;
import com.eldanix.service.projectcontinuity.frame.ContinuityEvidenceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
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
 * Находит в разговоре направления — акты действия — и создаёт их, если ещё нет.
 *
 * <ul>
 *   <li>ничего не создаёт без доказательства в виде реплики ({@code supportFindingIds});</li>
 *   <li>узнаёт уже известное направление по отпечатку и по словам названия;</li>
 *   <li>работает только при настроенной стадии.</li>
 * </ul>
 *
 * <p>Метод {@code discover} без транзакции: в него входит запрос к модели. В базе пишет только
 * {@code apply}, а его вызов идёт через прокси — иначе транзакция бы не открылась.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ActivityThreadDiscoveryService {

    /** Ключ стадии. */
    static final String STAGE_KEY = "project-matching";

    /**
     * Relation value for a meeting that is linked to a thread but does not move it: such links are
     * skipped by countMeetings, and an existing thread is left unchanged.
     */
    static final String RELATED_BUT_SEPARATE = "RELATED_BUT_SEPARATE";
    /**
     * Relation value that, only together with a matched existing thread, creates a new child
     * thread whose parent id is the matched thread.
     */
    static final String SPLITS_FROM = "SPLITS_FROM";

    /**
     * Sent with every request so stored AI calls can be told apart by prompt.
     */
    static final String PROMPT_VERSION = "activity-thread-discovery-v1";

    /** Сколько уже известных направлений показываем модели. Сверх — отсекаем. */
    private static final int KNOWN_THREADS_SHOWN = 30;

    /**
     * Bounds the successor lookups in surviving: after eight hops the current thread is returned
     * even if it still points further, so a longer cycle such as A to B to A also ends.
     */
    private static final int MAX_MERGE_HOPS = 8;

    /**
     * Decides whether the project-matching stage is ready and supplies that stage's model and
     * token limit.
     */
    private final ProjectContinuityProperties properties;
    /**
     * Supplies the EXTRACTION stage config that stageConfig uses as the base for every other model
     * setting.
     */
    private final MeetingAnalysisProperties analysisProperties;
    private final ObjectMapper objectMapper;
    private final ThreadDiscoverySchema schemaBuilder;
    private final MeetingAiClientRouter router;
    private final ActivityProjectThreadRepository threadRepository;
    private final ActivityProjectThreadSupportRepository supportRepository;
    private final MeetingActivityProjectLinkRepository linkRepository;

    /**
     * Сам себе для вызова {@code apply} через прокси: иначе аннотация транзакции молча бы не
     * сработала. Внедряется лениво.
     */
    @Autowired
    @Lazy
    private ActivityThreadDiscoveryService self;

    /** Чем закончилась встреча в части направлений. */
    public record Outcome(int threadsTouched, int threadsCreated, int findingsUnassigned) {

        /**
         * Returned by every early exit of discover, so callers always get a non-null Outcome.
         */
        public static Outcome nothing() {
            return new Outcome(0, 0, 0);
        }
    }

    /**
     * Sets the self reference directly instead of through lazy injection; discover dereferences
     * self, so it must be set before a reply reaches apply.
     */
    void useSelf(ActivityThreadDiscoveryService self) {
        this.self = self;
    }

    /** Распознаёт направления в уже разложенном по темам разговоре. */
    public Outcome discover(MeetingAnalysisV2CompletedEvent event, UUID continuityRunId,
                            ContinuityEvidenceBundle bundle, UUID workspaceId) {
        // Stops before any model call when the stage is not ready or there are no findings to
        // show.
        if (!properties.stageReady(STAGE_KEY) || bundle == null || bundle.isEmpty()) {
            return Outcome.nothing();
        }
        // Read once here and reused by apply, so the model's view and the matching use the same
        // list.
        List<ActivityProjectThread> known = knownThreads(workspaceId);

        // The system prompt receives describe(known), which is null for an empty workspace; the
        // input lists findings with their ids so the model can cite them as support.
        MeetingAiResponse response = router.call(new MeetingAiRequest(
                MeetingAnalysisStage.PROJECT_MATCHING, PROMPT_VERSION,
                ThreadDiscoveryPrompt.systemPrompt(describe(known)), buildInput(bundle),
                schemaBuilder.schema(), "activity_thread_discovery_v1", stageConfig(),
                event.analysisRunId(), event.videoId(), event.transcriptRevisionId(), null, 1),
                MeetingAiCallRecorder.Counts.none());
        // A missing or blank reply counts as no result rather than an error.
        if (response == null || response.outputText() == null || response.outputText().isBlank()) {
            return Outcome.nothing();
        }
        // parse logs and returns null on malformed JSON, which lands in the same empty outcome.
        ThreadDiscoveryResult result = parse(response.outputText());
        if (result == null || result.threads() == null) {
            return Outcome.nothing();
        }
        // ЧЕРЕЗ ПРОКСИ: иначе транзакция не откроется и направления не запишутся.
        return self.apply(event, continuityRunId, bundle, workspaceId, result, known);
    }

    /** Запись в базу. Транзакция одна: либо всё, либо ничего. */
    @Transactional
    public Outcome apply(MeetingAnalysisV2CompletedEvent event, UUID continuityRunId,
                         ContinuityEvidenceBundle bundle, UUID workspaceId,
                         ThreadDiscoveryResult result, List<ActivityProjectThread> known) {
        // Ids the model may cite; any support or unassigned id outside this set is dropped by
        // onlyKnown.
        Set<UUID> knownFindings = new LinkedHashSet<>(bundle.findingIds());
        int created = 0;
        int touched = 0;
        // One timestamp shared by every thread, link and support row written in this call.
        Date now = new Date();

        for (ThreadDiscoveryResult.DiscoveredThread discovered : result.threads()) {
            // Entries with no working title are skipped and do not count as touched.
            if (discovered == null || isBlank(discovered.workingTitle())) continue;

            // Example: the model cites [a, x, null] and the bundle holds a and b, so support
            // becomes [a] and the thread is kept.
            List<UUID> support = onlyKnown(discovered.supportFindingIds(), knownFindings);
            if (support.isEmpty()) {
                // Направление без единой опоры — выдумка. Пропускаем целиком.
                log.debug("Направление «{}» без опор — пропускаю", discovered.workingTitle());
                continue;
            }

            // Returns the live successor of any matched thread, never a superseded one.
            Optional<ActivityProjectThread> existing = matchExisting(known, discovered, workspaceId);

            // SPLITS_FROM — разветвление: новое направление, отходящее от уже известного.
            boolean splits = SPLITS_FROM.equals(discovered.relationToMeeting()) && existing.isPresent();

            // If the relation is SPLITS_FROM but nothing matched, the else branch runs and a plain
            // new thread is created with no parent.
            ActivityProjectThread thread;
            boolean isNew;
            // A branch is always new even though a match exists; its parent is the surviving
            // matched thread.
            if (splits) {
                thread = newThread(discovered, workspaceId, now);
                thread.setParentThreadId(existing.get().getId());
                isNew = true;
            } else {
                // An existing match is reused as is; otherwise a fresh EMERGING thread is built.
                thread = existing.orElseGet(() -> newThread(discovered, workspaceId, now));
                isNew = existing.isEmpty();
            }

            // Встреча движет направление, только если само направление она НЕ считает побочным.
            // «Этот разговор — не про это» — ссылка сохраняется, а число встреч нет.
            boolean movesThread = isNew
                    || !RELATED_BUT_SEPARATE.equals(discovered.relationToMeeting());
            // The current meeting's link is not saved yet, hence the +1. Example: an existing
            // thread has two PROPOSED links, one of them RELATED_BUT_SEPARATE, and this meeting
            // moves it, giving 1 + 1 = 2. A new thread has no links yet, so it gets 0 + 1 = 1.
            int meetingsDrivenCount = countMeetings(thread.getId()) + (movesThread ? 1 : 0);

            // Защищённое от перезапуска направление не переписываем.
            if (movesThread && !ActivityThreadRules.isProtectedFromRerun(thread)) {
                // Confirmation is read from the thread itself, so a human-confirmed thread keeps
                // that weight when statusFor picks its status.
                boolean confirmed = HumanConfirmationStatus.CONFIRMED.name()
                        .equals(thread.getHumanConfirmationStatus());
                thread.setStatus(ActivityThreadRules
                        .statusFor(meetingsDrivenCount, confirmed).name());
                // Descriptive texts are set only on creation; an existing thread keeps its own
                // texts, while confidence is overwritten on every moving match.
                if (isNew) {
                    thread.setProblemStatement(discovered.problemStatement());
                    thread.setDesiredChange(discovered.desiredChange());
                    thread.setExpectedOutcome(discovered.expectedOutcome());
                }
                thread.setConfidence(discovered.confidence());
                thread.setUpdatedAt(now);
            }
            // Saved even when nothing changed above, so a protected or side-linked thread still
            // gets its link and support rows under a persisted id.
            ActivityProjectThread saved = threadRepository.save(thread);
            // The list is copied before adding, because knownThreads may return an immutable
            // List.of() or a subList view, and the caller's list stays untouched.
            if (isNew) {
                created++;
                // Следующие направления в этой же встрече иначе могли бы создать дубль.
                known = new ArrayList<>(known);
                known.add(saved);
            }
            // Counts every processed thread, new ones included, so threadsCreated is never larger
            // than threadsTouched.
            touched++;

            // Links and support are written for every kept thread, including RELATED_BUT_SEPARATE
            // and protected ones.
            saveLink(event, continuityRunId, saved, discovered, support, now);
            saveSupport(saved, event, support, now);
        }

        // Unassigned findings are only counted, after the same filter against the bundle ids, and
        // are not stored.
        List<UUID> unassigned = onlyKnown(result.unassignedFindingIds(), knownFindings);
        return new Outcome(touched, created, unassigned.size());
    }

    /**
     * Узнаёт уже известное направление. Сначала — по заявленному {@code matchesExistingTitle}:
     * по отпечатку, затем по словам названия. Потом — по отпечатку рабочего названия среди
     * известных и в базе; неудача чтения не фатальна.
     */
    private Optional<ActivityProjectThread> matchExisting(List<ActivityProjectThread> known,
                                                          ThreadDiscoveryResult.DiscoveredThread discovered,
                                                          UUID workspaceId) {
        // A claimed existing title is tried first, by fingerprint and then by title words; only if
        // both fail does matching fall back to the working title.
        if (!isBlank(discovered.matchesExistingTitle())) {
            // May be null, which the loop guards per thread, so such a claim goes straight to word
            // matching.
            String claimed = ActivityThreadRules.fingerprintOf(discovered.matchesExistingTitle());
            for (ActivityProjectThread thread : known) {
                if (claimed != null && claimed.equals(thread.getFingerprint())) {
                    return Optional.of(surviving(thread));
                }
            }
            // Точное название разошлось с известным, а отпечаток другой — дубль был бы неизбежен.
            // Ищем по СЛОВАМ, и только на близком совпадении: иначе новая тема привязалась бы
            // не туда.
            Optional<ActivityProjectThread> byWords = closestByWords(known, discovered.matchesExistingTitle());
            // Logged at info because a word-level match is looser than a fingerprint match.
            if (byWords.isPresent()) {
                log.info("Направление узнано по словам названия, а не дословно. заявлено=«{}» найдено=«{}»",
                        discovered.matchesExistingTitle(), byWords.get().getWorkingTitle());
                return byWords.map(this::surviving);
            }
        }
        // A title with no fingerprint cannot match and triggers no repository query.
        String fingerprint = ActivityThreadRules.fingerprintOf(discovered.workingTitle());
        if (fingerprint == null) return Optional.empty();

        for (ActivityProjectThread thread : known) {
            if (fingerprint.equals(thread.getFingerprint())) return Optional.of(surviving(thread));
        }
        // Reaches threads beyond the 30 shown to the model; a read failure yields empty, which
        // leads apply to create a new thread.
        try {
            return threadRepository.findByWorkspaceIdAndFingerprint(workspaceId, fingerprint)
                    .map(this::surviving);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** Нижний порог доли общих слов, при котором направление считается узнанным. */
    private static final double WORD_OVERLAP_FLOOR = 0.6d;

    /**
     * Ищет направление по словам названия: считает доли пересечения слов и берёт направление с
     * большей долей — но только если она достигла {@link #WORD_OVERLAP_FLOOR}.
     */
    private static Optional<ActivityProjectThread> closestByWords(List<ActivityProjectThread> known,
                                                                  String claimedTitle) {
        // A claim with no usable words cannot match anything.
        Set<String> claimed = wordsOf(claimedTitle);
        if (claimed.isEmpty()) return Optional.empty();

        ActivityProjectThread best = null;
        double bestShare = 0d;
        for (ActivityProjectThread thread : known) {
            Set<String> words = wordsOf(thread.getWorkingTitle());
            if (words.isEmpty()) continue;
            Set<String> common = new LinkedHashSet<>(claimed);
            common.retainAll(words);
            // Считаем от МЕНЬШЕГО набора: «скидки для оператора» полностью вкладывается в
            // «возврат скидки для оператора», и наоборот тоже.
            double share = (double) common.size() / Math.min(claimed.size(), words.size());
            if (share > bestShare) {
                bestShare = share;
                best = thread;
            }
        }
        // best is non-null whenever bestShare exceeds zero, so a passing share always yields a
        // thread.
        return bestShare >= WORD_OVERLAP_FLOOR ? Optional.ofNullable(best) : Optional.empty();
    }

    /** Слова названия в каноническом виде. */
    private static Set<String> wordsOf(String title) {
        // Splits on single spaces into a set, so repeated words collapse and the shares count
        // distinct words.
        String canonical = ActivityThreadRules.canonicalWordsOf(title);
        if (canonical == null || canonical.isBlank()) return Set.of();
        return new LinkedHashSet<>(Arrays.asList(canonical.split(" ")));
    }

    /** Идёт по цепочке слияний к направлению, которое сейчас живо. */
    private ActivityProjectThread surviving(ActivityProjectThread thread) {
        // A null start is returned as null; a thread with no successor is returned immediately
        // without any lookup.
        ActivityProjectThread current = thread;
        for (int hop = 0; hop < MAX_MERGE_HOPS; hop++) {
            if (current == null || current.getSupersededBy() == null) return current;
            ActivityProjectThread next;
            try {
                // Each hop is a repository read, which is why the loop is capped.
                next = threadRepository.findById(current.getSupersededBy()).orElse(null);
            } catch (Exception e) {
                // Достать преемника не вышло — остаёмся на текущем.
                return current;
            }
            // A missing successor or one pointing to itself ends the walk at the current thread.
            if (next == null || next.getId() == null || next.getId().equals(current.getId())) {
                return current; // цикл или пустота — на это не ведём
            }
            current = next;
        }
        return current;
    }

    /**
     * New threads start as EMERGING and PROPOSED with HYPOTHESIS origin; apply then resets the
     * status via statusFor unless the thread is protected from rerun. The fingerprint comes from
     * the same function used for matching, so later meetings find this thread by title.
     */
    private ActivityProjectThread newThread(ThreadDiscoveryResult.DiscoveredThread discovered,
                                            UUID workspaceId, Date now) {
        ActivityProjectThread thread = new ActivityProjectThread();
        thread.setId(UUID.randomUUID());
        thread.setWorkspaceId(workspaceId);
        thread.setWorkingTitle(discovered.workingTitle());
        thread.setFingerprint(ActivityThreadRules.fingerprintOf(discovered.workingTitle()));
        thread.setStatus(ActivityThreadStatus.EMERGING.name());
        // Только что нащупали: гипотеза, предложено, никем не просмотрено.
        thread.setOrigin(ContinuityProvenance.HYPOTHESIS.name());
        thread.setHumanConfirmationStatus(HumanConfirmationStatus.PROPOSED.name());
        thread.setReviewStatus(ContinuityReviewStatus.UNREVIEWED.name());
        thread.setCreatedAt(now);
        thread.setUpdatedAt(now);
        return thread;
    }

    /**
     * Writes one PROPOSED link per thread per call, so the next meeting's countMeetings counts it
     * unless the relation is RELATED_BUT_SEPARATE. The link fingerprint is derived from videoId
     * and thread id, so the same meeting and thread pair gives the same fingerprint on every run.
     */
    private void saveLink(MeetingAnalysisV2CompletedEvent event, UUID continuityRunId,
                          ActivityProjectThread thread,
                          ThreadDiscoveryResult.DiscoveredThread discovered,
                          List<UUID> support, Date now) {
        MeetingActivityProjectLink link = new MeetingActivityProjectLink();
        link.setId(UUID.randomUUID());
        link.setVideoId(event.videoId());
        link.setRecordingId(event.recordingId());
        link.setAnalysisRunId(event.analysisRunId());
        link.setContinuityRunId(continuityRunId);
        link.setThreadId(thread.getId());
        link.setRelation(discovered.relationToMeeting());
        link.setRelevanceScore(discovered.confidence());
        link.setReason(discovered.reason());
        link.setSupportFindingIdsJson(toJson(support));
        link.setLinkStatus(MeetingProjectLinkStatus.PROPOSED.name());
        link.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
        link.setFingerprint(ActivityThreadRules.fingerprintOf(
                event.videoId() + " " + thread.getId()));
        link.setCreatedAt(now);
        link.setUpdatedAt(now);
        linkRepository.save(link);
    }

    /**
     * One FINDING row per support id; repeated ids in the list produce repeated rows.
     */
    private void saveSupport(ActivityProjectThread thread, MeetingAnalysisV2CompletedEvent event,
                             List<UUID> support, Date now) {
        for (UUID findingId : support) {
            ActivityProjectThreadSupport row = new ActivityProjectThreadSupport();
            row.setId(UUID.randomUUID());
            row.setThreadId(thread.getId());
            row.setSupportType(ThreadSupportType.FINDING.name());
            row.setVideoId(event.videoId());
            row.setFindingId(findingId);
            row.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
            row.setCreatedAt(now);
            supportRepository.save(row);
        }
    }

    /**
     * Сколько встреч уже движут направление: подтверждённые и предложенные ссылки, кроме
     * побочных. При ошибке чтения — ноль.
     */
    private int countMeetings(UUID threadId) {
        // Two reads, CONFIRMED then PROPOSED; links with any other status are not counted, and any
        // read failure reports zero.
        try {
            int moved = 0;
            for (String status : new String[]{MeetingProjectLinkStatus.CONFIRMED.name(),
                    MeetingProjectLinkStatus.PROPOSED.name()}) {
                for (MeetingActivityProjectLink link
                        : linkRepository.findByThreadIdAndLinkStatus(threadId, status)) {
                    if (!RELATED_BUT_SEPARATE.equals(link.getRelation())) moved++;
                }
            }
            return moved;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Направления, о которых модель должна уметь сказать «уже есть». ПОДТВЕРЖДЁННЫЕ — в первую
     * очередь, дальше по убыванию зрелости.
     */
    private List<ActivityProjectThread> knownThreads(UUID workspaceId) {
        // With no workspace, the model sees no known threads and matching relies on the repository
        // lookup alone.
        if (workspaceId == null) return List.of();
        List<ActivityThreadStatus> priority = List.of(
                ActivityThreadStatus.HUMAN_CONFIRMED, ActivityThreadStatus.FORMALIZED,
                ActivityThreadStatus.ACTIVE, ActivityThreadStatus.DEVELOPING,
                ActivityThreadStatus.EMERGING);
        List<ActivityProjectThread> all = new ArrayList<>();
        for (ActivityThreadStatus status : priority) {
            try {
                all.addAll(threadRepository.findByWorkspaceIdAndStatus(workspaceId, status.name()));
            } catch (Exception e) {
                // Не вышло прочитать список — теряется только подсказка модели; отдаём, что успели.
                log.warn("Не смог прочитать известные направления. тип={} причина={}",
                        e.getClass().getSimpleName(), e.getMessage());
                return all;
            }
            // Example: 25 confirmed plus 10 formalized threads make 35 after the second read; the
            // loop stops, ACTIVE and lower are never queried, and the trim below keeps 30.
            if (all.size() >= KNOWN_THREADS_SHOWN) break;
        }
        // subList returns a view, which is why apply copies the list before adding to it.
        return all.size() > KNOWN_THREADS_SHOWN ? all.subList(0, KNOWN_THREADS_SHOWN) : all;
    }

    /** То, что модель читает до разговора: название и проблема. */
    private static String describe(List<ActivityProjectThread> threads) {
        // Null rather than an empty string when there are no threads; it is passed as is to the
        // system prompt.
        if (threads.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (ActivityProjectThread thread : threads) {
            out.append("- ").append(thread.getWorkingTitle());
            if (thread.getProblemStatement() != null) {
                out.append(" — ").append(thread.getProblemStatement());
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * One line per finding; newlines in the text become spaces so each finding stays on its own
     * id-tagged line.
     */
    private String buildInput(ContinuityEvidenceBundle bundle) {
        StringBuilder input = new StringBuilder("What was said in this meeting:\n");
        for (ContinuityEvidenceBundle.Finding finding : bundle.findings()) {
            input.append("- id=").append(finding.id())
                    .append(" kind=").append(finding.kind())
                    .append(finding.speakerName() == null ? "" : " by=" + finding.speakerName())
                    .append(" text=").append(finding.text() == null ? ""
                            : finding.text().replace('\n', ' '))
                    .append('\n');
        }
        return input.toString();
    }

    /**
     * Every setting comes from the EXTRACTION config except the model and the output token limit,
     * which the project-matching stage overrides. With no such stage, the model is null and the
     * base token limit is kept.
     */
    private StageModelConfig stageConfig() {
        StageModelConfig base = analysisProperties.configFor(MeetingAnalysisStage.EXTRACTION);
        ProjectContinuityProperties.Stage stage = properties.getStages().get(STAGE_KEY);
        return new StageModelConfig(base.provider(), base.protocol(),
                stage == null ? null : stage.getModel(), base.endpoint(), base.apiKey(),
                stage == null ? base.maxOutputTokens() : stage.getMaxOutputTokens(),
                base.reasoningEffort(), base.verbosity(), base.supportsReasoning(),
                base.supportsVerbosity(), base.store(), base.connectTimeoutMs(),
                base.readTimeoutMs(), base.maxAttempts());
    }

    /**
     * Reads into a tree and then binds with unknown properties ignored, so extra fields in the
     * reply do not fail parsing. Any failure is logged and returns null.
     */
    ThreadDiscoveryResult parse(String outputText) {
        try {
            return objectMapper.reader()
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(objectMapper.readTree(outputText), ThreadDiscoveryResult.class);
        } catch (Exception e) {
            log.warn("Не смог разобрать ответ о направлениях. тип={} причина={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Keeps input order and duplicates, drops null ids and ids outside known, and returns an empty
     * list for a null input.
     */
    private static List<UUID> onlyKnown(List<UUID> ids, Set<UUID> known) {
        if (ids == null) return List.of();
        List<UUID> out = new ArrayList<>();
        for (UUID id : ids) {
            if (id != null && known.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Returns null both for a null value and when serialisation throws, so the link is still saved
     * without the id list.
     */
    private String toJson(Object value) {
        try {
            return value == null ? null : objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Treats whitespace-only strings as blank, matching String.isBlank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
