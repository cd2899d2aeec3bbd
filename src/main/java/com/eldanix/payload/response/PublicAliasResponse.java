/*
 * Describes a stored public alias (slug) record, linked to a workspace or an item through its ID
 * fields, with logical deletion and timestamps.
 */
package com.eldanix.payload.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The generated constructor takes arguments in field declaration order, so reordering fields
 * changes its signature.
 */
@Data
@AllArgsConstructor
public class PublicAliasResponse {
    @Schema(description = "PublicAlias record ID (UUID)")
    private String id;

    @Schema(description = "The slug alias")
    private String aliasValue;

    /**
     * Held as a String, not a number.
     */
    @Schema(description = "Numeric parentTypeValue (1=Workspace, 2=Page, etc.)")
    private String parentTypeValue;

    @Schema(description = "If this is a workspace alias, the workspace UUID")
    private String workspaceId;

    @Schema(description = "If this is an item alias, the item UUID")
    private String itemId;

    @Schema(description = "Logical deletion flag")
    private boolean deleted;

    @Schema(description = "Creation timestamp")
    private Date createdAt;

    @Schema(description = "Last update timestamp")
    private Date updatedAt;
}
