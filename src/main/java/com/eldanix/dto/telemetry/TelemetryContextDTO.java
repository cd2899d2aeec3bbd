/*
 * Carries optional video context for a telemetry event; Lombok generates accessors and both
 * constructors, and Jackson leaves any null field out of the JSON.
 */
package com.eldanix.dto.telemetry;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Video context data for telemetry events.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelemetryContextDTO {

    private UUID videoId;

    private String correlationId;

    private Boolean processingAvailable;
}
