/*
 * Carries only the session identifier. The collection name and schema come from the stored
 * session.
 */
package com.eldanix.automation.unowizard.wizard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Step 3 wizard payload for creating a collection from the final schema.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Step3Request {

    /**
     * The session is removed once its schema passes the checks, so repeating the call reports not
     * found.
     */
    @Schema(description = "Wizard session identifier", example = "3f5e8eec-b8a1-4b6d-9c1b-2ab8b6b2c9fa")
    @NotBlank(message = "sessionId must not be blank")
    private String sessionId;
}
