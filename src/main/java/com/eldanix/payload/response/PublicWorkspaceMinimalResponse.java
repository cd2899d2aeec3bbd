/*
 * Carries only a workspace's ID, name, icon and plan, in this constructor order.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicWorkspaceMinimalResponse {
    private String workspaceId;
    private String workspaceName;
    private String workspaceIcon;
    private String plan;
}
