/*
 * Decides whether a task counts as finished by loading the status row the task points at and
 * matching its label against fixed lowercase substrings. The label is the status group when that
 * is non-blank, otherwise the status name. isFinished and doneStatus share the same looksFinished
 * test. doneStatus also drops statuses that pass looksCancelled, so it picks a completing status
 * rather than a cancelling one.
 */
package com.eldanix.service;

import com.eldanix.model.ItemStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.repository.ItemStatusRepository;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Judges whether a task counts as finished, reading the label of the status
 * row the task points at. Deleted or missing tasks count as finished.
 */
@Service
public class TaskCompletionReading {

    private final ItemStatusRepository itemStatusRepository;

    public TaskCompletionReading(ItemStatusRepository itemStatusRepository) {
        this.itemStatusRepository = itemStatusRepository;
    }

    /**
     * A task with no status id is unfinished, and so is one whose status id matches no stored row.
     */
    public boolean isFinished(ProjectTask task) {
        if (task == null || task.isDeleted()) return true;
        if (task.getStatus() == null) return false;
        return itemStatusRepository.findById(task.getStatus())
            .map(TaskCompletionReading::looksFinished)
            .orElse(false);
    }

    /** The lowest-ordered finished, non-cancelled status of the project. */
    public Optional<UUID> doneStatus(UUID projectId) {
        if (projectId == null) return Optional.empty();
        // Picks the lowest orderIndex among finished, non-cancelled, non-deleted statuses,
        // breaking ties by id text so the choice is stable. For example, "Done" at index 3 and
        // "Closed" at index 1 give "Closed".
        return itemStatusRepository.findByParentIdAndDeletedFalse(projectId).stream()
            .filter(TaskCompletionReading::looksFinished)
            .filter(s -> !looksCancelled(s))
            .min(Comparator
                .comparingInt(ItemStatus::getOrderIndex)
                .thenComparing(s -> String.valueOf(s.getId())))
            .map(ItemStatus::getId);
    }

    static boolean looksCancelled(ItemStatus status) {
        // A null name becomes the text "null", which contains none of the cancel stems.
        String name = ((status.getGroup() != null && !status.getGroup().isBlank())
            ? status.getGroup() : String.valueOf(status.getName())).toLowerCase(Locale.ROOT);
        return name.contains("cancel") || name.contains("reject") || name.contains("declin")
            || name.contains("отмен") || name.contains("отклон");
    }

    static boolean looksFinished(ItemStatus status) {
        // Prefer the group label when it carries a value, else fall back to the name.
        String name = ((status.getGroup() != null && !status.getGroup().isBlank())
            ? status.getGroup()
            : String.valueOf(status.getName())).toLowerCase(Locale.ROOT);
        // The cancel stems are also in this list, so a cancelled status makes isFinished return
        // true. doneStatus relies on looksCancelled to exclude such statuses.
        return name.contains("done")
            || name.contains("complete")
            || name.contains("resolved")
            || name.contains("closed")
            || name.contains("finished")
            || name.contains("cancel")
            || name.contains("готов")
            || name.contains("заверш")
            || name.contains("выполн")
            || name.contains("отмен");
    }
}
