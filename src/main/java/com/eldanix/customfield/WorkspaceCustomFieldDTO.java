package com.eldanix.customfield;

import com.eldanix.model.FieldOption;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A workspace custom field: the definition plus its sharing scope, its catalog entries
 * ({@link #options}), and the permission flags for the caller. {@code hiddenLocationCount} is how
 * many attached locations are not listed in {@code locations}.
 */
public record WorkspaceCustomFieldDTO(
        UUID id,
        UUID workspaceId,
        String name,
        String type,
        String icon,
        Map<String, Object> config,
        boolean allProjects,
        UUID createdBy,
        Date createdAt,
        Date updatedAt,
        List<FieldOption> options,
        List<LocationView> locations,
        int hiddenLocationCount,
        boolean canManage,
        boolean canChangeScope) {

    /** One attached location with its display attributes. */
    public record LocationView(
            UUID id,
            CustomFieldLocationType type,
            String name,
            String icon,
            String color) {}
}
