package com.eldanix.collab;

import com.eldanix.model.ProjectTask;
import com.eldanix.repository.TaskRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Collab content strategy for ProjectTask entities.
 * Implements entity-specific lifecycle operations for the task description model.
 * Note: Tasks store only the description, so applyContent ignores the plainText parameter.
 */
@Component
public class TaskCollabStrategy implements CollabContentStrategy<ProjectTask> {
    
    private final TaskRepository taskRepository;
    
    public TaskCollabStrategy(TaskRepository taskRepository) {
        this.taskRepository = taskRepository;
    }
    
    @Override
    public Optional<ProjectTask> loadEntity(UUID id) {
        // Uses the payload-loading query so the description is available for comparison.
        return taskRepository.findOneWithPayloadById(id);
    }
    
    @Override
    public Long getVersion(ProjectTask task) {
        return task.getVersion();
    }
    
    @Override
    public String getContent(ProjectTask task) {
        // The flush compares incoming HTML against the description, so equal text counts as no
        // change.
        return task.getDescription();
    }
    
    /**
     * plainText is dropped here, so a task keeps no separate plain-text copy after a flush.
     */
    @Override
    public void applyContent(ProjectTask task, String content, String plainText) {
        // Only the description is stored; plainText is not persisted
        task.setDescription(content);
    }
    
    @Override
    public void setVersion(ProjectTask task, long newVersion) {
        task.setVersion(newVersion);
    }
    
    @Override
    public void save(ProjectTask task) {
        taskRepository.save(task);
    }
}
