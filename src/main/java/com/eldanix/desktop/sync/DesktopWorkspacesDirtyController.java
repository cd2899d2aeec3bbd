package com.eldanix.desktop.sync;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop-only local API.
 * <p>
 * Exposes "attention needed" workspaces and badge counts, and allows
 * acknowledging or clearing the flags.
 * </p>
 */
@Profile("desktop")
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
@RequestMapping("/desktop/workspaces")
public class DesktopWorkspacesDirtyController {

    private final DesktopWorkspaceAwarenessService awarenessService;

    // onlyUnacked is true when the parameter is omitted; the filtering itself is done by the
    // awareness service.
    @GetMapping("/dirty")
    @Operation(summary = "List workspaces that received server push notifications")
    public ResponseEntity<List<DesktopWorkspaceDirtyDTO>> listDirty(
            @RequestParam String serverUrl,
            @RequestParam(name = "onlyUnacked", defaultValue = "true") boolean onlyUnacked
    ) {
        return ResponseEntity.ok(awarenessService.listDirty(serverUrl, onlyUnacked));
    }

    // Both /badges and /dirty/badges map to this handler and return identical results.
    @GetMapping({"/badges", "/dirty/badges"})
    @Operation(summary = "List per-workspace badge counts (unsynced push events observed)")
    public ResponseEntity<List<DesktopWorkspaceBadgeCountDTO>> listBadges(
            @RequestParam String serverUrl
    ) {
        return ResponseEntity.ok(awarenessService.listBadges(serverUrl));
    }

    // Acknowledging and clearing both answer 204 with no body; nothing about the service's outcome
    // is reported back to the caller.
    @PostMapping("/dirty/{workspaceId}/ack")
    @Operation(summary = "Mark dirty workspace as acknowledged (UI has seen it)")
    public ResponseEntity<Void> ackDirty(
            @RequestParam String serverUrl,
            @PathVariable UUID workspaceId
    ) {
        awarenessService.ackWorkspace(serverUrl, workspaceId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/dirty/clear")
    @Operation(summary = "Clear dirty-workspace flags for the given server")
    public ResponseEntity<Void> clearDirty(
            @RequestParam String serverUrl
    ) {
        awarenessService.clearDirty(serverUrl);
        return ResponseEntity.noContent().build();
    }
}
