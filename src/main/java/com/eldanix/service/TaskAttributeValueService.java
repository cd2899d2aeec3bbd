/*
 * Stores custom-field values of tasks and pages as versioned, soft-deleted rows and logs each
 * change. A write first resolves the parent and the rule for which fields apply to it
 * (requireOwner). It then checks and normalizes the whole batch (validateValues) before persist
 * saves any row. persist and the vote toggle both target the newest live row for a (parent, field)
 * pair, so repeated writes update one row and raise its version. Deletes keep the row but set
 * deleted, a deletion time and a higher version. saveOrUpdateValue applies synced rows, where only
 * a higher version wins.
 */
package com.eldanix.service;

import com.eldanix.customfield.CustomFieldLocationService;
import com.eldanix.customfield.CustomFieldType;
import com.eldanix.customfield.CustomFieldValueRules;
import com.eldanix.customfield.CustomFieldValueValidator;
import com.eldanix.customfield.PageFieldScope;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.TaskAttributeValueSyncDTO;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.CustomField;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.repository.FieldOptionRepository;
import com.eldanix.repository.TaskAttributeValueRepository;
import com.eldanix.repository.TaskRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaskAttributeValueService {

    private final TaskAttributeValueRepository taskAttrValueRepository;
    private final TaskRepository taskRepository;
    private final CustomFieldService customFieldService;
    private final FieldOptionRepository fieldOptionRepository;
    private final ChangeLogService changeLogService;
    private final AccessManager accessManager;
    private final DeviceIdResolver deviceIdResolver;
    private final CustomFieldLocationService locationService;
    private final PageFieldScope pageFieldScope;

    /**
     * Hands the resolver the candidate's string form, or null when none is given; the logging
     * write methods use the resolved id for change-log entries and access grants.
     */
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    /**
     * Filters on parentId and deleted=false only, so parentType plays no part in the lookup.
     */
    public List<TaskAttributeValue> findValuesForParent(UUID taskId) {
        // Live values linked to the parent via parentId.
        return taskAttrValueRepository.findByParentIdAndDeletedFalse(taskId);
    }

    // Create or update a list of TaskAttributeValue for a parent
    public void createOrUpdateValues(
            String parentType,
            UUID taskId,
            List<TaskAttributeValue> attributes,
            UUID userId,
            UUID deviceId
    ) {
        UUID devId = normalizeDeviceId(deviceId);

        // This is parsed before the empty check, so an unknown type name makes valueOf throw
        // IllegalArgumentException even when there is nothing to save.
        ParentType pt = ParentType.valueOf(parentType.toUpperCase(Locale.ROOT));
        if (attributes == null || attributes.isEmpty()) {
            return;
        }
        // A missing task, or a page with an empty scope chain, fails here as not found before any
        // value is examined.
        Owner owner = requireOwner(pt, taskId);
        // Validate and normalize all values up front; only then persist.
        validateValues(owner, attributes);

        // The type comes from the resolved owner, not the caller's string, so every type other
        // than PAGE is stored as PROJECTTASK.
        persist(owner.type().name(), taskId, attributes, userId, devId);
    }

    private void persist(String parentType, UUID taskId,
            List<TaskAttributeValue> attributes, UUID userId, UUID devId) {
        for (TaskAttributeValue attr : attributes) {
            // Fetch existing by id if provided, else by (parentId, customFieldId)
            if (attr.getId() == null) {
                // A freshly generated id never matches a stored row, so such a value always falls
                // through to the (parent, field) lookup below.
                attr.setId(UUID.randomUUID());
            }
            Optional<TaskAttributeValue> existingOpt = taskAttrValueRepository.findById(attr.getId());
            if (existingOpt.isEmpty() && attr.getCustomFieldId() != null) {
                // Several live rows may share (parentId, customFieldId);
                // the most recently updated one is the edit target.
                existingOpt = taskAttrValueRepository
                        .findByParentIdAndCustomFieldIdAndDeletedFalse(taskId, attr.getCustomFieldId())
                        .stream()
                        .max(Comparator.comparing(TaskAttributeValue::getUpdatedAt,
                                Comparator.nullsFirst(Comparator.naturalOrder())));
                // Adopt the found identity so the save updates that row
                // instead of adding a second one per (task, field).
                existingOpt.ifPresent(found -> attr.setId(found.getId()));
            }

            // A row counts as new when neither its id nor its (parent, field) pair matched, which
            // includes a caller-supplied id that is not stored.
            boolean isNew = existingOpt.isEmpty();
            if (isNew) {
                attr.setCreatedAt(new Date());
                attr.setVersion(0L);
                // Live rows carry the epoch as deletedAt rather than null; the same rule recurs
                // below and in the sync path.
                attr.setDeletedAt(new Date(0));
            } else {
                TaskAttributeValue oldVal = existingOpt.get();
                attr.setCreatedAt(oldVal.getCreatedAt());
                // A stored version of 4 yields 5 here; a missing stored version counts as 0,
                // giving 1.
                long oldV = (oldVal.getVersion() == null) ? 0L : oldVal.getVersion();
                attr.setVersion(oldV + 1L);
                if (attr.getDeletedAt() == null) {
                    // Keeps the stored deletion time only if the stored row is live and has one;
                    // otherwise falls back to the epoch.
                    attr.setDeletedAt(oldVal.getDeletedAt() != null && !oldVal.isDeleted() ? oldVal.getDeletedAt() : new Date(0));
                }
            }

            attr.setParentType(parentType);
            attr.setParentId(taskId);
            attr.setUpdatedAt(new Date());
            // Every write marks the row live, so saving through an id of a soft-deleted row
            // revives it.
            attr.setDeleted(false);
            if (attr.getDeletedAt() == null) {
                attr.setDeletedAt(new Date(0));
            }

            TaskAttributeValue saved = taskAttrValueRepository.save(attr);

            // Default access is granted only once, when the row is first created; updates keep
            // whatever access exists.
            if (isNew) {
                assignDefaultAccess(saved, userId, devId);
            }

            String operation = isNew ? "CREATE" : "UPDATE";
            // The log entry carries the version just saved, so entries for one row are ordered by
            // version.
            changeLogService.logChange(saved, userId, devId, operation, saved.getVersion());
        }
    }

    // Checks that each field applies to the owner and is not a voting field,
    // rejects ids of values that belong to another parent or field, and
    // normalizes each value for its field type.
    private void validateValues(Owner owner, List<TaskAttributeValue> attributes) {
        UUID taskId = owner.id();
        // Caches live option ids per field for the whole batch, so several values of one field hit
        // the option repository once.
        Map<UUID, Set<UUID>> optionIdsByField = new HashMap<>();
        for (TaskAttributeValue attr : attributes) {
                // A null or malformed field id is reported as a missing field, not as a bad
                // request.
                UUID fieldId = parseFieldId(attr.getCustomFieldId());
                CustomField field = requireFieldFor(fieldId, owner);
                // VOTING values change ONLY through the vote endpoint.
                if (CustomFieldType.fromCode(field.getFieldType())
                        .orElse(null) == CustomFieldType.VOTING) {
                    throw CustomFieldValidationException.badRequest(
                            "ERR_CUSTOM_FIELD_VALUE_READ_ONLY",
                            "Votes change only through the vote endpoint");
                }
                // An id that matches no stored row passes; only an id stored under another parent
                // or another field is rejected, and the whole batch fails before anything is
                // saved.
                if (attr.getId() != null) {
                        taskAttrValueRepository.findById(attr.getId())
                                .filter(stored -> !taskId.equals(stored.getParentId())
                                        || !fieldId.toString().equals(stored.getCustomFieldId()))
                                .ifPresent(foreign -> {
                                        throw CustomFieldValidationException.notFound(
                                                "ERR_TASK_ATTRIBUTE_NOT_FOUND",
                                                "Attribute value not found: " + foreign.getId());
                                });
                }
                // Rewrites the id in canonical UUID form, so later lookups by customFieldId string
                // compare equal.
                attr.setCustomFieldId(fieldId.toString());
                // The normalizer receives the field type and a supplier, and only calls the
                // supplier when it needs option ids, loading them lazily.
                attr.setValue(CustomFieldValueValidator.normalizeValue(
                        field.getFieldType(), attr.getValue(),
                        () -> optionIdsByField.computeIfAbsent(fieldId, this::liveOptionIds)
                ));
        }
    }

    private ProjectTask requireTask(UUID taskId) {
        return taskRepository.findById(taskId)
                .orElseThrow(() -> CustomFieldValidationException.notFound(
                        "ERR_TASK_ATTRIBUTE_NOT_FOUND", "Task not found: " + taskId));
    }

    /**
     * The validated target of a value write: the owner id, the entity
     * type the rows are persisted under, and the predicate that says
     * whether a field applies to this owner.
     */
    private record Owner(UUID id, ParentType type, Predicate<CustomField> holds) {
    }

    /**
     * For PAGE, the scope chain is computed once and captured by the predicate; any other type is
     * looked up as a task.
     */
    private Owner requireOwner(ParentType type, UUID id) {
        if (type == ParentType.PAGE) {
            // Fail fast on an unknown page instead of saving orphan values.
            List<UUID> chain = pageFieldScope.chain(id);
            if (chain.isEmpty()) {
                throw CustomFieldValidationException.notFound(
                        "ERR_TASK_ATTRIBUTE_NOT_FOUND", "Page not found: " + id);
            }
            return new Owner(id, ParentType.PAGE, field -> pageFieldScope.applies(field, chain));
        }
        ProjectTask task = requireTask(id);
        // The predicate is tested against the task's project and sprint as loaded now, so a field
        // scoped elsewhere is rejected for this task.
        return new Owner(id, ParentType.PROJECTTASK,
                field -> locationService.appliesToTask(field, task.getProjectId(), task.getSprintId()));
    }

    /**
     * A field that exists but does not apply to the owner gets the same not-found error as an
     * unknown field.
     */
    private CustomField requireFieldFor(UUID fieldId, Owner owner) {
        CustomField field = customFieldService.requireField(fieldId);
        if (!owner.holds().test(field)) {
            throw CustomFieldValidationException.notFound("ERR_CUSTOM_FIELD_NOT_FOUND",
                    "CustomField not found: " + fieldId);
        }
        return field;
    }

    // Toggle the user's vote on a VOTING field of a task
    public List<UUID> toggleVote(UUID taskId, UUID fieldId, UUID userId, UUID deviceId) {
        return toggleVote(ParentType.PROJECTTASK, taskId, fieldId, userId, deviceId);
    }

    /**
     * Resolves the owner and field, flips the user's membership in the voter list and saves the
     * list as the field's value.
     */
    public List<UUID> toggleVote(ParentType parentType, UUID taskId, UUID fieldId,
                                 UUID userId, UUID deviceId) {
        Owner owner = requireOwner(parentType, taskId);
        CustomField field = requireFieldFor(fieldId, owner);
        if (CustomFieldType.fromCode(field.getFieldType()).orElse(null) != CustomFieldType.VOTING) {
            throw CustomFieldValidationException.badRequest("ERR_CUSTOM_FIELD_TYPE",
                    "Field is not a voting field");
        }
        // The NEWEST live row holds the current vote.
        Optional<TaskAttributeValue> current = taskAttrValueRepository
                .findByParentIdAndCustomFieldIdAndDeletedFalse(taskId, fieldId.toString())
                .stream()
                .max(Comparator.comparing(TaskAttributeValue::getUpdatedAt,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        // A missing row or a blank value yields an empty list, so the first toggle adds the user.
        List<UUID> voters = current.map(TaskAttributeValue::getValue)
                .filter(v -> v != null && !v.isBlank())
                .map(CustomFieldValueRules::parseIdList)
                .orElseGet(ArrayList::new);
        // remove reports whether the user was present: voters [A, B] toggled by B become [A];
        // toggled by C they become [A, B, C].
        if (!voters.remove(userId)) {
            voters.add(userId);
        }
        TaskAttributeValue attr = new TaskAttributeValue();
        // Reuse the current row's id so the toggle updates that row.
        current.ifPresent(found -> attr.setId(found.getId()));
        attr.setCustomFieldId(fieldId.toString());
        attr.setValue(CustomFieldValueRules.writeIdList(voters));
        // Calls persist directly, skipping validateValues, which would reject a VOTING field; that
        // is the only way a vote value is written here.
        persist(owner.type().name(), taskId, List.of(attr), userId, normalizeDeviceId(deviceId));
        return voters;
    }

    // Soft-delete every live value of the given field and log each deletion.
    public void clearFieldValues(UUID fieldId, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        // Covers every parent that has a live value for this field, with no owner or scope check.
        for (TaskAttributeValue val : taskAttrValueRepository
                .findByCustomFieldIdAndDeletedFalse(fieldId.toString())) {
            val.setDeleted(true);
            val.setDeletedAt(new Date());
            long oldV = (val.getVersion() == null) ? 0L : val.getVersion();
            val.setVersion(oldV + 1L);
            val.setUpdatedAt(new Date());
            TaskAttributeValue saved = taskAttrValueRepository.save(val);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
        }
    }

    private Set<UUID> liveOptionIds(UUID fieldId) {
        Set<UUID> ids = new HashSet<>();
        fieldOptionRepository.findByCustomFieldIdAndDeletedFalse(fieldId)
                .forEach(option -> ids.add(option.getId()));
        return ids;
    }

    /**
     * UUID.fromString throws NullPointerException on null and IllegalArgumentException on bad
     * text; both map to the same not-found error.
     */
    private static UUID parseFieldId(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw CustomFieldValidationException.notFound("ERR_CUSTOM_FIELD_NOT_FOUND",
                    "CustomField not found: " + raw);
        }
    }

    // Checks that all ids belong to the task, then soft-deletes the live
    // ones and logs each deletion.
    public void deleteValues(UUID taskId, List<UUID> ids, UUID userId, UUID deviceId) {
        UUID devId = normalizeDeviceId(deviceId);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // First pass only checks ownership, so one foreign id aborts the call before any row is
        // changed; ids with no stored row are allowed.
        for (UUID id : ids) {
            taskAttrValueRepository.findById(id)
                    .filter(stored -> !taskId.equals(stored.getParentId()))
                    .ifPresent(foreign -> {
                            throw CustomFieldValidationException.notFound(
                                    "ERR_TASK_ATTRIBUTE_NOT_FOUND",
                                    "Attribute value not found: " + foreign.getId());
                    });
        }
        // Second pass re-reads each row; unknown ids are skipped silently.
        for (UUID id : ids) {
            Optional<TaskAttributeValue> maybeVal = taskAttrValueRepository.findById(id);
            if (maybeVal.isEmpty()) {
                continue;
            }
            TaskAttributeValue val = maybeVal.get();

            // Already-deleted rows are left alone, so repeating a delete neither raises the
            // version nor logs again.
            if (val.isDeleted()) {
                continue;
            }

            val.setDeleted(true);
            val.setDeletedAt(new Date());
            long oldV = (val.getVersion() == null) ? 0L : val.getVersion();
            val.setVersion(oldV + 1L);
            val.setUpdatedAt(new Date());

            TaskAttributeValue saved = taskAttrValueRepository.save(val);
            changeLogService.logChange(saved, userId, devId, "DELETE", saved.getVersion());
        }
    }

    /**
     * Gives the creating user a role and a private EDIT permission on the new value, both keyed by
     * the value's id.
     */
    private void assignDefaultAccess(TaskAttributeValue savedTaskAttributeValue, UUID userId, UUID deviceId) {
        accessManager.createRole(savedTaskAttributeValue.getId(), userId, null,
                RoleType.mO, deviceId);
        accessManager.createPermission(savedTaskAttributeValue.getId(), userId, null,
                AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);
    }

    // Save or update single task attribute value from sync DTO
    public void saveOrUpdateValue(TaskAttributeValueSyncDTO dto, UUID userId, UUID deviceId) {
        if (dto == null) {
            throw new IllegalArgumentException("TaskAttributeValueSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("TaskAttributeValueSyncDTO: id is required for sync-upsert");
        }
        if (dto.getCustomFieldId() == null) {
            throw new IllegalArgumentException("TaskAttributeValueSyncDTO: customFieldId is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("TaskAttributeValueSyncDTO: version is required for sync-upsert");
        }

        TaskAttributeValue existing = taskAttrValueRepository.findById(dto.getId()).orElse(null);

        // Only a strictly newer version applies: with version 5 stored, an incoming 5 is ignored
        // and 6 overwrites. A stored row without a version is always overwritten.
        if (existing != null && existing.getVersion() != null
                && dto.getVersion() <= existing.getVersion()) {
            return;
        }

        TaskAttributeValue entity = (existing != null) ? existing : new TaskAttributeValue();

        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setCustomFieldId(dto.getCustomFieldId());
        // The value is stored as sent, without normalization.
        entity.setValue(dto.getValue());
        entity.setDeleted(dto.isDeleted());

        Date now = new Date();

        // createdAt prefers the stored time, then the synced one, then now, so a stored creation
        // time is never replaced.
        Date createdAt = (entity.getCreatedAt() != null) ? entity.getCreatedAt()
                : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);

        // updatedAt prefers the synced time, then the stored one, then createdAt.
        Date updatedAt = (dto.getUpdatedAt() != null) ? dto.getUpdatedAt()
                : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        entity.setUpdatedAt(updatedAt);

        if (dto.isDeleted()) {
            // A deleted row gets the synced deletion time or, failing that, its updatedAt; live
            // rows get the epoch.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new Date(0));
        }

        entity.setVersion(dto.getVersion());

        // Sync writes add no change-log entry and grant no access, even for a row not seen before.
        taskAttrValueRepository.save(entity);
    }
}
