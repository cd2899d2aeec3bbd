/*
 * Takes three authenticated client signals about an object's screen (open, meaningful action, and
 * hint shown, clicked or closed) and passes each to the object context service, answering with a
 * small JSON map of flags. The service is looked up on each request, so the endpoints still answer
 * when no service bean exists. A missing service, body or user gives false flags rather than an
 * error.
 */
package com.eldanix.objectcontext;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Client signals about what happened on an object's screen.
 */
@RestController
@RequestMapping("/v1/object-context")
public class ObjectContextController {

  /**
   * Held as a provider rather than the service itself, since the service bean is only defined
   * under the server profile.
   */
  private final ObjectProvider<ObjectContextService> service;

  public ObjectContextController(ObjectProvider<ObjectContextService> service) {
    this.service = service;
  }

  public record OpenRequest(
      String objectId, String objectKind, String entrySource, String fromTag) {}

  public record ActionRequest(
      String objectId, String objectKind, String action) {}

  public record HintRequest(String objectKind, String hint, String event) {}

  /**
   * The object is opened; the response tells the client whether this
   * is a first open and whether hints are enabled.
   */
  @PostMapping("/open")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Object opened on screen: first open, entry source, daily open")
  public ResponseEntity<Map<String, Object>> open(
      @CurrentUser UserPrincipal user, @RequestBody(required = false) OpenRequest req) {
    var s = service.getIfAvailable();
    boolean first = false;
    boolean hints = false;
    // Both flags stay false when the service, body or user is missing, so the response always has
    // the same two keys.
    if (s != null && req != null && user != null) {
      var out = s.open(user.getId(), req.objectId(), req.objectKind(), req.entrySource(), req.fromTag());
      first = out.firstOpen();
      hints = out.hintsEnabled();
    }
    // LinkedHashMap keeps firstOpen ahead of hintsEnabled in the serialized JSON.
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("firstOpen", first);
    res.put("hintsEnabled", hints);
    return ResponseEntity.ok(res);
  }

  /** A meaningful action; the response tells whether it was the first one. */
  @PostMapping("/action")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Meaningful action on an object; only the first one is recorded")
  public ResponseEntity<Map<String, Object>> action(
      @CurrentUser UserPrincipal user, @RequestBody(required = false) ActionRequest req) {
    var s = service.getIfAvailable();
    // Short-circuiting means the service is called only when all three are present, and both a
    // skipped call and a false result from the service give firstAction false.
    boolean first =
        s != null && req != null && user != null
            && s.action(user.getId(), req.objectId(), req.objectKind(), req.action());
    return ResponseEntity.ok(Map.of("firstAction", first));
  }

  /** A hint shown/clicked/closed. */
  @PostMapping("/hint")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Skrepochka object hint shown, clicked or closed")
  public ResponseEntity<Map<String, Object>> hint(
      @CurrentUser UserPrincipal user, @RequestBody(required = false) HintRequest req) {
    var s = service.getIfAvailable();
    // recorded is true only when the service reports the hint event as recorded; any other case
    // still returns 200 with false.
    boolean ok =
        s != null && req != null && user != null
            && s.hint(user.getId(), req.objectKind(), req.hint(), req.event());
    return ResponseEntity.ok(Map.of("recorded", ok));
  }
}
