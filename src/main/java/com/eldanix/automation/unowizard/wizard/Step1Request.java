package com.eldanix.automation.unowizard.wizard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Step 1 wizard payload: the user's free-form description of the collection to create.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Step1Request {

    @Schema(description = "What the collection is for", example = "Projects with deadlines and owners")
    @NotBlank(message = "description must not be blank")
    private String description;
}
