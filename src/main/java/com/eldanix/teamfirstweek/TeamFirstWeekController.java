/*
 * Serves GET /v1/workspaces/{workspaceId}/first-week to authenticated users. It passes the
 * caller's id, the workspace id and the current instant to the service's progress method and
 * returns that result as the 200 body. A Forbidden from the service becomes a 403 with a fixed
 * error code. Any other exception propagates out of the handler.
 */
package com.eldanix.teamfirstweek;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/workspaces/{workspaceId}/first-week")
@ConditionalOnProperty(name = "layers.team-first-week.enabled", havingValue = "true")
public class TeamFirstWeekController {
  private final TeamFirstWeekService service;

  public TeamFirstWeekController(TeamFirstWeekService service) {
    this.service = service;
  }

  @GetMapping
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> progress(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal user) {
    try {
      // Instant.now() reads the system clock in UTC, so it agrees with the Clock.systemUTC()
      // instant the scheduled job passes to tick.
      return ResponseEntity.ok(service.progress(user.getId(), workspaceId, Instant.now()));
    } catch (TeamFirstWeekService.Forbidden forbidden) {
      // The error code is a stable string that clients can match on, unlike the exception text.
      return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", "ERR_FIRST_WEEK_OWNER"));
    }
  }
}
