/*
 * Carries the body of a podcast generation request. It is read from snake_case JSON, accepts
 * camelCase for aliased fields, and is checked by Bean Validation.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GenerateRequest {
    @NotNull
    @JsonAlias({"page_id", "pageId"})
    private UUID pageId;

    @NotBlank
    private String content;

    @NotBlank
    private String title;

    @Valid
    @JsonAlias({"voice_config", "voiceConfig"})
    private VoiceConfig voiceConfig;
}
