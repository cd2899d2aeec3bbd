/*
 * Creates, updates, soft-deletes and sync-upserts task-to-task links. Create, update and delete
 * save through the repository and then write a change-log row with the saved version and a device
 * id normalized by DeviceIdResolver. Deletion is soft: it sets the deleted flag and stamps
 * deletedAt, while an epoch-zero deletedAt marks a live row. Links of type "0" also emit relation
 * activity events for both tasks on create and delete; update emits none. saveOrUpdateLink applies
 * a client row only when its version is newer, and writes neither change log nor events.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.TaskLinkSyncDTO;
import com.eldanix.model.TaskLink;
import com.eldanix.repository.TaskLinkRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service for managing task-to-task links
 */
@Service
@RequiredArgsConstructor
public class TaskLinkService {
    private final TaskLinkRepository taskLinkRepository;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;
    private final TaskActivityEventService taskActivityEventService;

    /**
     * A null candidate is passed to the resolver as null, not as the text "null".
     */
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        // Delegate to canonical DeviceIdResolver to ensure consistent mapping across code-paths
        return deviceIdResolver.resolve(
                deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    // Create a new link
    public TaskLink createTaskLink(String parentType, UUID sourceTaskId, UUID targetTaskId, String linkType, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        TaskLink link = new TaskLink();
        link.setId(UUID.randomUUID());
        link.setSourceTaskId(sourceTaskId);
        link.setTargetTaskId(targetTaskId);
        link.setLinkType(linkType);
        link.setDeleted(false);
        // Epoch zero is stored instead of null to mean "not deleted", the same marker the update
        // and sync paths use.
        link.setDeletedAt(new Date(0L));
        link.setCreatedAt(new Date());
        link.setUpdatedAt(new Date());
        // New links start at version 0, and each later update or delete raises the version by one.
        link.setVersion(0L);
        TaskLink saved = taskLinkRepository.save(link);
        // The change log runs after the save and reads the version from the saved entity.
        changeLogService.logChange(saved, userId, devId, "CREATE", saved.getVersion());
        // Log bidirectional activity events for related links
        if (isRelatedTaskLink(saved.getLinkType())) {
            // Two events are written, one from each side, so both tasks record the relation.
            taskActivityEventService.logRelationAdded(saved.getSourceTaskId(), saved.getTargetTaskId(), userId, devId);
            taskActivityEventService.logRelationAdded(saved.getTargetTaskId(), saved.getSourceTaskId(), userId, devId);
        }
        return saved;
    }

    // Update an existing link
    public TaskLink updateTaskLink(UUID taskLinkId, String parentType, UUID sourceTaskId, UUID targetTaskId, String linkType, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        TaskLink existing = taskLinkRepository.findById(taskLinkId)
                .orElseThrow(() -> new IllegalArgumentException("TaskLink not found: " + taskLinkId));
        existing.setSourceTaskId(sourceTaskId);
        existing.setTargetTaskId(targetTaskId);
        existing.setLinkType(linkType);
        existing.setUpdatedAt(new Date());
        // Updating a soft-deleted link revives it, and deletedAt is reset below.
        existing.setDeleted(false);

        // Reset deletedAt to epoch zero (represents "not deleted")
        existing.setDeletedAt(new Date(0L));

        // A null stored version is treated as 0, so the first bump yields 1.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        TaskLink saved = taskLinkRepository.save(existing);
        // No relation events are written here, even when the link type changes to or from "0".
        changeLogService.logChange(saved, userId, devId, "UPDATE", saved.getVersion());
        return saved;
    }

    // Delete a link
    public void deleteTaskLink(UUID taskLinkId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        TaskLink link = taskLinkRepository.findById(taskLinkId)
                .orElseThrow(() -> new IllegalArgumentException("TaskLink not found: " + taskLinkId));
        // Deleting an already deleted link does nothing: no version bump, no change log and no
        // events.
        if (!link.isDeleted()) {
            link.setDeleted(true);
            link.setUpdatedAt(new Date());
            link.setDeletedAt(new Date());
            long oldVersion = link.getVersion() == null ? 0L : link.getVersion();
            link.setVersion(oldVersion + 1);
            TaskLink saved = taskLinkRepository.save(link);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
            // Log bidirectional activity events for related links
            if (isRelatedTaskLink(saved.getLinkType())) {
                taskActivityEventService.logRelationRemoved(saved.getSourceTaskId(), saved.getTargetTaskId(), userId, devId);
                taskActivityEventService.logRelationRemoved(saved.getTargetTaskId(), saved.getSourceTaskId(), userId, devId);
            }
        }
    }

    /**
     * Only link type "0" (related) generates the bidirectional relation
     * activity events.
     */
    private static boolean isRelatedTaskLink(String linkType) {
        // Surrounding spaces are trimmed, so " 0 " counts as related; null never does.
        return linkType != null && "0".equals(linkType.trim());
    }


    // Find all links for a source task
    public List<TaskLink> findLinksBySource(UUID sourceTaskId) {
        // Soft-deleted links are excluded.
        return taskLinkRepository.findBySourceTaskIdAndDeletedFalse(sourceTaskId);
    }

    // --- Idempotent upsert for sync ---
    public TaskLink saveOrUpdateLink(TaskLinkSyncDTO dto, UUID userId, UUID deviceId) {
        // The fields are checked in a fixed order, and the first missing one decides the exception
        // message.
        if (dto == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO: id is required for sync-upsert");
        }
        if (dto.getSourceTaskId() == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO: sourceTaskId is required for sync-upsert");
        }
        if (dto.getTargetTaskId() == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO: targetTaskId is required for sync-upsert");
        }
        if (dto.getLinkType() == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO: linkType is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("TaskLinkSyncDTO: version is required for sync-upsert");
        }

        TaskLink existing = taskLinkRepository.findById(dto.getId()).orElse(null);
        // This check keeps the upsert idempotent. With a stored version of 5, an incoming version
        // of 4 or 5 returns the stored row unchanged, while 6 is applied. A stored null version
        // always lets the DTO through.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            return existing;
        }

        // A new entity is built only when the id is unknown, and it takes the client-supplied id.
        TaskLink entity = existing != null ? existing : new TaskLink();
        entity.setId(dto.getId());
        entity.setSourceTaskId(dto.getSourceTaskId());
        entity.setTargetTaskId(dto.getTargetTaskId());
        entity.setLinkType(dto.getLinkType());
        entity.setDeleted(dto.isDeleted());

        Date now = new Date();
        // Once createdAt is stored it is kept, and the DTO's value is ignored.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt() : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);

        // Fall back to the entity's updatedAt, then createdAt, when the DTO carries none.
        Date updatedAt = dto.getUpdatedAt() != null ? dto.getUpdatedAt()
            : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        entity.setUpdatedAt(updatedAt);

        if (dto.isDeleted()) {
            // A deleted row without its own deletedAt takes the updatedAt chosen above.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            // Date(0) marks a row that is not deleted.
            entity.setDeletedAt(new Date(0));
        }

        // The DTO version is stored as given, not incremented, so replaying the same DTO hits the
        // guard above and changes nothing.
        entity.setVersion(dto.getVersion());

        return taskLinkRepository.save(entity);
    }
}
