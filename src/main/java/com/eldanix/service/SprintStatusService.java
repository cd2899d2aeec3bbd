/*
 * Creates, updates, soft-deletes and lists sprint statuses, and applies upserts received through
 * sync. The create, update and delete methods resolve the device id, stamp timestamps, set or bump
 * the version, save, and then record a change log entry with the saved version. saveOrUpdateStatus
 * instead copies the incoming version and writes no change log entry. A deletedAt of epoch zero
 * marks a status that is not deleted.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.SprintStatusSyncDTO;
import com.eldanix.model.SprintStatus;
import com.eldanix.repository.SprintStatusRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SprintStatusService {

    private final SprintStatusRepository sprintStatusRepository;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;

    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        // The candidate is passed as a string, and a null candidate is passed to the resolver as
        // null.
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    /**
     * Создаёт новый статус для родителя.
     */
    @SuppressWarnings("UnusedReturnValue")
    public SprintStatus createSprintStatus(String parentType,
                                           UUID parentId,
                                           String name,
                                           String color,
                                           String pattern,
                                           int orderIndex,
                                           UUID userId,
                                           UUID deviceId) {
        UUID dev = normalizeDeviceId(deviceId);

        SprintStatus status = new SprintStatus();
        status.setId(UUID.randomUUID());
        status.setParentType(parentType);
        status.setParentId(parentId);
        status.setName(name);
        status.setColor(color);
        status.setPattern(pattern);
        status.setOrderIndex(orderIndex);
        status.setDeleted(false);
        // Epoch zero, not null, is the "not deleted" marker; update and sync use the same value.
        status.setDeletedAt(new Date(0L));
        status.setCreatedAt(new Date());
        status.setUpdatedAt(new Date());
        // New statuses start at version 0, and each update or delete adds 1.
        status.setVersion(0L);

        SprintStatus saved = sprintStatusRepository.save(status);

        // The saved entity and its version are logged, so the change log matches what was
        // persisted.
        changeLogService.logChange(saved, userId, dev, "CREATE", saved.getVersion());
        return saved;
    }

    /**
     * Обновляет существующий статус.
     */
    @SuppressWarnings("UnusedReturnValue")
    public SprintStatus updateSprintStatus(UUID sprintStatusId,
                                           String parentType,
                                           UUID parentId,
                                           String name,
                                           String color,
                                           String pattern,
                                           int orderIndex,
                                           UUID userId,
                                           UUID deviceId) {
        UUID dev = normalizeDeviceId(deviceId);

        // An unknown id throws IllegalArgumentException instead of creating a status.
        SprintStatus existing = sprintStatusRepository.findById(sprintStatusId)
                .orElseThrow(() -> new IllegalArgumentException("SprintStatus not found: " + sprintStatusId));

        existing.setParentType(parentType);
        existing.setParentId(parentId);
        existing.setName(name);
        existing.setColor(color);
        existing.setPattern(pattern);
        existing.setOrderIndex(orderIndex);
        // An update also restores a soft-deleted status, clearing the flag and resetting deletedAt
        // to epoch.
        existing.setDeleted(false);
        existing.setDeletedAt(new Date(0L));
        existing.setUpdatedAt(new Date());

        // A null version counts as 0, so the first update stores version 1.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);

        SprintStatus saved = sprintStatusRepository.save(existing);

        changeLogService.logChange(saved, userId, dev, "UPDATE", saved.getVersion());
        return saved;
    }

    /**
     * Логическое удаление.
     */
    public void deleteSprintStatus(UUID sprintStatusId,
                                   UUID userId,
                                   UUID deviceId) {
        UUID dev = normalizeDeviceId(deviceId);

        SprintStatus existing = sprintStatusRepository.findById(sprintStatusId)
                .orElseThrow(() -> new IllegalArgumentException("SprintStatus not found: " + sprintStatusId));

        // Deleting an already deleted status returns without bumping the version or logging, so
        // repeated deletes have no further effect.
        if (existing.isDeleted()) {
            return;
        }

        existing.setDeleted(true);
        existing.setDeletedAt(new Date());
        existing.setUpdatedAt(new Date());
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);

        SprintStatus saved = sprintStatusRepository.save(existing);

        changeLogService.logChange(saved, userId, dev, "DELETE", saved.getVersion());
    }

    public List<SprintStatus> findByParentIdAndDeletedFalse(UUID parentId) {
        return sprintStatusRepository.findByParentIdAndDeletedFalse(parentId);
    }

    /**
     * Unlike findByParentIdAndDeletedFalse, this includes soft-deleted statuses.
     */
    public List<SprintStatus> findByParent(UUID parentId) {
        return sprintStatusRepository.findByParentId(parentId);
    }

    public void saveOrUpdateStatus(SprintStatusSyncDTO dto, UUID userId, UUID deviceId) {
        if (dto == null) {
            throw new IllegalArgumentException("SprintStatusSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("SprintStatusSyncDTO: id is required for sync-upsert");
        }
        if (dto.getParentId() == null) {
            throw new IllegalArgumentException("SprintStatusSyncDTO: parentId is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("SprintStatusSyncDTO: version is required for sync-upsert");
        }

        SprintStatus existing = sprintStatusRepository.findById(dto.getId()).orElse(null);
        // The incoming version must be strictly greater than the stored one; with stored version
        // 3, incoming 3 is ignored silently and incoming 4 overwrites. A stored null version
        // always accepts the incoming data.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            return;
        }

        // An unknown id creates a new entity under the id supplied by the sync data.
        SprintStatus entity = existing != null ? existing : new SprintStatus();
        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setColor(dto.getColor());
        entity.setPattern(dto.getPattern());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setDeleted(dto.isDeleted());
        java.util.Date now = new java.util.Date();
        // An existing createdAt is kept over the incoming one; the sync value is used only when
        // none is stored, and otherwise the current time is used.
        java.util.Date createdAt = entity.getCreatedAt() != null
                ? entity.getCreatedAt()
                : dto.getCreatedAt() != null ? dto.getCreatedAt() : now;
        entity.setCreatedAt(createdAt);
        // updatedAt prefers the incoming value, then the stored one, then createdAt.
        java.util.Date updatedAt = dto.getUpdatedAt() != null
                ? dto.getUpdatedAt()
                : entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt;
        entity.setUpdatedAt(updatedAt);
        if (dto.isDeleted()) {
            // A deleted status without an incoming deletedAt takes updatedAt as its deletion time.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new java.util.Date(0L));
        }
        // The version is copied from the sync data rather than incremented, so the next upsert
        // must carry a higher number.
        entity.setVersion(dto.getVersion());

        sprintStatusRepository.save(entity);
    }
}
