package com.eldanix.customfield;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The body for creating or editing a workspace custom field. {@code allProjects},
 * {@code options} and {@code clearValues} are nullable so an omitted value can be told apart from
 * an explicit one.
 */
public record WorkspaceCustomFieldRequest(
        String name,
        String type,
        String icon,
        Map<String, Object> config,
        List<UUID> locationIds,
        Boolean allProjects,
        List<OptionDraft> options,
        Boolean clearValues) {

    /** One catalog entry as authored: a label and a color — no id of its own. */
    public record OptionDraft(String label, String color) {}
}
