/*
 * Records human review decisions for project continuity. decideLink settles a meeting-to-project
 * link once. applyDelta writes the chosen rows of a proposed delta into the project's state items,
 * either by updating an existing item of the same project or by creating a new ACTIVE one. For
 * each row it writes, it attaches evidence through the evidence recorder and, when an event log is
 * present, appends a chronicle event. The delta is then stamped APPLIED or REVIEWED, and only
 * APPLIED blocks a second apply. proposedLinks returns the links of a video still in PROPOSED
 * status, which decideLink will still accept.
 */
package com.eldanix.service.projectcontinuity.review;

import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.model.projectcontinuity.ProjectStateDelta;
import com.eldanix.model.projectcontinuity.ProjectStateDeltaItem;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateEventType;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;
import com.eldanix.service.projectcontinuity.state.ProjectStateEventLog;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Человеческий шлюз непрерывности.
 *
 * <ol>
 *   <li>{@link #decideLink} переводит ещё не решённую связь {@code встреча↔проект} в
 *       {@code CONFIRMED} / {@code REJECTED}.</li>
 *   <li>{@link #applyDelta} записывает выбранные человеком позиции дельта-набора в состояние
 *       проекта.</li>
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ContinuityReviewService {

    /**
     * The final fields are filled by the Lombok-generated constructor. eventLog is not final, so
     * it is field-injected and stays null when no such bean exists; record checks for that.
     */
    private final MeetingProjectLinkRepository linkRepository;
    private final ProjectStateDeltaRepository deltaRepository;
    private final ProjectStateDeltaItemRepository deltaItemRepository;
    private final ProjectStateItemRepository itemRepository;
    private final ContinuityEvidenceRecorder evidenceRecorder;

    /** Журнал событий — опционально: без него применение состояния всё равно работает. */
    @Autowired(required = false)
    private ProjectStateEventLog eventLog;

    /**
     * Решение человека по связи встречи с проектом.
     *
     * @return изменённая связь
     */
    @Transactional
    public MeetingProjectLink decideLink(UUID linkId, boolean confirmed, UUID actorId) {
        // An unknown id fails with NoSuchElementException before anything is changed.
        MeetingProjectLink link = linkRepository.findById(linkId)
                .orElseThrow(() -> new NoSuchElementException("Связь не найдена"));
        // Any other status passes the guard, including PROPOSED and a null status, so each link
        // can be decided at most once.
        if (MeetingProjectLinkStatus.CONFIRMED.name().equals(link.getLinkStatus())
                || MeetingProjectLinkStatus.REJECTED.name().equals(link.getLinkStatus())) {
            // Решение человека уже принято; перезаписывать его нельзя.
            throw new IllegalStateException("По этой связи решение уже принято");
        }
        // The status is stored as the enum's name string, the same form the guard above and
        // proposedLinks compare against.
        link.setLinkStatus(confirmed
                ? MeetingProjectLinkStatus.CONFIRMED.name()
                : MeetingProjectLinkStatus.REJECTED.name());
        link.setReviewedBy(actorId);
        link.setReviewedAt(new Date());
        link.setUpdatedAt(new Date());
        return linkRepository.save(link);
    }

    /**
     * Применяет человеческое решение: переводит выбранные позиции дельта-набора в состояние
     * проекта.
     *
     * <p>Выбор по умолчанию — всё. {@code deltaItemIds} позволяет записать <b>часть</b> дельты;
     * невыбранные позиции пропускаются.
     *
     * @param deltaId      дельта
     * @param deltaItemIds выбранные позиции; {@code null} или пусто — все
     * @return что фактически записано
     */
    @Transactional
    public Applied applyDelta(UUID deltaId, List<UUID> deltaItemIds, UUID actorId) {
        // An unknown delta id fails before any state item is touched.
        ProjectStateDelta delta = deltaRepository.findById(deltaId)
                .orElseThrow(() -> new NoSuchElementException("Предложение не найдено"));
        // Only APPLIED is refused. A delta that ended as REVIEWED because nothing was written can
        // be applied again, for example with a different selection.
        if ("APPLIED".equals(delta.getStatus())) {
            // Дельта уже записана в состояние; повторное применение продублирует позиции.
            throw new IllegalStateException("Предложение уже применено");
        }
        // All rows of the delta are loaded, and the selection is checked per row inside the loop,
        // so ids that match no row are silently ignored.
        List<ProjectStateDeltaItem> rows = deltaItemRepository.findByDeltaId(deltaId);
        Date now = new Date();
        // skipped counts both unselected rows and rows whose target item is missing or belongs to
        // another project.
        int created = 0, updated = 0, skipped = 0;
        List<UUID> createdIds = new java.util.ArrayList<>();
        for (ProjectStateDeltaItem row : rows) {
            // A null or empty selection means every row. Example: rows A, B, C with deltaItemIds
            // [B] gives A and C skipped (skipped=2), and only B is written.
            if (deltaItemIds != null && !deltaItemIds.isEmpty() && !deltaItemIds.contains(row.getId())) {
                skipped++;
                continue;
            }
            // A row with a target id updates that item; a row without one creates a new item.
            if (row.getTargetStateItemId() != null) {
                ProjectStateItem target = itemRepository.findById(row.getTargetStateItemId()).orElse(null);
                // A target that no longer exists, or that belongs to a project other than the
                // delta's, is skipped, so a delta never edits another project's state.
                if (target == null || !delta.getProjectId().equals(target.getProjectId())) {
                    skipped++;
                    continue;
                }
                // Only canonicalText is replaced; the item's originalText keeps its first value.
                target.setCanonicalText(row.getAfterText());
                // The operation decides the new lifecycle. Example: BLOCK on an ACTIVE item gives
                // BLOCKED, and REFINE keeps ACTIVE.
                target.setLifecycleStatus(lifecycleAfter(row.getOperation(), target.getLifecycleStatus()));
                // A row without a semantic frame leaves the existing frame in place instead of
                // clearing it.
                if (row.getSemanticFrameJson() != null) {
                    target.setSemanticFrameJson(row.getSemanticFrameJson());
                }
                target.setUpdatedAt(now);
                itemRepository.save(target);
                // Улики привязываются к обновлённой позиции состояния.
                evidenceRecorder.record(target, row.getSupportFindingIdsJson(), now);
                // The event payload is read from this same updated object, so it shows the values
                // after the change.
                record(delta, target, row, actorId, now, false);
                updated++;
            } else {
                // Новое наблюдение — добавляется в состояние, существующее не трогает.
                ProjectStateItem item = new ProjectStateItem();
                // The id is generated here so the evidence, the event and createdIds can all refer
                // to the item in the same pass.
                item.setId(UUID.randomUUID());
                item.setProjectId(delta.getProjectId());
                item.setWorkspaceId(delta.getWorkspaceId());
                item.setCreatedBy(actorId);
                item.setKind(row.getItemKind());
                item.setCanonicalText(row.getAfterText());
                // A new item starts with identical original and canonical text; later updates
                // change only the canonical one.
                item.setOriginalText(row.getAfterText());
                // New items are always ACTIVE, whatever operation the row carries.
                item.setLifecycleStatus(ProjectStateLifecycle.ACTIVE.name());
                item.setSourceLabel(row.getSourceLabel());
                item.setSemanticFrameJson(row.getSemanticFrameJson());
                item.setCreatedAt(now);
                item.setUpdatedAt(now);
                itemRepository.save(item);
                // Улики привязываются к новой позиции состояния.
                evidenceRecorder.record(item, row.getSupportFindingIdsJson(), now);
                record(delta, item, row, actorId, now, true);
                createdIds.add(item.getId());
                created++;
            }
        }
        // APPLIED, если хоть что-то записано; иначе REVIEWED.
        delta.setStatus(created + updated > 0 ? "APPLIED" : "REVIEWED");
        // The applier and time are stamped even when the result is REVIEWED. Example: a selection
        // that matches no row gives created=0, updated=0, so the status is REVIEWED but appliedBy
        // is still set.
        delta.setAppliedBy(actorId);
        delta.setAppliedAt(now);
        deltaRepository.save(delta);
        log.info("Изменения состояния применены человеком. deltaId={} создано={} изменено={} пропущено={}",
                deltaId, created, updated, skipped);
        // createdItemIds lists only new items; updated items appear only in the count.
        return new Applied(delta.getProjectId(), delta.getWorkspaceId(), created, updated, skipped, createdIds);
    }

    /** Применённая позиция — событие в хронике. */
    private void record(ProjectStateDelta delta, ProjectStateItem item, ProjectStateDeltaItem row,
                        UUID actorId, Date now, boolean isNew) {
        // Without an event log the state change still stands; only the chronicle entry is left
        // out.
        if (eventLog == null) {
            return;
        }
        // A new item is always ITEM_ADDED, whatever its row's operation; an update takes its type
        // from the operation.
        ProjectStateEventType type = isNew
                ? ProjectStateEventType.ITEM_ADDED
                : eventTypeFor(row.getOperation());
        // LinkedHashMap keeps the payload keys in the order they are put here.
        java.util.Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("kind", item.getKind());
        payload.put("text", item.getCanonicalText());
        payload.put("lifecycleStatus", item.getLifecycleStatus());
        payload.put("sourceLabel", item.getSourceLabel());
        payload.put("reviewStatus", item.getReviewStatus());
        payload.put("deltaItemId", String.valueOf(row.getId()));
        try {
            // The source is always HUMAN_REVIEW with the delta id as reference, and the last
            // argument is built from the delta row id, one value per applied row.
            eventLog.append(new ProjectStateEventLog.Append(
                    delta.getProjectId(), delta.getWorkspaceId(), item.getActivityThreadId(),
                    type, item.getId(), payload, "HUMAN_REVIEW",
                    String.valueOf(delta.getId()), actorId, now, "delta-item:" + row.getId()));
        } catch (Exception e) {
            // Журнал вспомогательный: его сбой не должен ронять уже записанное состояние.
            log.warn("Событие состояния не записано: {}", e.toString());
        }
    }

    /**
     * Maps a row operation to its event type. A null or unrecognised operation becomes
     * ITEM_UPDATED. Example: REFINE gives ITEM_REFINED, and UPDATE falls to the default.
     */
    private static ProjectStateEventType eventTypeFor(String operation) {
        // Null is turned into an empty string because a string switch on null throws. Matching is
        // case-sensitive.
        return switch (operation == null ? "" : operation) {
            case "RESOLVE" -> ProjectStateEventType.ITEM_RESOLVED;
            case "COMPLETE" -> ProjectStateEventType.ITEM_COMPLETED;
            case "REJECT" -> ProjectStateEventType.ITEM_REJECTED;
            case "SUPERSEDE" -> ProjectStateEventType.ITEM_SUPERSEDED;
            case "BLOCK" -> ProjectStateEventType.ITEM_BLOCKED;
            case "UNBLOCK" -> ProjectStateEventType.ITEM_UNBLOCKED;
            case "REFINE" -> ProjectStateEventType.ITEM_REFINED;
            default -> ProjectStateEventType.ITEM_UPDATED;
        };
    }

    /** Что записано. */
    public record Applied(UUID projectId, UUID workspaceId, int created, int updated, int skipped,
                          List<UUID> createdItemIds) {}

    /** Связи, ждущие решения, по встрече. */
    public List<MeetingProjectLink> proposedLinks(UUID videoId) {
        // Null entries and every status other than the exact PROPOSED name are left out.
        List<MeetingProjectLink> out = new java.util.ArrayList<>();
        for (MeetingProjectLink link : linkRepository.findByVideoId(videoId)) {
            if (link != null && MeetingProjectLinkStatus.PROPOSED.name().equals(link.getLinkStatus())) {
                out.add(link);
            }
        }
        return out;
    }

    /**
     * Gives the lifecycle after an operation. It mirrors eventTypeFor, so a new operation needs a
     * case in both. REFINE, null and unknown operations keep the current status, and UNBLOCK
     * returns the item to ACTIVE.
     */
    private static String lifecycleAfter(String operation, String current) {
        return switch (operation == null ? "" : operation) {
            case "RESOLVE" -> ProjectStateLifecycle.RESOLVED.name();
            case "COMPLETE" -> ProjectStateLifecycle.COMPLETED.name();
            case "REJECT" -> ProjectStateLifecycle.REJECTED.name();
            case "SUPERSEDE" -> ProjectStateLifecycle.SUPERSEDED.name();
            case "BLOCK" -> ProjectStateLifecycle.BLOCKED.name();
            case "UNBLOCK" -> ProjectStateLifecycle.ACTIVE.name();
            default -> current;
        };
    }
}
