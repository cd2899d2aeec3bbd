package com.eldanix.service;

import com.eldanix.model.Project;
import com.eldanix.repository.ProjectRepository;

import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands out a task's `<PROJECT_KEY>-<TASK_NUMBER>` string from the per-project
 * counter {@code Project.taskCounter}, read and bumped on the locked project row
 * so concurrent creates never receive the same number.
 */
@Service
@RequiredArgsConstructor
public class TaskKeyService {

    private final ProjectRepository projectRepository;
    private final ChangeLogService changeLogService;

    /**
     * Result of {@link #nextForProject(UUID, UUID, UUID)}: the rendered key
     * plus the raw seq.
     */
    public record KeyAndSeq(String key, long seq) {}

    /**
     * Reserves the next task key for the given project, atomically.
     *
     * @param projectId    project that will own the new task
     * @param userId       acting user — written to the project change-log row
     * @param deviceId     acting device — same
     * @return rendered key + seq
     */
    @Transactional
    public KeyAndSeq nextForProject(UUID projectId, UUID userId, UUID deviceId) {
        // The row lock is held until commit, so concurrent callers for one project run one after
        // another and each sees the previous counter value.
        Project project = projectRepository.findByIdForUpdate(projectId)
            .orElseThrow(() -> new IllegalStateException("Project not found: " + projectId));

        // The counter holds the last issued number. For example, counter 41 yields seq 42 and key
        // "<key>-42", and a counter of 0 yields 1.
        long next = project.getTaskCounter() + 1L;
        project.setTaskCounter(next);
        project.setUpdatedAt(new Date());
        // Bump the version so the change log below records the post-update version.
        Long v = project.getVersion() == null ? 0L : project.getVersion();
        project.setVersion(v + 1L);
        projectRepository.save(project);

        // The counter advances even when no change-log row is written.
        if (userId != null && deviceId != null) {
            changeLogService.logChange(project, userId, deviceId, "UPDATE", project.getVersion());
        }

        String key = project.getKey() + "-" + next;
        return new KeyAndSeq(key, next);
    }
}
