/*
 * Decides whether an AI feature is on for the node or for a workspace, and records changes as
 * toggle rows. Each read is one repository lookup per feature and scope. A missing node row falls
 * back to on, except for FLOW and WIZARD; a missing workspace row falls back to the node decision.
 * The workspace answer checks the node answer first, so a feature switched off on the node is off
 * in every workspace. A write updates the row for that feature and scope, or inserts one if none
 * exists.
 */
package com.eldanix.ai.registry;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Переключатели возможностей ИИ: чтение решения для узла и пространства и его запись.
 */
@Service
public class AiFeatureToggles {

    /** Возможности, выключенные на узле, пока для них нет строки переключателя. */
    private static final java.util.Set<AiFeature> OFF_BY_DEFAULT = java.util.EnumSet.of(
            AiFeature.FLOW, AiFeature.WIZARD);

    private final AiFeatureToggleRepository toggles;

    public AiFeatureToggles(AiFeatureToggleRepository toggles) {
        this.toggles = toggles;
    }

    /**
     * A stored row's flag always wins. Without a row, FLOW gives false and a feature outside
     * OFF_BY_DEFAULT gives true.
     */
    public boolean nodeEnabled(AiFeature feature) {
        // Нет строки — решение по умолчанию.
        return toggles.findByFeatureAndScopeAndWorkspaceId(feature.name(), AiFeatureToggle.SCOPE_NODE, null)
                .map(AiFeatureToggle::isEnabled)
                .orElse(!OFF_BY_DEFAULT.contains(feature));
    }

    /** Возможность в пространстве. Выключенная на узле выключена везде. */
    public boolean workspaceEnabled(UUID workspaceId, AiFeature feature) {
        // This runs before the workspace lookup, so a workspace row set to true cannot override a
        // node-level off.
        if (!nodeEnabled(feature)) {
            return false;
        }
        // Без строки пространства действует решение узла.
        return workspaceId == null
                || toggles.findByFeatureAndScopeAndWorkspaceId(
                                feature.name(), AiFeatureToggle.SCOPE_WORKSPACE, workspaceId)
                        .map(AiFeatureToggle::isEnabled)
                        .orElse(true);
    }

    /**
     * No actor is recorded for node changes.
     */
    public void setNode(AiFeature feature, boolean enabled) {
        write(feature, AiFeatureToggle.SCOPE_NODE, null, enabled, null);
    }

    /**
     * A null id would create or match a WORKSPACE row with no workspace, and workspaceEnabled
     * never queries for such a row because it returns early on null.
     */
    public void setWorkspace(UUID workspaceId, AiFeature feature, boolean enabled, UUID actor) {
        if (workspaceId == null) {
            throw new IllegalArgumentException("Выключатель пространства без пространства");
        }
        write(feature, AiFeatureToggle.SCOPE_WORKSPACE, workspaceId, enabled, actor);
    }

    /** Решения узла по всем возможностям. */
    public Map<AiFeature, Boolean> nodeMap() {
        // EnumMap iterates in enum declaration order, and the loop gives every feature a key.
        Map<AiFeature, Boolean> map = new EnumMap<>(AiFeature.class);
        for (AiFeature feature : AiFeature.values()) {
            // One query per feature.
            map.put(feature, nodeEnabled(feature));
        }
        return map;
    }

    /** Решения пространства по всем возможностям. */
    public Map<AiFeature, Boolean> workspaceMap(UUID workspaceId) {
        Map<AiFeature, Boolean> map = new EnumMap<>(AiFeature.class);
        for (AiFeature feature : AiFeature.values()) {
            // Each feature costs the node query plus, when the node allows it and workspaceId is
            // non-null, a workspace query.
            map.put(feature, workspaceEnabled(workspaceId, feature));
        }
        return map;
    }

    private void write(
            AiFeature feature, String scope, UUID workspaceId, boolean enabled, UUID actor) {
        Optional<AiFeatureToggle> existing =
                toggles.findByFeatureAndScopeAndWorkspaceId(feature.name(), scope, workspaceId);
        // On a new row the identity fields are set once. On an existing row the id, feature, scope
        // and workspace stay as stored, and only the flag, actor and time change.
        AiFeatureToggle row = existing.orElseGet(AiFeatureToggle::new);
        if (existing.isEmpty()) {
            row.setId(UUID.randomUUID());
            row.setFeature(feature.name());
            row.setScope(scope);
            row.setWorkspaceId(workspaceId);
        }
        row.setEnabled(enabled);
        row.setUpdatedBy(actor);
        row.setUpdatedAt(new Date());
        toggles.save(row);
    }
}
