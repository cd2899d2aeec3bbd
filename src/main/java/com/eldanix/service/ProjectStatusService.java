/*
 * Manages project status records for a parent item. Create, update and soft delete each resolve
 * the device id, stamp times, set the version, save, and then add a change-log entry carrying the
 * saved version. Sync upserts accept a client version only when it is newer than the stored one,
 * and they write no log entry. In every write path here, a deletedAt at the epoch marks a status
 * that is not deleted.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.ProjectStatusSyncDTO;
import com.eldanix.model.ProjectStatus;
import com.eldanix.repository.ProjectStatusRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ProjectStatusService {
    private final ProjectStatusRepository projectStatusRepository;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * A null device id reaches the resolver as null rather than as a string, which leaves the
     * resolver to choose the id that gets logged.
     */
    private UUID normalizeDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    // Create a new status
    public ProjectStatus createProjectStatus(String parentType, UUID parentId, String name, String color, String pattern, String group, int orderIndex, UUID userId, UUID deviceId) {
        // New statuses start at version 0 with a fresh random id. The change log is written only
        // after the save, using the saved entity and its version.
        UUID devId = normalizeDeviceId(deviceId);
        ProjectStatus status = new ProjectStatus();
        status.setId(UUID.randomUUID());
        status.setParentType(parentType);
        status.setParentId(parentId);
        status.setName(name);
        status.setColor(color);
        status.setPattern(pattern);
        status.setGroup(group);
        status.setOrderIndex(orderIndex);
        status.setDeleted(false);
        status.setCreatedAt(new Date());
        status.setUpdatedAt(new Date());
        status.setDeletedAt(new Date(0));
        status.setVersion(0L);
        ProjectStatus saved = projectStatusRepository.save(status);
        changeLogService.logChange(saved, userId, devId, "CREATE", saved.getVersion());
        return saved;
    }

    // Update an existing status
    public ProjectStatus updateProjectStatus(UUID statusId, String parentType, UUID parentId, String name, String color, String pattern, String group, int orderIndex, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        ProjectStatus existing = projectStatusRepository.findById(statusId)
            .orElseThrow(() -> new IllegalArgumentException("ProjectStatus not found: " + statusId));
        existing.setParentType(parentType);
        existing.setParentId(parentId);
        existing.setName(name);
        existing.setColor(color);
        existing.setPattern(pattern);
        existing.setGroup(group);
        existing.setOrderIndex(orderIndex);
        existing.setUpdatedAt(new Date());
        // A missing version counts as 0, so the first update of such a row sets it to 1; a row at
        // 4 goes to 5.
        Long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        // An update also clears the deleted flag and resets deletedAt to the epoch, so updating a
        // soft-deleted status brings it back.
        existing.setDeleted(false);
        existing.setDeletedAt(new Date(0));
        ProjectStatus saved = projectStatusRepository.save(existing);
        changeLogService.logChange(saved, userId, devId, "UPDATE", saved.getVersion());
        return saved;
    }

    // Delete a status (soft delete)
    public void deleteProjectStatus(UUID statusId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        ProjectStatus existing = projectStatusRepository.findById(statusId)
            .orElseThrow(() -> new IllegalArgumentException("ProjectStatus not found: " + statusId));
        // Deleting twice does no harm: an already deleted status is not saved or logged again, and
        // its version stays the same.
        if (!existing.isDeleted()) {
            existing.setDeleted(true);
            existing.setDeletedAt(new Date());
            existing.setUpdatedAt(new Date());
            Long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
            existing.setVersion(oldVersion + 1);
            ProjectStatus saved = projectStatusRepository.save(existing);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
        }
    }

    // Retrieve the non-deleted statuses by parentId
    public List<ProjectStatus> findByParentIdAndDeletedFalse(UUID parentId) {
        return projectStatusRepository.findByParentIdAndDeletedFalse(parentId);
    }

    // Retrieve a list of statuses by parentId
    public List<ProjectStatus> findByParent(UUID parentId) {
        // Unlike the method above, this one includes soft-deleted statuses.
        return projectStatusRepository.findByParentId(parentId);
    }

    /**
     * Save a ProjectStatus from a sync DTO.
     * If a record with the same id already exists, it is updated only if dto.version > existing.version.
     * If the status doesn't exist, it is created.
     * No changelog is appended here.
     */
    public void saveOrUpdateStatus(ProjectStatusSyncDTO dto, UUID userId, UUID deviceId) {
        if (dto == null) throw new IllegalArgumentException("ProjectStatusSyncDTO is required");
        if (dto.getId() == null) throw new IllegalArgumentException("ProjectStatusSyncDTO: id is required for sync-upsert");
        if (dto.getParentId() == null) throw new IllegalArgumentException("ProjectStatusSyncDTO: parentId is required for sync-upsert");
        if (dto.getVersion() == null) throw new IllegalArgumentException("ProjectStatusSyncDTO: version is required for sync-upsert");

        // Try to find an existing entity (including deleted)
        ProjectStatus existing = projectStatusRepository.findById(dto.getId()).orElse(null);

        // Only apply if incoming version is newer
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            // Stale update, ignore
            return;
        }

        // Example: with version 5 stored, an incoming 4 or 5 returned early above, while an
        // incoming 6 reaches here and overwrites every field. A stored row with no version is
        // always overwritten.
        ProjectStatus entity = existing != null ? existing : new ProjectStatus();
        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setColor(dto.getColor());
        entity.setPattern(dto.getPattern());
        entity.setGroup(dto.getGroup());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setDeleted(dto.isDeleted());
        // Timestamps: createdAt only when creating, never override on updates
        Date now = new Date();
        // An existing createdAt wins over the DTO's value; a new row takes the DTO's value, or
        // now.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt()
                : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        // updatedAt reflects last modification time
        Date updatedAt = (dto.getUpdatedAt() != null) ? dto.getUpdatedAt()
                : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        // updatedAt prefers the DTO, then the stored value, then createdAt, so it is never null.
        entity.setUpdatedAt(updatedAt);
        // deletedAt: only set when deleted; otherwise epoch
        if (dto.isDeleted()) {
            // A deleted DTO that carries no deletedAt of its own uses the updatedAt chosen above.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new Date(0));
        }
        // The stored version becomes exactly the client's value rather than an incremented one, so
        // the next sync must send a higher number to be applied.
        entity.setVersion(dto.getVersion());

        projectStatusRepository.save(entity);
    }

}
