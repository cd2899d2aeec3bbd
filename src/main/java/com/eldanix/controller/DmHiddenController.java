package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.DmHiddenService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The caller's per-user set of closed (hidden) direct-message rooms.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code GET /v1/dm/hidden} — the caller's closed DM room ids that are still accessible.</li>
 *   <li>{@code POST /v1/dm/hidden/{roomId}} — close a DM for the caller (403 when refused).</li>
 *   <li>{@code DELETE /v1/dm/hidden/{roomId}} — reopen for the caller (no-op when not hidden).</li>
 * </ul>
 *
 * <p>The same endpoints are also mapped under {@code /v1/livekit/hidden}.
 */
@RestController
@RequestMapping({"/v1/dm/hidden", "/v1/livekit/hidden"})
@Tag(name = "DM Hidden", description = "Per-user closed direct messages")
@Profile("!desktop")
public class DmHiddenController {

    // When the desktop profile is active this controller is not registered, so both path prefixes
    // are absent.
    private final DmHiddenService hiddenService;

    public DmHiddenController(DmHiddenService hiddenService) {
        this.hiddenService = hiddenService;
    }

    /** Lists the caller's closed DM room ids that are still accessible. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the caller's closed DM room ids")
    public ResponseEntity<Object> list(@CurrentUser UserPrincipal currentUser) {
        // Filtering to rooms that are still accessible is done by the service. The ids are
        // returned as strings, and the result is an empty array when nothing is hidden.
        List<UUID> ids = hiddenService.getAccessibleHidden(currentUser.getId());
        return ResponseEntity.ok(ids.stream().map(UUID::toString).toList());
    }

    /** Closes a DM for the caller. 403 when the service rejects the request. */
    @PostMapping("/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Close a DM for the caller")
    public ResponseEntity<Object> hide(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        // Only IllegalArgumentException becomes 403, and the service message is passed to the
        // client as the error text. Any other exception propagates out of this method.
        try {
            hiddenService.hide(currentUser.getId(), roomId);
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_FORBIDDEN"));
        }
    }

    /** Re-opens a DM for the caller (unhide). No-op when the thread was not hidden. */
    @DeleteMapping("/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reopen a DM for the caller (no-op when not hidden)")
    public ResponseEntity<Object> unhide(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        // The response is 204 whether or not the room was hidden, so repeating the call is
        // harmless. A malformed roomId fails conversion before this method runs.
        hiddenService.unhide(currentUser.getId(), roomId);
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }
}
