/*
 * Lists, creates, updates, deletes, duplicates and re-places the custom fields of a workspace,
 * checking workspace membership, admin status and per-location permissions before anything is
 * written. Mutations first load and authorize the field through requireInWorkspace and
 * requireManageable (create uses requireMember instead), then write through the field repository
 * or CustomFieldService. They then rebuild the response with single, which reloads the field's
 * current locations. Listing and single responses share toDto, which splits locations into visible
 * views and a hidden count, using names batch-loaded by describe and a per-call visibility cache.
 * Changing the allProjects scope needs workspace admin status, and adding or removing a location
 * needs EDIT on that location.
 */
package com.eldanix.customfield;

import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.model.RoleType;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.CustomFieldService;
import com.eldanix.service.FieldOptionService;
import com.eldanix.service.TaskAttributeValueService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workspace-scoped management of custom fields.
 *
 * <p>A custom field belongs to a workspace and is <em>placed</em> in any number of
 * locations, each of which the user must hold EDIT on when adding one. {@code allProjects}
 * is the "everywhere" shorthand, restricted to workspace admins.
 *
 * <p>A location the caller cannot see is omitted from the per-field summary
 * (counted via {@code hiddenLocationCount}).
 */
@Service
@RequiredArgsConstructor
public class WorkspaceCustomFieldService {

    private final CustomFieldRepository fieldRepository;
    private final CustomFieldService customFieldService;
    private final CustomFieldLocationService locationService;
    /**
     * Makes the membership, admin, view, manage and location-edit decisions, while accessManager
     * below is used for direct VIEW checks on single location ids and for granting access on new
     * fields.
     */
    private final CustomFieldAccess access;
    private final FieldOptionService optionService;
    private final TaskAttributeValueService valueService;
    private final AccessManager accessManager;
    private final ProjectRepository projectRepository;
    private final SprintRepository sprintRepository;
    private final PageRepository pageRepository;

    // ---- Listing ---------------------------------------------------------------------

    /** Workspace fields, newest first. */
    public List<WorkspaceCustomFieldDTO> list(UUID workspaceId, UUID userId) {
        // Non-members are rejected before anything is read.
        requireMember(userId, workspaceId);
        // The list is sorted in place, so the repository result is copied into a mutable list
        // first.
        List<CustomField> fields = new ArrayList<>(fieldRepository.findByWorkspaceIdAndDeletedFalse(workspaceId));
        // reversed() flips the whole comparator, including nullsLast, so fields with no createdAt
        // come first, ahead of the newest dated field.
        fields.sort(Comparator.comparing(CustomField::getCreatedAt,
                Comparator.nullsLast(Comparator.<Date>naturalOrder())).reversed());

        // One call fetches locations for every listed field, keyed by field id; a field with no
        // entry gets an empty list below.
        Map<UUID, List<CustomFieldLocationService.Location>> byField = locationService.locationsOf(fields);
        // Location names are looked up once, then visibility is decided per location id.
        Map<UUID, LocationMeta> meta = describe(byField.values().stream().flatMap(List::stream).toList());
        // Shared across all fields in this call, so a location used by several fields costs one
        // VIEW check for this user.
        Map<UUID, Boolean> visibleCache = new HashMap<>();

        List<WorkspaceCustomFieldDTO> result = new ArrayList<>();
        for (CustomField field : fields) {
            result.add(toDto(field, byField.getOrDefault(field.getId(), List.of()),
                    meta, visibleCache, userId));
        }
        return result;
    }

    // ---- Mutations -------------------------------------------------------------------

    @Transactional
    public WorkspaceCustomFieldDTO create(UUID workspaceId, UUID userId, UUID deviceId,
                                          WorkspaceCustomFieldRequest request) {
        requireMember(userId, workspaceId);
        // Name and type are validated before any location is resolved, so bad input fails without
        // further lookups.
        String name = CustomFieldValueValidator.requireName(request.name());
        CustomFieldType type = CustomFieldValueValidator.requireType(request.type());

        List<CustomFieldLocationService.Location> locations = resolveAll(workspaceId, request.locationIds());
        boolean admin = access.isWorkspaceAdmin(userId, workspaceId);
        // An explicit request for all projects by a non-admin is rejected outright rather than
        // silently downgraded.
        if (Boolean.TRUE.equals(request.allProjects()) && !admin) {
            throw CustomFieldValidationException.forbidden(
                    "Only workspace admins can create a field for all projects");
        }
        // A field needs somewhere to live: either explicit locations or the everywhere shorthand.
        // A plain member must name a place they can edit; admins also get the implicit escape hatch.
        boolean allProjects = admin && (Boolean.TRUE.equals(request.allProjects())
                || (request.allProjects() == null && locations.isEmpty()));
        // Worked cases: an admin sending null with no locations gets allProjects=true; an admin
        // sending false with no locations gets a field with neither locations nor allProjects; a
        // member with no locations is stopped here.
        if (!allProjects && locations.isEmpty() && !admin) {
            throw CustomFieldValidationException.forbidden(
                    "Only workspace admins can create a field without a location");
        }
        // Every requested location needs EDIT, admins included, and all checks run before the
        // first save, so one failure leaves nothing written.
        for (CustomFieldLocationService.Location location : locations) {
            requireEditableLocation(userId, workspaceId, location.id());
        }

        String config = CustomFieldConfigs.normalize(type, request.config());
        CustomField field = newField(workspaceId, userId, name, type, request.icon(), config);
        field.setAllProjects(allProjects);
        // The field must be saved first because the default role and permission are attached to
        // its id.
        CustomField saved = fieldRepository.save(field);
        assignDefaultAccess(saved.getId(), userId, deviceId);

        // Placement is attached after the save; with no requested locations this passes an empty
        // list.
        locationService.replace(saved, locations);

        // Options are only created for types that support them; for other types any drafts in the
        // request are ignored.
        if (type.hasOptions() && request.options() != null) {
            int order = 0;
            for (WorkspaceCustomFieldRequest.OptionDraft draft : request.options()) {
                // Options get order 0, 1, 2 and so on, in the order the request lists them.
                optionService.createOption(saved.getId(), null, draft.color(), order++,
                        draft.label(), userId, deviceId);
            }
        }
        return single(saved, userId);
    }

    @Transactional
    public WorkspaceCustomFieldDTO update(UUID workspaceId, UUID fieldId, UUID userId, UUID deviceId,
                                          WorkspaceCustomFieldRequest request) {
        // Manage rights are required; a caller who cannot even view the field gets not-found
        // instead of forbidden.
        CustomField field = requireManageable(workspaceId, fieldId, userId);

        // Null request members are left unchanged, so the request works as a partial update.
        if (request.name() != null) {
            field.setName(CustomFieldValueValidator.requireName(request.name(), field.getName()));
        }
        if (request.icon() != null) {
            // A blank icon clears the stored icon, while a null icon leaves it as is.
            field.setIcon(request.icon().isBlank() ? null : request.icon());
        }
        if (request.type() != null) {
            CustomFieldType target = CustomFieldValueValidator.requireType(request.type());
            // clearValues only takes effect on a real type change, and the stored code comes from
            // resolveUpdatedType rather than straight from the request.
            if (!target.code().equals(field.getFieldType())) {
                if (Boolean.TRUE.equals(request.clearValues())) {
                    valueService.clearFieldValues(field.getId(), userId, deviceId);
                }
                field.setFieldType(customFieldService.resolveUpdatedType(field, target.code()));
            } else {
                field.setFieldType(target.code());
            }
        }

        // Config is re-normalized against the effective type — explicitly passed, or the
        // stored settings reinterpreted under that type otherwise.
        CustomFieldType effective = CustomFieldType.fromCode(field.getFieldType()).orElse(null);
        // If the stored type code is not recognized by fromCode, the config is left exactly as
        // stored.
        if (effective != null) {
            Map<String, Object> config = request.config() != null
                    ? request.config() : CustomFieldConfigs.read(field.getConfig());
            field.setConfig(CustomFieldConfigs.normalize(effective, config));
        }

        // The field is persisted through touch with the UPDATE action rather than through the
        // repository directly.
        CustomField saved = customFieldService.touch(field, userId, deviceId, "UPDATE");
        return single(saved, userId);
    }

    @Transactional
    public void delete(UUID workspaceId, UUID fieldId, UUID userId, UUID deviceId) {
        CustomField field = requireManageable(workspaceId, fieldId, userId);
        // Deletion is soft and only reached after the same manage check that update uses.
        customFieldService.softDelete(field, userId, deviceId);
    }

    @Transactional
    public WorkspaceCustomFieldDTO duplicate(UUID workspaceId, UUID fieldId, UUID userId, UUID deviceId) {
        // Duplicating needs manage rights on the source, not only view rights.
        CustomField source = requireManageable(workspaceId, fieldId, userId);
        // The stored type is run through requireType again, so a source with an unrecognized type
        // code fails here before a copy is saved.
        CustomFieldType type = CustomFieldValueValidator.requireType(source.getFieldType());
        CustomField copy = fieldRepository.save(
                newField(workspaceId, userId, source.getName(), type, source.getIcon(), source.getConfig()));
        copy.setAllProjects(source.isAllProjects());
        assignDefaultAccess(copy.getId(), userId, deviceId);
        // The copy is placed in the same locations as the source, including ones the caller cannot
        // see.
        locationService.replace(copy, locationService.locationsOf(source));
        if (type.hasOptions()) {
            // Options are copied one by one onto the new field id.
            for (FieldOption option : optionService.findByCustomFieldId(source.getId())) {
                optionService.copyOption(copy.getId(), option, userId, deviceId);
            }
        }
        return single(copy, userId);
    }

    /**
     * Replaces the field's placement. Locations the caller cannot see are kept untouched,
     * so the edit only ever changes what the caller can see. Adding or removing a location
     * requires EDIT on that location.
     */
    @Transactional
    public WorkspaceCustomFieldDTO replaceLocations(UUID workspaceId, UUID fieldId, UUID userId, UUID deviceId,
                                                    List<UUID> locationIds, Boolean allProjects) {
        // Only view rights on the field are needed here; the finer checks are per changed location
        // below.
        CustomField field = requireInWorkspace(workspaceId, fieldId);
        List<CustomFieldLocationService.Location> current = locationService.locationsOf(field);
        if (!access.canView(userId, field, current)) {
            throw notFound(fieldId);
        }

        // A null allProjects leaves the scope alone, and the admin check runs only when the value
        // actually changes.
        if (allProjects != null && allProjects != field.isAllProjects()) {
            if (!canChangeScope(userId, field)) {
                throw CustomFieldValidationException.forbidden(
                        "Only workspace admins can change whether a field applies to all projects");
            }
            field.setAllProjects(allProjects);
        }

        // Requested ids are deduplicated by resolveAll, keeping first-occurrence order.
        List<CustomFieldLocationService.Location> next = new ArrayList<>(resolveAll(workspaceId, locationIds));
        Set<UUID> requestedIds = ids(next);
        // Example: current {A visible, B hidden}, request [C] gives next [C, B]. B is kept, A is
        // removed and C is added. If the caller lists B itself, it is not added twice.
        for (CustomFieldLocationService.Location location : current) {
            boolean hiddenFromCaller = !accessManager.hasPermission(userId.toString(), location.id(), AccessRight.VIEW);
            if (hiddenFromCaller && !requestedIds.contains(location.id())) {
                next.add(location); // not the caller's to remove
            }
        }

        Set<UUID> before = ids(current);
        Set<UUID> after = ids(next);
        // Each id added or removed needs EDIT; in the example above that means A and C, while the
        // untouched B is not checked.
        for (UUID changed : symmetricDifference(before, after)) {
            requireEditableLocation(userId, workspaceId, changed);
        }

        // The placement is only written once every changed location has passed its EDIT check.
        locationService.replace(field, next);
        CustomField saved = customFieldService.touch(field, userId, deviceId, "UPDATE");
        return single(saved, userId);
    }

    // ---- Assembly --------------------------------------------------------------------

    private CustomField newField(UUID workspaceId, UUID userId, String name, CustomFieldType type,
                                 String icon, String config) {
        // createdAt and updatedAt share one instant; deletedAt holds the epoch rather than null
        // for a live field, and the version starts at 0.
        Date now = new Date();
        CustomField field = new CustomField();
        field.setId(UUID.randomUUID());
        // Workspace fields are their own parent: parent type WORKSPACE with the workspace id as
        // parent id.
        field.setParentType("WORKSPACE");
        field.setParentId(workspaceId);
        field.setWorkspaceId(workspaceId);
        field.setCreatedBy(userId);
        field.setName(name);
        field.setFieldType(type.code());
        field.setIcon(icon == null || icon.isBlank() ? null : icon);
        field.setConfig(config);
        field.setDeleted(false);
        field.setCreatedAt(now);
        field.setUpdatedAt(now);
        field.setDeletedAt(new Date(0));
        field.setVersion(0L);
        return field;
    }

    /**
     * Builds one DTO with a fresh visibility cache and names looked up only for this field's
     * locations.
     */
    private WorkspaceCustomFieldDTO single(CustomField field, UUID userId) {
        List<CustomFieldLocationService.Location> locations = locationService.locationsOf(field);
        return toDto(field, locations, describe(locations), new HashMap<>(), userId);
    }

    private WorkspaceCustomFieldDTO toDto(CustomField field,
                                          List<CustomFieldLocationService.Location> locations,
                                          Map<UUID, LocationMeta> meta,
                                          Map<UUID, Boolean> visibleCache,
                                          UUID userId) {
        List<WorkspaceCustomFieldDTO.LocationView> visible = new ArrayList<>();
        // Counts locations that still resolve but that the caller cannot view.
        int hidden = 0;
        for (CustomFieldLocationService.Location location : locations) {
            LocationMeta m = meta.get(location.id());
            // A location that no longer resolves (deleted) is neither shown nor counted.
            boolean canSee = m != null && visibleCache.computeIfAbsent(location.id(),
                    id -> accessManager.hasPermission(userId.toString(), id, AccessRight.VIEW));
            if (canSee) {
                visible.add(new WorkspaceCustomFieldDTO.LocationView(
                        location.id(), location.type(), m.name(), m.icon(), m.color()));
            } else if (m != null) {
                hidden++;
            }
        }
        return new WorkspaceCustomFieldDTO(
                field.getId(), field.getWorkspaceId(), field.getName(), field.getFieldType(),
                field.getIcon(), CustomFieldConfigs.read(field.getConfig()), field.isAllProjects(),
                field.getCreatedBy(), field.getCreatedAt(), field.getUpdatedAt(),
                optionService.findByCustomFieldId(field.getId()),
                visible,
                hidden,
                access.canManage(userId, field, locations),
                canChangeScope(userId, field));
    }

    /** Only workspace admins may change the scope. */
    private boolean canChangeScope(UUID userId, CustomField field) {
        return access.isWorkspaceAdmin(userId, field.getWorkspaceId());
    }

    /**
     * Ids are grouped by location type into ordered sets so each type is fetched in one batch with
     * duplicates removed.
     */
    private Map<UUID, LocationMeta> describe(List<CustomFieldLocationService.Location> locations) {
        Map<CustomFieldLocationType, Set<UUID>> byType = new HashMap<>();
        for (CustomFieldLocationService.Location l : locations) {
            byType.computeIfAbsent(l.type(), k -> new LinkedHashSet<>()).add(l.id());
        }
        Map<UUID, LocationMeta> meta = new HashMap<>();
        // Deleted projects, sprints and pages are filtered out, so they have no meta entry and
        // toDto treats them as gone.
        projectRepository.findAllById(byType.getOrDefault(CustomFieldLocationType.PROJECT, Set.of()))
                .stream().filter(p -> !p.isDeleted())
                .forEach(p -> meta.put(p.getId(), new LocationMeta(p.getName(), p.getIcon(), p.getColor())));
        sprintRepository.findAllById(byType.getOrDefault(CustomFieldLocationType.SPRINT, Set.of()))
                .stream().filter(s -> !s.isDeleted())
                .forEach(s -> meta.put(s.getId(), new LocationMeta(s.getName(), s.getIcon(), s.getColor())));
        pageRepository.findAllById(byType.getOrDefault(CustomFieldLocationType.PAGE, Set.of()))
                .stream().filter(p -> !p.isDeleted())
                .forEach(p -> meta.put(p.getId(), new LocationMeta(p.getTitle(), p.getIcon(), null)));
        return meta;
    }

    private List<CustomFieldLocationService.Location> resolveAll(UUID workspaceId, List<UUID> ids) {
        if (ids == null) {
            return List.of();
        }
        List<CustomFieldLocationService.Location> resolved = new ArrayList<>();
        // The LinkedHashSet drops repeated ids while keeping the order of their first appearance.
        for (UUID id : new LinkedHashSet<>(ids)) {
            resolved.add(locationService.resolve(workspaceId, id));
        }
        return resolved;
    }

    private CustomField requireInWorkspace(UUID workspaceId, UUID fieldId) {
        CustomField field = customFieldService.requireField(fieldId);
        // A field with no stored workspace id has it derived from its parent; the value is set on
        // the loaded entity.
        if (field.getWorkspaceId() == null && field.getParentId() != null) {
            field.setWorkspaceId(accessManager.resolveWorkspaceId(field.getParentId()));
        }
        // A field from another workspace, or one whose workspace is still unknown, is reported as
        // not found rather than forbidden.
        if (!Objects.equals(field.getWorkspaceId(), workspaceId)) {
            throw notFound(fieldId);
        }
        return field;
    }

    private CustomField requireManageable(UUID workspaceId, UUID fieldId, UUID userId) {
        CustomField field = requireInWorkspace(workspaceId, fieldId);
        List<CustomFieldLocationService.Location> locations = locationService.locationsOf(field);
        // The view check is only evaluated after the manage check fails.
        if (!access.canManage(userId, field, locations)) {
            // A field you cannot see does not exist for you — never a 403 that confirms it.
            if (!access.canView(userId, field, locations)) {
                throw notFound(fieldId);
            }
            throw CustomFieldValidationException.forbidden(
                    "Field is shared with locations you cannot edit");
        }
        return field;
    }

    private void requireMember(UUID userId, UUID workspaceId) {
        if (!access.isWorkspaceMember(userId, workspaceId)) {
            throw CustomFieldValidationException.forbidden("Not a member of this workspace");
        }
    }

    private void requireEditableLocation(UUID userId, UUID workspaceId, UUID locationId) {
        // The rejected location id is included in the message.
        if (!access.canEditLocation(userId, workspaceId, locationId)) {
            throw CustomFieldValidationException.forbidden(
                    "No EDIT permission on location " + locationId);
        }
    }

    private void assignDefaultAccess(UUID fieldId, UUID userId, UUID deviceId) {
        // The creator gets the OWNER role and a private EDIT permission on the new field; create
        // and duplicate both call this right after the first save.
        accessManager.createRole(fieldId, userId, null, RoleType.OWNER, deviceId);
        accessManager.createPermission(fieldId, userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);
    }

    private static Set<UUID> ids(List<CustomFieldLocationService.Location> locations) {
        // Insertion order is preserved so later iteration follows the order of the locations.
        Set<UUID> ids = new LinkedHashSet<>();
        locations.forEach(l -> ids.add(l.id()));
        return ids;
    }

    private static Set<UUID> symmetricDifference(Set<UUID> a, Set<UUID> b) {
        // Example: a={A,B}, b={B,C} gives union {A,B,C}, intersection {B}, result {A,C}, with a's
        // members listed before b's.
        Set<UUID> diff = new LinkedHashSet<>(a);
        diff.addAll(b);
        Set<UUID> both = new LinkedHashSet<>(a);
        both.retainAll(b);
        diff.removeAll(both);
        return diff;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw notFound(id).
     */
    private static CustomFieldValidationException notFound(UUID fieldId) {
        return CustomFieldValidationException.notFound("ERR_CUSTOM_FIELD_NOT_FOUND",
                "CustomField not found: " + fieldId);
    }

    /**
     * Display data for one location id; color is null for pages.
     */
    private record LocationMeta(String name, String icon, String color) {}
}
