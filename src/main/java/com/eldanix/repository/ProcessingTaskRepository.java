/*
 * Finds processing tasks by status, or the single task of a given type for an attachment.
 */
package com.eldanix.repository;

import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProcessingTaskRepository extends JpaRepository<ProcessingTask, UUID> {
    List<ProcessingTask> findByStatus(TaskStatusAtt status);
    /**
     * The second parameter accepts any task type; the Optional result means a second match throws.
     */
    Optional<ProcessingTask> findByAttachmentIdAndType(UUID uuid, TaskTypeAtt previewGeneration);
}
