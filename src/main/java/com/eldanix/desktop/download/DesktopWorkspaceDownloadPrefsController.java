package com.eldanix.desktop.download;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop local API for workspace download preferences, per serverUrl.
 */
@Profile("desktop")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RestController
@RequiredArgsConstructor
@RequestMapping("/desktop/workspaces")
public class DesktopWorkspaceDownloadPrefsController {

    private final DesktopWorkspaceDownloadPrefsService prefsService;

    @GetMapping("/download-prefs")
    @Operation(summary = "List workspace download prefs for serverUrl")
    public ResponseEntity<List<DesktopWorkspaceDownloadPrefsDTO>> list(@RequestParam String serverUrl) {
        return ResponseEntity.ok(prefsService.list(serverUrl));
    }

    // Returns the same effective prefs the download policy plans with, but passes the raw query
    // serverUrl, while the policy normalizes it first.
    @GetMapping("/download-prefs/{workspaceId}")
    @Operation(summary = "Get effective workspace download prefs (stored or default)")
    public ResponseEntity<DesktopWorkspaceDownloadPrefsDTO> get(
            @RequestParam String serverUrl,
            @PathVariable UUID workspaceId
    ) {
        return ResponseEntity.ok(prefsService.getEffective(serverUrl, workspaceId));
    }

    // Reads everything from the JSON body; no query or path values are used, unlike the other
    // three endpoints.
    @PostMapping("/download-prefs")
    @Operation(summary = "Upsert workspace download prefs")
    public ResponseEntity<DesktopWorkspaceDownloadPrefsDTO> upsert(
            @RequestBody DesktopWorkspaceDownloadPrefsUpdateRequestDTO req
    ) {
        return ResponseEntity.ok(prefsService.upsert(req));
    }

    // Answers 204 whenever the service call does not throw, whether or not stored prefs existed
    // for that workspace.
    @DeleteMapping("/download-prefs/{workspaceId}")
    @Operation(summary = "Reset prefs to defaults for workspace")
    public ResponseEntity<Void> reset(@RequestParam String serverUrl, @PathVariable UUID workspaceId) {
        prefsService.reset(serverUrl, workspaceId);
        return ResponseEntity.noContent().build();
    }
}
