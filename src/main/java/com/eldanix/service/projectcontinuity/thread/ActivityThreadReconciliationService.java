/*
 * Applies a person's manual changes to activity threads: merge two threads, split a new thread off
 * a source, edit wording, record a one-time accept/reject decision, and assign or move a single
 * finding, plus read methods. No state is held between calls. Each write method loads threads
 * through require, refuses superseded threads through ActivityThreadRules, and then writes thread,
 * finding-link, support and relation rows through the four repositories inside one transaction.
 * Moves never delete rows: old finding links are switched to SUPERSEDED, and support rows are
 * copied to the target. The public readers turn storage errors into empty lists. On write paths,
 * finding-link reads rethrow errors, while support reads fall back to empty.
 */
package com.eldanix.service.projectcontinuity.thread;

import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.ActivityProjectThreadRelation;
import com.eldanix.model.projectcontinuity.ActivityProjectThreadSupport;
import com.eldanix.model.projectcontinuity.MeetingFindingActivityProjectLink;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRelationRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadSupportRepository;
import com.eldanix.repository.projectcontinuity.MeetingFindingActivityProjectLinkRepository;
import com.eldanix.service.projectcontinuity.domain.ActivityThreadRelation;
import com.eldanix.service.projectcontinuity.domain.ActivityThreadStatus;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.ThreadSupportType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ручные действия человека над направлениями: слияние, разделение, правка формулировки, решение,
 * назначение и перенос находок.
 *
 * <ul>
 *   <li>слияние — поглощаемое направление остаётся в статусе SUPERSEDED со ссылкой на поглотившее,
 *       его находки и опора переносятся, оба направления остаются видимыми в истории;</li>
 *   <li>разделение — новое направление хранит ссылку на родительское, переносятся только выбранные
 *       человеком находки, происхождение помечается HUMAN;</li>
 *   <li>назначение / перенос находки и правка формулировки.</li>
 * </ul>
 *
 * <p>Границы:
 * <ul>
 *   <li>слияние допустимо только <em>внутри одного рабочего пространства</em>;</li>
 *   <li>перенос находки сохраняет историю — старая ссылка становится SUPERSEDED и остаётся видимой;</li>
 *   <li>{@link #decide} — только человеческое решение.</li>
 * </ul>
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ActivityThreadReconciliationService {

    /**
     * Status string that saveRelation writes on every relation row. It is package-private, so
     * other classes in this package can compare against the same value.
     */
    static final String RELATION_ACTIVE = "ACTIVE";

    /**
     * Lombok's RequiredArgsConstructor injects these final repositories. They hold all the data
     * this service touches.
     */
    private final ActivityProjectThreadRepository threadRepository;
    private final ActivityProjectThreadRelationRepository relationRepository;
    private final ActivityProjectThreadSupportRepository supportRepository;
    private final MeetingFindingActivityProjectLinkRepository findingLinkRepository;

    // ------------------------------------------------------------------
    // Слияние
    // ------------------------------------------------------------------

    /**
     * Слить {@code absorbedThreadId} в {@code survivingThreadId}, ручное действие.
     *
     * <p>Порядок: перенос находок (уже связанные с победившим не дублируются), перенос опоры, затем
     * пометка поглощаемого направления SUPERSEDED. Оба направления остаются; поглощённое указывает на
     * победившее.
     */
    @Transactional
    public MergeOutcome merge(UUID survivingThreadId, UUID absorbedThreadId, String note, UUID actor) {
        // Checked before any lookup, so a missing id here gives IllegalArgumentException instead
        // of the NoSuchElementException that require throws for null.
        if (survivingThreadId == null || absorbedThreadId == null) {
            throw new IllegalArgumentException("Не указано, что с чем сливать");
        }
        // Without this check a thread would copy its findings onto itself and end up superseded by
        // itself, with a MERGED_INTO relation pointing back at itself.
        if (survivingThreadId.equals(absorbedThreadId)) {
            throw new IllegalArgumentException("Нельзя слить направление само с собой");
        }
        // Both threads must exist; require throws NoSuchElementException for an unknown id before
        // anything is written.
        ActivityProjectThread surviving = require(survivingThreadId);
        ActivityProjectThread absorbed = require(absorbedThreadId);

        // An absorbed thread can be absorbed only once. Its supersededBy pointer would otherwise
        // be overwritten.
        if (ActivityThreadRules.isSuperseded(absorbed)) {
            throw new IllegalStateException("Это направление уже поглощено другим");
        }
        // A superseded target would receive findings that assignFinding, editWording and decide
        // then refuse to work with.
        if (ActivityThreadRules.isSuperseded(surviving)) {
            throw new IllegalStateException("Нельзя слить в поглощённое направление");
        }
        // Пределы рабочего пространства: не сливать между рабочими пространствами.
        if (surviving.getWorkspaceId() != null
            && absorbed.getWorkspaceId() != null
            && !surviving.getWorkspaceId().equals(absorbed.getWorkspaceId())) {
            // Reached only when both workspace ids are set and differ. If either side has a null
            // workspace, the merge goes ahead.
            throw new IllegalArgumentException("Направления живут в разных рабочих пространствах");
        }

        // One timestamp is shared by every row written in this merge, so the links, support
        // copies, thread updates and relation all carry the same time.
        Date now = new Date();

        // 1. Перенести ссылки находок; уже связанные с победившим не дублируем.
        int findingsCarried = carryFindings(absorbed, surviving, note, actor, now);

        // 2. Перенести опору (вкл. цитаты).
        int supportCarried = carrySupport(absorbed, surviving, now);

        // 3. Пометить поглощённое. Победитель не меняется.
        absorbed.setSupersededBy(surviving.getId());
        absorbed.setSupersededAt(now);
        // The supersededBy pointer set just above is what absorbedBy later queries through
        // findBySupersededBy. Both status fields move to SUPERSEDED together.
        absorbed.setStatus(ActivityThreadStatus.SUPERSEDED.name());
        absorbed.setReviewStatus(ContinuityReviewStatus.SUPERSEDED.name());
        absorbed.setUpdatedAt(now);
        threadRepository.save(absorbed);

        // 4. Видимая ссылка (направление‑поглощённое MERGED_INTO направления‑победителя).
        saveRelation(absorbed.getId(), surviving.getId(), ActivityThreadRelation.MERGED_INTO, note, actor, now);

        // Only the surviving thread's update time changes; its wording and statuses stay as they
        // were.
        surviving.setUpdatedAt(now);
        threadRepository.save(surviving);

        // The counts logged here are the same numbers returned in MergeOutcome, so a merge that
        // carried nothing shows zeros rather than failing.
        log.info("Направления слиты человеком. остаётся={} поглощено={} находок={} опор={}",
            surviving.getId(), absorbed.getId(), findingsCarried, supportCarried);
        return new MergeOutcome(surviving.getId(), absorbed.getId(), findingsCarried, supportCarried);
    }

    // ------------------------------------------------------------------
    // Разделение
    // ------------------------------------------------------------------

    /**
     * Отделить новое направление от {@code sourceThreadId}.
     *
     * <p>Новое направление хранит ссылку на родительское, стартует в HUMAN_CONFIRMED. Переносятся
     * выбранные человеком находки вместе с опорой над ними. Пишется видимая ссылка SPLIT_FROM.
     */
    @Transactional
    public ActivityProjectThread split(UUID sourceThreadId, SplitRequest req, UUID actor) {
        // A null request and a blank or whitespace-only title are rejected before the source
        // thread is even loaded.
        if (req == null || isBlank(req.workingTitle())) {
            throw new IllegalArgumentException("Нужно рабочее название нового направления");
        }
        // The source must exist and must not be superseded. A split of a merged-away thread would
        // create a child of a thread that no longer takes changes.
        ActivityProjectThread source = require(sourceThreadId);
        if (ActivityThreadRules.isSuperseded(source)) {
            throw new IllegalStateException("Поглощённое направление нельзя разделить");
        }
        // The stored title is trimmed, while fingerprintOf receives the title exactly as passed in
        // the request.
        String title = req.workingTitle().trim();
        String fingerprint = ActivityThreadRules.fingerprintOf(req.workingTitle());
        // Rejects a child whose fingerprint equals the parent's. If fingerprintOf returns null,
        // this comparison is skipped entirely.
        if (fingerprint != null && fingerprint.equals(source.getFingerprint())) {
            throw new IllegalArgumentException("Новое направление названо так же, как исходное");
        }

        Date now = new Date();
        ActivityProjectThread fresh = new ActivityProjectThread();
        // The workspace, network and home node are copied from the source, so parent and child
        // share a workspace and can later be merged with each other.
        fresh.setId(UUID.randomUUID());
        fresh.setWorkspaceId(source.getWorkspaceId());
        fresh.setNetworkId(source.getNetworkId());
        fresh.setHomeNodeId(source.getHomeNodeId());
        fresh.setParentThreadId(source.getId());   // ссылка на родительское направление
        fresh.setWorkingTitle(title);
        fresh.setProblemStatement(req.problemStatement());
        fresh.setDesiredChange(req.desiredChange());
        fresh.setFingerprint(fingerprint);
        fresh.setOrigin(ContinuityProvenance.HUMAN.name());
        fresh.setStatus(ActivityThreadStatus.HUMAN_CONFIRMED.name());
        // The child starts as already decided (CONFIRMED), so decide will refuse it with "decision
        // already made".
        fresh.setHumanConfirmationStatus(HumanConfirmationStatus.CONFIRMED.name());
        fresh.setReviewStatus(ContinuityReviewStatus.EDITED.name());
        fresh.setCreatedBy(actor);
        fresh.setConfirmedBy(actor);
        fresh.setConfirmedAt(now);
        fresh.setCreatedAt(now);
        fresh.setUpdatedAt(now);
        // Later steps use the entity returned by save, not the locally built one, for the relation
        // and link ids.
        ActivityProjectThread saved = threadRepository.save(fresh);

        // The relation runs from the new thread to its source, and the request's reason is stored
        // as its note.
        saveRelation(saved.getId(), source.getId(), ActivityThreadRelation.SPLIT_FROM, req.reason(), actor, now);

        int carried = 0;
        // A null list counts as no findings, and null entries inside the list are skipped.
        for (UUID findingId : req.findingIds() == null ? List.<UUID>of() : req.findingIds()) {
            if (findingId == null) {
                continue;
            }
            // Counts only findings that had a live link on the source, yet every listed finding
            // gets a link on the new thread. With [A, B], where only A is linked to the source,
            // carried is 1 but both A and B end up linked to the new thread.
            carried += moveFindingInternal(findingId, source.getId(), saved, req.reason(), actor, now) ? 1 : 0;
        }

        // The source keeps its wording and statuses; only its update time moves.
        source.setUpdatedAt(now);
        threadRepository.save(source);

        log.info("Направление разделено человеком. исходное={} новое={} перенесено находок={}",
            source.getId(), saved.getId(), carried);
        return saved;
    }

    // ------------------------------------------------------------------
    // Правка формулировки
    // ------------------------------------------------------------------

    /**
     * Поправить формулировку. Меняются только непустые поля; замена названия пересчитывает отпечаток.
     * Происхождение помечается HUMAN, проверка – EDITED, фиксируются редактор и время.
     */
    @Transactional
    public ActivityProjectThread editWording(UUID threadId, Wording wording, UUID actor) {
        ActivityProjectThread thread = require(threadId);
        // Superseded threads are frozen for edits; wording changes belong on the thread that
        // absorbed them.
        if (ActivityThreadRules.isSuperseded(thread)) {
            throw new IllegalStateException("Поглощённое направление не правят: правьте то, во что слито");
        }
        // At least one of the three fields must carry non-blank text. A request where all fields
        // are blank is an error, not a silent no-op.
        if (wording == null
            || (isBlank(wording.workingTitle()) && isBlank(wording.problemStatement())
                && isBlank(wording.desiredChange()))) {
            throw new IllegalArgumentException("Нечего править: не передано ни одной формулировки");
        }

        Date now = new Date();
        // Each non-blank field replaces the old value, and blank or null fields keep the old
        // value. This method therefore cannot clear a field.
        if (!isBlank(wording.workingTitle())) {
            thread.setWorkingTitle(wording.workingTitle().trim());
            // Changing the title also recomputes the fingerprint, which split later compares
            // against when a child is cut from this thread.
            thread.setFingerprint(ActivityThreadRules.fingerprintOf(wording.workingTitle()));
        }
        if (!isBlank(wording.problemStatement())) {
            // The problem statement and the desired change are stored as given; only the title is
            // trimmed.
            thread.setProblemStatement(wording.problemStatement());
        }
        if (!isBlank(wording.desiredChange())) {
            thread.setDesiredChange(wording.desiredChange());
        }
        // правки – это человеческое редактирование
        thread.setOrigin(ContinuityProvenance.HUMAN.name());
        // Any edit, even to just one field, marks the thread HUMAN-origin and EDITED, overwriting
        // whatever origin it had.
        thread.setReviewStatus(ContinuityReviewStatus.EDITED.name());
        // The editor and edit time are kept separate from confirmedBy and confirmedAt, so editing
        // does not change the record of who decided.
        thread.setEditedBy(actor);
        thread.setEditedAt(now);
        thread.setUpdatedAt(now);
        return threadRepository.save(thread);
    }

    // ------------------------------------------------------------------
    // Решение: принять / отклонить
    // ------------------------------------------------------------------

    /**
     * Человеческое решение. {@code confirmed=true} принимает, {@code false} отклоняет. Решение
     * принимается один раз: повторное (любое) отклоняется. Фиксируются решающий и время.
     */
    @Transactional
    public ActivityProjectThread decide(UUID threadId, boolean confirmed, UUID actor) {
        ActivityProjectThread thread = require(threadId);
        if (ActivityThreadRules.isSuperseded(thread)) {
            throw new IllegalStateException("Поглощённое направление уже не решают");
        }
        // A null or any other confirmation status allows a decision. Only CONFIRMED or REJECTED
        // blocks it, in either direction.
        String current = thread.getHumanConfirmationStatus();
        if (HumanConfirmationStatus.CONFIRMED.name().equals(current)
            || HumanConfirmationStatus.REJECTED.name().equals(current)) {
            throw new IllegalStateException("По этому направлению решение уже принято");
        }

        Date now = new Date();
        // The three status fields move together: true gives CONFIRMED, HUMAN_CONFIRMED and
        // CONFIRMED, while false gives REJECTED in all three.
        thread.setHumanConfirmationStatus(confirmed
            ? HumanConfirmationStatus.CONFIRMED.name()
            : HumanConfirmationStatus.REJECTED.name());
        // статус направления следует за решением
        thread.setStatus(confirmed ? ActivityThreadStatus.HUMAN_CONFIRMED.name()
            : ActivityThreadStatus.REJECTED.name());
        thread.setReviewStatus(confirmed ? ContinuityReviewStatus.CONFIRMED.name()
            : ContinuityReviewStatus.REJECTED.name());
        // The confirmedBy and confirmedAt fields record the decider for a rejection too, not only
        // for an acceptance.
        thread.setConfirmedBy(actor);
        thread.setConfirmedAt(now);
        thread.setUpdatedAt(now);
        return threadRepository.save(thread);
    }

    // ------------------------------------------------------------------
    // Назначение и перенос одной находки
    // ------------------------------------------------------------------

    /**
     * Назначить находку направлению. Идемпотентно: если активная ссылка на это направление уже есть,
     * она и возвращается.
     */
    @Transactional
    public MeetingFindingActivityProjectLink assignFinding(UUID findingId, UUID threadId, String note, UUID actor) {
        // Checked here because activeLink would otherwise query the repository with a null finding
        // id.
        if (findingId == null) {
            throw new IllegalArgumentException("Не указана находка");
        }
        ActivityProjectThread thread = require(threadId);
        // The target must exist and must not be superseded before any link lookup runs.
        if (ActivityThreadRules.isSuperseded(thread)) {
            throw new IllegalStateException("Поглощённому направлению находки не назначают");
        }
        // Makes the call idempotent. The first live link to this thread, in repository order, is
        // returned unchanged, even if it carries a different note or reviewer.
        MeetingFindingActivityProjectLink existing = activeLink(findingId, threadId);
        if (existing != null) {
            return existing;
        }
        // A direct assignment has no origin thread, so movedFromThreadId stays null. The link
        // starts CONFIRMED with HUMAN as its source label.
        MeetingFindingActivityProjectLink link = newFindingLink(findingId, thread.getId(), null, note, actor, new Date());
        return findingLinkRepository.save(link);
    }

    /**
     * Перенести ссылку находки {@code findingId} с {@code fromThreadId} на {@code toThreadId}.
     * Старая ссылка становится SUPERSEDED и остаётся видимой, новая – CONFIRMED с записью, откуда
     * перенесена. Опора, возникшая над находкой, следует за ней.
     */
    @Transactional
    public MeetingFindingActivityProjectLink moveFinding(
        UUID findingId, UUID fromThreadId, UUID toThreadId, String note, UUID actor
    ) {
        if (findingId == null || fromThreadId == null || toThreadId == null) {
            throw new IllegalArgumentException("Не указано, что и куда переносить");
        }
        // Comparing the ids first prevents the move from superseding a live link and then writing
        // an identical new one on the same thread.
        if (fromThreadId.equals(toThreadId)) {
            throw new IllegalArgumentException("Находка уже относится к этому направлению");
        }
        // Only the target thread is loaded. The source id is used purely to match link rows, so it
        // need not belong to an existing thread.
        ActivityProjectThread target = require(toThreadId);
        if (ActivityThreadRules.isSuperseded(target)) {
            throw new IllegalStateException("В поглощённое направление находки не переносят");
        }
        Date now = new Date();
        // The returned flag is ignored here. A finding with no live link on the source still gets
        // a new live link on the target.
        moveFindingInternal(findingId, fromThreadId, target, note, actor, now);

        // Вернуть активную ссылку на целевое направление (прежнюю или только что созданную).
        MeetingFindingActivityProjectLink moved = activeLink(findingId, toThreadId);
        // If no live target link can be read back, this runtime exception makes Spring roll back
        // the whole move.
        if (moved == null) {
            throw new IllegalStateException("Перенос не состоялся");
        }
        return moved;
    }

    // ------------------------------------------------------------------
    // Чтение (ошибка хранения становится пустотой)
    // ------------------------------------------------------------------

    /** Все направления пространства. */
    public List<ActivityProjectThread> threadsOf(UUID workspaceId) {
        // A null workspace returns an empty list without querying the repository.
        if (workspaceId == null) {
            return List.of();
        }
        try {
            return threadRepository.findByWorkspaceId(workspaceId);
        } catch (Exception e) {
            // Any read failure is logged with the exception type and message only, and the caller
            // receives an empty list.
            log.warn("Не смог прочитать направления пространства. тип={} причина={}",
                e.getClass().getSimpleName(), e.getMessage());
            return List.of();
        }
    }

    /**
     * Unlike the list readers, this throws NoSuchElementException for a null or unknown id instead
     * of returning empty.
     */
    public ActivityProjectThread thread(UUID threadId) {
        return require(threadId);
    }

    /** Направления, поглощённые данным. */
    public List<ActivityProjectThread> absorbedBy(UUID survivingThreadId) {
        // Failures are swallowed without logging. A null id goes straight to the repository.
        try {
            return threadRepository.findBySupersededBy(survivingThreadId);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Видимые ссылки по направлению (исходящие + входящие). */
    public List<ActivityProjectThreadRelation> relationsOf(UUID threadId) {
        List<ActivityProjectThreadRelation> out = new ArrayList<>();
        try {
            // Outgoing relations come first, then incoming ones. If the second read fails, only
            // the outgoing relations are returned.
            out.addAll(relationRepository.findByFromThreadId(threadId));
            out.addAll(relationRepository.findByToThreadId(threadId));
        } catch (Exception e) {
            // частичный ответ лучше ошибки для читающих
        }
        return out;
    }

    /** Ссылки находка↔направление для направления (живые и поглощённые вместе). */
    public List<MeetingFindingActivityProjectLink> findingsOf(UUID threadId) {
        try {
            // Includes SUPERSEDED and REJECTED links, so callers see moved findings in their
            // history.
            return findingLinkRepository.findByThreadId(threadId);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Где эта находка назначена. */
    public List<MeetingFindingActivityProjectLink> threadsOfFinding(UUID findingId) {
        try {
            return findingLinkRepository.findByFindingId(findingId);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Опора направления. */
    public List<ActivityProjectThreadSupport> supportOf(UUID threadId) {
        try {
            return supportRepository.findByThreadId(threadId);
        } catch (Exception e) {
            return List.of();
        }
    }

    // ------------------------------------------------------------------
    // Внутренние помощники
    // ------------------------------------------------------------------

    /**
     * Перенос ссылки находки в три шага:
     *
     * <ol>
     *   <li>активные ссылки находки на исходное направление становятся SUPERSEDED и остаются видимыми
     *       в истории;</li>
     *   <li>новая ссылка на целевое направление пишется, если активной там ещё нет;</li>
     *   <li>опора над находкой из исходного направления копируется в целевое.</li>
     * </ol>
     *
     * @return была ли хоть одна активная ссылка на исходное направление
     */
    private boolean moveFindingInternal(
        UUID findingId, UUID fromThreadId, ActivityProjectThread target, String note, UUID actor, Date now
    ) {
        boolean movedAny = false;
        // Reads every link of the finding and filters by thread here. A failed read throws, so no
        // partial move is written.
        for (MeetingFindingActivityProjectLink candidate : safeByFinding(findingId)) {
            if (candidate == null || !fromThreadId.equals(candidate.getThreadId())) {
                continue;
            }
            // Links that are already SUPERSEDED or REJECTED are skipped, so history rows keep
            // their original reviewer and time.
            if (isDead(candidate)) {
                continue;
            }
            // 1. старая ссылка закрывается
            candidate.setLinkStatus(MeetingProjectLinkStatus.SUPERSEDED.name());
            // The person who closed the old link is recorded as its reviewer, at the shared
            // timestamp.
            candidate.setReviewedBy(actor);
            candidate.setReviewedAt(now);
            candidate.setUpdatedAt(now);
            findingLinkRepository.save(candidate);
            movedAny = true;
        }

        // A fresh lookup on the target. If the finding already has a live link there, no second
        // one is created, but the source links above are still closed.
        if (activeLink(findingId, target.getId()) == null) {
            // 2. новая ссылка на целевое направление
            MeetingFindingActivityProjectLink copy = newFindingLink(
                findingId, target.getId(), fromThreadId, note, actor, now);
            // The new link records fromThreadId as movedFromThreadId, which is the only trace of
            // where the finding came from.
            findingLinkRepository.save(copy);
        }

        // 3. Опора, возникшая над находкой, следует
        carrySupportOfFinding(findingId, fromThreadId, target.getId(), now);
        // True only when at least one live source link was switched to SUPERSEDED; split uses this
        // to count carried findings.
        return movedAny;
    }

    /**
     * Перенос живых ссылок находок поглощённого направления на победившее. Отклонённые и поглощённые
     * ссылки не переносятся; находки, уже живо связанные с победившим, пропускаются.
     */
    private int carryFindings(
        ActivityProjectThread absorbed, ActivityProjectThread surviving, String note, UUID actor, Date now
    ) {
        // Collects the ids of findings already live under the surviving thread. Dead links there
        // do not block a copy.
        Set<UUID> alreadyUnder = new LinkedHashSet<>();
        // A failed link read throws IllegalStateException, which rolls back the whole merge.
        for (MeetingFindingActivityProjectLink survivingLink : safeByThread(surviving.getId())) {
            if (survivingLink != null && !isDead(survivingLink)) {
                alreadyUnder.add(survivingLink.getFindingId());
            }
        }
        int carried = 0;
        for (MeetingFindingActivityProjectLink absorbedLink : safeByThread(absorbed.getId())) {
            // Rejected and superseded links on the absorbed thread are not carried over.
            if (absorbedLink == null || isDead(absorbedLink)) {
                continue;
            }
            if (alreadyUnder.contains(absorbedLink.getFindingId())) {
                continue;   // находка уже связана с победившим
            }
            MeetingFindingActivityProjectLink copy = newFindingLink(
                absorbedLink.getFindingId(), surviving.getId(), absorbed.getId(), note, actor, now);
            // newFindingLink does not set the role or the score, so they are copied from the
            // absorbed link here.
            copy.setContributionRole(absorbedLink.getContributionRole());
            copy.setRelevanceScore(absorbedLink.getRelevanceScore());
            findingLinkRepository.save(copy);
            // Adding the id also prevents duplicates within the absorbed thread itself. If two
            // live absorbed links point to finding F, only the first is copied and carried counts
            // 1.
            alreadyUnder.add(absorbedLink.getFindingId());
            carried++;
        }
        return carried;
    }

    /**
     * Перенос опоры. Опора, которая уже есть у победившего направления, не дублируется.
     */
    private int carrySupport(ActivityProjectThread absorbed, ActivityProjectThread surviving, Date now) {
        // If the read of the surviving thread's support fails, this set stays empty and every
        // absorbed row is copied.
        Set<String> already = new LinkedHashSet<>();
        for (ActivityProjectThreadSupport survivingRow : safeSupport(surviving.getId())) {
            already.add(supportKey(survivingRow));
        }
        int carried = 0;
        for (ActivityProjectThreadSupport absorbedRow : safeSupport(absorbed.getId())) {
            if (absorbedRow == null) {
                continue;
            }
            // The key covers type, finding, video, frame and item. Two rows that differ only in
            // quote or note count as the same row and are copied once.
            if (already.contains(supportKey(absorbedRow))) {
                continue;
            }
            supportRepository.save(copyOfSupport(absorbedRow, surviving.getId(), now));
            // Recording the key keeps a second absorbed row with the same key from being copied
            // again.
            already.add(supportKey(absorbedRow));
            carried++;
        }
        return carried;
    }

    /** Перенести опору, возникшую над конкретной находкой, к {@code toThreadId}. */
    private void carrySupportOfFinding(UUID findingId, UUID fromThreadId, UUID toThreadId, Date now) {
        // The target's existing keys are gathered first, so repeated moves of the same finding do
        // not pile up identical support rows.
        Set<String> already = new LinkedHashSet<>();
        for (ActivityProjectThreadSupport row : safeSupport(toThreadId)) {
            already.add(supportKey(row));
        }
        for (ActivityProjectThreadSupport row : safeSupport(fromThreadId)) {
            // Only support rows tied to this finding move with it; rows without a finding id, or
            // with another finding id, stay behind.
            if (row == null || !findingId.equals(row.getFindingId())) {
                continue;
            }
            if (already.contains(supportKey(row))) {
                continue;
            }
            supportRepository.save(copyOfSupport(row, toThreadId, now));
            already.add(supportKey(row));
        }
    }

    private static ActivityProjectThreadSupport copyOfSupport(
        ActivityProjectThreadSupport src, UUID toThreadId, Date now
    ) {
        // The copy gets a new id and belongs to the target thread. All of its evidence fields come
        // from the source row.
        ActivityProjectThreadSupport copy = new ActivityProjectThreadSupport();
        copy.setId(UUID.randomUUID());
        copy.setThreadId(toThreadId);
        // A null support type is stored as FINDING on the copy.
        copy.setSupportType(src.getSupportType() == null
            ? ThreadSupportType.FINDING.name() : src.getSupportType());
        copy.setVideoId(src.getVideoId());
        copy.setFindingId(src.getFindingId());
        copy.setFrameId(src.getFrameId());
        copy.setItemId(src.getItemId());
        copy.setQuote(src.getQuote());
        copy.setNote(src.getNote());
        // A null source label becomes UNKNOWN; any other label is kept as it is.
        copy.setSourceLabel(src.getSourceLabel() == null
            ? ContinuityProvenance.UNKNOWN.name() : src.getSourceLabel());
        // The creation time is the move or merge time, not the time the original row was created.
        copy.setCreatedAt(now);
        return copy;
    }

    private static String supportKey(ActivityProjectThreadSupport row) {
        if (row == null) {
            // A null row maps to the empty key, so all null rows share a single key.
            return "";
        }
        // Java string concatenation writes null fields as "null". A FINDING row with finding id F
        // and nothing else yields "FINDING|F|null|null|null".
        return row.getSupportType() + "|"
            + row.getFindingId() + "|"
            + row.getVideoId() + "|"
            + row.getFrameId() + "|"
            + row.getItemId();
    }

    private static MeetingFindingActivityProjectLink newFindingLink(
        UUID findingId, UUID threadId, UUID movedFromThreadId, String note, UUID actor, Date now
    ) {
        MeetingFindingActivityProjectLink link = new MeetingFindingActivityProjectLink();
        // Every new link gets a random id and both CONFIRMED and HUMAN, whether it comes from
        // assignment, move, split or merge.
        link.setId(UUID.randomUUID());
        link.setFindingId(findingId);
        link.setThreadId(threadId);
        link.setMovedFromThreadId(movedFromThreadId);
        link.setReason(note);
        link.setLinkStatus(MeetingProjectLinkStatus.CONFIRMED.name());
        link.setSourceLabel(ContinuityProvenance.HUMAN.name());
        // The acting person is recorded as the reviewer, at the same moment as creation.
        link.setReviewedBy(actor);
        link.setReviewedAt(now);
        link.setCreatedAt(now);
        link.setUpdatedAt(now);
        return link;
    }

    private void saveRelation(
        UUID fromThreadId, UUID toThreadId, ActivityThreadRelation relation, String note, UUID actor, Date now
    ) {
        ActivityProjectThreadRelation rel = new ActivityProjectThreadRelation();
        // Relations are always new rows with status ACTIVE; an earlier relation between the same
        // two threads is neither looked up nor changed.
        rel.setId(UUID.randomUUID());
        rel.setFromThreadId(fromThreadId);
        rel.setToThreadId(toThreadId);
        rel.setRelation(relation.name());
        rel.setReason(note);
        rel.setSourceLabel(ContinuityProvenance.HUMAN.name());
        // A manual relation is recorded as already CONFIRMED, with HUMAN as its source label.
        rel.setReviewStatus(ContinuityReviewStatus.CONFIRMED.name());
        rel.setStatus(RELATION_ACTIVE);
        rel.setCreatedBy(actor);
        rel.setCreatedAt(now);
        rel.setUpdatedAt(now);
        relationRepository.save(rel);
    }

    /**
     * This returns the first live link in repository order. A failed read is thrown, not taken as
     * "no link".
     */
    private MeetingFindingActivityProjectLink activeLink(UUID findingId, UUID threadId) {
        for (MeetingFindingActivityProjectLink link : safeByFinding(findingId)) {
            if (link == null || !threadId.equals(link.getThreadId())) {
                continue;
            }
            // Only SUPERSEDED and REJECTED count as dead. Any other status, including null, counts
            // as live.
            if (isDead(link)) {
                continue;
            }
            return link;
        }
        return null;
    }

    /**
     * A null result becomes an empty list. A failed read is thrown, so write paths never treat an
     * unreadable store as having no links.
     */
    private List<MeetingFindingActivityProjectLink> safeByFinding(UUID findingId) {
        try {
            List<MeetingFindingActivityProjectLink> found = findingLinkRepository.findByFindingId(findingId);
            // A null result from the repository is treated as no links.
            return found == null ? List.of() : found;
        } catch (Exception e) {
            throw new IllegalStateException("Не смог прочитать ссылки находки", e);
        }
    }

    /**
     * Same contract as safeByFinding, but per thread: null becomes empty and a failed read is
     * rethrown.
     */
    private List<MeetingFindingActivityProjectLink> safeByThread(UUID threadId) {
        try {
            List<MeetingFindingActivityProjectLink> found = findingLinkRepository.findByThreadId(threadId);
            return found == null ? List.of() : found;
        } catch (Exception e) {
            throw new IllegalStateException("Не смог прочитать ссылки направления", e);
        }
    }

    /**
     * Unlike the two link readers above, a failed support read quietly becomes an empty list.
     */
    private List<ActivityProjectThreadSupport> safeSupport(UUID threadId) {
        try {
            List<ActivityProjectThreadSupport> found = supportRepository.findByThreadId(threadId);
            return found == null ? List.of() : found;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Compares names as strings, so an unknown status value or a null status counts as live.
     */
    private static boolean isDead(MeetingFindingActivityProjectLink link) {
        return MeetingProjectLinkStatus.SUPERSEDED.name().equals(link.getLinkStatus())
            || MeetingProjectLinkStatus.REJECTED.name().equals(link.getLinkStatus());
    }

    private ActivityProjectThread require(UUID threadId) {
        // A null id gets the same "not found" error as an unknown id, without a repository call.
        if (threadId == null) {
            throw new NoSuchElementException("Направление не найдено");
        }
        return threadRepository.findById(threadId)
            .orElseThrow(() -> new NoSuchElementException("Направление не найдено"));
    }

    private static boolean isBlank(String value) {
        // String.isBlank treats whitespace-only text as blank, so "   " is treated the same as a
        // missing value.
        return value == null || value.isBlank();
    }

    /** Результат слияния. */
    public record MergeOutcome(
        UUID survivingThreadId, UUID absorbedThreadId, int findingsCarried, int supportCarried
    ) {
    }

    /**
     * Запрос на разделение. Рабочее название обязательно, остальное – по желанию.
     * {@code findingIds} переносятся так же, как при переносе одной находки.
     */
    public record SplitRequest(
        String workingTitle, String problemStatement, String desiredChange, List<UUID> findingIds, String reason
    ) {
    }

    /** Новая формулировка; пустые поля не меняются. */
    public record Wording(
        String workingTitle, String problemStatement, String desiredChange
    ) {
    }
}
