package com.eldanix.service.projectcontinuity.execution;

import com.eldanix.model.Milestone;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.ProjectTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Чистый агрегат «фактическое исполнение» проекта из существующих сущностей Layers в памяти.
 * Закрытость задачи определяется группой её статуса ({@code completed}, {@code cancelled},
 * {@code done}), а не локализованным именем статуса. Задачи в любых других группах считаются
 * <em>открытыми</em>.
 *
 * <p>Класс держит алгоритм тестируемым без Spring, а сервис отвечает исключительно за то, как
 * эти строки получить.
 */
public final class FormalExecutionSnapshot {

    /** Группы статусов, означающие «решено/закрыто» (без учёта регистра). */
    private static final Set<String> CLOSED_GROUPS = Set.of("completed", "cancelled", "done");

    private FormalExecutionSnapshot() {
    }

    /**
     * Совокупные счётчики задач: общее число, закрытые, открытые и с неизвестным статусом.
     * Открытые — все незакрытые, включая задачи без статуса или со статусом не из списка проекта;
     * последние дополнительно считаются в {@code unknownStatus}.
     */
    public record TaskCounts(int total, int closed, int open, int unknownStatus) { }

    /** Прогресс этапа: сколько его задач всего и сколько закрыто. */
    public record MilestoneProgress(UUID id, String name, String status,
                                    int tasksTotal, int tasksClosed,
                                    Date endDatePlan) { }

    /** Фактическое исполнение одного формального проекта в один момент времени. */
    public record Execution(TaskCounts tasks, List<MilestoneProgress> milestones) { }

    /**
     * Вычислить агрегат из строк «задача / статус / этап» проекта. Переданные коллекции
     * считаются уже принадлежащими проекту; класс сам ничего не загружает.
     */
    public static Execution of(List<ProjectTask> tasks,
                               List<ProjectStatus> statuses,
                               List<Milestone> milestones) {
        // Status groups are compared case-insensitively, and only ids from this project's status
        // list can be closed.
        Set<UUID> closedStatusIds = closedStatusIds(statuses);
        Map<UUID, int[]> byMilestone = new HashMap<>(); // id этапа -> {всего, закрыто}
        int total = 0;
        int closed = 0;
        int unknown = 0;
        for (ProjectTask task : tasks == null ? List.<ProjectTask>of() : tasks) {
            if (task == null) {
                continue;
            }
            total++;
            // A task is closed only if its status id is in the closed set. A status id not in the
            // project's list leaves the task open.
            boolean isClosed = task.getStatus() != null && closedStatusIds.contains(task.getStatus());
            if (isClosed) {
                closed++;
            } else if (task.getStatus() == null || !knownStatus(statuses, task.getStatus())) {
                unknown++;
            }
            if (task.getMilestoneId() != null) {
                // Slot 0 holds the milestone's task total and slot 1 its closed tasks.
                int[] counts = byMilestone.computeIfAbsent(task.getMilestoneId(), id -> new int[2]);
                counts[0]++;
                if (isClosed) {
                    counts[1]++;
                }
            }
        }
        // Этапы выводятся в пользовательском порядке, а не в порядке, в котором их вернул репозиторий.
        List<Milestone> ordered = new ArrayList<>();
        for (Milestone milestone : milestones == null ? List.<Milestone>of() : milestones) {
            if (milestone != null) {
                ordered.add(milestone);
            }
        }
        // The sort is stable, so milestones with equal order keep the repository's order.
        ordered.sort(Comparator.comparingInt(Milestone::getOrder));
        List<MilestoneProgress> progress = new ArrayList<>();
        for (Milestone milestone : ordered) {
            // A milestone with no tasks reports 0 of 0. Tasks pointing at a milestone not in the
            // list still count in the totals but get no progress row.
            int[] counts = byMilestone.getOrDefault(milestone.getId(), new int[2]);
            progress.add(new MilestoneProgress(milestone.getId(), milestone.getName(),
                    milestone.getStatus() == null ? null : milestone.getStatus().name(),
                    counts[0], counts[1], milestone.getEndDatePlan()));
        }
        // Open includes unknown. For example, 10 tasks with 4 closed and 2 without status give
        // open 6 and unknownStatus 2.
        return new Execution(new TaskCounts(total, closed, total - closed, unknown), progress);
    }

    private static Set<UUID> closedStatusIds(List<ProjectStatus> statuses) {
        Set<UUID> closed = new LinkedHashSet<>();
        for (ProjectStatus status : statuses == null ? List.<ProjectStatus>of() : statuses) {
            if (status != null && status.getGroup() != null
                    && CLOSED_GROUPS.contains(status.getGroup().toLowerCase(Locale.ROOT))) {
                closed.add(status.getId());
            }
        }
        return closed;
    }

    /**
     * This is a linear scan for each open task, so the cost grows with tasks times statuses.
     */
    private static boolean knownStatus(List<ProjectStatus> statuses, UUID statusId) {
        for (ProjectStatus status : statuses == null ? List.<ProjectStatus>of() : statuses) {
            if (status != null && statusId.equals(status.getId())) {
                return true;
            }
        }
        return false;
    }
}
