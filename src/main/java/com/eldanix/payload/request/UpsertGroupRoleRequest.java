package com.eldanix.payload.request;

import com.eldanix.model.RoleType;

import java.util.UUID;

import lombok.Data;

/**
 * Request payload to assign a RoleType to a Group on a specific WorkspaceItem.
 */
@Data
public class UpsertGroupRoleRequest {
    /**
     * No constraints are declared, so any of these fields may arrive null.
     */
    private UUID workspaceItemId;
    private UUID groupId;
    private RoleType roleType;
}
