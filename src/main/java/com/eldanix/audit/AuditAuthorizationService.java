/*
 * Decides whether a user may read the audit trail of an item. If audit is off or any argument is
 * null, the answer is no. Under the WORKSPACE_VIEWER policy, VIEW permission on the item is
 * enough. Otherwise the item's workspace must resolve, and the user passes as workspace creator or
 * item creator; failing that, they need one of the configured roles in the workspace and VIEW
 * permission on the item as well.
 */
package com.eldanix.audit;

import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.Workspace;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.AccessManager;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AuditAuthorizationService {
    private final AuditConfig auditConfig;
    private final AuditWorkspaceResolver workspaceResolver;
    private final AccessManager accessManager;
    private final WorkspaceRepository workspaceRepository;

    public boolean canReadAudit(UUID userId, ParentType itemType, UUID itemId) {
        if (auditConfig.getMode() == AuditMode.NONE) return false;
        if (userId == null || itemType == null || itemId == null) return false;

        if (auditConfig.getReadPolicy() == AuditReadPolicy.WORKSPACE_VIEWER) {
            return canViewTarget(userId, itemType, itemId);
        }
        UUID workspaceId = workspaceResolver.resolveWorkspaceId(itemType, itemId);
        if (workspaceId == null) return false;

        // Creators of the workspace or of the item skip both the role check and the permission
        // check.
        if (isWorkspaceCreator(userId, workspaceId)) return true;
        if (isItemCreator(userId, itemType, itemId)) return true;

        boolean hasAdminRole = accessManager.hasAnyRole(
                userId.toString(),
                workspaceId,
                auditConfig.getAllowedRoles()
        );
        if (!hasAdminRole) return false;

        return canViewTarget(userId, itemType, itemId);
    }

    /**
     * Any exception from the permission check counts as a denial.
     */
    private boolean canViewTarget(UUID userId, ParentType itemType, UUID itemId) {
        try {
            return accessManager.hasPermissionFast(
                    userId.toString(),
                    itemId,
                    AccessRight.VIEW
            );
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * An empty creator lookup, a different creator, or a lookup error all give false.
     */
    private boolean isItemCreator(UUID userId, ParentType itemType, UUID itemId) {
        try {
            return workspaceResolver.findItemCreator(itemType, itemId)
                    .filter(userId::equals)
                    .isPresent();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * There is no try block here, so repository exceptions propagate to canReadAudit's caller.
     */
    private boolean isWorkspaceCreator(UUID userId, UUID workspaceId) {
        Optional<Workspace> ws = workspaceRepository.findById(workspaceId);
        return ws.filter(w -> w.getCreatedBy() != null && w.getCreatedBy().equals(userId)).isPresent();
    }
}
