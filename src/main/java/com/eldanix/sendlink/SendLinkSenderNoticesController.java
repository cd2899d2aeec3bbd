/*
 * Serves small token-checked HTML pages that let a sender, without logging in, ask for one more
 * reminder to a recipient or switch their own notice emails off and back on. Each GET only
 * validates the query parameter t and answers with a confirmation form that posts the same token
 * back. Each POST validates the token again and then acts through an optional bean. The result
 * becomes a status code and a localized message. Every page gets its language from
 * Accept-Language, its wording from TEXTS with English as the fallback, and its markup and
 * no-store headers from page.
 */
package com.eldanix.sendlink;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Self-service pages opened straight from a link in a sender's mail, with no login.
 *
 * <ul>
 *   <li>{@code GET/POST /remind}: remind the recipient again, on the sender's behalf.
 *   <li>{@code GET/POST /sender-notices/off}, {@code POST /sender-notices/on}: turns off,
 *       or turns back on, the sender's notices about views and reminders.
 * </ul>
 *
 * <p>The pages show only plain label text, never the sender's address.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(
        name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/public/send-links")
public class SendLinkSenderNoticesController {

    /**
     * Blocks every resource type except inline styles, which the body's style attribute needs. It
     * lets forms post only to this origin, which fits the root-relative action paths that form
     * writes. It also forbids framing the page and setting a base URL.
     */
    private static final String CSP =
            "default-src 'none'; style-src 'unsafe-inline'; form-action 'self';"
                    + " frame-ancestors 'none'; base-uri 'none'";

    private final SendLinkService service;
    /**
     * Reached through ObjectProvider, so the controller still starts when no such bean exists.
     * getIfAvailable then returns null, and the POST handlers answer with the same 404 "bad" page
     * as for an invalid token.
     */
    private final ObjectProvider<SendLinkReminders> reminders;
    /**
     * Same optional lookup as reminders; toggle treats an absent bean like a bad token.
     */
    private final ObjectProvider<SendLinkSenderNotices> notices;

    public SendLinkSenderNoticesController(SendLinkService service,
                                           ObjectProvider<SendLinkReminders> reminders,
                                           ObjectProvider<SendLinkSenderNotices> notices) {
        this.service = service;
        this.reminders = reminders;
        this.notices = notices;
    }

    // ---- /remind -------------------------------------------------------------------

    /** Checks the token, then asks for confirmation. */
    @GetMapping(value = "/remind", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> remindPage(
            @RequestParam(value = "t", required = false) String t,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        // Whatever code lang returns, text falls back to the English map when TEXTS has no entry
        // for it.
        String lang = SendLinkService.lang(acceptLanguage);
        // Only the token is checked here; nothing is sent on GET, and the reminder goes out only
        // when the form below posts back.
        if (service.remindAgain(t).isEmpty()) {
            return page(HttpStatus.NOT_FOUND, lang, "<p>" + text(lang, "bad") + "</p>");
        }
        // The form carries the same raw token, which the POST handler checks again on its own.
        return page(HttpStatus.OK, lang,
                "<p>" + text(lang, "remindAsk") + "</p>" + form("/remind", t, text(lang, "remindButton")));
    }

    @PostMapping(value = "/remind", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> remind(
            @RequestParam(value = "t", required = false) String t,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        String lang = SendLinkService.lang(acceptLanguage);
        // The token is resolved again rather than carried over from the GET, so a POST without a
        // prior GET gets exactly the same checks.
        Optional<SendLinkService.RemindAgain> token = service.remindAgain(t);
        SendLinkReminders r = reminders.getIfAvailable();
        // An empty token result and a missing reminders bean share one 404 page, so the reply does
        // not show which of the two failed.
        if (token.isEmpty() || r == null) {
            return page(HttpStatus.NOT_FOUND, lang, "<p>" + text(lang, "bad") + "</p>");
        }
        // The link id and the sent value both come from the resolved token, not from request
        // input.
        SendLinkReminders.Again result = r.remindAgain(token.get().linkId(), token.get().sent());
        // SENT gives 200, FAILED gives 503, and PLAN gives 402. Any other outcome falls to 409;
        // for example, LIMIT returns 409 Conflict with the again.LIMIT text.
        HttpStatus status = switch (result) {
            case SENT -> HttpStatus.OK;
            case FAILED -> HttpStatus.SERVICE_UNAVAILABLE; // mail didn't accept it, retry later
            case PLAN -> HttpStatus.PAYMENT_REQUIRED;
            default -> HttpStatus.CONFLICT;
        };
        // The message key is "again." plus the enum constant name, so an outcome such as CLOSED
        // reads "again.CLOSED". Each language map needs a key for every outcome.
        return page(status, lang, "<p>" + text(lang, "again." + result.name()) + "</p>");
    }

    // ---- /sender-notices/off (and /on) --------------------------------------------

    @GetMapping(value = "/sender-notices/off", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> offPage(
            @RequestParam(value = "t", required = false) String t,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        String lang = SendLinkService.lang(acceptLanguage);
        // The off and on actions use the same kind of token, which resolves to the sender's id.
        if (service.senderFromOffToken(t).isEmpty()) {
            return page(HttpStatus.NOT_FOUND, lang, "<p>" + text(lang, "bad") + "</p>");
        }
        return page(HttpStatus.OK, lang,
                "<p>" + text(lang, "offAsk") + "</p>" + form("/sender-notices/off", t, text(lang, "offButton")));
    }

    @PostMapping(value = "/sender-notices/off", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> off(
            @RequestParam(value = "t", required = false) String t,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        // Shares toggle with the on action; only the flag differs.
        return toggle(t, acceptLanguage, false);
    }

    @PostMapping(value = "/sender-notices/on", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> on(
            @RequestParam(value = "t", required = false) String t,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        // Reached from the form that the off result page shows, with the same token.
        return toggle(t, acceptLanguage, true);
    }

    /**
     * Resolves the token to the owner's UUID and passes the flag to setLetters, where true turns
     * notices on and false turns them off. The GET page does no writing, so the setting changes
     * only here.
     */
    private ResponseEntity<String> toggle(String t, String acceptLanguage, boolean on) {
        String lang = SendLinkService.lang(acceptLanguage);
        Optional<UUID> owner = service.senderFromOffToken(t);
        SendLinkSenderNotices n = notices.getIfAvailable();
        if (owner.isEmpty() || n == null) {
            return page(HttpStatus.NOT_FOUND, lang, "<p>" + text(lang, "bad") + "</p>");
        }
        n.setLetters(owner.get(), on);
        // String concatenation binds tighter than the conditional operator, so the form is added
        // only to the off branch. Turning notices off shows offDone plus a "turn back on" form
        // posting the same token to /sender-notices/on. Turning them on shows onDone alone.
        return page(HttpStatus.OK, lang,
                on ? "<p>" + text(lang, "onDone") + "</p>"
                        : "<p>" + text(lang, "offDone") + "</p>"
                        + form("/sender-notices/on", t, text(lang, "onButton")));
    }

    // ---- shared --------------------------------------------------------------------

    private static final Map<String, Map<String, String>> TEXTS = Map.of(
        "ru", Map.ofEntries(
            Map.entry("bad", "Ссылка недействительна."),
            // remind
            Map.entry("remindAsk", "Напомнить получателю о документе ещё раз — от вашего имени?"),
            Map.entry("remindButton", "Напомнить"),
            Map.entry("again.SENT", "Готово: напоминание ушло получателю от вашего имени."),
            Map.entry("again.USED", "По этой ссылке уже напомнили — второй раз она не сработает."),
            Map.entry("again.LIMIT", "Два напоминания по этому документу уже ушли — больше не отправляем. Лучше позвонить."),
            Map.entry("again.CLOSED", "Напоминать не о чем: получатель уже ответил, или ссылка отозвана либо истекла."),
            Map.entry("again.NO_RECIPIENT", "Напомнить письмом нельзя: у ссылки нет почты получателя, или он отказался от писем."),
            Map.entry("again.PLAN", "Напоминания — в платном тарифе."),
            Map.entry("again.FAILED", "Почта сейчас не приняла письмо. Попробуйте чуть позже."),
            Map.entry("again.UNCONFIRMED", "Подтвердите почту своей учётки — тогда мы напомним от вашего имени. Пока напомните получателю сами."),
            // sender off
            Map.entry("offAsk", "Не присылать вам письма о просмотрах и напоминаниях по отправленным документам?"),
            Map.entry("offButton", "Не присылать"),
            Map.entry("offDone", "Готово: такие письма больше не придут. Просмотры по-прежнему видны в аналитике."),
            Map.entry("onButton", "Включить снова"),
            Map.entry("onDone", "Письма о просмотрах и напоминаниях снова включены.")
        ),
        "es", Map.ofEntries(
            Map.entry("bad", "El enlace no es válido."),
            // remind
            Map.entry("remindAsk", "¿Recordar el documento al destinatario otra vez, en su nombre?"),
            Map.entry("remindButton", "Recordar"),
            Map.entry("again.SENT", "Listo: el recordatorio se envió en su nombre."),
            Map.entry("again.USED", "Este enlace ya se usó: no funciona dos veces."),
            Map.entry("again.LIMIT", "Ya se enviaron dos recordatorios de este documento; no enviamos más. Mejor llame."),
            Map.entry("again.CLOSED", "No hay nada que recordar: el destinatario ya respondió o el enlace caducó o se revocó."),
            Map.entry("again.NO_RECIPIENT", "No se puede recordar por correo: el enlace no tiene correo o el destinatario se dio de baja."),
            Map.entry("again.PLAN", "Los recordatorios están en el plan de pago."),
            Map.entry("again.FAILED", "El correo no aceptó el mensaje. Inténtelo más tarde."),
            Map.entry("again.UNCONFIRMED", "Confirme el correo de su cuenta y lo recordaremos en su nombre. Mientras tanto, recuérdeselo usted."),
            // sender off
            Map.entry("offAsk", "¿Dejar de recibir correos sobre aperturas y recordatorios de sus documentos?"),
            Map.entry("offButton", "No enviar"),
            Map.entry("offDone", "Listo: no recibirá más estos correos. Las aperturas siguen en la analítica."),
            Map.entry("onButton", "Activar de nuevo"),
            Map.entry("onDone", "Los correos sobre aperturas y recordatorios están activados.")
        ),
        "en", Map.ofEntries(
            Map.entry("bad", "This link is not valid."),
            // remind
            Map.entry("remindAsk", "Remind the recipient about the document again, on your behalf?"),
            Map.entry("remindButton", "Remind"),
            Map.entry("again.SENT", "Done: the reminder went to the recipient on your behalf."),
            Map.entry("again.USED", "This link was already used — it works only once."),
            Map.entry("again.LIMIT", "Two reminders for this document were already sent; we don't send more. A call works better now."),
            Map.entry("again.CLOSED", "Nothing to remind about: the recipient already replied, or the link was revoked or expired."),
            Map.entry("again.NO_RECIPIENT", "Can't remind by email: the link has no recipient email, or they opted out."),
            Map.entry("again.PLAN", "Reminders are on the paid plan."),
            Map.entry("again.FAILED", "Mail didn't accept the message. Please try again later."),
            Map.entry("again.UNCONFIRMED", "Confirm your account email and we'll remind them on your behalf. Until then, remind the recipient yourself."),
            // sender off
            Map.entry("offAsk", "Stop emails about views and reminders for the documents you send?"),
            Map.entry("offButton", "Stop these emails"),
            Map.entry("offDone", "Done: you won't get these emails anymore. Views are still in analytics."),
            Map.entry("onButton", "Turn back on"),
            Map.entry("onDone", "Emails about views and reminders are on again.")
        ));

    /**
     * An unknown language uses the English map, so lang "de" returns the English text for any key.
     * A key missing from the chosen map yields null. The ru, es and en maps each define the same
     * sixteen keys.
     */
    static String text(String lang, String key) {
        return TEXTS.getOrDefault(lang, TEXTS.get("en")).get(key);
    }

    /**
     * A null token becomes empty and any other token is trimmed before it goes into the query
     * string. It is then URL-encoded in UTF-8, so "a/b c" becomes "a%2Fb+c", and HTML-escaped for
     * the attribute. The label is HTML-escaped as well. The action repeats the class's
     * /v1/public/send-links prefix, so path must be one of the mapped sub-paths.
     */
    private static String form(String path, String token, String label) {
        return "<form method=\"post\" action=\"/v1/public/send-links" + path + "?t="
                + HtmlUtils.htmlEscape(
                        URLEncoder.encode(token == null ? "" : token.trim(), StandardCharsets.UTF_8))
                + "\"><button type=\"submit\">" + HtmlUtils.htmlEscape(label)
                + "</button></form>";
    }

    /**
     * Wraps the given body fragment in a complete document. The fragment is inserted as given, so
     * callers pass only TEXTS values and form output. Inline styling is used because the CSP
     * allows no style sheets.
     */
    private static ResponseEntity<String> page(HttpStatus status, String lang, String body) {
        String html = "<!doctype html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\"><title>Layers</title></head>"
                + "<body style=\"font-family:system-ui,sans-serif;max-width:32rem;margin:3rem auto;padding:0 1rem\">"
                + body + "</body></html>";
        // no-store keeps pages that hold a token in their form out of caches. X-Robots-Tag repeats
        // the meta noindex as a header. The UTF-8 charset lets the Cyrillic and Spanish texts
        // display correctly.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy", CSP)
                .header("X-Robots-Tag", "noindex")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }
}
