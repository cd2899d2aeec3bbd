/*
 * Keeps the task types attached to a parent record, named by a parentType string and a parentId.
 * Local create, update and delete resolve the device id, write the entity through
 * TaskTypeRepository, then pass the saved row and its version to ChangeLogService. Deletion is
 * soft: removed rows keep deleted=true with a deletedAt time, live rows carry epoch zero in
 * deletedAt, and findByParent returns only live rows. saveOrUpdateType replaces the whole record
 * whenever the incoming version is higher than the stored one.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.TaskTypeSyncDTO;
import com.eldanix.model.TaskType;
import com.eldanix.repository.TaskTypeRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Task types of a container (parentType is a string such as "PROJECT"). Local create, update and
 * delete bump the version and write a change log entry; the sync upsert stores the incoming
 * version and logs nothing.
 */
@Service
@AllArgsConstructor
public class TaskTypeService {

    private final TaskTypeRepository taskTypeRepository;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * The id goes through DeviceIdResolver as a string, and a null id is passed on as null; the
     * resolved value is what the change log records.
     */
    private UUID normalizeDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    public TaskType createTaskType(String parentType, UUID parentId, String name, String color, String pattern,
                                   int orderIndex, String type, String icon, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        Date now = new Date();
        TaskType entity = new TaskType();
        entity.setId(UUID.randomUUID());
        entity.setParentType(parentType);
        entity.setParentId(parentId);
        entity.setName(name);
        entity.setColor(color);
        entity.setPattern(pattern);
        entity.setOrderIndex(orderIndex);
        entity.setType(type);
        entity.setIcon(icon);
        entity.setDeleted(false);
        // Epoch zero, not null, marks a live row; update and the sync upsert write the same value
        // when a row is not deleted.
        entity.setDeletedAt(new Date(0));
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        // New rows start at version 0, and the CREATE log entry carries that version.
        entity.setVersion(0L);
        TaskType saved = taskTypeRepository.save(entity);
        changeLogService.logChange(saved, userId, devId, "CREATE", saved.getVersion());
        return saved;
    }

    public TaskType updateTaskType(UUID typeId, String parentType, UUID parentId, String name, String color,
                                   String pattern, int orderIndex, String type, String icon,
                                   UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        // An unknown id throws IllegalArgumentException before any field changes or any log entry
        // is written.
        TaskType existing = taskTypeRepository.findById(typeId)
                .orElseThrow(() -> new IllegalArgumentException("update TaskType not found: " + typeId));
        existing.setParentType(parentType);
        existing.setParentId(parentId);
        existing.setName(name);
        existing.setColor(color);
        existing.setPattern(pattern);
        existing.setOrderIndex(orderIndex);
        existing.setType(type);
        existing.setIcon(icon);
        // Updating also clears the deleted flag, so an update on a soft-deleted type brings it
        // back.
        existing.setDeleted(false);
        existing.setDeletedAt(new Date(0));
        existing.setUpdatedAt(new Date());
        // A stored null version counts as 0, so the first update writes version 1; a row at 4
        // becomes 5.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        TaskType saved = taskTypeRepository.save(existing);
        changeLogService.logChange(saved, userId, devId, "UPDATE", saved.getVersion());
        return saved;
    }

    public void deleteTaskType(UUID typeId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        TaskType existing = taskTypeRepository.findById(typeId)
                .orElseThrow(() -> new IllegalArgumentException("delete TaskType not found: " + typeId));
        // Deleting an already deleted type does nothing: no new version, no save and no DELETE log
        // entry.
        if (!existing.isDeleted()) {
            existing.setDeleted(true);
            existing.setDeletedAt(new Date());
            existing.setUpdatedAt(new Date());
            long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
            existing.setVersion(oldVersion + 1);
            TaskType saved = taskTypeRepository.save(existing);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
        }
    }

    public List<TaskType> findByParent(String parentType, UUID parentId) {
        // Only rows with deleted=false are returned; soft-deleted types stay stored but are not
        // listed.
        return taskTypeRepository.findByParentTypeAndParentIdAndDeletedFalse(parentType, parentId);
    }

    /**
     * Sync upsert, idempotent by version: applied only when the incoming version is newer.
     */
    public void saveOrUpdateType(TaskTypeSyncDTO dto, UUID userId, UUID deviceId) {
        if (dto == null) {
            throw new IllegalArgumentException("TaskTypeSyncDTO must not be null");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("TaskTypeSyncDTO: id is required for sync-upsert");
        }
        if (dto.getParentType() == null || dto.getParentType().isBlank()) {
            throw new IllegalArgumentException("TaskTypeSyncDTO: parentType is required for sync-upsert");
        }
        if (dto.getParentId() == null) {
            throw new IllegalArgumentException("TaskTypeSyncDTO: parentId is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("TaskTypeSyncDTO: version is required for sync-upsert");
        }

        TaskType existing = taskTypeRepository.findById(dto.getId()).orElse(null);
        // The incoming version must be strictly higher. With stored 5, incoming 5 is ignored and
        // incoming 6 is applied; a new id, or a stored null version, is always applied.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            return;
        }

        // Reusing the loaded entity keeps its stored createdAt, which takes priority below.
        TaskType entity = existing != null ? existing : new TaskType();
        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setColor(dto.getColor());
        entity.setPattern(dto.getPattern());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setType(dto.getType());
        entity.setIcon(dto.getIcon());
        entity.setDeleted(dto.isDeleted());

        Date now = new Date();
        // createdAt is kept from the stored row, else taken from the dto, else set to now; a sync
        // never moves an existing creation time.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt()
                : dto.getCreatedAt() != null ? dto.getCreatedAt() : now;
        entity.setCreatedAt(createdAt);
        // updatedAt is taken from the dto first, then from the stored row, then from createdAt, so
        // a new row without times gets equal createdAt and updatedAt.
        Date updatedAt = dto.getUpdatedAt() != null ? dto.getUpdatedAt()
                : entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt;
        entity.setUpdatedAt(updatedAt);
        // A deleted record without its own deletedAt uses the updatedAt just chosen; a live one
        // gets the epoch-zero marker.
        if (dto.isDeleted()) {
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new Date(0));
        }

        // The incoming version is stored as it is, with no increment, so a later update on this
        // side goes one above it.
        entity.setVersion(dto.getVersion());
        taskTypeRepository.save(entity);
    }
}
