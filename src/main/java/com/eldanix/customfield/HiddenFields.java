package com.eldanix.customfield;

import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.model.CustomField;
import com.eldanix.model.CustomFieldHidden;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.repository.CustomFieldHiddenRepository;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.TaskRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Visibility overrides for custom fields on a single task or page. A hide is a single row keyed by
 * the field and the owner; it leaves the shared field definition untouched.
 *
 * <p>Hiding requires the owner to actually share the field: on a task the field must apply to the
 * task's project or sprint; on a page, to any page up its ancestor chain. A field that does not
 * apply to the owner is treated exactly like a field that does not exist (404).
 */
@Component
@RequiredArgsConstructor
public class HiddenFields {

    private final CustomFieldHiddenRepository hiddenRepository;
    private final CustomFieldRepository fieldRepository;
    private final TaskRepository taskRepository;
    private final CustomFieldLocationService locationService;
    private final PageFieldScope pageFieldScope;

    /**
     * Hides a field on one task. Idempotent.
     *
     * @throws CustomFieldValidationException (404 {@code ERR_CUSTOM_FIELD_NOT_FOUND}) when the field
     *     is missing, deleted, or not shared with the task, or the task does not exist
     */
    @Transactional
    public void hideOnTask(UUID fieldId, UUID taskId, UUID userId) {
        CustomField field = liveField(fieldId);
        // A missing task raises the same field-not-found 404 as an unshared field, so the caller
        // cannot tell the two cases apart.
        ProjectTask task =
                taskRepository.findById(taskId).orElseThrow(HiddenFields::fieldNotFound);
        // The field qualifies when it applies to either the task's project or its sprint.
        if (!locationService.appliesToTask(field, task.getProjectId(), task.getSprintId())) {
            throw fieldNotFound();
        }
        save(fieldId, taskId, ParentType.PROJECTTASK, userId);
    }

    /** Hides a field on one page. Idempotent; same 404 rule as {@link #hideOnTask}. */
    @Transactional
    public void hideOnPage(UUID fieldId, UUID pageId, UUID userId) {
        CustomField field = liveField(fieldId);
        // A missing or deleted page yields an empty chain, so applies is false and the result is
        // the same 404.
        if (!pageFieldScope.applies(field, pageFieldScope.chain(pageId))) {
            throw fieldNotFound();
        }
        save(fieldId, pageId, ParentType.PAGE, userId);
    }

    /** Removes the hide of a field on an owner (idempotent). */
    @Transactional
    public void show(UUID fieldId, UUID ownerId) {
        // Does no field or scope check; an owner without this hide is a no-op.
        hiddenRepository.findByFieldIdAndOwnerId(fieldId, ownerId).ifPresent(hiddenRepository::delete);
    }

    /** The field ids hidden on a task or page. */
    public Set<UUID> idsFor(UUID ownerId) {
        return hiddenRepository.findByOwnerId(ownerId).stream()
                .map(CustomFieldHidden::getFieldId)
                .collect(Collectors.toSet());
    }

    /** The hides for a batch of owners, grouped by owner, read in one query. */
    public Map<UUID, List<UUID>> idsFor(Collection<UUID> ownerIds) {
        Map<UUID, List<UUID>> result = new HashMap<>();
        // Null or empty input returns an empty map without querying.
        if (ownerIds == null || ownerIds.isEmpty()) {
            return result;
        }
        for (CustomFieldHidden hidden : hiddenRepository.findByOwnerIdIn(ownerIds)) {
            // Owners with no hides are absent from the map, not mapped to an empty list.
            result.computeIfAbsent(hidden.getOwnerId(), key -> new ArrayList<>())
                    .add(hidden.getFieldId());
        }
        return result;
    }

    /** {@code fields} with the entries hidden on this owner removed; the input itself when nothing is hidden. */
    public List<CustomField> visible(List<CustomField> fields, UUID ownerId) {
        Set<UUID> hidden = idsFor(ownerId);
        if (hidden.isEmpty()) {
            // The input list itself comes back here; otherwise the result is a new unmodifiable
            // list.
            return fields;
        }
        return fields.stream().filter(field -> !hidden.contains(field.getId())).toList();
    }

    /** A live, non-deleted field, or a 404 — one rule for "not there" across both hide writes. */
    private CustomField liveField(UUID fieldId) {
        return fieldRepository
                .findById(fieldId)
                .filter(field -> !field.isDeleted())
                .orElseThrow(HiddenFields::fieldNotFound);
    }

    private static CustomFieldValidationException fieldNotFound() {
        return CustomFieldValidationException.notFound("ERR_CUSTOM_FIELD_NOT_FOUND", "Custom field not found");
    }

    private void save(UUID fieldId, UUID ownerId, ParentType ownerType, UUID userId) {
        // An existing hide returns early, so its original createdBy and createdAt are kept.
        if (hiddenRepository.findByFieldIdAndOwnerId(fieldId, ownerId).isPresent()) {
            return;
        }
        hiddenRepository.save(CustomFieldHidden.builder()
                .fieldId(fieldId)
                .ownerId(ownerId)
                .ownerType(ownerType)
                .createdBy(userId)
                .createdAt(new Date())
                .build());
    }
}
