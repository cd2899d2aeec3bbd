/*
 * Accepts reminder sign-ups from logged-in users. Each POST first passes a per-user hourly
 * counter, then the user's stored email is looked up and the request goes to the reminder service.
 * The service's outcome becomes an uncached response. Confirmed accounts take a separate service
 * path from unconfirmed ones.
 */
package com.eldanix.reminders;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.reminders.enabled", havingValue = "true")
@RequestMapping("/v1/reminders")
public class AccountReminderController {

  /**
   * Twenty creates per user; the 21st call within one counter's lifetime gets 429.
   */
  static final int PER_USER_PER_HOUR = 20;

  private final ReminderService service;
  private final UserRepository users;
  /**
   * One counter per user id, created on the first request. Incrementing the AtomicInteger is not a
   * cache write, so the entry expires an hour after it was created: first call at 10:00, 21st at
   * 10:30 rejected, fresh count after 11:00. Eviction at 50,000 entries also resets a counter.
   */
  private final Cache<String, AtomicInteger> byUser = Caffeine.newBuilder()
      .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();

  public AccountReminderController(ReminderService service, UserRepository users) {
    this.service = service;
    this.users = users;
  }

  @PostMapping(consumes = "application/json")
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> create(
      @RequestBody(required = false) ReminderService.Request body,
      @CurrentUser UserPrincipal currentUser) {
    if (currentUser == null || currentUser.getId() == null) {
      return respond(ReminderService.Outcome.error(401, "ERR_UNAUTHORIZED"));
    }
    String key = currentUser.getId().toString();
    // The count is taken before the body is checked, so bodiless requests also use up the hourly
    // allowance.
    if (byUser.get(key, k -> new AtomicInteger()).incrementAndGet() > PER_USER_PER_HOUR) {
      return respond(ReminderService.Outcome.error(429, "ERR_REMINDER_LIMIT"));
    }
    if (body == null) {
      return respond(ReminderService.Outcome.error(400, "ERR_REMINDER_INVALID"));
    }
    Optional<User> user = users.findById(currentUser.getId());
    String email = user.map(User::getEmail).orElse(null);
    if (email == null || email.isBlank()) {
      return respond(ReminderService.Outcome.error(400, "ERR_REMINDER_EMAIL"));
    }
    // Passes the account's stored email into the request through withEmail.
    ReminderService.Request req = body.withEmail(email);
    // Reached only with a non-blank email, which requires the user to be present, so get() cannot
    // throw here.
    if (user.get().isConfirmed()) {
      return respond(service.createConfirmed(req, email).outcome());
    }
    return respond(service.create(req));
  }

  private static ResponseEntity<Object> respond(ReminderService.Outcome out) {
    return ResponseEntity.status(out.status())
        .cacheControl(CacheControl.noStore())
        .body(out.body());
  }
}
