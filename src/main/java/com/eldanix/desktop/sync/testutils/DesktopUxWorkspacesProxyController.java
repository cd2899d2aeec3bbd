package com.eldanix.desktop.sync.testutils;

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

@RestController
@RequiredArgsConstructor
@Profile("desktop")
@RequestMapping("/desktop/ux/test-utils")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
public class DesktopUxWorkspacesProxyController {

    private final DesktopUxWorkspacesProxyService service;

    @GetMapping("/workspaces")
    public ResponseEntity<String> listWorkspaces(@RequestParam("serverUrl") String serverUrl) {
        return service.listWorkspaces(serverUrl);
    }

    // The invitation token comes from the path and the target server from the query string.
    @PostMapping("/invitations/accept/{token}")
    public ResponseEntity<String> acceptInvitation(
            @RequestParam("serverUrl") String serverUrl,
            @PathVariable("token") String token
    ) {
        return service.acceptInvitation(serverUrl, token);
    }
}
