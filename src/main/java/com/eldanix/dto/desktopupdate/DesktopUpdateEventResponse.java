/*
 * Returns a stored desktop update event with the user, device and session it was recorded for, and
 * its timestamps as millisecond Longs.
 */
package com.eldanix.dto.desktopupdate;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for a recorded desktop update event.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopUpdateEventResponse {
    /**
     * The all-args constructor takes the fields in this order, so reordering them silently changes
     * what positional calls set.
     */
    private UUID id;
    private UUID userId;
    private UUID supportReportId;
    private String channel;
    private String platform;
    private String arch;
    private String currentVersion;
    private String targetVersion;
    private String wrapperVersion;
    private String eventType;
    private String status;
    private String serverUrl;
    private String deviceId;
    private String sessionId;
    private String message;
    private Long createdAtMs;
    private Long updatedAtMs;
}
