/*
 * Local endpoints for reading, setting and removing the persisted workspace focus of one server;
 * all state handling is delegated to the focus service.
 */
package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop-only: persisted workspace-level focus, also pushed to the server.
 */
@Profile("desktop")
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
@RequestMapping("/desktop/workspaces/focus")
public class DesktopWorkspacesFocusController {

    private final DesktopWorkspaceFocusService focusService;

    // Answers 204 with no body both when no focus is stored and when serverUrl is blank, since the
    // service returns empty in either case.
    @GetMapping
    public ResponseEntity<?> get(@RequestParam("serverUrl") String serverUrl) {
        return focusService.get(serverUrl)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping
    public ResponseEntity<DesktopFocusStateDTO> update(
            @RequestParam(value = "serverUrl", required = false) String serverUrl,
            @RequestBody(required = false) DesktopFocusUpdateRequestDTO req) {
        // The body is optional. A missing body becomes an empty request, so the query parameter
        // alone sets the server and leaves workspace and item null, which clears the focus.
        if (req == null) {
            req = new DesktopFocusUpdateRequestDTO();
        }
        // A serverUrl in the body wins. The trimmed query value fills in only when the body has
        // none, and if neither is present the service throws IllegalArgumentException.
        if ((req.getServerUrl() == null || req.getServerUrl().isBlank())
                && serverUrl != null && !serverUrl.isBlank()) {
            req.setServerUrl(serverUrl.trim());
        }
        return ResponseEntity.ok(focusService.update(req));
    }

    @DeleteMapping
    public ResponseEntity<Void> clear(@RequestParam("serverUrl") String serverUrl) {
        focusService.clear(serverUrl);
        return ResponseEntity.noContent().build();
    }
}
