/*
 * Manages custom field definitions for projects: lookup with project scoping, validation,
 * creation, update, deletion and version-checked sync writes. Most entry points first resolve a
 * field through requireField or requireFieldInProject, then check management rights through
 * fieldAccess before changing anything. Every change sets a new version and updatedAt, saves
 * through customFieldRepository and records a change-log entry with the saved version, except the
 * sync upsert, which takes its version from the incoming data and writes no log entry. Live rows
 * carry an epoch deletedAt, and deletion is a soft flag. Listing merges fields attached to the
 * project or its sprints with the workspace's live fields that apply to all projects.
 */
package com.eldanix.service;

import com.eldanix.customfield.CustomFieldValueValidator;
import com.eldanix.model.CustomField;
import com.eldanix.repository.CustomFieldRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CustomFieldService {

    private final CustomFieldRepository customFieldRepository;
    private final com.eldanix.repository.TaskAttributeValueRepository taskAttributeValueRepository;
    private final com.eldanix.service.ChangeLogService changeLogService;
    private final com.eldanix.customfield.CustomFieldLocationService locationService;
    private final com.eldanix.service.AccessManager accessManager;
    private final com.eldanix.repository.SprintRepository sprintRepository;
    private final com.eldanix.customfield.CustomFieldAccess fieldAccess;

    /**
     * Soft-deleted rows are reported exactly like absent ones, with the same not-found error code.
     */
    public CustomField requireField(java.util.UUID fieldId) {
        return customFieldRepository.findById(fieldId)
                .filter(field -> !field.isDeleted())
                .orElseThrow(() -> com.eldanix.exception.CustomFieldValidationException.notFound(
                        "ERR_CUSTOM_FIELD_NOT_FOUND", "CustomField not found: " + fieldId));
    }

    public CustomField requireFieldInProject(java.util.UUID fieldId, java.util.UUID projectId) {
        CustomField field = requireField(fieldId);
        // A field that exists but does not apply to the given project fails with the same
        // not-found error as a missing one, so other projects' fields are never reported as
        // forbidden.
        if (!locationService.appliesToProject(field, projectId)) {
            throw com.eldanix.exception.CustomFieldValidationException.notFound(
                    "ERR_CUSTOM_FIELD_NOT_FOUND", "CustomField not found: " + fieldId);
        }
        return field;
    }

    /**
     * Validates a create/update payload: name and type, and for an update also the caller's right
     * to manage the existing field.
     */
    public void validateUpsert(java.util.UUID fieldId, java.util.UUID projectId,
                               String name, String fieldType, java.util.UUID userId) {
        // A null id means a create; nothing is loaded or saved here, and the same validators used
        // by createField and updateField run first, so their exceptions reach the caller before
        // any write.
        if (fieldId == null) {
            CustomFieldValueValidator.requireName(name);
            CustomFieldValueValidator.requireType(fieldType);
        } else {
            // For an update the access check comes before name and type validation, so a caller
            // without rights gets forbidden even when the payload is also invalid.
            CustomField existing = requireManageableInProject(fieldId, projectId, userId);
            CustomFieldValueValidator.requireName(name, existing.getName());
            resolveUpdatedType(existing, fieldType);
        }
    }

    public CustomField requireManageableInProject(java.util.UUID fieldId, java.util.UUID projectId,
                                                  java.util.UUID userId) {
        CustomField field = requireFieldInProject(fieldId, projectId);
        // Rights are judged against every location the field is attached to, not only the
        // requested project.
        if (!fieldAccess.canManage(userId, field, locationService.locationsOf(field))) {
            throw com.eldanix.exception.CustomFieldValidationException.forbidden(
                    "Field is shared with locations you cannot edit");
        }
        return field;
    }

    public String resolveUpdatedType(CustomField existing, String requestedType) {
        String stored = existing.getFieldType();
        // A request that differs from the stored type only by case or surrounding spaces keeps the
        // stored value without calling the validator; a null request also keeps it.
        if (requestedType != null && (stored == null || !stored.trim().equalsIgnoreCase(requestedType.trim()))) {
            String next = CustomFieldValueValidator.requireType(requestedType).code();
            // The validator returns a canonical code, so a request that normalises to the stored
            // code is not treated as a change.
            if (next.equals(stored)) return stored;
            // The type is locked once any task holds a filled value for this field; the repository
            // is queried with the id as a string.
            if (taskAttributeValueRepository.existsFilledValue(existing.getId().toString())) {
                throw com.eldanix.exception.CustomFieldValidationException.conflict(
                        "ERR_CUSTOM_FIELD_TYPE_LOCKED",
                        "Field type cannot change while tasks have values for it");
            }
            return next;
        }
        return stored;
    }

    public CustomField createField(java.util.UUID projectId, String name, String fieldType,
                                   int orderIndex, java.util.UUID userId, java.util.UUID deviceId) {
        CustomField field = new CustomField();
        field.setId(java.util.UUID.randomUUID());
        field.setParentId(projectId);
        field.setParentType("PROJECT");
        // The workspace is resolved from the project before the admin check, which needs it.
        field.setWorkspaceId(accessManager.resolveWorkspaceId(projectId));
        // Fields created by a workspace administrator apply to all projects of the workspace.
        field.setAllProjects(fieldAccess.isWorkspaceAdmin(userId, field.getWorkspaceId()));
        field.setCreatedBy(userId);
        field.setName(CustomFieldValueValidator.requireName(name));
        field.setFieldType(CustomFieldValueValidator.requireType(fieldType).code());
        field.setOrderIndex(orderIndex);
        field.setDeleted(false);
        field.setCreatedAt(new java.util.Date());
        field.setUpdatedAt(new java.util.Date());
        // Live rows use the epoch as deletedAt, the same value updateField and the sync upsert
        // write for undeleted fields.
        field.setDeletedAt(new java.util.Date(0));
        // New fields start at version 0, and the change log records that saved version.
        field.setVersion(0L);
        CustomField saved = customFieldRepository.save(field);
        // Runs on the saved entity, after the row exists.
        locationService.materializeLegacyHome(saved);
        changeLogService.logChange(saved, userId, deviceId, "CREATE", saved.getVersion());
        return saved;
    }

    public CustomField updateField(java.util.UUID fieldId, java.util.UUID projectId, String name,
                                   String fieldType, int orderIndex, java.util.UUID userId,
                                   java.util.UUID deviceId) {
        CustomField existing = requireManageableInProject(fieldId, projectId, userId);
        // The type is resolved before the name so a type-lock conflict throws before anything on
        // the entity changes.
        existing.setFieldType(resolveUpdatedType(existing, fieldType));
        existing.setName(CustomFieldValueValidator.requireName(name, existing.getName()));
        existing.setOrderIndex(orderIndex);
        existing.setUpdatedAt(new java.util.Date());
        // A missing version counts as 0, so the first update writes version 1.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        existing.setDeleted(false);
        existing.setDeletedAt(new java.util.Date(0));
        CustomField saved = customFieldRepository.save(existing);
        changeLogService.logChange(saved, userId, deviceId, "UPDATE", saved.getVersion());
        return saved;
    }

    public CustomField requireDeletableField(java.util.UUID fieldId, java.util.UUID projectId) {
        // The deleted flag is not filtered here, so an already deleted field is returned and
        // reaches softDelete, which then returns without changing it.
        CustomField field = customFieldRepository.findById(fieldId)
                .filter(existing -> locationService.appliesToProject(existing, projectId))
                .orElseThrow(() -> com.eldanix.exception.CustomFieldValidationException.notFound(
                        "ERR_CUSTOM_FIELD_NOT_FOUND", "CustomField not found: " + fieldId));
        // Live fields that apply to all projects cannot be removed from a single project; already
        // deleted ones pass.
        if (!field.isDeleted() && field.isAllProjects()) {
            throw com.eldanix.exception.CustomFieldValidationException.conflict(
                    "ERR_CUSTOM_FIELD_ALL_PROJECTS",
                    "Field applies to all projects; narrow or delete it in workspace settings");
        }
        return field;
    }

    public void deleteField(java.util.UUID fieldId, java.util.UUID projectId, java.util.UUID userId,
                            java.util.UUID deviceId) {
        CustomField existing = requireDeletableField(fieldId, projectId);
        java.util.List<com.eldanix.customfield.CustomFieldLocationService.Location> locations =
                locationService.locationsOf(existing);
        // Example: a live field attached to projects A and B, deleted from A, is left attached to
        // B with version bumped and an UPDATE log entry; a field attached only to A is
        // soft-deleted with a DELETE log entry.
        if (!existing.isDeleted() && locations.size() > 1) {
            // Detaching the currently requested project leaves other shared projects untouched.
            java.util.List<com.eldanix.customfield.CustomFieldLocationService.Location> rest =
                    new java.util.ArrayList<>(locations);
            // Every location whose id equals the requested project is dropped; the others are
            // passed to replace unchanged.
            rest.removeIf(location -> location.id().equals(projectId));
            locationService.replace(existing, rest);
            touch(existing, userId, deviceId, "UPDATE");
            return;
        }
        softDelete(existing, userId, deviceId);
    }

    public void softDelete(CustomField existing, java.util.UUID userId, java.util.UUID deviceId) {
        // Repeated deletes are no-ops: no version bump, save or log entry.
        if (existing.isDeleted()) return;
        existing.setDeleted(true);
        existing.setDeletedAt(new java.util.Date());
        existing.setUpdatedAt(new java.util.Date());
        // Same null-as-0 version rule as updateField.
        long oldVersion = existing.getVersion() == null ? 0L : existing.getVersion();
        existing.setVersion(oldVersion + 1);
        CustomField saved = customFieldRepository.save(existing);
        changeLogService.logChange(saved, userId, deviceId, "DELETE", saved.getVersion());
    }

    public CustomField touch(CustomField field, java.util.UUID userId, java.util.UUID deviceId,
                             String operation) {
        // Bumps version and updatedAt, then logs the caller-supplied operation with the saved
        // version.
        field.setUpdatedAt(new java.util.Date());
        long oldVersion = field.getVersion() == null ? 0L : field.getVersion();
        field.setVersion(oldVersion + 1);
        CustomField saved = customFieldRepository.save(field);
        changeLogService.logChange(saved, userId, deviceId, operation, saved.getVersion());
        return saved;
    }

    public List<CustomField> findByParent(java.util.UUID projectId) {
        // Only fields attached directly to the project, plus workspace-wide all-projects fields.
        return withAllProjectsFields(projectId,
                customFieldRepository.findLiveAtLocations(List.of(projectId)));
    }

    public List<CustomField> findForProjectTasks(java.util.UUID projectId) {
        // The lookup covers the project itself and every non-deleted sprint in it, so fields
        // attached to a sprint show up for the project's tasks.
        java.util.List<java.util.UUID> locations = new java.util.ArrayList<>();
        locations.add(projectId);
        sprintRepository.findByProjectIdAndDeletedFalse(projectId)
                .forEach(sprint -> locations.add(sprint.getId()));
        return withAllProjectsFields(projectId,
                customFieldRepository.findLiveAtLocations(locations));
    }

    /**
     * Adds the live fields of the project's workspace that apply to all projects. Fields already
     * attached come first and keep their place when the same id appears again.
     */
    private java.util.List<com.eldanix.model.CustomField> withAllProjectsFields(
            java.util.UUID projectId, java.util.List<com.eldanix.model.CustomField> attached) {
        java.util.UUID workspaceId = accessManager.resolveWorkspaceId(projectId);
        // Without a resolvable workspace the attached list is returned as is, with no all-projects
        // fields added.
        if (workspaceId == null) return attached;
        java.util.Map<java.util.UUID, com.eldanix.model.CustomField> fields =
                new java.util.LinkedHashMap<>();
        // Example: attached [X, Y] and workspace fields [Y, Z] give [X, Y, Z], with the attached Y
        // kept.
        attached.forEach(field -> fields.put(field.getId(), field));
        customFieldRepository
                .findByWorkspaceIdAndAllProjectsTrueAndDeletedFalse(workspaceId)
                .forEach(field -> fields.putIfAbsent(field.getId(), field));
        return new java.util.ArrayList<>(fields.values());
    }

    public void saveOrUpdateField(com.eldanix.dto.sync.CustomFieldSyncDTO dto,
                                  java.util.UUID userId,
                                  java.util.UUID deviceId) {
        if (dto == null) {
            throw new IllegalArgumentException("CustomFieldSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("CustomFieldSyncDTO: id is required for sync-upsert");
        }
        if (dto.getParentId() == null) {
            throw new IllegalArgumentException("CustomFieldSyncDTO: parentId is required for sync-upsert");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("CustomFieldSyncDTO: version is required for sync-upsert");
        }

        CustomField existing = customFieldRepository.findById(dto.getId()).orElse(null);
        // Writes only strictly newer versions: stored 3 ignores incoming 3 and applies 4; a stored
        // row with no version accepts any incoming version.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            return;
        }

        CustomField entity = (existing != null) ? existing : new CustomField();

        entity.setId(dto.getId());
        entity.setParentType(dto.getParentType());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setFieldType(dto.getFieldType());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setDeleted(dto.isDeleted());

        java.util.Date now = new java.util.Date();
        // An existing creation time wins over the incoming one, which wins over the current time.
        java.util.Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt()
                : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        // Here the incoming updatedAt wins, then the stored one, then createdAt.
        java.util.Date updatedAt = (dto.getUpdatedAt() != null) ? dto.getUpdatedAt()
                : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        entity.setUpdatedAt(updatedAt);

        if (dto.isDeleted()) {
            // A deleted sync record without its own deletedAt uses the resolved updatedAt.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new java.util.Date(0));
        }

        entity.setVersion(dto.getVersion());
        // The workspace is filled in only when missing, so an existing row keeps its workspace
        // even if parentId changes.
        if (entity.getWorkspaceId() == null && entity.getParentId() != null) {
            entity.setWorkspaceId(accessManager.resolveWorkspaceId(entity.getParentId()));
        }

        CustomField saved = customFieldRepository.save(entity);
        locationService.materializeLegacyHome(saved);
    }
}
