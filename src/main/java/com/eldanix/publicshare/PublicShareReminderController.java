/*
 * Serves the pages behind the links in reminder emails, with PublicShareReminders doing all token
 * checks and link building. The compose page shows the prepared message and a form that posts the
 * chosen channel back under the same token; that POST answers with a 303 redirect to the WhatsApp
 * or mailto link. The unsubscribe GET only validates the token and shows a confirm button, and the
 * opt-out happens on POST. Every page goes through page() with escaped text and html() with
 * no-store and noindex headers, and a token that fails to decode gives an empty 404 from
 * missing().
 */
package com.eldanix.publicshare;

import com.eldanix.loopmail.OptOutPageTexts;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Reminder composer and one-click unsubscribe pages behind encrypted tokens. */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.public-share.enabled", havingValue = "true")
@RequestMapping("/v1/public/share/reminders")
public class PublicShareReminderController {

  private final PublicShareReminders reminders;

  public PublicShareReminderController(PublicShareReminders reminders) {
    this.reminders = reminders;
  }

  @GetMapping(value = "/compose", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> compose(@RequestParam("t") String token) {
    var compose = reminders.compose(token);
    if (compose.isEmpty()) return missing();
    // Any language other than "ru" renders in English; compose() already narrows lang to "ru" or
    // "en".
    boolean ru = "ru".equals(compose.get().lang());
    // The token is percent-encoded because it sits in a query string, and that encoding leaves no
    // quotes or ampersands, so the action attribute needs no further escaping.
    String action = PublicShareReminders.PATH + "/compose?t=" + url(token);
    String html = page(ru ? "ru" : "en", ru ? "Напомнить получателю" : "Remind recipient",
        "<p>" + escape(compose.get().message()) + "</p>"
            + "<form method=\"post\" action=\"" + action + "\">"
            + "<button name=\"channel\" value=\"whatsapp\">WhatsApp</button> "
            + "<button name=\"channel\" value=\"email\">Email</button></form>");
    return html(html);
  }

  @PostMapping("/compose")
  public ResponseEntity<Void> clicked(@RequestParam("t") String token,
      @RequestParam("channel") String channel) {
    var target = reminders.clicked(token, channel);
    // An unknown channel and a bad token both end here as a plain 404.
    if (target.isEmpty()) return ResponseEntity.notFound().build();
    // A 303 makes the browser follow with a GET to the wa.me or mailto target.
    return ResponseEntity.status(303)
        .location(URI.create(target.get()))
        .cacheControl(CacheControl.noStore())
        .build();
  }

  @GetMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> unsubscribePage(@RequestParam("t") String token,
      @RequestParam(value = "l", required = false) String l,
      @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
    // The GET only checks the token, so opening the link never opts anyone out.
    if (!reminders.unsubscribePeek(token)) return missing();
    String lang = OptOutPageTexts.lang(l, acceptLanguage);
    // The language is carried into the POST so the result page matches; "&amp;" is required inside
    // an HTML attribute and the browser decodes it back to "&".
    String action = PublicShareReminders.PATH + "/unsubscribe?t=" + url(token)
        + "&amp;l=" + lang;
    return html(page(lang, OptOutPageTexts.t(lang, "share.askTitle", null),
        "<form method=\"post\" action=\"" + action + "\"><button>"
            + escape(OptOutPageTexts.t(lang, "share.button", null)) + "</button></form>"));
  }

  @PostMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> unsubscribe(@RequestParam("t") String token,
      @RequestParam(value = "l", required = false) String l,
      @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
    // The emailed one-click URL has no l parameter, so the language then comes only from
    // Accept-Language through OptOutPageTexts.lang.
    if (!reminders.unsubscribe(token)) return missing();
    String lang = OptOutPageTexts.lang(l, acceptLanguage);
    return html(page(lang, OptOutPageTexts.t(lang, "share.doneTitle", null),
        "<p>" + escape(OptOutPageTexts.t(lang, "share.doneText", null)) + "</p>"));
  }

  private static ResponseEntity<String> html(String body) {
    return ResponseEntity.ok()
        .cacheControl(CacheControl.noStore())
        .header("X-Content-Type-Options", "nosniff")
        .header("X-Robots-Tag", "noindex")
        .contentType(MediaType.parseMediaType("text/html;charset=UTF-8"))
        .body(body);
  }

  private static ResponseEntity<String> missing() {
    return ResponseEntity.notFound().cacheControl(CacheControl.noStore()).build();
  }

  private static String page(String lang, String title, String body) {
    // dir="rtl" is added only when OptOutPageTexts.rtl says the language is right-to-left.
    return "<!doctype html><html lang=\"" + lang + (OptOutPageTexts.rtl(lang)
        ? "\" dir=\"rtl" : "")
        + "\">"
        + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>" + escape(title) + "</title><main><h1>" + escape(title) + "</h1>"
        + body + "</main></html>";
  }

  private static String url(String value) {
    // URLEncoder turns spaces into "+", which is replaced so "a b" becomes "a%20b"; a literal "+"
    // was already encoded as "%2B" and is untouched.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String escape(String value) {
    // "&" goes first so later entities are not escaped again: "<" becomes "&lt;", not "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
