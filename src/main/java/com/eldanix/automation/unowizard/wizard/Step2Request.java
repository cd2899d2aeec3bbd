/*
 * Carries the second wizard request, which names the session to continue, the collection name and
 * the confirmed field names. The controller copies these into the stored session before asking the
 * model for a schema.
 */
package com.eldanix.automation.unowizard.wizard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Step 2 wizard payload containing confirmed field data.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Step2Request {

    /**
     * Must match a session that step one issued to the same user, or the step fails as not found.
     */
    @Schema(description = "Wizard session identifier", example = "3f5e8eec-b8a1-4b6d-9c1b-2ab8b6b2c9fa")
    @NotBlank(message = "sessionId must not be blank")
    private String sessionId;

    @Schema(description = "Target collection name", example = "projects")
    @NotBlank(message = "collectionName must not be blank")
    private String collectionName;

    /**
     * Each entry becomes one "- name" line of the schema prompt, in list order.
     */
    @Schema(description = "List of field names", example = "[\"title\", \"deadline\", \"owner\"]")
    @NotEmpty(message = "fields list must not be empty")
    private List<String> fields;
}
