/*
 * Pairs a flag saying whether an update is available with a current version string and a desktop
 * release record.
 */
package com.eldanix.dto.desktopupdate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for desktop update manifest.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopUpdateManifestResponse {
    private boolean updateAvailable;
    private String currentVersion;
    private DesktopReleaseResponse release;
}
