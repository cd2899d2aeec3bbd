/*
 * Carries a new alias; @NotBlank rejects null, empty and whitespace-only values, and @Data
 * generates accessors.
 */
package com.eldanix.payload.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class UpdateAliasRequest {
    @Schema(description = "The new slug (alias)", example = "my-renamed-workspace")
    @NotBlank
    private String newAliasValue;
}
