package com.eldanix.service.projectcontinuity.state;

import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateTransition;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateTransitionRepository;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Состояние продолжения для клиента.
 *
 * <ol>
 *   <li>{@code lines} — линии продолжения только из переходов, прошедших через человека
 *       ({@code CONFIRMED} / {@code EDITED}).</li>
 *   <li>{@code awaitingPerson} — шаги непросмотренных ({@code UNREVIEWED}) переходов. Это
 *       очередь на проверку, а не граф.</li>
 * </ol>
 */
@Service
@AllArgsConstructor
public class ContinuityLineService {

    private final ProjectStateTransitionRepository transitionRepository;
    private final ProjectStateItemRepository itemRepository;

    /** Линия продолжения одного проекта: авторитетная — и очередь на проверку. */
    public Lines forProject(UUID projectId) {
        return assemble(projectId, transitionRepository.findByProjectId(projectId));
    }

    /** Линии одной ветки активности. */
    public Lines forThread(UUID activityThreadId) {
        // The project is unknown here, so every returned line has a null projectId.
        return assemble(null, transitionRepository.findByActivityThreadId(activityThreadId));
    }

    private Lines assemble(UUID projectId, List<ProjectStateTransition> all) {
        List<ProjectStateTransition> confirmed = new java.util.ArrayList<>();
        List<ProjectStateTransition> awaiting = new java.util.ArrayList<>();
        for (ProjectStateTransition transition : all == null
                ? List.<ProjectStateTransition>of() : all) {
            // Rejected and superseded transitions are dropped. Statuses other than CONFIRMED,
            // EDITED or UNREVIEWED, null included, fall into neither list.
            if (transition == null || !isAlive(transition)) {
                continue;
            }
            if (passedThroughAPerson(transition)) {
                confirmed.add(transition);
            } else if (ContinuityReviewStatus.UNREVIEWED.name().equals(transition.getReviewStatus())) {
                // Непросмотренный переход ждёт решения человека.
                awaiting.add(transition);
            }
        }
        // Texts for both lists are loaded in one repository call.
        Map<UUID, String> texts = texts(confirmed, awaiting);
        List<ContinuityLine> lines = ContinuityLineBuilder.build(projectId, confirmed, texts);
        // Очередь на проверку отдаётся плоским списком шагов, а не линиями.
        List<ContinuityLine.Step> awaitingSteps = new java.util.ArrayList<>();
        // The queue goes through the builder for the same filtering and ordering. Steps are then
        // concatenated line by line, each line in topological order.
        for (ContinuityLine line : ContinuityLineBuilder.build(projectId, awaiting, texts)) {
            awaitingSteps.addAll(line.steps());
        }
        return new Lines(lines, awaitingSteps);
    }

    /** Отвергнутые и замещённые переходы в линии не входят. */
    private static boolean isAlive(ProjectStateTransition transition) {
        return !ContinuityReviewStatus.REJECTED.name().equals(transition.getReviewStatus())
                && !ContinuityReviewStatus.SUPERSEDED.name().equals(transition.getReviewStatus());
    }

    /** Переход прошёл через человека: подтверждён или отредактирован. */
    private static boolean passedThroughAPerson(ProjectStateTransition transition) {
        return ContinuityReviewStatus.CONFIRMED.name().equals(transition.getReviewStatus())
                || ContinuityReviewStatus.EDITED.name().equals(transition.getReviewStatus());
    }

    private Map<UUID, String> texts(List<ProjectStateTransition> confirmed,
                                    List<ProjectStateTransition> awaiting) {
        java.util.Set<UUID> ids = new java.util.LinkedHashSet<>();
        for (List<ProjectStateTransition> group : List.of(confirmed, awaiting)) {
            for (ProjectStateTransition t : group) {
                ids.add(t.getPredecessorItemId());
                ids.add(t.getSuccessorItemId());
            }
        }
        Map<UUID, String> out = new java.util.LinkedHashMap<>();
        // With no ids, the repository is not queried.
        if (ids.isEmpty()) {
            return out;
        }
        for (ProjectStateItem item : itemRepository.findAllById(ids)) {
            // An item that was not found has no entry, and its steps carry a null text.
            if (item != null) {
                out.put(item.getId(), item.getCanonicalText());
            }
        }
        return out;
    }

    /**
     * @param lines          авторитетные линии — только переходы, прошедшие через человека
     * @param awaitingPerson кандидаты, ждущие человека; не факты
     */
    public record Lines(List<ContinuityLine> lines, List<ContinuityLine.Step> awaitingPerson) {}
}
