/*
 * Mutable Lombok data holder for a desktop update check: client target and versions, whether an
 * update is available with its release details, check and notify times, last error and in-flight
 * flag.
 */
package com.eldanix.desktop.update;

import com.eldanix.dto.desktopupdate.DesktopReleaseResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopUpdateStatusDTO {
    private String serverUrl;
    private String channel;
    private String platform;
    private String arch;
    private String currentVersion;
    private String wrapperVersion;
    private boolean updateAvailable;
    private DesktopReleaseResponse release;
    /**
     * Boxed Long, unlike the primitive fields, so it can be null; the name marks it as epoch
     * milliseconds.
     */
    private Long lastCheckedAtMs;
    private Long lastNotifiedAtMs;
    private String lastError;
    private boolean checkInFlight;
    private String statusSource;
}
