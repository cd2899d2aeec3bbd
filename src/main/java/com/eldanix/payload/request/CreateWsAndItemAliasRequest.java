/*
 * Pairs a workspace id and its alias with an item id and its alias, so both aliases are sent in
 * one request body.
 */
package com.eldanix.payload.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;

@Data
public class CreateWsAndItemAliasRequest {

    @NotNull
    @Schema(description = "UUID of the Workspace", example = "550e8400-e29b-41d4-a716-446655440000")
    private UUID workspaceId;

    @NotNull
    @Schema(description = "Alias (slug) to assign to the Workspace", example = "my-workspace-alias")
    private String workspaceAliasValue;

    @NotNull
    @Schema(description = "UUID of the item (page/folder/etc.)", example = "11111111-2222-3333-4444-555555555555")
    private UUID itemId;

    @NotNull
    @Schema(description = "Alias (slug) to assign to the item", example = "my-item-alias")
    private String itemAliasValue;
}
