/*
 * Serves a public, script-free HTML page for opting out of calendar and related mails through a
 * token sent in the link. GET asks optOuts.peek for the token's scope and shows a confirmation
 * form that posts back to the same path. POST calls optOuts.optOut and shows the matching done
 * message. Both handlers pick the language with language() and then call render. render takes its
 * wording from texts() (eight general strings) or scopeTexts() (a per-scope ask/done pair) and
 * wraps it in a full page with no-store, CSP and noindex headers. An empty Optional from either
 * call gives a 404 with the invalid-link text.
 */
package com.eldanix.calendar;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/** Public opt-out page for calendar and related mails. GET only renders a
 *  confirmation form; POST performs the opt-out. The page is script-free and is
 *  served with a CSP, no-store caching and noindex. The language comes from the
 *  "l" parameter, else from Accept-Language, else English. */
@RestController
public class CalendarMailUnsubscribeController {

    /**
     * Blocks every resource type, including scripts. It allows only inline styles, which the
     * body's style attribute needs. Forms may submit only to this origin, the page cannot be
     * framed, and a base element cannot change where relative URLs point.
     */
    private static final String CSP =
            "default-src 'none'; style-src 'unsafe-inline'; form-action 'self';"
                    + " frame-ancestors 'none'; base-uri 'none'";

    /**
     * Resolves tokens to a Scope. The GET path only calls peek, and only the POST path calls
     * optOut.
     */
    private final CalendarMailOptOuts optOuts;

    public CalendarMailUnsubscribeController(CalendarMailOptOuts optOuts) {
        this.optOuts = optOuts;
    }

    /**
     * Uses peek rather than optOut. The rendered form carries the trimmed token, so the POST
     * receives t without surrounding whitespace.
     */
    @GetMapping(value = "/v1/public/calendar-mail/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> page(@RequestParam(value = "t", required = false) String t,
                                       @RequestParam(value = "l", required = false) String l,
                                       @RequestHeader(value = "Accept-Language", required = false)
                                               String acceptLanguage) {
        // A present l wins even when it is blank. For example, l="" with Accept-Language "ru"
        // yields "en", because language("") never consults the header.
        String lang = language(l != null ? l : acceptLanguage);
        Optional<CalendarMailOptOuts.Scope> scope = optOuts.peek(t);
        if (scope.isEmpty()) {
            // A null scope and a null formToken make render show only the invalid-link text (index
            // 5) with status 404.
            return render(HttpStatus.NOT_FOUND, lang, null, null);
        }
        return render(HttpStatus.OK, lang, scope.get(), t.trim());
    }

    @PostMapping(value = "/v1/public/calendar-mail/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribe(@RequestParam(value = "t", required = false) String t,
                                              @RequestParam(value = "l", required = false) String l,
                                              @RequestHeader(value = "Accept-Language", required = false)
                                                      String acceptLanguage) {
        String lang = language(l != null ? l : acceptLanguage);
        Optional<CalendarMailOptOuts.Scope> scope = optOuts.optOut(t);
        if (scope.isEmpty()) {
            return render(HttpStatus.NOT_FOUND, lang, null, null);
        }
        // Passing a null formToken selects the done state in render, so this response has no form
        // and cannot be resubmitted from the page.
        return render(HttpStatus.OK, lang, scope.get(), null);
    }

    /**
     * Takes the part before the first comma or semicolon. For example, "ru-RU,ru;q=0.9" becomes
     * "ru-RU" and "de;q=0.8" becomes "de". That part is normalized by LoopMailTexts.lang, and the
     * result is kept only if the curated TEXTS map has it or the catalog reports it. A null or
     * blank input short-circuits to "en".
     */
    static String language(String preferred) {
        if (preferred == null || preferred.isBlank()) return "en";
        String l = LoopMailTexts.lang(preferred.trim().split("[,;]")[0]);
        // The result is always "en", a TEXTS key, or a code LoopMailTexts.has accepts. render writes
        // it unescaped into the lang attribute and the form URL.
        return TEXTS.containsKey(l) || LoopMailTexts.has(l) ? l : "en";
    }

    // Curated copy; other languages come from the catalog. Order:
    // askReminders, askAll, button, doneReminders, doneAll, invalid, askShares,
    // doneShares

    private static final Map<String, String[]> TEXTS = Map.of(
            "ru", new String[]{
                    "Не получать напоминания о встречах за 15 минут до начала?",
                    "Не получать письма о встречах (приглашения, напоминания, отмены)?",
                    "Отписаться",
                    "Готово: напоминаний о встречах больше не будет.",
                    "Готово: писем о встречах больше не будет.",
                    "Ссылка недействительна.",
                    "Не получать письма «С вами поделились»?",
                    "Готово: писем «С вами поделились» больше не будет. "
                            + "Доступ к документам остаётся."},
            "es", new String[]{
                    "¿Dejar de recibir recordatorios 15 minutos antes de las reuniones?",
                    "¿Dejar de recibir correos sobre reuniones (invitaciones, recordatorios, cancelaciones)?",
                    "Darse de baja",
                    "Listo: ya no recibirá recordatorios de reuniones.",
                    "Listo: ya no recibirá correos sobre reuniones.",
                    "El enlace no es válido.",
                    "¿Dejar de recibir correos de «Han compartido con usted»?",
                    "Listo: ya no recibirá correos de «Han compartido con usted». "
                            + "El acceso sigue igual."},
            "en", new String[]{
                    "Stop receiving meeting reminders 15 minutes before the start?",
                    "Stop receiving meeting emails (invitations, reminders, cancellations)?",
                    "Unsubscribe",
                    "Done: you will no longer receive meeting reminders.",
                    "Done: you will no longer receive meeting emails.",
                    "This link is not valid.",
                    "Stop receiving “shared with you” emails?",
                    "Done: no more “shared with you” emails. Your access stays the same."});

    /** Per-scope copy: ask, done. */
    private static final Map<String, Map<CalendarMailOptOuts.Scope, String[]>> OWN = Map.of(
            "ru", Map.of(
                    CalendarMailOptOuts.Scope.SIGNED,
                    new String[]{"Не получать письма с подписанными документами с этого сервера?",
                            "Готово: писем с подписанными документами больше не будет."},
                    CalendarMailOptOuts.Scope.LIDA,
                    new String[]{"Не получать письма Лиды о сроках задач?",
                            "Готово: писем Лиды о сроках больше не будет."
                                    + " Уведомления в приложении остаются."},
                    CalendarMailOptOuts.Scope.INVITES,
                    new String[]{"Больше не получать приглашения присоединиться?",
                            "Готово: приглашений больше не будет."},
                    CalendarMailOptOuts.Scope.MENTIONS,
                    new String[]{"Не получать письма-сводки упоминаний?",
                            "Готово: сводок упоминаний больше не будет."
                                    + " Упоминания остаются в уведомлениях."},
                    CalendarMailOptOuts.Scope.TASKS,
                    new String[]{"Не получать письма о задачах (назначена, срок, просрочена)?",
                            "Готово: писем о задачах больше не будет."
                                    + " Задачи остаются в приложении."},
                    CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK,
                    new String[]{"Не получать письма о первой неделе команды?",
                            "Готово: писем о первой неделе команды больше не будет."}),
            "es", Map.of(
                    CalendarMailOptOuts.Scope.SIGNED,
                    new String[]{"¿Dejar de recibir correos con documentos firmados de este servidor?",
                            "Listo: ya no recibirá correos con documentos firmados."},
                    CalendarMailOptOuts.Scope.LIDA,
                    new String[]{"¿Dejar de recibir correos de Lida sobre plazos de tareas?",
                            "Listo: ya no recibirá correos de Lida."
                                    + " Los avisos en la aplicación siguen."},
                    CalendarMailOptOuts.Scope.INVITES,
                    new String[]{"¿Dejar de recibir invitaciones para unirse?",
                            "Listo: ya no recibirá invitaciones."},
                    CalendarMailOptOuts.Scope.MENTIONS,
                    new String[]{"¿Dejar de recibir resúmenes de menciones?",
                            "Listo: ya no recibirá resúmenes de menciones."
                                    + " Las menciones siguen en las notificaciones."},
                    CalendarMailOptOuts.Scope.TASKS,
                    new String[]{"¿Dejar de recibir correos de tareas (asignada, plazo, vencida)?",
                            "Listo: ya no recibirá correos de tareas."
                                    + " Las tareas siguen en la aplicación."},
                    CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK,
                    new String[]{"¿Dejar de recibir correos de la primera semana del equipo?",
                            "Listo: ya no recibirá correos de la primera semana del equipo."}),
            "en", Map.of(
                    CalendarMailOptOuts.Scope.SIGNED,
                    new String[]{"Stop receiving emails with signed documents from this server?",
                            "Done: no more emails with signed documents."},
                    CalendarMailOptOuts.Scope.LIDA,
                    new String[]{"Stop receiving Lida's emails about task deadlines?",
                            "Done: no more emails from Lida. In-app notifications stay."},
                    CalendarMailOptOuts.Scope.INVITES,
                    new String[]{"Stop receiving invitations to join?",
                            "Done: no more invitations."},
                    CalendarMailOptOuts.Scope.MENTIONS,
                    new String[]{"Stop receiving mention digests?",
                            "Done: no more mention digests. Mentions stay in your notifications."},
                    CalendarMailOptOuts.Scope.TASKS,
                    new String[]{"Stop receiving task emails (assigned, due, overdue)?",
                            "Done: no more task emails. Your tasks stay in the app."},
                    CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK,
                    new String[]{"Stop receiving team first-week emails?",
                            "Done: no more team first-week emails."}));
    /**
     * The order must match the TEXTS arrays and the fixed indexes in render: 0 askReminders, 1
     * askAll, 2 button, 3 doneReminders, 4 doneAll, 5 invalid, 6 askShares, 7 doneShares. Each
     * name is also the suffix of the catalog key "optout." + name.
     */
    private static final String[] KEYS = {
            "askReminders", "askAll", "button", "doneReminders", "doneAll", "invalid",
            "askShares", "doneShares"};

    /**
     * Returns the eight general strings for lang. A curated row is returned as the shared map
     * array, so callers must only read it.
     */
    private static String[] texts(String lang) {
        String[] own = TEXTS.get(lang);
        if (own != null) return own;

        // For a language without a curated row, builds a new array on each call by looking up
        // "optout.askReminders", "optout.askAll" and so on through LoopMailTexts.f, in KEYS order.
        String[] x = new String[KEYS.length];

        for (int i = 0; i < KEYS.length; i++) {
            x[i] = LoopMailTexts.f(lang, "optout." + KEYS[i]);
        }

        return x;
    }

    /**
     * Returns {ask, done} for scopes that have their own copy, or null so that render falls back
     * to the general texts. For ru, es and en the answer comes straight from OWN. Scopes missing
     * from those maps, such as ALL and SHARES, come back as null there.
     */
    private static String[] scopeTexts(String lang, CalendarMailOptOuts.Scope scope) {
        Map<CalendarMailOptOuts.Scope, String[]> own = OWN.get(lang);
        if (own != null) return own.get(scope);
        // Languages without their own row use the English copy for TEAM_FIRST_WEEK;
        // the other scopes come from the catalog. Scopes without a key return null.
        if (scope == CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK) return OWN.get("en").get(scope);
        // Maps the scope to the catalog key suffix. For example, TASKS gives "optout.askTasks" and
        // "optout.doneTasks". ALL, SHARES and any other scope hit default and get no per-scope
        // copy.
        String s = switch (scope) {
            case SIGNED -> "Signed";
            case LIDA -> "Lida";
            case INVITES -> "Invites";
            case MENTIONS -> "Mentions";
            case TASKS -> "Tasks";
            case TEAM_FIRST_WEEK -> null; // answered by the branch above
            default -> null;
        };
        // A null here is not an error. It tells render to use the general reminders/all/shares
        // wording instead.
        if (s == null) return null;

        return new String[]{
                LoopMailTexts.f(lang, "optout.ask" + s),
                LoopMailTexts.f(lang, "optout.done" + s)};
    }

    /** null scope = invalid/unknown token; formToken null = done state. */
    private static ResponseEntity<String> render(HttpStatus status, String lang,
                                                 CalendarMailOptOuts.Scope scope,
                                                 String formToken) {
        // Branches are tested in order: unknown token, per-scope done, per-scope form, general
        // form, general done. Because per-scope copy is checked before the ALL/SHARES flags, those
        // flags only matter when scopeTexts returned null.
        String[] x = texts(lang);
        boolean all = scope == CalendarMailOptOuts.Scope.ALL;
        boolean shares = scope == CalendarMailOptOuts.Scope.SHARES;
        // Skips scopeTexts for a null scope, since both the OWN lookup and the switch would fail
        // on null.
        String[] own = scope == null ? null : scopeTexts(lang, scope);
        String body;
        if (scope == null) {
            body = "<p>" + x[5] + "</p>";
        } else if (own != null && formToken == null) {
            body = "<p>" + own[1] + "</p>";
        } else if (own != null) {
            // The token is URL-encoded for the query string and then HTML-escaped for the
            // attribute. The separator is therefore written as "&amp;". Passing l keeps the done
            // page in the language the form was shown in.
            body = "<p>" + own[0] + "</p><form method=\"post\""
                    + " action=\"/v1/public/calendar-mail/unsubscribe?t="
                    + HtmlUtils.htmlEscape(URLEncoder.encode(formToken, StandardCharsets.UTF_8))
                    + "&amp;l=" + lang + "\"><button type=\"submit\">" + x[2]
                    + "</button></form>";
        } else if (formToken != null) {
            // Picks the question by flag. For example, SHARES with a token shows x[6], and ALL
            // shows x[1]. Any other scope without per-scope copy falls through to the reminders
            // question x[0].
            body = "<p>" + (shares ? x[6] : (all ? x[1] : x[0])) + "</p>"
                    + "<form method=\"post\" action=\"/v1/public/calendar-mail/unsubscribe?t="
                    + HtmlUtils.htmlEscape(URLEncoder.encode(formToken, StandardCharsets.UTF_8))
                    + "&amp;l=" + lang + "\"><button type=\"submit\">" + x[2]
                    + "</button></form>";
        } else {
            // Reached only with a non-null scope, no per-scope copy and a null formToken, which is
            // the POST success path. It uses the same flag order, so SHARES gives x[7], ALL gives
            // x[4], and anything else gives x[3].
            body = "<p>" + (shares ? x[7] : (all ? x[4] : x[3])) + "</p>";
        }

        // Right-to-left languages get dir="rtl" on the root element
        String html = "<!doctype html><html lang=\"" + lang
                + (ReminderTexts.rtl(lang) ? "\" dir=\"rtl" : "") + "\">"
                + "<head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\"><title>Layers</title></head>"
                + "<body style=\"font-family:system-ui,sans-serif;max-width:32rem;"
                + "margin:3rem auto;padding:0 1rem\">" + body + "</body></html>";
        // no-store keeps form and done pages out of caches. The header form of noindex also covers
        // clients that do not parse the meta tag. The UTF-8 content type matches the meta charset,
        // so the non-Latin copy is decoded correctly.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy", CSP)
                .header("X-Robots-Tag", "noindex")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }
}
