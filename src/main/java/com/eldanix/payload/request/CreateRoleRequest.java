package com.eldanix.payload.request;

import com.eldanix.model.RoleType;

import java.util.UUID;

import lombok.Data;

/**
 * Either userId or groupId names who receives the role on workspaceItemId.
 */
@Data
public class CreateRoleRequest {
    private UUID workspaceItemId;
    private UUID userId;
    private UUID groupId;
    private RoleType roleType;
}
