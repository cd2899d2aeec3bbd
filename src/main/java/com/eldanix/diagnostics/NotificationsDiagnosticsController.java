/*
 * Exposes POST /v1/diagnostics/notifications/dry-run, which passes the optional JSON body to
 * NotificationsDiagnosticsProvider and returns its response.
 */
package com.eldanix.diagnostics;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/diagnostics/notifications")
public class NotificationsDiagnosticsController {

  private final NotificationsDiagnosticsProvider notificationsDiagnosticsProvider;

  public NotificationsDiagnosticsController(NotificationsDiagnosticsProvider notificationsDiagnosticsProvider) {
    this.notificationsDiagnosticsProvider = notificationsDiagnosticsProvider;
  }

  @PostMapping("/dry-run")
  public NotificationsDryRunResponse dryRun(@RequestBody(required = false) NotificationsDryRunRequest request) {
    return notificationsDiagnosticsProvider.dryRunResponse(request);
  }
}
