/*
 * Manages Priority rows that hang off a parent given by a type and an id, with single create,
 * update and soft delete, a batch upsert for one parent, a list of live rows and a version-checked
 * sync upsert. Every mutator except the sync upsert bumps or sets the version, saves through the
 * repository, then writes a change-log entry with the device id after it passes through the
 * resolver. Live rows keep deletedAt at the epoch, and a deleted row gets a real timestamp. When
 * no weight is given, weight falls back to the order index.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.PrioritySyncDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Priority;
import com.eldanix.repository.PriorityRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PriorityService {
    private final PriorityRepository priorityRepository;
    private final ChangeLogService changeLogService;
    private final ChangeLogSeqService changeLogSeqService;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * The id goes to the resolver as a string, or as null when absent, so the resolver decides
     * what a missing device id becomes.
     */
    private UUID normalizeDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    /**
     * New rows start at version 0 and not deleted. The builder sets no id, so the id comes from
     * the save, and the CREATE log uses the saved entity's version.
     */
    public Priority createPriority(String parentType, java.util.UUID parentId, String name, String icon, int orderIndex, Integer weight, java.util.UUID userId, UUID deviceId) {
        final UUID devId = normalizeDeviceId(deviceId);
        Priority entity = Priority.builder()
                .parentType(parentType)
                .parentId(parentId)
                .name(name)
                .icon(icon)
                .orderIndex(orderIndex)
                .weight(resolveWeight(weight, orderIndex))
                .deleted(false)
                .deletedAt(new Date(0))
                .version(0L)
                .build();
        // The instance returned by save is used from here on, so the log and the caller see the
        // persisted state.
        entity = priorityRepository.save(entity);
        changeLogService.logChange(entity, userId, devId, "CREATE", entity.getVersion());
        loggingService.logInfo("Created Priority: " + entity);
        return entity;
    }

    /**
     * Batch create/update priorities for one (type, parent) group.
     * No prefetch-by-parent: we only load rows for the incoming IDs.
     */
    public List<Priority> upsertBatch(String parentType, java.util.UUID parentId, List<BatchUpsertInput> inputs, java.util.UUID userId, UUID deviceId) {
        // Null or empty input returns an immutable empty list before the device id is resolved or
        // the repository is touched.
        if (inputs == null || inputs.isEmpty()) return List.of();

        final UUID devId = normalizeDeviceId(deviceId);
        final Date now = new Date();
        // Epoch sentinel for deletedAt on non-deleted rows.
        final Date epoch = new Date(0);

        // 1) Load existing rows for any non-null ids.
        final Set<java.util.UUID> updateIds = inputs.stream()
                .filter(in -> in != null)
                .map(BatchUpsertInput::id)
                .filter(id -> id != null)
                .collect(Collectors.toSet());

        final Map<java.util.UUID, Priority> existingById = new HashMap<>();
        if (!updateIds.isEmpty()) {
            for (Priority e : priorityRepository.findAllById(updateIds)) {
                existingById.put(e.getId(), e);
            }
            // A size mismatch means some ids were not found. For example, 3 ids with 2 rows loaded
            // throws with the one missing id, before anything is saved.
            if (existingById.size() != updateIds.size()) {
                Set<java.util.UUID> missing = updateIds.stream()
                        .filter(id -> !existingById.containsKey(id))
                        .collect(Collectors.toSet());
                throw new IllegalArgumentException("Priority not found: " + missing);
            }
        }

        // 2) Apply changes in-memory.
        // `orderIds` keeps the input order for the returned list.
        final List<Priority> toSave = new ArrayList<>(inputs.size());
        final List<java.util.UUID> orderIds = new ArrayList<>(inputs.size());
        // Records CREATE or UPDATE per id so that step 4 can log the right operation after the
        // save.
        final Map<java.util.UUID, String> operationById = new HashMap<>(inputs.size() * 2);
        for (BatchUpsertInput in : inputs) {
            if (in == null) continue;

            // A null id means create. The id is generated here rather than by the save, so it can
            // be tracked in orderIds and operationById before persisting.
            if (in.id() == null) {
                Priority e = new Priority();
                e.setId(java.util.UUID.randomUUID());
                e.setParentType(parentType);
                e.setParentId(parentId);
                e.setName(in.name());
                e.setIcon(in.icon());
                e.setOrderIndex(in.orderIndex());
                e.setWeight(resolveWeight(in.weight(), in.orderIndex()));
                e.setDeleted(false);
                e.setDeletedAt(epoch);
                e.setVersion(0L);
                e.setCreatedAt(now);
                e.setUpdatedAt(now);
                toSave.add(e);
                orderIds.add(e.getId());
                operationById.put(e.getId(), "CREATE");
                continue;
            }

            // This lookup cannot miss, because step 1 threw for unknown ids. Updating also clears
            // the deleted flag, so a soft-deleted row comes back live. If an id appears twice, the
            // same entity is edited twice, its version rises by two, and it shows up twice in the
            // result and the log.
            Priority e = existingById.get(in.id());
            e.setParentType(parentType);
            e.setParentId(parentId);
            e.setName(in.name());
            e.setIcon(in.icon());
            e.setOrderIndex(in.orderIndex());
            e.setWeight(resolveWeight(in.weight(), in.orderIndex()));
            e.setDeleted(false);
            e.setDeletedAt(epoch);
            e.setUpdatedAt(now);
            long oldVersion = e.getVersion() == null ? 0 : e.getVersion();
            e.setVersion(oldVersion + 1);
            toSave.add(e);
            orderIds.add(e.getId());
            operationById.put(e.getId(), "UPDATE");
        }

        // Reached only when every input was null.
        if (toSave.isEmpty()) return List.of();

        // 3) Persist.
        List<Priority> saved = priorityRepository.saveAll(toSave);
        // Saved rows are keyed by id so the result follows input order instead of the order
        // saveAll returns. Ids absent from the saved result are dropped below.
        Map<java.util.UUID, Priority> savedById = new HashMap<>(saved.size() * 2);
        for (Priority s : saved) {
            savedById.put(s.getId(), s);
        }
        List<Priority> ordered = new ArrayList<>(orderIds.size());
        for (java.util.UUID id : orderIds) {
            Priority s = savedById.get(id);
            if (s != null) ordered.add(s);
        }

        // 4) Write change-logs using a reserved block of sequence numbers.
        long seq = changeLogSeqService.nextSeqBlock(ordered.size());
        for (Priority s : ordered) {
            // Every id in ordered was put into operationById in step 2, so the UPDATE default is
            // only a fallback.
            final String operation = operationById.getOrDefault(s.getId(), "UPDATE");
            changeLogService.logChangeWithSeq(s, userId, devId, operation, s.getVersion(), seq++);
        }

        return ordered;
    }

    /**
     * Throws if the id is unknown. Like the batch path, this clears the deleted flag and raises
     * the version by one, treating a null version as 0.
     */
    public Priority updatePriority(java.util.UUID id, String parentType,java.util.UUID parentId, String name, String icon, int orderIndex, Integer weight, java.util.UUID userId, UUID deviceId) {
        final UUID devId = normalizeDeviceId(deviceId);
        Priority entity = priorityRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Priority not found: " + id));
        entity.setParentType(parentType);
        entity.setParentId(parentId);
        entity.setName(name);
        entity.setIcon(icon);
        entity.setOrderIndex(orderIndex);
        entity.setWeight(resolveWeight(weight, orderIndex));
        entity.setDeleted(false);
        entity.setDeletedAt(new Date(0));
        entity.setUpdatedAt(new Date());
        long oldVersion = entity.getVersion() == null ? 0 : entity.getVersion();
        entity.setVersion(oldVersion + 1);
        entity = priorityRepository.save(entity);
        changeLogService.logChange(entity, userId, devId, "UPDATE", entity.getVersion());
        loggingService.logInfo("Updated Priority: " + entity);
        return entity;
    }

    /**
     * Soft delete. An already deleted row is left alone with no version bump, save or log, while
     * an unknown id throws.
     */
    public void deletePriority(java.util.UUID id, java.util.UUID userId, UUID deviceId) {
        final UUID devId = normalizeDeviceId(deviceId);
        Priority entity = priorityRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Priority not found: " + id));
        if (!entity.isDeleted()) {
            entity.setDeleted(true);
            entity.setDeletedAt(new java.util.Date());
            entity.setUpdatedAt(new java.util.Date());
            long oldVersion = entity.getVersion() == null ? 0 : entity.getVersion();
            entity.setVersion(oldVersion + 1);
            entity = priorityRepository.save(entity);
            changeLogService.logChange(entity, userId, devId, "DELETE", entity.getVersion());
            loggingService.logInfo("Deleted Priority: " + entity.getId());
        }
    }

    /**
     * Soft-deleted rows are excluded.
     */
    public List<Priority> findByParent(String parentType, java.util.UUID parentId) {
        return priorityRepository.findByParentTypeAndParentIdAndDeletedFalse(parentType, parentId);
    }

    /** Version-based upsert for incremental sync; stale or equal versions keep the stored row. */
    public Priority saveOrUpdatePriority(PrioritySyncDTO dto, java.util.UUID userId, UUID deviceId) {
        if (dto == null) throw new IllegalArgumentException("PrioritySyncDTO is required");
        if (dto.getId() == null) throw new IllegalArgumentException("PrioritySyncDTO: id is required for sync-upsert");
        if (dto.getParentId() == null) throw new IllegalArgumentException("PrioritySyncDTO: parentId is required for sync-upsert");
        if (dto.getVersion() == null) throw new IllegalArgumentException("PrioritySyncDTO: version is required for sync-upsert");

        // Only a strictly newer incoming version is applied. With a stored version of 5, a DTO at
        // 5 or lower returns the stored row unchanged, and a DTO at 6 overwrites it. A stored row
        // with a null version is always overwritten.
        Priority existing = priorityRepository.findById(dto.getId()).orElse(null);
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            return existing;
        }

        // When no row exists, a new entity takes the DTO's id. createdAt is set only if it is
        // still empty, so an update keeps the original.
        Priority entity = existing != null ? existing : new Priority();
        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setIcon(dto.getIcon());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setWeight(resolveWeight(dto.getWeight(), dto.getOrderIndex()));

        // A null deleted flag counts as not deleted.
        boolean deleted = Boolean.TRUE.equals(dto.getDeleted());
        entity.setDeleted(deleted);
        Date now = new Date();
        if (entity.getCreatedAt() == null) entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        // Epoch sentinel for deletedAt on non-deleted rows.
        entity.setDeletedAt(deleted ? now : new Date(0));
        // The version is copied from the DTO, not incremented, and this path writes no change-log
        // entry, unlike the other mutators.
        entity.setVersion(dto.getVersion());

        return priorityRepository.save(entity);
    }

    /**
     * Weight 7 with order index 3 gives 7, a null weight with order index 3 gives 3, and both null
     * give 0.
     */
    private static int resolveWeight(Integer weight, Integer orderIndex) {
        if (weight != null) return weight;
        if (orderIndex != null) return orderIndex;
        return 0;
    }

    /**
     * A null id asks for a new row, and a non-null id must match an existing row or the whole
     * batch fails.
     */
    public record BatchUpsertInput(java.util.UUID id, String name, String icon, int orderIndex, Integer weight) {
    }

}
