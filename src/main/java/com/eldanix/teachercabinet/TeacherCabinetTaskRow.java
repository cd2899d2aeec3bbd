package com.eldanix.teachercabinet;

import java.util.Date;
import java.util.UUID;

/**
 * Лёгкая проекция задачи для кабинета: только мета-поля (включая автора, исполнителя и
 * updated_by), без {@code description}. См. {@link com.eldanix.repository.TaskRepository#findTeacherCabinetTasks}.
 */
public interface TeacherCabinetTaskRow {
    UUID getId();
    UUID getRootId();
    UUID getProjectId();
    String getTitle();
    Date getUpdatedAt();
    Date getDueDate();
    /**
     * Author, performer and updatedBy each attribute a task to a student; the actor is updatedBy,
     * then performer, then author.
     */
    UUID getAuthorId();
    UUID getPerformerId();
    UUID getUpdatedBy();
}
