/*
 * Finds the project a new task belongs to. An explicit project id comes first, then the project of
 * the given sprint, then the project inherited through a chain of parent tasks. If none of these
 * applies, it throws IllegalArgumentException.
 */
package com.eldanix.service;

import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.TaskRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Pulls the project_id out of a request: either it came explicitly, or it is
 * inherited from a sprint / parent task.
 */
@Component
@RequiredArgsConstructor
public class CounterResolver {

    private final TaskRepository taskRepo;
    private final SprintRepository sprintRepo;

    /**
     * Order of checks: explicit id, then sprint, then parent. A sprint id wins over a parent task
     * even if the two point to different projects.
     */
    public UUID resolveProjectId(UUID reqProjectId, UUID parentId, ParentType parentType, UUID sprintId) {
        if (reqProjectId != null) return reqProjectId;

        if (sprintId != null) {
            Sprint sprint = sprintRepo.findById(sprintId)
                    .orElseThrow(() -> new IllegalArgumentException("Sprint not found: " + sprintId));
            return sprint.getProjectId();
        }

        // Only a PROJECTTASK parent is followed. Any other parent type, with no project or sprint,
        // falls through to the exception.
        if (parentType == ParentType.PROJECTTASK && parentId != null) {
            ProjectTask parentTask = taskRepo.findById(parentId)
                    .orElseThrow(() -> new IllegalArgumentException("Parent task not found: " + parentId));
            // Recurse up the parent chain.
            return resolveProjectId(parentTask.getProjectId(), parentTask.getParentId(),
                    parentTask.getParentType(), parentTask.getSprintId());
        }

        // Also reached when parentId is null, even if parentType is PROJECTTASK.
        throw new IllegalArgumentException(
                "Task needs a project: pass projectId, sprintId or a parent task");
    }
}
