/*
 * Holds the fields a client sends to create or change a desktop release.
 */
package com.eldanix.dto.desktopupdate;

import lombok.Data;

/**
 * Request DTO for creating or updating a desktop release.
 */
@Data
public class DesktopReleaseUpsertRequest {
    private String channel;
    private String platform;
    private String arch;
    private String version;
    private String payloadKind;
    private String downloadUrl;
    private String sha256;
    private String md5;
    private String minSupportedVersion;
    private String minWrapperVersion;
    private String releaseNotes;
    /**
     * Boxed Boolean, unlike the response's primitive flags, so a field the request leaves out
     * stays null instead of becoming false.
     */
    private Boolean mandatory;
    private Boolean active;
    private Long publishedAtMs;
}
