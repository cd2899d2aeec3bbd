/*
 * Carries signup attribution markers across the auth flow in short-lived cookies scoped to /auth.
 * Each overload of remember fills the missing arguments with null and ends in the seven-argument
 * version. That version writes one cookie per marker its sanitizer accepts. consume reads every
 * marker back, clears each cookie it finds and runs the same sanitizer again, so a marker is used
 * once and is checked both when written and when read.
 */
package com.eldanix.security;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.analytics.SignupAttribution;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class SignupAttributionCookieService {

  static final String FROM_COOKIE = "signupFrom";
  static final String VIA_COOKIE = "signupVia";
  static final String TEMPLATE_COOKIE = "signupTemplate";
  static final String SOURCE_COOKIE = "signupSource";
  static final String INVITED_BY_COOKIE = "signupInvitedBy";
  static final String REF_COOKIE = "signupRef";
  private static final String PATH = "/auth";
  /**
   * Ten minutes, that is 600 seconds.
   */
  private static final long TTL_SECONDS = 10 * 60;

  private final SignupAttribution attribution;

  public SignupAttributionCookieService(SignupAttribution attribution) {
    this.attribution = attribution;
  }

  public void remember(HttpServletResponse response, String from, String template) {
    remember(response, from, template, null);
  }

  public void remember(HttpServletResponse response, String from, String template, String source) {
    remember(response, from, template, source, null);
  }

  public void remember(
      HttpServletResponse response, String from, String template, String source, String via) {
    remember(response, from, template, source, via, null);
  }

  public void remember(
      HttpServletResponse response,
      String from,
      String template,
      String source,
      String via,
      String invitedBy) {
    remember(response, from, template, source, via, invitedBy, null);
  }

  /**
   * A marker whose sanitizer yields an empty Optional writes no cookie, so any cookie set earlier
   * under that name stays as it was.
   */
  public void remember(
      HttpServletResponse response,
      String from,
      String template,
      String source,
      String via,
      String invitedBy,
      String ref) {
    rememberOne(
        response,
        REF_COOKIE,
        Optional.ofNullable(AffiliateService.clean(ref)));
    rememberOne(response, INVITED_BY_COOKIE, attribution.sanitize(invitedBy));
    rememberOne(response, FROM_COOKIE, SignupAttribution.fromTag(from));
    rememberOne(response, VIA_COOKIE, SignupAttribution.fromTag(via));
    rememberOne(response, TEMPLATE_COOKIE, attribution.sanitize(template));
    rememberOne(response, SOURCE_COOKIE, SignupAttribution.source(source));
  }

  /**
   * A missing or rejected marker comes back as null in its Markers field.
   */
  public Markers consume(HttpServletRequest request, HttpServletResponse response) {
    return new Markers(
        consumeOne(request, response, FROM_COOKIE, SignupAttribution::fromTag),
        consumeOne(request, response, VIA_COOKIE, SignupAttribution::fromTag),
        consumeOne(request, response, TEMPLATE_COOKIE, attribution::sanitize),
        consumeOne(request, response, SOURCE_COOKIE, SignupAttribution::source),
        consumeOne(request, response, INVITED_BY_COOKIE, attribution::sanitize),
        consumeOne(request, response, REF_COOKIE, v -> Optional.ofNullable(AffiliateService.clean(v))));
  }

  /**
   * Values are URL-encoded before storing, and consumeOne decodes them. Path and flags here match
   * the clearing call in consumeOne, so that call replaces this cookie.
   */
  private void rememberOne(HttpServletResponse r, String name, Optional<String> marker) {
    marker.ifPresent(
        v ->
            CookieUtil.setCookie(
                r,
                name,
                URLEncoder.encode(v, StandardCharsets.UTF_8),
                null,
                PATH,
                TTL_SECONDS,
                true,
                true,
                "Lax"));
  }

  private String consumeOne(
      HttpServletRequest req,
      HttpServletResponse resp,
      String name,
      Function<String, Optional<String>> sanitize) {
    // The first cookie with a matching name is used if the request repeats a name.
    String raw = null;
    if (req.getCookies() != null) {
      for (Cookie c : req.getCookies()) {
        if (name.equals(c.getName())) {
          raw = c.getValue();
          break;
        }
      }
    }
    if (raw == null) return null;
    // Clear the cookie so the marker is used only once.
    CookieUtil.setCookie(resp, name, "", null, PATH, 0L, true, true, "Lax");
    // A malformed percent escape makes URLDecoder throw IllegalArgumentException, which yields
    // null. The cookie has already been cleared by then, so a bad value is also discarded.
    try {
      return sanitize.apply(URLDecoder.decode(raw, StandardCharsets.UTF_8)).orElse(null);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public record Markers(
      String from, String via, String template, String source, String invitedBy, String ref) {}
}
