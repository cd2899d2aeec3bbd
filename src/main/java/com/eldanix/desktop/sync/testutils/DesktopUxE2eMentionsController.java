package com.eldanix.desktop.sync.testutils;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop automation verifier endpoint (profile desktop).
 *
 * <p>This is the "one call" E2E diagnostic:
 * <ol>
 *   <li>create a few entities (folder/form/flow) with mentions addressed to SELF (from {@code /v1/me})</li>
 *   <li>create a comment with a mention on the created folder, if the folder was created</li>
 *   <li>fetch server attention snapshot</li>
 *   <li>fetch desktop-local attention (now)</li>
 * </ol>
 */
@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux/test-utils")
@RequiredArgsConstructor
public class DesktopUxE2eMentionsController {

  private final DesktopUxE2eMentionsService service;

  @PostMapping("/e2e/mentions")
  public DesktopUxE2eMentionsDTO run(
      @RequestParam("serverUrl") String serverUrl,
      @RequestParam(value = "workspaceId", required = false) String workspaceId
  ) {
    return service.run(serverUrl, workspaceId);
  }
}
