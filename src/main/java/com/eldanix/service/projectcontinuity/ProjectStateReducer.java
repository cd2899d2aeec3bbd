/*
 * Reduces already loaded project items and relations into one snapshot, with no database or model
 * calls. It first drops null items and items in a dead lifecycle. It then walks the relations a
 * human confirmed or edited, collecting the question ids closed by RESOLVES and the item pairs
 * linked by CONTRADICTS. Last, it sorts the surviving items by kind into eleven lists, using
 * per-kind filters for decisions, open questions, risks and actions. The summary, next decision
 * and next step fields of the result are left null here.
 */
package com.eldanix.service.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateRelation;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateItemKind;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;
import com.eldanix.service.projectcontinuity.domain.ProjectStateRelationType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Детерминированный редьюсер снэпшота состояния.
 *
 * <p>Чистая функция от уже загруженного состояния: при заданном штампе времени один и тот же
 * набор единиц и связей даёт один и тот же снэпшот. Вызовов модели и обращений к БД здесь нет.</p>
 */
@Component
public class ProjectStateReducer {

    /** Утверждения, при которых решение остаётся в силе. */
    private static final Set<String> DECISION_ASSERTIONS = Set.of(
            "CONFIRMED",
            "AGREED_IN_PRINCIPLE");

    /** Мёртвые жизненные циклы, при которых единица не попадает в снэпшот. */
    private static final Set<String> DEAD_LIFECYCLES = Set.of(
            ProjectStateLifecycle.SUPERSEDED.name(),
            ProjectStateLifecycle.REJECTED.name(),
            ProjectStateLifecycle.RETIRED.name());

    /** Снэпшот на текущий момент. */
    public ProjectStateSnapshotDocument reduce(final UUID projectId,
                                               final long version,
                                               final List<ProjectStateItem> items,
                                               final List<ProjectStateRelation> relations) {
        // Stamps the snapshot with the current time, so two calls on the same inputs differ only
        // in asOf.
        return reduce(projectId, version, items, relations, Instant.now());
    }

    /**
     * @param asOf штамп времени снэпшота. Приходит извне, а не берётся здесь, чтобы одни и те же
     *             входы давали один и тот же снэпшот; {@code null} даёт {@link Instant#EPOCH}.
     */
    public ProjectStateSnapshotDocument reduce(final UUID projectId,
                                               final long version,
                                               final List<ProjectStateItem> items,
                                               final List<ProjectStateRelation> relations,
                                               final Instant asOf) {
        // A null item list counts as empty. Lifecycle is compared as text, so an item with a null
        // lifecycle becomes "null" and is kept.
        final List<ProjectStateItem> alive = new ArrayList<>();
        for (final ProjectStateItem item : items == null ? List.<ProjectStateItem>of() : items) {
            if (item == null) {
                continue;
            }
            if (DEAD_LIFECYCLES.contains(String.valueOf(item.getLifecycleStatus()))) {
                continue;
            }
            alive.add(item);
        }

        // Какие вопросы закрыла подтверждённая связь и какие пары противоречат друг другу.
        final Map<UUID, ProjectStateItem> byId = new LinkedHashMap<>();
        // Only alive items are indexed, so a contradiction that touches a dead item yields no
        // conflict. If two items share an id, the later one wins in the map, but both stay in the
        // alive list.
        for (final ProjectStateItem item : alive) {
            byId.put(item.getId(), item);
        }
        final Set<UUID> resolvedByConfirmedRelation = new HashSet<>();
        final List<ProjectStateSnapshotDocument.Conflict> conflicts = new ArrayList<>();
        // A null relation list counts as empty. Inactive relations never feed the resolved set or
        // the conflicts.
        for (final ProjectStateRelation relation : relations == null ? List.<ProjectStateRelation>of() : relations) {
            if (relation == null || !isRelationActive(relation)) {
                continue;
            }
            final String type = String.valueOf(relation.getRelation());
            if (ProjectStateRelationType.RESOLVES.name().equals(type)) {
                // The target id is recorded whatever its kind or lifecycle, but it only matters
                // when the id belongs to an open question.
                resolvedByConfirmedRelation.add(relation.getTargetItemId());
            } else if (ProjectStateRelationType.CONTRADICTS.name().equals(type)) {
                // Source and target keep their order as one and other, and each relation gives one
                // pair. Two duplicate relations therefore give two identical conflicts.
                final ProjectStateItem one = byId.get(relation.getSourceItemId());
                final ProjectStateItem other = byId.get(relation.getTargetItemId());
                if (one != null && other != null) {
                    conflicts.add(new ProjectStateSnapshotDocument.Conflict(entry(one), entry(other)));
                }
            }
        }

        final List<ProjectStateSnapshotDocument.StateEntry> gaps = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> principles = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> requirements = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> decisions = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> plans = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> openQuestions = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> risks = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> dependencies = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> constraints = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> activeActions = new ArrayList<>();
        final List<ProjectStateSnapshotDocument.StateEntry> observedResults = new ArrayList<>();

        for (final ProjectStateItem item : alive) {
            // Kind is compared as text, so a null kind becomes "null" and matches no branch.
            // Within each list, items keep their input order.
            final String kind = String.valueOf(item.getKind());
            if (ProjectStateItemKind.GAP.name().equals(kind)) {
                gaps.add(entry(item));
            } else if (ProjectStateItemKind.PRINCIPLE.name().equals(kind)) {
                principles.add(entry(item));
            } else if (ProjectStateItemKind.REQUIREMENT.name().equals(kind)) {
                requirements.add(entry(item));
            } else if (ProjectStateItemKind.DECISION.name().equals(kind)) {
                // В снэпшот попадает лишь решение, подтверждённое или отредактированное человеком.
                if (decisionStandsForNow(item)) {
                    decisions.add(entry(item));
                }
            } else if (ProjectStateItemKind.PLAN.name().equals(kind)) {
                plans.add(entry(item));
            } else if (ProjectStateItemKind.OPEN_QUESTION.name().equals(kind)) {
                // For example, an ACTIVE question whose id is the target of a confirmed RESOLVES
                // relation is left out, just like one whose own lifecycle is RESOLVED.
                if (questionStillOpen(item, resolvedByConfirmedRelation)) {
                    openQuestions.add(entry(item));
                }
            } else if (ProjectStateItemKind.RISK.name().equals(kind)) {
                // Снятый риск в снэпшот не попадает.
                if (riskStillStands(item)) {
                    risks.add(entry(item));
                }
            } else if (ProjectStateItemKind.DEPENDENCY.name().equals(kind)) {
                dependencies.add(entry(item));
            } else if (ProjectStateItemKind.CONSTRAINT.name().equals(kind)) {
                constraints.add(entry(item));
            } else if (ProjectStateItemKind.ACTION.name().equals(kind)) {
                // Завершённое действие в снэпшот не попадает.
                if (actionStillRunning(item)) {
                    activeActions.add(entry(item));
                }
            } else if (ProjectStateItemKind.OBSERVED_RESULT.name().equals(kind)) {
                observedResults.add(entry(item));
            }
            // Прочие виды в снэпшот не входят.
        }

        // A null asOf becomes Instant.EPOCH, written as 1970-01-01T00:00:00Z. This keeps the
        // reducer free of any hidden clock read.
        return new ProjectStateSnapshotDocument(projectId, version,
                (asOf == null ? Instant.EPOCH : asOf).toString(),
                gaps, principles, requirements, decisions, plans, openQuestions, risks,
                dependencies, constraints, activeActions, observedResults, conflicts,
                null, null, null);
    }

    /** Вопрос открыт, если он не помечен RESOLVED и его не закрыла подтверждённая связь. */
    private static boolean questionStillOpen(final ProjectStateItem item,
                                             final Set<UUID> resolvedByRelation) {
        // The question's own RESOLVED lifecycle closes it even when no relation points at it.
        if (ProjectStateLifecycle.RESOLVED.name().equals(String.valueOf(item.getLifecycleStatus()))) {
            return false;
        }
        return !resolvedByRelation.contains(item.getId());
    }

    /**
     * Both conditions must hold. A decision with review CONFIRMED and assertion
     * AGREED_IN_PRINCIPLE is kept, and so is one with review EDITED and no assertion. A decision
     * with a null review becomes "null" and is dropped whatever its assertion.
     */
    private static boolean decisionStandsForNow(final ProjectStateItem item) {
        final String review = String.valueOf(item.getReviewStatus());
        final boolean seenByHuman = ContinuityReviewStatus.CONFIRMED.name().equals(review)
                || ContinuityReviewStatus.EDITED.name().equals(review);
        // Решение без утверждения не отбрасывается молча.
        final String assertion = item.getAssertionStatus();
        // The assertion is matched as an exact, case-sensitive string against DECISION_ASSERTIONS,
        // and any other non-null value excludes the decision.
        final boolean asserted = assertion == null || DECISION_ASSERTIONS.contains(assertion);
        return seenByHuman && asserted;
    }

    /**
     * Only RESOLVED and COMPLETED remove a risk. Dead lifecycles were already filtered earlier.
     */
    private static boolean riskStillStands(final ProjectStateItem item) {
        final String lifecycle = String.valueOf(item.getLifecycleStatus());
        return !ProjectStateLifecycle.RESOLVED.name().equals(lifecycle)
                && !ProjectStateLifecycle.COMPLETED.name().equals(lifecycle);
    }

    /**
     * Only COMPLETED removes an action, so an action marked RESOLVED is still listed as active.
     */
    private static boolean actionStillRunning(final ProjectStateItem item) {
        return !ProjectStateLifecycle.COMPLETED.name().equals(String.valueOf(item.getLifecycleStatus()));
    }

    /** Связь учитывается, только если она не мертва и подтверждена или отредактирована человеком. */
    private static boolean isRelationActive(final ProjectStateRelation relation) {
        // Relation status is a plain string checked against the same dead lifecycles as items. A
        // null status does not rule the relation out.
        final String status = relation.getStatus();
        if (status != null && DEAD_LIFECYCLES.contains(status)) {
            return false;
        }
        // A null review status becomes "null" and fails, so an unreviewed relation never counts.
        final String review = String.valueOf(relation.getReviewStatus());
        return ContinuityReviewStatus.CONFIRMED.name().equals(review)
                || ContinuityReviewStatus.EDITED.name().equals(review);
    }

    /**
     * The item's source label is carried into the entry as its provenance. The other five fields
     * are copied as they are.
     */
    private static ProjectStateSnapshotDocument.StateEntry entry(final ProjectStateItem item) {
        return new ProjectStateSnapshotDocument.StateEntry(item.getId(), item.getKind(),
                item.getCanonicalText(), item.getLifecycleStatus(),
                item.getSourceLabel(), item.getReviewStatus());
    }

}
