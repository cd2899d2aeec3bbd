/*
 * Exposes the per-attachment download decisions over REST for the desktop app: list them for a
 * server, create or replace one, and delete one. All work is handed to
 * DesktopAttachmentDecisionService.
 */
package com.eldanix.desktop.sync;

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

@Profile("desktop")
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequestMapping("/desktop/downloads/decisions")
@RequiredArgsConstructor
public class DesktopAttachmentDecisionController {

    private final DesktopAttachmentDecisionService service;

    @GetMapping
    public ResponseEntity<List<DesktopAttachmentDecisionDTO>> list(@RequestParam String serverUrl) {
        return ResponseEntity.ok(service.list(serverUrl));
    }

    @PostMapping
    public ResponseEntity<DesktopAttachmentDecisionDTO> upsert(@RequestBody DesktopAttachmentDecisionUpdateRequestDTO req) {
        DesktopAttachmentDecisionDTO out = service.upsert(req);
        // The service returns null when the id, URL or decision is missing, and that becomes a 400
        // with an empty body.
        return out == null ? ResponseEntity.badRequest().build() : ResponseEntity.ok(out);
    }

    @DeleteMapping("/{attachmentId}")
    public ResponseEntity<Void> delete(@RequestParam String serverUrl, @PathVariable UUID attachmentId) {
        // Returns 204 whether or not a row was removed, and also when the URL is blank and nothing
        // was done.
        service.delete(serverUrl, attachmentId);
        return ResponseEntity.noContent().build();
    }
}
