package com.eldanix.dto.telemetry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One telemetry event, as the clients send it and as server-side code records it.
 * {@code server} is true for events raised by the backend itself.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelemetryEventDTO {

    private String type;

    /** Client time of the event, epoch milliseconds. */
    private Long tsMs;

    /** Server receipt time, epoch milliseconds. */
    private Long receivedAtMs;

    private Boolean server;

    private String sessionId;

    private String correlationId;

    private UUID videoId;

    private UUID attachmentId;

    private String state;

    private String stage;

    private Map<String, Object> data;
}
