/*
 * Carries one desktop release record as plain data, with Lombok generating accessors, equality,
 * and both an empty and an all-field constructor.
 */
package com.eldanix.dto.desktopupdate;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for desktop release data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopReleaseResponse {
    /**
     * The all-field constructor takes its parameters in this declaration order, so reordering or
     * inserting fields changes its signature.
     */
    private UUID id;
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
    private boolean mandatory;
    private boolean active;
    /**
     * Timestamps are boxed Long and may be null, unlike the primitive flags above, which default
     * to false.
     */
    private Long publishedAtMs;
    private Long createdAtMs;
    private Long updatedAtMs;
}
