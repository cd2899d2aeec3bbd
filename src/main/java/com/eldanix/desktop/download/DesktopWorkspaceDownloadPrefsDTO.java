/*
 * Carries one workspace's download preferences for a server URL out of the service, built only
 * through the builder, with both byte limits held as primitive longs.
 */
package com.eldanix.desktop.download;

import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefs;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DesktopWorkspaceDownloadPrefsDTO {
    private String serverUrl;

    private UUID workspaceId;

    private DesktopWorkspaceDownloadPrefs.Mode mode;

    private long autoDocsMaxBytes;

    private long askAboveBytes;

    private Instant updatedAt;
}
