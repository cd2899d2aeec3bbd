/*
 * Request body naming a workspace item and its workspace, both required non-null.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;

@Data
public class AddFavoriteRequest {
    
    @NotNull
    private UUID workspaceItemId;
    
    @NotNull
    private String workspaceId;
}
