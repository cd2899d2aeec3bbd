package com.eldanix.controller;

import com.eldanix.service.unfurl.LinkPreviewService;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Link metadata endpoint; only authenticated callers may trigger a preview fetch.
 */
@RestController
public class LinkPreviewController {

    private final LinkPreviewService linkPreviewService;

    public LinkPreviewController(LinkPreviewService linkPreviewService) {
        this.linkPreviewService = linkPreviewService;
    }

    // Unified endpoint: /v1/links/preview
    // - default: 200 with metadata if status is "ok", otherwise 204
    // - withStatus=true: always 200 with the status envelope
    // - refresh: passed through to the preview service
    @GetMapping("/v1/links/preview")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<LinkPreviewService.LinkPreview> preview(
            @RequestParam("url") String url,
            @RequestParam(name = "refresh", defaultValue = "false") boolean refresh,
            @RequestParam(name = "withStatus", defaultValue = "false") boolean withStatus) {

        // refresh is forwarded unchanged; the service always returns a result with a status, never
        // an error.
        LinkPreviewService.LinkPreview meta = linkPreviewService.previewOrStatus(url, refresh);
        // With withStatus the caller gets 200 for every status, so it can read why a preview
        // failed.
        if (withStatus) {
            return ResponseEntity.ok(meta);
        }
        // Only return 200 for "ok", otherwise 204
        return "ok".equals(meta.status())
                ? ResponseEntity.ok(meta)
                : ResponseEntity.noContent().build();
    }
}
