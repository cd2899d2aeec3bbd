/*
 * Serves anonymous reminder endpoints: JSON creation guarded by a per-address limit and a global
 * hourly limit, HTML pages for confirming and unsubscribing by token, and a redirect. The confirm
 * and unsubscribe GET pages read state through the service and render a form that posts the same
 * token back; the matching POST makes the change. Every HTML response goes through html(), which
 * adds no-store caching and restrictive security headers. Tokens that do not resolve render a 404
 * page.
 */
package com.eldanix.reminders;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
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

@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.reminders.enabled", havingValue = "true")
@RequestMapping(PublicReminderController.PATH)
public class PublicReminderController {

  public static final String PATH = "/v1/public/reminders";

  /**
   * Limits checked in allow(): five creates per client address and two thousand in total per hour.
   */
  static final int CREATES_PER_ADDRESS_PER_HOUR = 5;
  static final int CREATES_PER_HOUR = 2000;

  /**
   * Accepts 2 to 45 hex digits, colons and dots, which covers IPv4 and IPv6 text; anything else is
   * counted under one shared key.
   */
  private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
  /**
   * Blocks all resource loads except inline styles, lets forms post only to this origin, and
   * forbids framing the page.
   */
  private static final String CSP =
      "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; frame-ancestors 'none'; base-uri 'none'";

  private final ReminderService service;
  private final Clock clock;

  private final Cache<String, AtomicInteger> byAddress = Caffeine.newBuilder()
      .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();
  /**
   * Start and count of the global fixed window, guarded by synchronized(this). Because the start
   * is zero, the first call opens a fresh window.
   */
  private long windowStartMs;
  private int inWindow;

  @Autowired
  public PublicReminderController(ReminderService service) {
    this(service, Clock.systemUTC());
  }

  /**
   * Takes the clock that allow() reads for the global window.
   */
  PublicReminderController(ReminderService service, Clock clock) {
    this.service = service;
    this.clock = clock;
  }

  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> create(
      @RequestBody(required = false) ReminderService.Request body,
      HttpServletRequest request) {
    // The rejection tells the client to retry after 3600 seconds, the full window length, and
    // reuses the service's error body shape.
    if (!allow(ClientIpResolver.resolve(request))) {
      ReminderService.Outcome limit =
          ReminderService.Outcome.error(429, "ERR_REMINDER_LIMIT");
      return ResponseEntity.status(429).header("Retry-After", "3600")
          .cacheControl(CacheControl.noStore()).body(limit.body());
    }
    ReminderService.Outcome out = service.create(body);
    return ResponseEntity.status(out.status()).cacheControl(CacheControl.noStore()).body(out.body());
  }

  @GetMapping(value = "/confirm", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> confirmPage(
      @RequestParam(value = "t", required = false) String t) {
    ReminderService.Confirm c = service.peek(t);
    return switch (c.state()) {
      // The form posts the trimmed token back to the POST confirm handler, and the text lists the
      // reminder dates in the reminder's language.
      case SHOW -> html(HttpStatus.OK, ReminderTexts.page(c.lang(),
          ReminderTexts.t(c.lang(), "confirmPageTitle"),
          ReminderTexts.f(c.lang(), "confirmPageText", ReminderTexts.dates(c.dates(), c.lang())),
          "/v1/public/reminders/confirm", t.trim(),
          ReminderTexts.t(c.lang(), "confirmButton")));
      case CONFIRMED -> done(c);
      case INVALID -> invalid(c.lang());
    };
  }

  @PostMapping(value = "/confirm", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> confirm(@RequestParam(value = "t", required = false) String t) {
    ReminderService.Confirm c = service.confirm(t);
    // Any state other than CONFIRMED renders the 404 page.
    return c.state() == ReminderService.ConfirmState.CONFIRMED ? done(c) : invalid(c.lang());
  }

  @GetMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> unsubscribePage(
      @RequestParam(value = "t", required = false) String t) {
    // An empty result means the token did not resolve, so the invalid page is shown in English,
    // since there is no reminder language to use.
    return service.unsubscribePeek(t)
        .map(lang -> html(HttpStatus.OK, ReminderTexts.page(lang,
            ReminderTexts.t(lang, "unsubscribePageTitle"),
            ReminderTexts.t(lang, "unsubscribePageText"),
            PATH + "/unsubscribe", t.trim(),
            ReminderTexts.t(lang, "unsubscribeButton"))))
        .orElseGet(() -> invalid("en"));
  }

  @PostMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> unsubscribe(
      @RequestParam(value = "t", required = false) String t) {
    // Passing null for form action, token and button renders a message-only page with no form.
    return service.unsubscribe(t)
        .map(lang -> html(HttpStatus.OK, ReminderTexts.page(lang,
            ReminderTexts.t(lang, "unsubscribedTitle"),
            ReminderTexts.t(lang, "unsubscribedText"), null, null, null)))
        .orElseGet(() -> invalid("en"));
  }

  @GetMapping("/go")
  public ResponseEntity<Void> go(@RequestParam(value = "t", required = false) String t,
                                 @RequestParam(value = "s", required = false) Integer step,
                                 @RequestParam(value = "to", required = false) String to) {
    // Only the exact value "next" sets the flag, and an empty result from the service falls back
    // to a fixed default target.
    String target = service.go(t, step, "next".equals(to)).orElse("https://app.example/");
    // A 302 with no-referrer, so this URL and its token are not sent onward to the target site as
    // a referrer.
    return ResponseEntity.status(HttpStatus.FOUND)
        .location(URI.create(target))
        .cacheControl(CacheControl.noStore())
        .header("Referrer-Policy", "no-referrer")
        .build();
  }

  private ResponseEntity<String> done(ReminderService.Confirm c) {
    // With dates, the body is the localized dates sentence, a space, then the done text; without
    // dates, it is the done text alone.
    String body = c.dates().isEmpty()
        ? ReminderTexts.t(c.lang(), "doneText")
        : ReminderTexts.f(c.lang(), "mailDates", ReminderTexts.dates(c.dates(), c.lang()))
            + " " + ReminderTexts.t(c.lang(), "doneText");
    return html(HttpStatus.OK, ReminderTexts.page(c.lang(),
        ReminderTexts.t(c.lang(), "doneTitle"), body, null, null, null));
  }

  private ResponseEntity<String> invalid(String lang) {
    return html(HttpStatus.NOT_FOUND, ReminderTexts.page(lang,
        ReminderTexts.t(lang, "invalidTitle"), ReminderTexts.t(lang, "invalidText"),
        null, null, null));
  }

  static ResponseEntity<String> html(HttpStatus status, String body) {
    return ResponseEntity.status(status)
        .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
        .cacheControl(CacheControl.noStore())
        .header("Content-Security-Policy", CSP)
        .header("Referrer-Policy", "same-origin")
        .header("X-Content-Type-Options", "nosniff")
        .body(body);
  }

  boolean allow(String ip) {
    String key = ip != null && IP_LIKE.matcher(ip).matches() ? ip : "unknown";
    // The per-address counter expires an hour after its first request. It is incremented before
    // the global check, so a request refused by the global cap still counts against its address.
    if (byAddress.get(key, k -> new AtomicInteger()).incrementAndGet() > CREATES_PER_ADDRESS_PER_HOUR) {
      return false;
    }
    synchronized (this) {
      long now = clock.millis();
      // Fixed window: after 2000 allowed calls, later ones are refused until an hour has passed
      // since windowStartMs, and then the count restarts at zero.
      if (now - windowStartMs >= Duration.ofHours(1).toMillis()) {
        windowStartMs = now;
        inWindow = 0;
      }
      if (inWindow >= CREATES_PER_HOUR) {
        return false;
      }
      inWindow++;
      return true;
    }
  }
}
