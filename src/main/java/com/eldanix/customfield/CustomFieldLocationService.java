package com.eldanix.customfield;

import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.model.CustomField;
import com.eldanix.model.CustomFieldLocation;
import com.eldanix.model.ParentType;
import com.eldanix.repository.CustomFieldLocationRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Service;

/**
 * Where a custom field applies. The {@code custom_field} row carries one primary location
 * ({@code parent_type/parent_id}); every further location is one {@code custom_field_location}
 * row.
 */
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class CustomFieldLocationService {

    public static final String PARENT_PROJECT = "PROJECT";
    public static final String PARENT_WORKSPACE = "WORKSPACE";

    CustomFieldLocationRepository locationRepository;
    EntityManager entityManager;
    AccessManager accessManager;

    /** Every location of a field, legacy home first. */
    public List<Location> locationsOf(CustomField field) {
        // The single-field form goes through the batch lookup. A field with no rows and no project
        // parent gets an empty list.
        return locationsOf(List.of(field)).getOrDefault(field.getId(), List.of());
    }

    public Map<UUID, List<Location>> locationsOf(Collection<CustomField> fields) {
        Map<UUID, List<Location>> result = new HashMap<>();
        if (fields.isEmpty()) {
            return result;
        }
        List<UUID> ids = fields.stream().map(CustomField::getId).toList();
        // The repository result is copied into a new list because the sort below changes it in
        // place.
        List<CustomFieldLocation> rows = new java.util.ArrayList<>(locationRepository.findByFieldIdIn(ids));
        // Rows of all fields are sorted together. Grouping below keeps that order, so each field's
        // list follows orderIndex.
        rows.sort(java.util.Comparator.comparingInt(CustomFieldLocation::getOrderIndex));
        for (CustomFieldLocation row : rows) {
            result.computeIfAbsent(row.getFieldId(), k -> new java.util.ArrayList<>())
                  .add(new Location(row.getLocationId(), row.getLocationType()));
        }
        // Every requested field gets an entry, even an empty one, so callers can look up any
        // requested id.
        for (CustomField field : fields) {
            UUID home = legacyHome(field);
            List<Location> list = result.computeIfAbsent(field.getId(), k -> new java.util.ArrayList<>());
            // The legacy home is put first only when no row already names it, so a materialized
            // home is not listed twice. It is always typed PROJECT.
            if (home != null && list.stream().noneMatch(l -> l.id().equals(home))) {
                list.add(0, new Location(home, CustomFieldLocationType.PROJECT));
            }
        }
        return result;
    }

    /** Whether a field is attached to the given location (project, sprint or page). */
    public boolean isAttachedTo(CustomField field, UUID locationId) {
        if (locationId == null) {
            return false;
        }
        // The legacy project home counts as attached even when it has no location row.
        return Objects.equals(legacyHome(field), locationId)
            || locationRepository.existsByFieldIdAndLocationId(field.getId(), locationId);
    }

    /** Whether a field applies to a project (its parent workspace ⇒ all projects). */
    public boolean appliesToProject(CustomField field, UUID projectId) {
        if (projectId == null) {
            return false;
        }
        if (isAttachedTo(field, projectId)) {
            return true;
        }
        // A field marked for all projects applies to any project that resolves to the field's own
        // workspace. A field without a workspace never matches this way.
        return field.isAllProjects() && field.getWorkspaceId() != null
            && field.getWorkspaceId().equals(accessManager.resolveWorkspaceId(projectId));
    }

    /** Whether a field applies to a task, through its project or its sprint. */
    public boolean appliesToTask(CustomField field, UUID projectId, UUID sprintId) {
        // A null sprintId makes isAttachedTo return false, so a task without a sprint matches only
        // through its project.
        return appliesToProject(field, projectId) || isAttachedTo(field, sprintId);
    }

    /**
     * Validates a wire {@code entity_id} as a field location: it must exist and belong to the
     * field's workspace. Only projects, list-view containers and pages can host a field.
     */
    public Location resolve(UUID workspaceId, UUID locationId) {
        // A null id gives no parent type, which of() maps to empty, so it is rejected like any
        // other non-host.
        ParentType parentType = locationId == null ? null : entityManager.detectParentType(locationId);
        CustomFieldLocationType type = CustomFieldLocationType.of(parentType)
            .orElseThrow(() -> invalidLocation(locationId));
        // The location must resolve to the same workspace as the one passed in.
        if (!Objects.equals(accessManager.resolveWorkspaceId(locationId), workspaceId)) {
            throw invalidLocation(locationId);
        }
        return new Location(locationId, type);
    }

    /**
     * Replaces the whole location set of a field, keeping existing rows (and their history) for
     * locations that are kept. A field still homed in a project is moved to its workspace.
     */
    public void replace(CustomField field, List<Location> next) {
        List<CustomFieldLocation> current = locationRepository.findByFieldIdOrderByOrderIndexAsc(field.getId());
        Set<UUID> wanted = new LinkedHashSet<>();
        next.forEach(l -> wanted.add(l.id()));

        // Rows absent from the new set are deleted before the new set is saved.
        for (CustomFieldLocation row : current) {
            if (!wanted.contains(row.getLocationId())) {
                locationRepository.delete(row);
            }
        }
        // Kept rows are reused rather than rebuilt, so their createdAt survives.
        Map<UUID, CustomFieldLocation> kept = new HashMap<>();
        current.stream().filter(row -> wanted.contains(row.getLocationId()))
               .forEach(row -> kept.put(row.getLocationId(), row));

        int order = 0;
        for (Location location : next) {
            CustomFieldLocation row = kept.get(location.id());
            if (row == null) {
                row = CustomFieldLocation.builder()
                    .fieldId(field.getId())
                    .locationId(location.id())
                    .locationType(location.type())
                    .createdAt(new java.util.Date())
                    .build();
            }
            // Order is renumbered densely in the order of next. For example, three locations get
            // 0, 1 and 2, whatever their old indexes were.
            row.setOrderIndex(order++);
            locationRepository.save(row);
        }
        // This match ignores case, like legacyHome. Once the parent moves to the workspace,
        // the old project stays attached only if it is in next.
        if (PARENT_PROJECT.equalsIgnoreCase(field.getParentType()) && field.getWorkspaceId() != null) {
            field.setParentType(PARENT_WORKSPACE);
            field.setParentId(field.getWorkspaceId());
        }
    }

    /** Adds a location at the end of the field's list, unless it is already attached. */
    public void attach(CustomField field, Location location) {
        if (locationRepository.existsByFieldIdAndLocationId(field.getId(), location.id())) {
            return;
        }
        // The row count is used as the next index. This appends at the end only while indexes stay
        // dense from 0, as replace leaves them.
        int order = locationRepository.findByFieldIdOrderByOrderIndexAsc(field.getId()).size();
        locationRepository.save(CustomFieldLocation.builder()
            .fieldId(field.getId())
            .locationId(location.id())
            .locationType(location.type())
            .orderIndex(order)
            .createdAt(new java.util.Date())
            .build());
    }

    /**
     * Materializes the legacy project link as a location row. Never shifts
     * {@code parent_type/parent_id}. No-op without a project parent.
     */
    public void materializeLegacyHome(CustomField field) {
        UUID home = legacyHome(field);
        if (home == null) {
            return;
        }
        // attach does nothing when the row exists, so repeated calls create no duplicates.
        attach(field, new Location(home, CustomFieldLocationType.PROJECT));
    }

    /** The project the legacy parent link points at, when it does. */
    private static UUID legacyHome(CustomField field) {
        // String.valueOf turns a null parent type into "null", which never matches, so this never
        // throws. The comparison ignores case.
        return PARENT_PROJECT.equalsIgnoreCase(String.valueOf(field.getParentType()))
            ? field.getParentId() : null;
    }

    private static CustomFieldValidationException invalidLocation(UUID locationId) {
        return CustomFieldValidationException.badRequest("ERR_CUSTOM_FIELD_LOCATION",
            "Location must be a project, list or page of this workspace: " + locationId);
    }

    public record Location(UUID id, CustomFieldLocationType type) {}
}
