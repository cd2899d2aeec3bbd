package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The card surface: the personalized catalog-and-state projection, and the state-transition verbs. The
 * whole group rides {@code /v1/cards} and is only active with the cards flag on.
 */
@RestController
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
@RequestMapping("/v1/cards")
public class CardController {

  private final CardStateService service;

  public CardController(CardStateService service) {
    this.service = service;
  }

  /** The personalized card list for the current user. */
  @GetMapping
  public List<CardStateService.View> list(@CurrentUser UserPrincipal user) {
    return service.list(user.getId());
  }

  /** The payload of the latest antifraud issue in the caller's language, or 404 when there is none. */
  @GetMapping("/antifraud/issue")
  public ResponseEntity<JsonNode> antifraudIssue(@RequestParam(required = false) String lang) {
    // lang may be null when the query parameter is omitted.
    return AntifraudIssues.latest(lang)
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.notFound().build());
  }

  /** Applies the requested {@code state} to one card and returns the resulting view. */
  @PatchMapping("/{id}")
  public CardStateService.View update(@CurrentUser UserPrincipal user, @PathVariable String id,
      @RequestBody Map<String, String> body) {
    // A body without "state" passes null through to the service.
    String state = body.get("state");
    return service.update(user.getId(), id, state);
  }

  /**
   * Snoozes a card, either until the ISO-8601 instant in {@code until} or for {@code minutes}; both are
   * optional.
   */
  @PostMapping("/{id}/snooze")
  public ResponseEntity<Void> snooze(@CurrentUser UserPrincipal user, @PathVariable String id,
      @RequestBody(required = false) Map<String, Object> body) {
    // The whole body is optional, so each field is read null-safely.
    Object untilRaw = body == null ? null : body.get("until");
    String until = untilRaw == null ? null : untilRaw.toString();
    // A blank until counts as absent; a non-ISO-8601 value makes Instant.parse throw
    // DateTimeParseException.
    service.snooze(user.getId(), id,
        until == null || until.isBlank() ? null : Instant.parse(until), minutes(body == null ? null : body.get("minutes")));
    return ResponseEntity.noContent().build();
  }

  /** Absent → null; present must parse cleanly as a number — a garbage value is an invalid request (400). */
  static Integer minutes(Object raw) {
    if (raw == null) return null;
    // JSON numbers are truncated, so 2.9 gives 2, and a long beyond int range wraps.
    if (raw instanceof Number n) return n.intValue();
    try {
      // Strings are trimmed first: " 15 " gives 15, while "15.5" or "abc" gives a 400.
      return Integer.valueOf(raw.toString().trim());
    } catch (NumberFormatException garbage) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "minutes must be a number");
    }
  }
}
