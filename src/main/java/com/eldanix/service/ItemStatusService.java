/*
 * Creates, updates, batch-upserts and soft-deletes status entries that belong to a container
 * identified by parentType and parentId, and applies incoming sync records to them. A local
 * create, an update, or a delete of a live row stamps timestamps, sets or bumps a version counter,
 * saves through the repository and then writes a change-log entry tagged with the resolved device
 * id and an operation name. The batch path reserves a contiguous block of change-log sequence
 * numbers before logging. Soft-deleted rows keep a deleted flag and a real deletedAt, while live
 * rows carry the epoch as deletedAt. Sync upserts store the sender's version as-is and skip
 * records that are not newer.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.ItemStatusSyncDTO;
import com.eldanix.model.ItemStatus;
import com.eldanix.repository.ItemStatusRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ItemStatusService {

    private final ItemStatusRepository itemStatusRepository;
    private final ChangeLogService changeLogService;
    private final ChangeLogSeqService changeLogSeqService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Passes the id to the resolver as a string, or passes null, so the resolver alone decides
     * which device id ends up in change-log entries.
     */
    private UUID normalizeDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    public ItemStatus createStatus(
            String parentType,
            UUID parentId,
            String name,
            String icon,
            String pattern,
            String group,
            int orderIndex,
            UUID userId,
            UUID deviceId
    ) {
        UUID devId = normalizeDeviceId(deviceId);

        ItemStatus status = new ItemStatus();
        status.setId(UUID.randomUUID());
        status.setParentType(parentType);
        status.setParentId(parentId);
        status.setName(name);
        status.setIcon(icon);
        status.setPattern(pattern);
        status.setGroup(group);
        status.setOrderIndex(orderIndex);
        status.setDeleted(false);
        // A live status stores the epoch (new Date(0)) as deletedAt rather than null; deleteStatus
        // replaces it with the real time and every restore path writes the epoch back.
        status.setDeletedAt(new Date(0));
        status.setCreatedAt(new Date());
        status.setUpdatedAt(new Date());
        // New rows start at version 0 and each update adds one, so the first update logs version
        // 1.
        status.setVersion(0L);

        ItemStatus saved = itemStatusRepository.save(status);

        // Logged after the save, using the saved entity and its version, so the log reflects what
        // the repository returned.
        changeLogService.logChange(saved, userId, devId, "CREATE", saved.getVersion());

        return saved;
    }

    /**
     * Batch upsert:
     * - id == null  -> create
     * - id != null  -> update (also restores a deleted status)
     *
     * Only operates within a single (parentType, parentId) container.
     */
    public List<ItemStatus> upsertBatch(
            String parentType,
            UUID parentId,
            List<BatchUpsertInput> inputs,
            UUID userId,
            UUID deviceId
    ) {
        // Null or empty input returns an immutable empty list before the device is resolved or the
        // repository is touched.
        if (inputs == null || inputs.isEmpty()) return List.of();
        UUID devId = normalizeDeviceId(deviceId);

        Date now = new Date();
        Date epoch = new Date(0);

        // Distinct ids of update inputs; null entries and create entries are skipped. Two inputs
        // with the same id modify the same loaded entity, so the later input's fields win.
        Set<UUID> updateIds = inputs.stream()
                .filter(in -> in != null)
                .map(BatchUpsertInput::id)
                .filter(id -> id != null)
                .collect(Collectors.toSet());

        Map<UUID, ItemStatus> existingById = new HashMap<>();
        if (!updateIds.isEmpty()) {
            for (ItemStatus s : itemStatusRepository.findAllById(updateIds)) {
                existingById.put(s.getId(), s);
            }
            // All-or-nothing check before any entity is changed. Example: ids {a, b} with only a
            // found gives 1 vs 2, and the exception names b, so nothing in the batch is saved.
            if (existingById.size() != updateIds.size()) {
                Set<UUID> missing = updateIds.stream()
                        .filter(id -> !existingById.containsKey(id))
                        .collect(Collectors.toSet());
                throw new IllegalArgumentException("update ItemStatus not found: " + missing);
            }
        }

        // orderIds keeps input order so the result can be rebuilt from the saved list by id, and
        // operationById records CREATE or UPDATE per id for the log.
        List<ItemStatus> toSave = new ArrayList<>(inputs.size());
        List<UUID> orderIds = new ArrayList<>(inputs.size());
        Map<UUID, String> operationById = new HashMap<>(inputs.size() * 2);

        for (BatchUpsertInput in : inputs) {
            if (in == null) continue;

            // A null id means create; every new row gets a random id and the shared now and epoch
            // values, so all rows in one batch carry identical timestamps.
            if (in.id() == null) {
                ItemStatus s = new ItemStatus();
                s.setId(UUID.randomUUID());
                s.setParentType(parentType);
                s.setParentId(parentId);
                s.setName(in.name());
                s.setIcon(in.icon());
                s.setPattern(in.pattern());
                s.setGroup(in.group());
                s.setOrderIndex(in.orderIndex());
                s.setDeleted(false);
                s.setDeletedAt(epoch);
                s.setCreatedAt(now);
                s.setUpdatedAt(now);
                s.setVersion(0L);

                toSave.add(s);
                orderIds.add(s.getId());
                operationById.put(s.getId(), "CREATE");
                continue;
            }

            // Never null here, because the missing-id check above has already thrown for any
            // unknown id.
            ItemStatus s = existingById.get(in.id());
            // The container is overwritten, so an existing status from another parent is moved
            // into this one.
            s.setParentType(parentType);
            s.setParentId(parentId);
            s.setName(in.name());
            s.setIcon(in.icon());
            s.setPattern(in.pattern());
            s.setGroup(in.group());
            s.setOrderIndex(in.orderIndex());

            // explicit upsert input restores a deleted status
            s.setDeleted(false);
            s.setDeletedAt(epoch);
            s.setUpdatedAt(now);

            // A null version counts as 0, so it becomes 1.
            long oldVersion = s.getVersion() == null ? 0L : s.getVersion();
            s.setVersion(oldVersion + 1);

            toSave.add(s);
            orderIds.add(s.getId());
            operationById.put(s.getId(), "UPDATE");
        }

        // Reached only when every input was null.
        if (toSave.isEmpty()) return List.of();

        List<ItemStatus> saved = itemStatusRepository.saveAll(toSave);

        // Re-keys the saved entities by id so the result follows input order whatever order
        // saveAll returns; an id absent from the saved list is dropped.
        Map<UUID, ItemStatus> savedById = new HashMap<>(saved.size() * 2);
        for (ItemStatus s : saved) savedById.put(s.getId(), s);

        List<ItemStatus> ordered = new ArrayList<>(orderIds.size());
        for (UUID id : orderIds) {
            ItemStatus s = savedById.get(id);
            if (s != null) ordered.add(s);
        }

        // Reserves one number per entity; the loop gives entries the returned value, then +1, +2
        // in input order, e.g. 100, 101, 102 for three statuses.
        long seq = changeLogSeqService.nextSeqBlock(ordered.size());
        for (ItemStatus s : ordered) {
            String op = operationById.getOrDefault(s.getId(), "UPDATE");
            changeLogService.logChangeWithSeq(s, userId, devId, op, s.getVersion(), seq++);
        }

        return ordered;
    }

    /**
     * Input for one batch row: id null means create, otherwise the id must already exist;
     * orderIndex is a primitive int and is always written.
     */
    public record BatchUpsertInput(
            UUID id, // null => create
            String name,
            String icon,
            String pattern,
            String group,
            int orderIndex
    ) {
    }

    public ItemStatus updateStatus(
            UUID statusId,
            String parentType,
            UUID parentId,
            String name,
            String color,
            String pattern,
            String group,
            int orderIndex,
            UUID userId,
            UUID deviceId
    ) {
        UUID devId = normalizeDeviceId(deviceId);

        ItemStatus existing = itemStatusRepository.findById(statusId)
                .orElseThrow(() -> new IllegalArgumentException("update ItemStatus not found: " + statusId));

        existing.setParentType(parentType);
        existing.setParentId(parentId);
        existing.setName(name);
        existing.setIcon(color);
        existing.setPattern(pattern);
        existing.setGroup(group);
        existing.setOrderIndex(orderIndex);

        // As in the batch path, updating a soft-deleted status restores it.
        existing.setDeleted(false);
        existing.setDeletedAt(new Date(0));
        existing.setUpdatedAt(new Date());

        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);

        ItemStatus saved = itemStatusRepository.save(existing);

        changeLogService.logChange(saved, userId, devId, "UPDATE", saved.getVersion());

        return saved;
    }

    public void deleteStatus(UUID statusId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);

        ItemStatus existing = itemStatusRepository.findById(statusId)
                .orElseThrow(() -> new IllegalArgumentException("delete ItemStatus not found: " + statusId));

        // Deleting an already-deleted status does nothing: no save, no version bump and no log
        // entry; an unknown id still throws above.
        if (!existing.isDeleted()) {
            existing.setDeleted(true);
            existing.setDeletedAt(new Date());
            existing.setUpdatedAt(new Date());

            long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
            existing.setVersion(oldVersion + 1);

            ItemStatus saved = itemStatusRepository.save(existing);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
        }
    }

    /**
     * Filters only by parent id, so statuses of different parent types that share that id are all
     * returned; findByParent also matches the type.
     */
    public List<ItemStatus> findByParentIdAndDeletedFalse(UUID parentId) {
        return itemStatusRepository.findByParentIdAndDeletedFalse(parentId);
    }

    public List<ItemStatus> findByParent(UUID parentId, String parentType) {
        return itemStatusRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentType);
    }

    /**
     * Applies a status from sync: required fields are checked first, then the incoming version
     * decides whether anything is written. Unlike the local mutations, it writes no change-log
     * entry.
     */
    public void saveOrUpdateStatus(ItemStatusSyncDTO statusDto, UUID userId, UUID deviceId) {
        if (statusDto == null) {
            throw new IllegalArgumentException("ItemStatusSyncDTO must not be null");
        }
        if (statusDto.getId() == null) {
            throw new IllegalArgumentException("ItemStatusSyncDTO: id is required for sync-upsert");
        }
        if (statusDto.getParentType() == null || statusDto.getParentType().isBlank()) {
            throw new IllegalArgumentException("ItemStatusSyncDTO: parentType is required for sync-upsert");
        }
        if (statusDto.getParentId() == null) {
            throw new IllegalArgumentException("ItemStatusSyncDTO: parentId is required for sync-upsert");
        }
        if (statusDto.getVersion() == null) {
            throw new IllegalArgumentException("ItemStatusSyncDTO: version is required for sync-upsert");
        }

        ItemStatus existing = itemStatusRepository.findById(statusDto.getId()).orElse(null);
        // Example: stored version 5 and incoming 5 or 4 returns unchanged; incoming 6 proceeds. A
        // stored row with a null version is always overwritten.
        if (existing != null && existing.getVersion() != null && statusDto.getVersion() <= existing.getVersion()) {
            return; // идемпотентность по версии
        }

        // A missing row is created with the DTO's id rather than a generated one.
        ItemStatus entity = existing != null ? existing : new ItemStatus();
        entity.setId(statusDto.getId());
        entity.setParentType(statusDto.getParentType());
        entity.setParentId(statusDto.getParentId());
        entity.setName(statusDto.getName());
        entity.setIcon(statusDto.getIcon());
        entity.setPattern(statusDto.getPattern());
        entity.setGroup(statusDto.getGroup());
        entity.setOrderIndex(statusDto.getOrderIndex());
        entity.setDeleted(statusDto.isDeleted());

        Date now = new Date();
        // The stored createdAt wins, then the DTO's, then now, so sync never changes an existing
        // row's creation time.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt()
                : statusDto.getCreatedAt() != null ? statusDto.getCreatedAt() : now;
        entity.setCreatedAt(createdAt);

        // Here the DTO's value wins, then the stored one, then createdAt.
        Date updatedAt = statusDto.getUpdatedAt() != null ? statusDto.getUpdatedAt()
                : entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt;
        entity.setUpdatedAt(updatedAt);

        // Deleted records take the DTO's deletedAt or fall back to updatedAt; live ones get the
        // epoch, as in the local paths.
        if (statusDto.isDeleted()) {
            entity.setDeletedAt(statusDto.getDeletedAt() != null ? statusDto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new Date(0));
        }

        // Stores the sender's version rather than incrementing it, so later local updates continue
        // from that number.
        entity.setVersion(statusDto.getVersion());
        itemStatusRepository.save(entity);
    }
}
