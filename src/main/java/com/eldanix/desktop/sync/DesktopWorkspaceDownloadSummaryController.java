/*
 * Serves the desktop download preflight. A GET for one workspace on one server goes to the
 * attachment catalog service together with the configured file storage location. The size
 * breakdown that comes back is returned as JSON, or turned into a 400 when the service yields
 * nothing.
 */
package com.eldanix.desktop.sync;

import com.eldanix.config.ExternalConfig;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop preflight summary: estimate how much the user chooses to download for a workspace.
 */
@Profile("desktop")
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
@RequestMapping("/desktop/workspaces")
public class DesktopWorkspaceDownloadSummaryController {

    private final DesktopAttachmentCatalogService catalogService;
    private final ExternalConfig externalConfig;

    @GetMapping("/{workspaceId}/download-summary")
    public ResponseEntity<DesktopWorkspaceDownloadSummaryDTO> summary(
            @RequestParam String serverUrl,
            @PathVariable UUID workspaceId
    ) {
        // serverUrl is passed through exactly as received, untrimmed.
        DesktopWorkspaceDownloadSummaryDTO dto = catalogService.summarizeWorkspace(
                serverUrl,
                workspaceId,
                externalConfig.getFileStorageLocation()
        );
        // A null summary is the only failure signal here; it becomes an empty-bodied 400 rather
        // than a 404 or 500.
        return dto == null ? ResponseEntity.badRequest().build() : ResponseEntity.ok(dto);
    }
}
