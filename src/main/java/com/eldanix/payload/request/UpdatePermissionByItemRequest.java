/*
 * Pairs an access right, access type and method chain with a workspace item UUID and user and
 * group IDs.
 */
package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class UpdatePermissionByItemRequest {
    private UUID workspaceItemId;
    private String accessRight;
    private String accessType;
    private List<String> methodChain;
    private String userId;
    private String groupId;
}
