/*
 * Carries client-supplied changes to a workspace. Lombok @Data generates the accessors, and Bean
 * Validation checks the @Size limits when the object is validated.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class UpdateWorkspaceRequest {
    @Size(max = 255, message = "Workspace name cannot exceed 255 characters")
    private String workspaceName;

    @Size(max = 255, message = "Workspace icon cannot exceed 255 characters")
    private String workspaceIcon;

    @Size(max = 255, message = "Avatar URL cannot exceed 255 characters")
    private String avatarUrl;

    private Boolean isPublic;

    @Size(max = 1000, message = "Metadata must not exceed 1000 characters")
    private String metadata;

    @Size(max = 5000, message = "Customization text must not exceed 5000 characters")
    private String customizationAsString;
}
