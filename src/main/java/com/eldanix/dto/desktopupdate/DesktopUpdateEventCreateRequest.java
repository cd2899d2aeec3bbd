package com.eldanix.dto.desktopupdate;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update lifecycle event reported by a desktop client. Device and session come from the request
 * headers, not from this body.
 */
@Data
@NoArgsConstructor
public class DesktopUpdateEventCreateRequest {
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
    private String message;
    private Map<String, Object> details;
}
