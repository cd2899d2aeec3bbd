/*
 * Records a person's decision on a proposed transition between two state items. decide loads the
 * transition, refuses it unless it is still unreviewed and saves the decision. Only a confirmation
 * goes on to build an active, confirmed relation from the transition's fields, save it and append
 * a journal event that describes it. A failed append is logged and does not stop decide from
 * returning.
 */
package com.eldanix.service.projectcontinuity.state;

import com.eldanix.model.projectcontinuity.ProjectStateRelation;
import com.eldanix.model.projectcontinuity.ProjectStateTransition;
import com.eldanix.repository.projectcontinuity.ProjectStateRelationRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateTransitionRepository;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateEventType;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Решение человека по предполагаемому переходу. Подтверждение создаёт живое отношение
 * «предшественник → наследник» и пишет в журнал событие
 * {@link ProjectStateEventType#RELATION_CONFIRMED} с источником {@code HUMAN_REVIEW};
 * отклонение только отмечает решение на самом переходе.
 */
@RequiredArgsConstructor
@Slf4j
@Service
public class TransitionReviewService {

    private final ProjectStateTransitionRepository transitionRepository;
    private final ProjectStateRelationRepository relationRepository;
    private final ProjectStateEventLog eventLog;

    /**
     * Подтверждение сохраняет отношение и пишет событие в журнал, отклонение только отмечает
     * проверку; повторное решение отвергается.
     */
    @Transactional
    public ProjectStateTransition decide(UUID transitionId, boolean confirmed, UUID actorId) {
        ProjectStateTransition transition = transitionRepository.findById(transitionId)
                .orElseThrow(() -> new NoSuchElementException("Переход не найден"));
        // Any status other than UNREVIEWED blocks the decision. This includes a null status,
        // because equals is called on the constant name, so each transition can be decided once.
        if (!ContinuityReviewStatus.UNREVIEWED.name().equals(transition.getReviewStatus())) {
            throw new IllegalStateException("По этому переходу решение уже принято");
        }
        Date now = new Date();
        transition.setReviewStatus(confirmed
                ? ContinuityReviewStatus.CONFIRMED.name()
                : ContinuityReviewStatus.REJECTED.name());
        transition.setReviewedBy(actorId);
        transition.setReviewedAt(now);
        transition.setUpdatedAt(now);
        // The transition is saved before the relation, so both are written within this one
        // transaction.
        ProjectStateTransition saved = transitionRepository.save(transition);
        // A rejection ends here with the status, reviewer and time saved, and no relation or event
        // is created.
        if (!confirmed) {
            return saved;
        }
        ProjectStateRelation relation = relation(saved, actorId, now);
        relationRepository.save(relation);
        appendEvent(saved, relation, actorId, now);
        log.info("Переход подтверждён человеком. переход={} {} -> {} основание={}",
                saved.getId(), saved.getPredecessorItemId(), saved.getSuccessorItemId(),
                saved.getGround());
        return saved;
    }

    /**
     * Builds a relation from predecessor to successor, marked CONFIRMED and ACTIVE and valid from
     * the transition's occurredAt, which may be null.
     */
    private static ProjectStateRelation relation(ProjectStateTransition transition, UUID actorId, Date now) {
        ProjectStateRelation relation = new ProjectStateRelation();
        relation.setId(UUID.randomUUID());
        relation.setProjectId(transition.getProjectId());
        relation.setSourceItemId(transition.getPredecessorItemId());
        relation.setTargetItemId(transition.getSuccessorItemId());
        relation.setRelation(transition.getRelation());
        relation.setConfidence(transition.getConfidence());
        relation.setSourceLabel(transition.getSourceLabel() == null
                ? ContinuityProvenance.HYPOTHESIS.name()
                : transition.getSourceLabel());
        relation.setReviewStatus(ContinuityReviewStatus.CONFIRMED.name());
        relation.setSupportEvidenceIdsJson(transition.getSupportFindingIdsJson());
        // The fingerprint joins both ids and the relation: predecessor P, successor S and relation
        // R give "P->S:R".
        relation.setFingerprint(transition.getPredecessorItemId() + "->"
                + transition.getSuccessorItemId() + ":" + transition.getRelation());
        relation.setValidFrom(transition.getOccurredAt());
        relation.setStatus(ProjectStateLifecycle.ACTIVE.name());
        relation.setCreatedBy(actorId);
        relation.setCreatedAt(now);
        relation.setUpdatedAt(now);
        return relation;
    }

    private void appendEvent(ProjectStateTransition transition, ProjectStateRelation relation,
                             UUID actorId, Date now) {
        // Insertion order keeps the payload keys in the order written. The ids become strings
        // here, outside the try, so a null predecessor or successor id raises NullPointerException
        // from decide.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("relationId", relation.getId().toString());
        payload.put("sourceItemId", relation.getSourceItemId().toString());
        payload.put("targetItemId", relation.getTargetItemId().toString());
        payload.put("relation", relation.getRelation());
        payload.put("ground", transition.getGround());
        payload.put("grounding", transition.getGroundingText());
        // The event is attached to the successor item and credited to HUMAN_REVIEW with the
        // transition id as reference. It is timed at occurredAt, or at the decision time when that
        // is null, and its last argument is derived from the transition id.
        try {
            eventLog.append(new ProjectStateEventLog.Append(
                    transition.getProjectId(), transition.getWorkspaceId(),
                    transition.getActivityThreadId(), ProjectStateEventType.RELATION_CONFIRMED,
                    transition.getSuccessorItemId(), payload,
                    "HUMAN_REVIEW", String.valueOf(transition.getId()),
                    actorId, transition.getOccurredAt() == null ? now : transition.getOccurredAt(),
                    "transition:" + transition.getId()));
        } catch (Exception e) {
            // The exception is not rethrown, so decide returns the saved transition normally.
            log.warn("Событие о подтверждённом переходе не записано: {}", e.toString());
        }
    }
}
