/*
 * Records task activity, such as subtasks, related tasks and attachments being added or removed,
 * as change-log entries keyed by a task id. Each public method pairs a fixed operation name with a
 * private helper. The helper checks the ids, builds a small payload map and hands it to
 * ChangeLogService.logTaskActivityEvent. No event is written unless the task id exists in
 * TaskRepository.
 */
package com.eldanix.service;

import com.eldanix.model.ProjectTask;
import com.eldanix.repository.TaskRepository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaskActivityEventService {

    /**
     * Operation names passed to the change log with each event.
     */
    public static final String SUBTASK_ADDED = "SUBTASK_ADDED";
    public static final String SUBTASK_REMOVED = "SUBTASK_REMOVED";
    public static final String RELATION_ADDED = "RELATION_ADDED";
    public static final String RELATION_REMOVED = "RELATION_REMOVED";
    public static final String ATTACHMENT_ADDED = "ATTACHMENT_ADDED";
    public static final String ATTACHMENT_REMOVED = "ATTACHMENT_REMOVED";

    private final ChangeLogService changeLogService;
    private final TaskRepository taskRepository;

    public void logSubtaskAdded(UUID parentTaskId, ProjectTask subtask, UUID userId, UUID deviceId) {
        logSubtaskEvent(SUBTASK_ADDED, parentTaskId, subtask, userId, deviceId);
    }

    public void logSubtaskRemoved(UUID parentTaskId, ProjectTask subtask, UUID userId, UUID deviceId) {
        logSubtaskEvent(SUBTASK_REMOVED, parentTaskId, subtask, userId, deviceId);
    }

    /**
     * Relation events store the other task's id under "relatedTaskId". Only the first task is
     * checked for existence, not the related one.
     */
    public void logRelationAdded(UUID taskId, UUID relatedTaskId, UUID userId, UUID deviceId) {
        logTaskReferenceEvent(RELATION_ADDED, taskId, relatedTaskId, "relatedTaskId", userId, deviceId);
    }

    public void logRelationRemoved(UUID taskId, UUID relatedTaskId, UUID userId, UUID deviceId) {
        logTaskReferenceEvent(RELATION_REMOVED, taskId, relatedTaskId, "relatedTaskId", userId, deviceId);
    }

    public void logAttachmentAdded(UUID taskId, UUID attachmentId, UUID userId, UUID deviceId) {
        logAttachmentEvent(ATTACHMENT_ADDED, taskId, attachmentId, userId, deviceId);
    }

    public void logAttachmentRemoved(UUID taskId, UUID attachmentId, UUID userId, UUID deviceId) {
        logAttachmentEvent(ATTACHMENT_REMOVED, taskId, attachmentId, userId, deviceId);
    }

    /**
     * Drops the event when the parent id, the subtask or the subtask's id is missing. Otherwise
     * the subtask id goes into the payload under "subtaskId".
     */
    private void logSubtaskEvent(String operation, UUID parentTaskId, ProjectTask subtask, UUID userId, UUID deviceId) {
        if (parentTaskId == null || subtask == null || subtask.getId() == null) {
            return;
        }
        logTaskReferenceEvent(operation, parentTaskId, subtask.getId(), "subtaskId", userId, deviceId);
    }

    private void logAttachmentEvent(String operation, UUID taskId, UUID attachmentId, UUID userId, UUID deviceId) {
        if (!isTask(taskId)) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        // A null attachment id still logs the event, just with an empty payload.
        if (attachmentId != null) {
            payload.put("attachmentId", attachmentId.toString());
        }
        changeLogService.logTaskActivityEvent(taskId, operation, payload, userId, deviceId);
    }

    private void logTaskReferenceEvent(String operation, UUID taskId, UUID referencedTaskId, String payloadKey, UUID userId, UUID deviceId) {
        // Unlike attachment events, a missing referenced id drops the whole event.
        if (!isTask(taskId) || referencedTaskId == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(payloadKey, referencedTaskId.toString());
        changeLogService.logTaskActivityEvent(taskId, operation, payload, userId, deviceId);
    }

    private boolean isTask(UUID id) {
        // A null id returns false before the repository is queried.
        return id != null && taskRepository.existsById(id);
    }
}
