/*
 * Takes a test request for seeding an attention item and reshapes it into the flat JSON map that
 * the server's seed endpoint takes. It sends that map through DesktopUxDomainOpsService.forward,
 * using the stored token for serverUrl. Top-level contract fields are copied under the same names.
 * The nested target is flattened into workspaceId, objectType, objectId, anchorType and anchorId.
 * Whatever forward returns is passed back to the caller.
 */
package com.eldanix.desktop.sync.testutils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop wrapper that forwards "manual attention seeding" to the SERVER.
 *
 * <p>Profile {@code desktop} only.
 */
@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux/test-utils/attention")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
public class DesktopUxAttentionSeedController {

  private final DesktopUxDomainOpsService domainOpsService;

  /**
   * Passthrough to SERVER {@code /v1/attention/test-utils/seed}.
   */
  @PostMapping("/seed")
  public ResponseEntity<String> seed(
      @RequestParam("serverUrl") String serverUrl,
      @RequestBody AttentionSeedContract contract
  ) {
    // LinkedHashMap keeps insertion order, so the fields are serialized in the order they are put
    // here. Contract values that are null are still put into the map.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("reasonType", contract.reasonType());
    body.put("verb", contract.verb());
    body.put("priority", contract.priority());
    body.put("requiresAction", contract.requiresAction());
    body.put("status", contract.status());
    body.put("snippet", contract.snippet());
    body.put("payload", contract.payload());
    body.put("link", contract.link());
    body.put("dedupeKey", contract.dedupeKey());

    // Flatten target -> top-level fields expected by SERVER.
    Target t = contract == null ? null : contract.target();
    if (t != null) {
      // A blank or unparseable workspaceId is left out of the body entirely rather than sent as
      // null.
      UUID ws = parseUuidOrNull(t.workspaceId());
      if (ws != null) {
        body.put("workspaceId", ws);
      }
      body.put("objectType", t.objectType());

      // objectId falls back to a fresh random UUID when it is missing or does not parse, so every
      // request carries one. For example, an objectId of "abc" is replaced by a new random id.
      UUID objectId = parseUuidOrNull(t.objectId());
      if (objectId == null) {
        objectId = UUID.randomUUID();
      }
      body.put("objectId", objectId);

      Anchor a = t.anchor();
      if (a != null) {
        UUID anchorId = parseUuidOrNull(a.id());
        // The anchor is sent only as a pair. Both fields are dropped if the id does not parse or
        // the type is null or blank.
        if (anchorId != null && a.type() != null && !a.type().isBlank()) {
          body.put("anchorType", a.type());
          body.put("anchorId", anchorId);
        }
      }
    } else {
      // objectId is always sent, even without a target.
      body.put("objectId", UUID.randomUUID());
    }

    return domainOpsService.forward(serverUrl, "POST", "/v1/attention/test-utils/seed", body);
  }

  // Returns null instead of throwing for null, blank or malformed input. Whitespace is trimmed
  // first, so " <uuid> " still parses.
  private static UUID parseUuidOrNull(String s) {
    if (s == null) return null;
    String t = s.trim();
    if (t.isEmpty()) return null;
    try {
      return UUID.fromString(t);
    } catch (Exception ignore) {
      return null;
    }
  }

  public record AttentionSeedContract(
      String reasonType,
      String verb,
      String priority,
      Boolean requiresAction,
      String status,
      String snippet,
      Map<String, Object> payload,
      Target target,
      String link,
      String dedupeKey
  ) {
  }

  public record Target(
      String workspaceId,
      String objectType,
      String objectId,
      Anchor anchor
  ) {
  }

  public record Anchor(
      String type,
      String id
  ) {
  }
}
