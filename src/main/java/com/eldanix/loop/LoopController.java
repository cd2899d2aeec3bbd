/*
 * Public email-file, remind-me and unsubscribe endpoints of the loop, each handing the real work
 * to LoopService. The email-file POST must pass allow() before the service is called, and it
 * returns the service's status and body unchanged. Remind and unsubscribe each pair a GET, which
 * peeks at the token and renders a confirm form that posts the trimmed token back, with a POST
 * that acts on it. Every HTML reply goes through html(), and rate state lives in a per-address
 * cache plus a global window guarded by this object's lock.
 */
package com.eldanix.loop;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.reminders.ReminderService;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public, no-login endpoints that email a file back, plus the remind-me and unsubscribe pages.
 * Sending is rate-limited per client address and globally, since each request causes an outbound
 * email.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = {"layers.loop.enabled", "layers.reminders.enabled"}, havingValue = "true")
@RequestMapping("/v1/public/loop")
public class LoopController {

  /** Requests per client address per hour. */
  static final int PER_ADDRESS_PER_HOUR = 10;
  /** Global hourly ceiling across all addresses. */
  static final int PER_HOUR = 300;

  // Only hex digits, colons and dots, 2 to 45 characters, count as an address key; anything else
  // shares the single "unknown" counter.
  private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
  private static final String CSP =
      "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; frame-ancestors 'none'; "
          + "base-uri 'none'";

  private final LoopService service;
  private final Clock clock;
  // The counter is created on an address's first request and only incremented afterwards, so the
  // hour runs from that first request; eviction past 50,000 keys drops a counter and resets that
  // address.
  private final Cache<String, AtomicInteger> byAddress =
      Caffeine.newBuilder()
          .maximumSize(50_000)
          .expireAfterWrite(Duration.ofHours(1))
          .build();
  // Global window: a counter and its start time.
  private long windowStartMs;
  // Read and written only inside the synchronized block in allow(); starting at zero, the first
  // call always opens a fresh window.
  private int inWindow;

  @Autowired
  public LoopController(LoopService service) {
    this(service, Clock.systemUTC());
  }

  // Takes a Clock so the global window can be driven by a fixed time in tests.
  LoopController(LoopService service, Clock clock) {
    this.service = service;
    this.clock = clock;
  }

  @PostMapping(value = "/email-file", consumes = "application/json")
  public ResponseEntity<Object> emailFile(
      @RequestBody(required = false) LoopService.Request body, HttpServletRequest request) {
    String ip = ClientIpResolver.resolve(request);
    if (!allow(ip)) {
      return ResponseEntity.status(429)
          .header("Retry-After", "3600")
          .cacheControl(CacheControl.noStore())
          .body(Map.of("error", "ERR_LOOP_LIMIT", "code", "ERR_LOOP_LIMIT"));
    }
    // Reached only after allow() accepted, so a rejected request never reaches the service or
    // sends mail.
    ReminderService.Outcome out = service.request(body);
    return ResponseEntity.status(out.status()).cacheControl(CacheControl.noStore()).body(out.body());
  }

  // --- Remind me: GET shows the confirm form, POST records the reminder ------------------------

  @GetMapping(value = "/remind", produces = "text/html")
  public ResponseEntity<String> remindPage(@RequestParam(value = "t", required = false) String t) {
    // Any Remind state not covered below would be a compile error, as the switch must be
    // exhaustive.
    LoopService.Remind r = service.remindPeek(t);
    return switch (r.state()) {
      case SHOW ->
          html(
              HttpStatus.OK,
              ReminderTexts.page(
                  r.lang(),
                  ReminderTexts.t(r.lang(), "remindPageTitle"),
                  ReminderTexts.f(r.lang(), "remindPageText", ReminderTexts.date(r.on(), r.lang())),
                  "/v1/public/loop/remind",
                  t.trim(),
                  ReminderTexts.t(r.lang(), "remindButton")));
      case DONE -> done(r);
      case INVALID -> invalid(r.lang());
    };
  }

  @PostMapping(value = "/remind", produces = "text/html")
  public ResponseEntity<String> remind(@RequestParam(value = "t", required = false) String t) {
    LoopService.Remind r = service.remind(t);
    // Every state other than DONE, SHOW included, renders the 404 page, so this POST never
    // re-shows the form.
    return r.state() == LoopService.RemindState.DONE ? done(r) : invalid(r.lang());
  }

  /** GET only shows the confirm form; the POST below unsubscribes. */
  @GetMapping(value = "/unsubscribe", produces = "text/html")
  public ResponseEntity<String> unsubscribePage(
      @RequestParam(value = "t", required = false) String t) {
    // An empty result carries no language, so the 404 page falls back to English.
    return service
        .unsubscribePeek(t)
        .map(
            lang ->
                html(
                    HttpStatus.OK,
                    ReminderTexts.page(
                        lang,
                        ReminderTexts.t(lang, "unsubscribePageTitle"),
                        ReminderTexts.t(lang, "unsubscribePageText"),
                        "/v1/public/loop/unsubscribe",
                        t.trim(),
                        ReminderTexts.t(lang, "unsubscribeButton"))))
        .orElseGet(() -> invalid("en"));
  }

  @PostMapping(value = "/unsubscribe", produces = "text/html")
  public ResponseEntity<String> unsubscribe(
      @RequestParam(value = "t", required = false) String t) {
    return service
        .unsubscribe(t)
        .map(
            lang ->
                html(
                    HttpStatus.OK,
                    ReminderTexts.page(
                        lang,
                        ReminderTexts.t(lang, "unsubscribedTitle"),
                        ReminderTexts.t(lang, "unsubscribedText"),
                        null,
                        null,
                        null)))
        .orElseGet(() -> invalid("en"));
  }

  private ResponseEntity<String> done(LoopService.Remind r) {
    // A date on the result gives the dated confirmation; without one, the generic done text is
    // used.
    String body =
        r.on() == null
            ? ReminderTexts.t(r.lang(), "doneText")
            : ReminderTexts.f(r.lang(), "remindDoneText", ReminderTexts.date(r.on(), r.lang()));
    return html(
        HttpStatus.OK,
        ReminderTexts.page(r.lang(), ReminderTexts.t(r.lang(), "remindDoneTitle"), body, null, null, null));
  }

  // Sent with 404 for any token the service rejects, on GET and POST alike.
  private ResponseEntity<String> invalid(String lang) {
    return html(
        HttpStatus.NOT_FOUND,
        ReminderTexts.page(
            lang,
            ReminderTexts.t(lang, "invalidTitle"),
            ReminderTexts.t(lang, "invalidText"),
            null,
            null,
            null));
  }

  // The CSP blocks scripts and other external resources, allowing only inline styles and form
  // posts to this origin.
  private static ResponseEntity<String> html(HttpStatus status, String body) {
    return ResponseEntity.status(status)
        .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
        .cacheControl(CacheControl.noStore())
        .header("Content-Security-Policy", CSP)
        .header("Referrer-Policy", "same-origin")
        .header("X-Content-Type-Options", "nosniff")
        .body(body);
  }

  // The address check runs first and counts even if the global check then refuses, so refused
  // requests still use up the address quota. For example, the 11th request from one address within
  // its hour gives 11 > 10 and is refused.
  boolean allow(String ip) {
    String key = (ip != null && IP_LIKE.matcher(ip).matches()) ? ip : "unknown";
    if (byAddress.get(key, k -> new AtomicInteger()).incrementAndGet() > PER_ADDRESS_PER_HOUR) {
      return false;
    }
    synchronized (this) {
      long now = clock.millis();
      // Fixed window. If it opened at 0 ms, requests up to 3,599,999 ms share it; at 3,600,000 the
      // count resets.
      if (now - windowStartMs >= Duration.ofHours(1).toMillis()) {
        windowStartMs = now;
        inWindow = 0;
      }
      // The 301st accepted-by-address request in a window is refused and is not counted.
      if (inWindow >= PER_HOUR) return false;
      inWindow++;
      return true;
    }
  }
}
