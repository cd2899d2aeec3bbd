/*
 * Bundles a stuck-video diagnosis: identifiers and generation time, a worker snapshot, the stall
 * analysis, the video status, task rows and telemetry events. The outer type and each nested one
 * drop null fields from JSON, so any part left null is absent from the output.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.dto.telemetry.TelemetryEventDTO;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Diagnostic report for a video that seems stuck: status, processing tasks, worker heartbeat,
 * stall analysis and recent telemetry. Times in the nested types are epoch seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoProblemReportDTO {

    private String correlationId;
    /**
     * Milliseconds, unlike the second-based times of the nested types.
     */
    private Long generatedAtMs;
    private UUID videoId;
    private UUID attachmentId;
    private WorkerInfo worker;
    private StallInfo stall;
    private VideoStatusDTO status;
    private List<TaskInfo> tasks;
    private List<TelemetryEventDTO> telemetry;

    /**
     * All fields are boxed, so a worker value left unset is null and omitted rather than sent as
     * false or 0.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class WorkerInfo {
        private String workerId;
        private Boolean online;
        private Long lastSeenAtSec;
        private Long ageSec;
        private String meta;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TaskInfo {
        private UUID id;
        private String type;
        private String status;
        private Long createdAt;
        private Long updatedAt;
        private Long ageSec;
        private String errorMessage;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StallInfo {
        private Boolean suspected;
        private List<String> stalledTaskTypes;
        private List<String> reasons;
        private Long pendingStallSec;
        private Long inProgressStallSec;
        /**
         * Boxed, so a null value is left out of the JSON instead of being sent as false.
         */
        private Boolean queuedBecauseWorkerOffline;
    }
}
