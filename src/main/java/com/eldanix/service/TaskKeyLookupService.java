/*
 * Resolves keys such as "ABC-12" to a task. It first lists the workspace's non-deleted projects,
 * then asks the task repository for live tasks with that key in those projects. Each call
 * increments exactly one of the miss or hit counters. It also increments the ambiguous counter
 * when more than one row matches.
 */
package com.eldanix.service;

import com.eldanix.metrics.ProjectTaskMetrics;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.TaskRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves a task key to a live task among the workspace's live projects.
 */
@Service
@RequiredArgsConstructor
public class TaskKeyLookupService {

    // `<PROJECT_KEY> '-' <TASK_NUMBER>`.
    private static final Pattern TASK_KEY = Pattern.compile("^[A-Za-z][A-Za-z0-9]*-\\d+$");

    public static boolean isTaskKey(String value) {
        // Trims before matching, so " abc-7 " is valid, while "1A-7", "ABC-" and "ABC7" are not.
        return value != null && TASK_KEY.matcher(value.trim()).matches();
    }

    private final ProjectRepository projectRepository;
    private final TaskRepository taskRepository;
    private final ProjectTaskMetrics metrics;

    /**
     * Empty only for "no such task". When several live rows share one key,
     * the first one found is returned and the anomaly is counted.
     */
    @Transactional(readOnly = true)
    public Optional<ProjectTask> findByWorkspaceAndKey(UUID workspaceId, String rawKey) {
        // A null workspace and a malformed key are both counted as misses, not errors.
        if (workspaceId == null || !isTaskKey(rawKey)) {
            metrics.shortLinkResolveMiss.increment();
            return Optional.empty();
        }
        List<UUID> projectIds = projectRepository.findByRootIdAndDeletedFalse(workspaceId)
            .stream().map(Project::getId).toList();
        // A workspace with no live projects cannot contain the key, so the task query is skipped.
        if (projectIds.isEmpty()) {
            metrics.shortLinkResolveMiss.increment();
            return Optional.empty();
        }
        // The trimmed key is passed, so the surrounding spaces that isTaskKey tolerates do not
        // reach the query.
        List<ProjectTask> found = taskRepository.findLiveByProjectIdsAndKeyIgnoreCase(
            projectIds, rawKey.trim());
        if (found.isEmpty()) {
            metrics.shortLinkResolveMiss.increment();
            return Optional.empty();
        }
        if (found.size() > 1) {
            metrics.shortLinkResolveAmbiguous.increment();
        }
        metrics.shortLinkResolveHit.increment();
        // When several rows match, which one is returned depends on the order of the list the
        // repository gives back.
        return Optional.of(found.get(0));
    }
}
