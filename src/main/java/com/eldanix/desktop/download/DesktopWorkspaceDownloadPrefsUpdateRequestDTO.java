/*
 * Partial update input for upsert; a null mode or Long limit leaves the stored value unchanged.
 */
package com.eldanix.desktop.download;

import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefs;

import java.util.UUID;

import lombok.Data;

@Data
public class DesktopWorkspaceDownloadPrefsUpdateRequestDTO {
    private String serverUrl;

    private UUID workspaceId;

    private DesktopWorkspaceDownloadPrefs.Mode mode;

    private Long autoDocsMaxBytes;

    private Long askAboveBytes;
}
