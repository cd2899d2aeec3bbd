package com.eldanix.ai.assistant;

import com.eldanix.model.AccessRight;
import com.eldanix.model.RoleType;
import com.eldanix.service.AccessManager;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Checks that a user may use the assistant in a workspace: the user must be
 * a member and must not be a guest.
 */
@Component
public class AssistantWorkspaceGuard {

    /** Reason sent with the 403 raised for guests. */
    public static final String GUEST_FORBIDDEN_CODE = "ASSISTANT_GUEST_FORBIDDEN";

    private final AccessManager accessManager;

    public AssistantWorkspaceGuard(AccessManager accessManager) {
        this.accessManager = accessManager;
    }

    /**
     * 404 for non-members, so a workspace is never confirmed by status code.
     * Guests are then rejected with a 403.
     */
    public void requireMember(UUID userId, UUID workspaceId) {
        // A missing workspace is a 400, checked before any permission lookup.
        if (workspaceId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required");
        }
        // Membership means VIEW permission. userId must be non-null here.
        if (!accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Workspace not found");
        }
        requireNotGuest(userId, workspaceId);
    }

    public void requireNotGuest(UUID userId, UUID workspaceId) {
        if (isGuest(userId, workspaceId)) {
            throw guestForbidden();
        }
    }

    public boolean isGuest(UUID userId, UUID workspaceId) {
        // A null workspace is never a guest, so requireNotGuest passes without any lookup.
        return workspaceId != null
                && accessManager.getEffectiveRoleType(userId, workspaceId) == RoleType.mG;
    }

    /**
     * This returns the exception instead of throwing it, so callers can throw it themselves. The
     * reason text is the code constant.
     */
    public static ResponseStatusException guestForbidden() {
        return new ResponseStatusException(HttpStatus.FORBIDDEN, GUEST_FORBIDDEN_CODE);
    }
}
