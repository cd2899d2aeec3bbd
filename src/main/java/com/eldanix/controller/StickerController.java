/*
 * Exposes the sticker catalog to signed-in users. One endpoint returns every pack with fixed
 * source and license notes, and another picks out a single pack by id.
 */
package com.eldanix.controller;

import com.eldanix.service.StickerCatalogService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/stickers")
@RequiredArgsConstructor
public class StickerController {

    private final StickerCatalogService stickerCatalogService;

    @GetMapping({"/packs", "/featured"})
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listPacks() {
        return ResponseEntity.ok(Map.of(
                "packs", stickerCatalogService.listPacks(),
                "source", "server",
                "licensePolicy", "Only AppLayers-owned or explicitly licensed sticker packs are returned."
        ));
    }

    @GetMapping("/packs/{packId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getPack(@PathVariable String packId) {
        // Each pack id is compared with the normalized path id, so an id written differently can
        // still match, and an unknown id gets an empty 404. The explicit type argument on map
        // makes the ok and notFound results share the type ResponseEntity<Object>.
        return stickerCatalogService.listPacks().stream()
                .filter(pack -> pack.id().equals(StickerCatalogService.normalizeId(packId)))
                .findFirst()
                .<ResponseEntity<Object>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }
}
