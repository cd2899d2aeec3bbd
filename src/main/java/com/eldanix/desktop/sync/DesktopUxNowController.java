/*
 * Exposes the NOW view over HTTP when the desktop profile is active: a GET that returns the
 * assembled view and a POST on the visit path. Both hand the client-supplied server URL straight
 * to DesktopUxNowService and return its result.
 */
package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUxNowController {
  private final DesktopUxNowService nowService;

  @GetMapping("/desktop/ux/now")
  public ResponseEntity<DesktopUxNowDTO> now(@RequestParam String serverUrl,
                                            @RequestParam(required = false, defaultValue = "5") int limit,
                                            @RequestParam(required = false, defaultValue = "false") boolean debug) {

    // limit defaults to 5 and debug to false; serverUrl is required, so Spring rejects a request
    // without it before the service runs.
    DesktopUxNowDTO dto = nowService.now(serverUrl, limit, debug);
    // no-store stops browsers and proxies from caching, so each call reflects current state.
    return ResponseEntity.ok()
        .cacheControl(CacheControl.noStore())
        .body(dto);
  }

  @PostMapping("/desktop/ux/now/visit")
  public ResponseEntity<DesktopUxVisitDTO> visit(@RequestParam String serverUrl,
                                                @RequestParam(required = false) String workspaceId) {

    // workspaceId is optional and reaches the service as null when omitted.
    DesktopUxVisitDTO dto = nowService.visit(serverUrl, workspaceId);
    return ResponseEntity.ok()
        .cacheControl(CacheControl.noStore())
        .body(dto);
  }
}
