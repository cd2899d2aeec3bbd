package com.eldanix.desktop.sync;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Local desktop endpoints to fetch audit trail from the remote server.
 */
@Profile("desktop")
@RestController
@RequestMapping("/desktop/ux/audit")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
public class DesktopUxAuditProxyController {

    private final DesktopUxAuditProxyService proxyService;

    public DesktopUxAuditProxyController(DesktopUxAuditProxyService proxyService) {
        this.proxyService = proxyService;
    }

    // serverUrl is required, and limit is optional; the service supplies its default and bounds.
    // An itemId that is not a UUID is rejected by Spring before the service runs.
    @GetMapping("/items/{itemType}/{itemId}")
    public ResponseEntity<String> item(
            @RequestParam("serverUrl") String serverUrl,
            @PathVariable("itemType") String itemType,
            @PathVariable("itemId") UUID itemId,
            @RequestParam(value = "limit", required = false) Integer limit
    ) {
        return proxyService.proxyItemAudit(serverUrl, itemType, itemId, limit);
    }

    // fromSeq and toSeq are optional and are forwarded only when present.
    @GetMapping("/workspaces/{workspaceId}/verify")
    public ResponseEntity<String> verifyWorkspace(
            @RequestParam("serverUrl") String serverUrl,
            @PathVariable("workspaceId") UUID workspaceId,
            @RequestParam(value = "fromSeq", required = false) Long fromSeq,
            @RequestParam(value = "toSeq", required = false) Long toSeq
    ) {
        return proxyService.proxyWorkspaceVerify(serverUrl, workspaceId, fromSeq, toSeq);
    }
}
