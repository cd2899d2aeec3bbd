/*
 * Carries the fields for creating a workspace, checked by Bean Validation; Lombok @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class CreateWorkspaceRequest {
    @NotBlank(message = "Workspace name is required")
    @Size(max = 255, message = "Workspace workspaceName cannot exceed 255 characters")
    private String workspaceName;
    @Size(max = 255, message = "Workspace workspaceIcon cannot exceed 255 characters")
    private String workspaceIcon;
    @Size(max = 255, message = "Workspace avatarUrl cannot exceed 255 characters")
    private String avatarUrl;
    @Size(max = 80, message = "workspaceAlias must be <= 80 chars")
    private String workspaceAlias;
}
