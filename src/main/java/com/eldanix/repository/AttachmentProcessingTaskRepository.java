/*
 * Finds the processing task for an attachment and task type, giving an empty Optional when none
 * exists.
 */
package com.eldanix.repository;

import com.eldanix.model.ProcessingAttachmentTask;
import com.eldanix.model.TaskTypeAtt;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The (attachment, type) lookup is the only query added to the inherited CRUD methods.
 */
@Repository
public interface AttachmentProcessingTaskRepository extends JpaRepository<ProcessingAttachmentTask, UUID> {

    /** Lookup of the processing task for an (attachment, type) pair. */
    Optional<ProcessingAttachmentTask> findByAttachmentIdAndType(UUID attachmentId, TaskTypeAtt type);
}
