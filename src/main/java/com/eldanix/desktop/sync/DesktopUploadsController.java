/*
 * Read-only HTTP view under /desktop/uploads, active only with the desktop profile, over the
 * in-memory upload progress service.
 */
package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@org.springframework.context.annotation.Profile("desktop")
@org.springframework.web.bind.annotation.CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RestController
@RequestMapping("/desktop/uploads")
@RequiredArgsConstructor
public class DesktopUploadsController {

    private final DesktopUploadProgressService progressService;

    @GetMapping
    public ResponseEntity<java.util.List<DesktopUploadStatusDTO>> list(
            @RequestParam(value = "serverUrl", required = false) String serverUrl,
            @RequestParam(value = "includeFinished", required = false, defaultValue = "false") boolean includeFinished
    ) {
        // Without includeFinished only UPLOADING entries are listed; serverUrl, when given, is
        // matched after trailing-slash normalization.
        return ResponseEntity.ok(progressService.snapshot(serverUrl, includeFinished));
    }

    @GetMapping("/{key}")
    public ResponseEntity<?> get(@PathVariable String key) {
        // The key is the "url|attachmentId" string returned by start; unknown or expired keys give
        // 404 with no body.
        var dto = progressService.get(key);
        if (dto == null) {
            return ResponseEntity.status(org.springframework.http.HttpStatus.NOT_FOUND).build();
        }
        return ResponseEntity.ok(dto);
    }
}
