/*
 * Manages tags that hang off a parent identified by a type string and an id, stored through
 * TagRepository as soft-deleted, versioned rows. The local create, update and delete paths resolve
 * the device id, set or bump the version, save, and then write a change-log entry carrying the
 * saved version. saveOrUpdateTag is the inbound sync path: it applies a remote copy only when that
 * copy's version is newer, and it writes no change-log entry. normalizeAndValidateTags checks a
 * list of tag ids against one project.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.TagSyncDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Tag;
import com.eldanix.repository.TagRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TagService {

    private final TagRepository tagRepository;
    private final ChangeLogService changeLogService;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Passes the id as a string, or null when it is absent, so the resolver decides which device
     * id applies in that case.
     */
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    public Tag createTag(String parentType, UUID parentId, String name, String color, String icon, int orderIndex, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        Tag entity = new Tag();
        entity.setId(UUID.randomUUID());
        entity.setParentType(parentType);
        entity.setParentId(parentId);
        entity.setName(name);
        entity.setColor(color);
        entity.setIcon(icon);
        entity.setOrderIndex(orderIndex);
        entity.setCreatedAt(new Date());
        entity.setUpdatedAt(new Date());
        entity.setDeleted(false);
        // New tags start live, with the same epoch-0 deletedAt sentinel that updateTag uses, and
        // at version 0.
        entity.setDeletedAt(new Date(0));
        entity.setVersion(0L);
        Tag saved = tagRepository.save(entity);
        changeLogService.logChange(saved, userId, devId, "CREATE", saved.getVersion());
        loggingService.logInfo("Created Tag: " + saved);
        return saved;
    }

    /**
     * Overwrites every editable field from the arguments and also clears any soft delete, so
     * updating a deleted tag restores it. Throws IllegalArgumentException when the id is unknown.
     */
    public Tag updateTag(UUID tagId, String parentType, UUID parentId, String name, String color, String icon, int orderIndex, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        Tag existing = tagRepository.findById(tagId)
                .orElseThrow(() -> new IllegalArgumentException("Tag not found: " + tagId));
        existing.setParentType(parentType);
        existing.setParentId(parentId);
        existing.setName(name);
        existing.setColor(color);
        existing.setIcon(icon);
        existing.setOrderIndex(orderIndex);
        existing.setUpdatedAt(new Date());
        existing.setDeleted(false);
        // A missing version counts as 0, so a null version becomes 1 and version 3 becomes 4.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        // Epoch 0 marks "not deleted".
        existing.setDeletedAt(new Date(0));
        Tag saved = tagRepository.save(existing);
        changeLogService.logChange(saved, userId, devId, "UPDATE", saved.getVersion());
        loggingService.logInfo("Updated Tag: " + saved);
        return saved;
    }

    public void deleteTag(UUID tagId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        Tag existing = tagRepository.findById(tagId)
                .orElseThrow(() -> new IllegalArgumentException("Tag not found: " + tagId));
        // Deleting a tag that is already deleted does nothing: no save, no version bump and no
        // DELETE log entry.
        if (!existing.isDeleted()) {
            existing.setDeleted(true);
            existing.setDeletedAt(new Date());
            existing.setUpdatedAt(new Date());
            long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
            existing.setVersion(oldVersion + 1);
            Tag saved = tagRepository.save(existing);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
            loggingService.logInfo("Deleted Tag: " + saved.getId());
        }
    }

    public List<Tag> findByParent(String parentType, UUID parentId) {
        return tagRepository.findByParentTypeAndParentIdAndDeletedFalse(parentType, parentId);
    }

    public List<Tag> findAllByIds(Collection<UUID> ids) {
        // Null or empty input returns an empty list without querying the repository.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        return tagRepository.findAllById(ids);
    }

    /**
     * Returns null for null input, otherwise the distinct tag ids in the order first seen. Null
     * and blank entries are skipped, and an id that does not parse throws.
     */
    public List<String> normalizeAndValidateTags(List<String> tagIds, UUID projectId) {
        if (tagIds == null) {
            return null;
        }
        LinkedHashSet<String> uniq = new LinkedHashSet<>();
        List<UUID> parsed = new ArrayList<>();
        for (String raw : tagIds) {
            if (raw == null) continue;
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) continue;
            UUID id;
            try {
                id = UUID.fromString(trimmed);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Invalid tag id: " + trimmed);
            }
            // Deduplicates on UUID.toString, which is lower case, so upper- and lower-case
            // spellings of one id count once and the returned strings are in that canonical form.
            if (uniq.add(id.toString())) {
                parsed.add(id);
            }
        }
        // A list holding only blank entries returns empty before the project check, so no
        // projectId is needed in that case.
        if (uniq.isEmpty()) {
            return new ArrayList<>();
        }
        if (projectId == null) {
            throw new IllegalArgumentException("ProjectId is required for tags");
        }
        List<Tag> tags = tagRepository.findAllById(parsed);
        // parsed holds no duplicates, so a shorter result means at least one id has no tag row.
        if (tags.size() != parsed.size()) {
            throw new IllegalArgumentException("One or more tags not found");
        }
        for (Tag t : tags) {
            // Each found tag must be a PROJECT tag (in any letter case), must belong to projectId
            // and must not be soft-deleted. The first tag that fails any of these throws.
            if (!"PROJECT".equalsIgnoreCase(t.getParentType())) {
                throw new IllegalArgumentException("Tag does not belong to project");
            }
            if (!projectId.equals(t.getParentId())) {
                throw new IllegalArgumentException("Tag does not belong to task project");
            }
            if (t.isDeleted()) {
                throw new IllegalArgumentException("Tag is deleted");
            }
        }
        return new ArrayList<>(uniq);
    }

    /**
     * Deletes all tags for a given parent (logs sync events and performs local changes).
     */
    public void deleteByParent(String parentType, UUID parentId, UUID userId, UUID deviceId) {
        if (parentId == null || parentType == null) return;
        // Only live tags are loaded here. deleteTag then reloads and soft-deletes each one, so
        // each tag gets its own version bump and DELETE log entry.
        List<Tag> tags = tagRepository.findByParentTypeAndParentIdAndDeletedFalse(parentType, parentId);
        for (Tag t : tags) {
            deleteTag(t.getId(), userId, deviceId);
        }
    }

    /**
     * Sync-upsert with idempotency: only apply if dto.version > local version.
     */
    public void saveOrUpdateTag(TagSyncDTO dto, UUID userId, UUID deviceId) {
        if (dto == null) {
            throw new IllegalArgumentException("TagSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("TagSyncDTO: id is required for sync-upsert");
        }
        if (dto.getParentId() == null) {
            throw new IllegalArgumentException("TagSyncDTO: parentId is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("TagSyncDTO: version is required for sync-upsert");
        }

        Tag existing = tagRepository.findById(dto.getId()).orElse(null);
        // A local row without a version always takes the incoming copy. Example: a local row at
        // version 5 ignores a dto at version 5 and applies one at version 6.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            // idempotency: ignore older or equal updates
            return;
        }

        Tag entity = existing != null ? existing : new Tag();
        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setColor(dto.getColor());
        entity.setIcon(dto.getIcon());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setDeleted(dto.isDeleted());

        Date now = new Date();
        // createdAt keeps the local value first, then the dto's, then now. updatedAt prefers the
        // dto's value, then the local one, then createdAt.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt() : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        Date updatedAt = dto.getUpdatedAt() != null ? dto.getUpdatedAt() : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        entity.setUpdatedAt(updatedAt);

        // A deleted copy without a deletedAt uses updatedAt as its deletion time, while a live
        // copy gets the epoch-0 sentinel.
        if (dto.isDeleted()) {
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new Date(0));
        }

        // The dto version is stored as it is, without being incremented.
        entity.setVersion(dto.getVersion());
        tagRepository.save(entity);
    }
}
