/*
 * Asks for milestone statistics of one required project; the timezone offset may be null.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;

@Data
public class MilestoneStatisticsRequest {

    @NotNull(message = "projectId is required")
    private UUID projectId;

    /** Смещение таймзоны клиента в минутах. */
    private Integer tzOffsetMinutes;
}
