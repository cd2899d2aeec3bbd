/*
 * Answers custom-field access questions by asking AccessManager, with the user id passed as a
 * string. Holding an admin role on the workspace overrides every other check. Viewing is granted
 * by VIEW on the workspace or on any one location, while managing a non-workspace-wide field needs
 * EDIT on each location passed in.
 */
package com.eldanix.customfield;

import com.eldanix.model.AccessRight;
import com.eldanix.model.CustomField;
import com.eldanix.model.RoleType;
import com.eldanix.service.AccessManager;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Authorization for custom fields: who may view and manage them. Membership uses the VIEW grant on the workspace; management requires edit rights on every linked location (or workspace admin). */
@Component
@RequiredArgsConstructor
public class CustomFieldAccess {

    /**
     * Holding any one of these roles on the workspace counts as admin.
     */
    private static final Set<RoleType> ADMIN_ROLES = Set.of(RoleType.mO, RoleType.mSO, RoleType.mA);

    private final AccessManager accessManager;

    public boolean isWorkspaceAdmin(UUID userId, UUID workspaceId) {
        // A null workspace id gives false without asking AccessManager; userId must not be null,
        // since toString is called on it.
        return workspaceId != null && accessManager.hasAnyRole(userId.toString(), workspaceId, ADMIN_ROLES);
    }

    public boolean isWorkspaceMember(UUID userId, UUID workspaceId) {
        return workspaceId != null
                && accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW);
    }

    /**
     * The EDIT check runs against the location id itself, so a non-admin needs a grant on that
     * location specifically.
     */
    public boolean canEditLocation(UUID userId, UUID workspaceId, UUID locationId) {
        return isWorkspaceAdmin(userId, workspaceId)
                || accessManager.hasPermission(userId.toString(), locationId, AccessRight.EDIT);
    }

    public boolean canManage(UUID userId, CustomField field, Collection<CustomFieldLocationService.Location> locations) {
        if (isWorkspaceAdmin(userId, field.getWorkspaceId())) {
            return true;
        }
        if (field.isAllProjects()) {
            return false; // workspace-wide fields are admin-only
        }
        // The isEmpty guard matters because allMatch on an empty stream is true; without it a
        // non-admin could manage a field with no locations.
        return !locations.isEmpty() && locations.stream()
                .allMatch(location -> accessManager.hasPermission(
                        userId.toString(), location.id(), AccessRight.EDIT));
    }

    public boolean canView(UUID userId, CustomField field, Collection<CustomFieldLocationService.Location> locations) {
        if (isWorkspaceMember(userId, field.getWorkspaceId())) {
            return true;
        }
        // anyMatch on an empty collection is false, so with no locations only workspace members
        // can view.
        return locations.stream().anyMatch(location ->
                accessManager.hasPermission(userId.toString(), location.id(), AccessRight.VIEW));
    }
}
