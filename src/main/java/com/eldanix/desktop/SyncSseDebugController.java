/*
 * Outside the desktop profile, an authenticated GET on /v1/sync/debug/sse returns
 * SyncPokeService's debug snapshot for the calling user.
 */
package com.eldanix.desktop;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.SyncPokeService;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/sync/debug")
@RequiredArgsConstructor
@Tag(name = "Sync Debug")
@Profile("!desktop")
public class SyncSseDebugController {

    private final SyncPokeService pokeService;

    @GetMapping("/sse")
    @PreAuthorize("isAuthenticated()")
    public Map<String, Object> sseDebug(@CurrentUser UserPrincipal principal) {
        // The user id comes from the authenticated principal and no id parameter is accepted, so
        // callers can only get their own snapshot.
        UUID userId = principal.getId();

        return pokeService.debugSnapshotForUser(userId);
    }
}
