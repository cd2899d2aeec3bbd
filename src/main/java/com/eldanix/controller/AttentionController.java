/*
 * Gives signed-in users their attention snapshot and lets them act on single attention items.
 * Every call is passed to AttentionSnapshotService together with the current user. The snapshot
 * takes optional workspace, cursor and limit filters, which are passed on exactly as received,
 * nulls included, and the response is marked no-store. Each action endpoint returns 204 with no
 * body. visit works on an optional workspace, while ack, resolve, dismiss and snooze each target
 * one item by its id in the path.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionSnapshotService;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotDTO;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/attention")
@PreAuthorize("isAuthenticated()")
public class AttentionController {

    private final AttentionSnapshotService snapshotService;

    public AttentionController(AttentionSnapshotService snapshotService){
        this.snapshotService = snapshotService;
    }

    @GetMapping("/snapshot")
    public ResponseEntity<DesktopServerAttentionSnapshotDTO> snapshot(
            @CurrentUser UserPrincipal user,
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(required = false) String cursor,
            @RequestParam(required = false) Integer limit
    ){
        // A null workspaceId, cursor or limit reaches the service unchanged; any defaulting or
        // paging rules are left to it.
        DesktopServerAttentionSnapshotDTO dto =
                snapshotService.snapshot(user, workspaceId, cursor, limit);

        // no-store keeps browsers and proxies from caching a snapshot that is specific to one
        // user.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(dto);
    }

    // -----------------------------
    // Client actions
    // -----------------------------

    @PostMapping("/visit")
    public ResponseEntity<Void> visit(
            @CurrentUser UserPrincipal user,
            @RequestParam(required = false) UUID workspaceId
    ){
        // The response is 204 whenever the service returns normally. An exception from the service
        // is not handled here.
        snapshotService.visit(user, workspaceId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/ack")
    public ResponseEntity<Void> ack(
            @CurrentUser UserPrincipal user,
            @PathVariable("id") UUID id
    ){
        // The item id comes straight from the path. Whether it belongs to this user is not checked
        // in this controller, only in whatever the service does.
        snapshotService.ack(user, id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/resolve")
    public ResponseEntity<Void> resolve(
            @CurrentUser UserPrincipal user,
            @PathVariable("id") UUID id
    ){
        snapshotService.resolve(user, id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/dismiss")
    public ResponseEntity<Void> dismiss(
            @CurrentUser UserPrincipal user,
            @PathVariable("id") UUID id
    ){
        snapshotService.dismiss(user, id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/snooze")
    public ResponseEntity<Void> snooze(
            @CurrentUser UserPrincipal user,
            @PathVariable("id") UUID id
    ){
        // Snooze takes no duration parameter, so any snooze length is decided by the service.
        snapshotService.snooze(user, id);
        return ResponseEntity.noContent().build();
    }
}
