/*
 * Holds the state that one wizard run builds up across its three steps. The controller keeps each
 * instance in an in-memory map keyed by sessionId and returns it whole as the response to steps
 * one and two.
 */
package com.eldanix.automation.unowizard.wizard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stores session data for multi-step wizard.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class WizardSession {

    @Schema(description = "Wizard session identifier", example = "3f5e8eec-b8a1-4b6d-9c1b-2ab8b6b2c9fa")
    @NotBlank(message = "sessionId must not be blank")
    private String sessionId;

    @Schema(description = "User-provided description", example = "Create a marketing project folder")
    private String userDescription;

    /**
     * Filled by step one from the model's reply, with one trimmed, non-empty line per entry.
     */
    @Schema(description = "AI-recommended field names", example = "[\"title\", \"deadline\", \"owner\"]")
    private List<String> recommendedFields;

    @Schema(description = "Fields confirmed by the user", example = "[\"title\", \"deadline\", \"owner\", \"budget\"]")
    private List<String> finalFields;

    @Schema(description = "Target collection name", example = "projects")
    private String collectionName;

    /**
     * Raw model reply from step two with code fences stripped. Step three parses it and requires a
     * top-level fields node.
     */
    @Schema(description = "Final schema in JSON format", example = "{\"title\":\"string\",\"deadline\":\"date\",\"owner\":\"uuid\",\"budget\":\"number\"}")
    private String finalSchemaJson;

    /**
     * Steps two and three compare this with the caller's id, and a mismatch is treated as a
     * missing session.
     */
    @Schema(description = "ID of the user who created the session", example = "9e2f6c04-7aa4-4648-9404-8f6e4d95b778")
    private UUID createdBy;
}
