package com.eldanix.payload.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * A simple data transfer object for the request body when creating a new alias.
 */
@Data
public class CreateAliasRequest {

    /**
     * The new alias (slug) string to be associated with the workspace.
     * Example: "my-cool-workspace"
     */
    @Schema(description = "The slug (alias) to be assigned", example = "my-cool-workspace")
    @NotBlank
    private String aliasValue;

}
