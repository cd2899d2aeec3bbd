package com.eldanix.customfield;

import com.eldanix.model.ParentType;

import java.util.Optional;

/**
 * The location kinds a custom field can bind to: a project, a list (= sprint container) or a
 * page.
 */
public enum CustomFieldLocationType {
    PROJECT,
    SPRINT, // list = sprint container
    PAGE;

    /**
     * Maps an already-resolved parent entity kind to a location kind. Only projects, list-view
     * containers and pages can host a field; any other parent type is not a custom field
     * location and is rejected by the caller.
     */
    public static Optional<CustomFieldLocationType> of(ParentType type) {
        // A null parent type, for example from a null id, maps to no location kind.
        if (type == null) {
            return Optional.empty();
        }
        return switch (type) {
            case PROJECT -> Optional.of(PROJECT);
            case SPRINT -> Optional.of(SPRINT);
            case PAGE -> Optional.of(PAGE);
            // Every other parent kind yields empty, which resolve turns into
            // ERR_CUSTOM_FIELD_LOCATION.
            default -> Optional.empty();
        };
    }
}
