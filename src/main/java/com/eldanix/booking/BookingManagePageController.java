/*
 * Serves the HTML pages a customer opens from a reminder email, each found by the token in the
 * path. The GET page looks up the appointment through BookingService and renders its time, plus a
 * reschedule link and a cancel form while it is open. The cancel POST cancels the appointment and
 * renders the same page again with a notice. The unsubscribe GET only confirms; its POST switches
 * reminders off. Every response goes through html(), manage pages are wrapped by doc(), and their
 * strings come from t() by array position.
 */
package com.eldanix.booking;

import com.eldanix.loopmail.OptOutPageTexts;
import com.eldanix.reminders.ReminderTexts;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Страница управления записью из письма-напоминания — HTML, который открывает клиент.
 *
 * <p>Токен из ссылки — единственное подтверждение. Со страницы клиент видит, на когда записан, и пока запись активна
 * может отменить её или перейти на страницу записи для переноса.
 */
@RestController
@RequestMapping("/v1/public/booking/manage/{token}/page")
@Profile("server")
public class BookingManagePageController {

    /**
     * Only the self-cancel path logs, and it logs the appointment id, not the token.
     */
    private static final Logger log = LoggerFactory.getLogger(BookingManagePageController.class);

    private final BookingService booking;
    private final ServiceCatalog catalog;
    private final BookingPageRepository pages;

    public BookingManagePageController(BookingService booking,
                                       ServiceCatalog catalog,
                                       BookingPageRepository pages) {
        this.booking = booking;
        this.catalog = catalog;
        this.pages = pages;
    }

    /** Страница записи: услуга, время, состояние записи, кнопки. */
    @GetMapping(produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> page(@PathVariable String token,
                                       @RequestParam(name = "l", required = false) String lang) {
        // The same normalized language code drives t() and goes into the cancel form's action, so
        // the language survives the POST.
        var l = AppointmentReminderLetter.lang(lang);
        var found = booking.byManageToken(token);
        if (found.isEmpty()) {
            // An unknown token gets a 404 with a localized page instead of an error body.
            return html(404, notFound(l));
        }
        return html(200, manage(l, found.get(), token, null));
    }

    /** Клиент отменил запись сам; подтверждение — токен. */
    @PostMapping(value = "/cancel", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> cancel(@PathVariable String token,
                                         @RequestParam(name = "l", required = false) String lang) {
        var l = AppointmentReminderLetter.lang(lang);
        var found = booking.byManageToken(token);
        if (found.isEmpty()) {
            return html(404, notFound(l));
        }
        // The id comes from the token lookup, so a customer can only cancel the appointment the
        // link belongs to. The returned appointment is rendered, so its new status hides the
        // buttons, and t[8] becomes the notice.
        var cancelled = booking.cancel(found.get().getId(), "BY_CUSTOMER", null);
        log.info("Клиент отменил запись со страницы письма. appointmentId={}", cancelled.getId());
        return html(200, manage(l, cancelled, token, t(l)[8]));
    }

    /**
     * Шаг страницы отписки: подтверждение, а не мутация. {@code GET} лишь показывает форму, отписывает
     * {@link #unsubscribe}.
     */
    @GetMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribePage(@PathVariable String token,
                                                  @RequestParam(name = "l", required = false) String lang,
                                                  @RequestHeader(value = "Accept-Language", required = false)
                                                  String acceptLanguage) {
        // Opt-out pages choose their language from the query parameter and the Accept-Language
        // header. The manage pages use only the query parameter.
        var l = OptOutPageTexts.lang(lang, acceptLanguage);
        if (booking.byManageToken(token).isEmpty()) {
            return html(404, optOutNotFound(l));
        }
        // The action, token and button label are passed so the confirmation page can post back.
        // From the page URL, the relative action resolves to the POST handler below.
        return html(200, ReminderTexts.page(l,
                OptOutPageTexts.t(l, "booking.askTitle", null), OptOutPageTexts.t(l, "booking.askText", null),
                "unsubscribe?l=" + l, token, OptOutPageTexts.t(l, "booking.button", null)));
    }

    /** Клиент отключил напоминания по токену; сама запись остаётся. */
    @PostMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribe(@PathVariable String token,
                                              @RequestParam(name = "l", required = false) String lang,
                                              @RequestHeader(value = "Accept-Language", required = false)
                                              String acceptLanguage) {
        var l = OptOutPageTexts.lang(lang, acceptLanguage);
        // An empty result from unsubscribe means the token matched nothing, which gives the same
        // 404 page as the GET.
        if (booking.unsubscribe(token).isEmpty()) {
            return html(404, optOutNotFound(l));
        }
        // This call passes null for the action, token and button, where the GET passes values, so
        // the done page has no form to submit.
        return html(200, ReminderTexts.page(l,
                OptOutPageTexts.t(l, "booking.doneTitle", null), OptOutPageTexts.t(l, "booking.doneText", null),
                null, null, null));
    }

    /**
     * Uses OptOutPageTexts, unlike notFound(), which draws on t(). The two flows keep separate
     * localized texts.
     */
    private static String optOutNotFound(String l) {
        return ReminderTexts.page(l,
                OptOutPageTexts.t(l, "booking.notFoundTitle", null), OptOutPageTexts.t(l, "booking.notFoundText", null),
                null, null, null);
    }

    private String manage(String l, Appointment a, String token, String notice) {
        var t = t(l);
        var offering = catalog.find(a.getOfferingId());
        // Falls back to t[0] when the offering is missing or its name is blank.
        var name = offering.map(ServiceOffering::getName).filter(v -> !v.isBlank()).orElse(t[0]);
        // Appointment times are shown in the offering's zone when one is set. Otherwise zone()
        // falls back to the server default.
        var zone = zone(offering.map(ServiceOffering::getTimeZone).orElse(null));
        var when = AppointmentReminderLetter.when(l, a.getStartAt().toInstant(), zone);
        // The status alone decides between the closed message and the action controls. An
        // appointment that is over or cancelled gets neither the link nor the form.
        var open = a.status().isOpen();

        var body = new StringBuilder();
        body.append("<p>").append(ReminderTexts.esc(when)).append("</p>");
        if (notice != null) {
            body.append("<p><b>").append(ReminderTexts.esc(notice)).append("</b></p>");
        }
        if (!open) {
            body.append("<p>").append(ReminderTexts.esc(t[1])).append("</p>");
        } else {
            // Перенос — через включённую страницу записи; без неё вместо кнопки подсказка.
            var reschedule = pages.findFirstByOfferingIdAndEnabledTrue(a.getOfferingId())
                    .map(p -> "/book/" + p.getPublicCode() + "?manage=" + token);
            if (reschedule.isPresent()) {
                body.append("<p><a class=\"btn\" href=\"").append(ReminderTexts.esc(reschedule.get())).append("\">")
                        .append(ReminderTexts.esc(t[2])).append("</a></p>");
            } else {
                body.append("<p>").append(ReminderTexts.esc(t[3])).append("</p>");
            }
            // The relative action resolves against the base set in doc(). For the page
            // /v1/public/booking/manage/tok/page, the base is …/manage/tok/, so the form posts to
            // …/manage/tok/page/cancel.
            body.append("<form method=\"post\" action=\"page/cancel?l=").append(l)
                    .append("\"><button type=\"submit\">")
                    .append(ReminderTexts.esc(t[4])).append("</button></form>");
        }
        return doc(l, name, body.toString());
    }

    /**
     * A null, blank or unparseable id yields the system default. Surrounding spaces are trimmed
     * first, so " Europe/Madrid " still parses.
     */
    private static ZoneId zone(String id) {
        try {
            return id != null && !id.isBlank() ? ZoneId.of(id.trim()) : ZoneId.systemDefault();
        } catch (RuntimeException broken) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Uses t[5] as the heading and t[6] as the paragraph.
     */
    private static String notFound(String l) {
        var t = t(l);
        return doc(l, t[5], "<p>" + ReminderTexts.esc(t[6]) + "</p>");
    }

    /**
     * The title is escaped in both places it appears, but the body is inserted as is. Callers must
     * escape any text they put into it. noindex keeps token pages out of search engines, and
     * no-referrer keeps the token-bearing URL out of Referer headers when the customer follows a
     * link.
     */
    private static String doc(String lang, String title, String body) {
        return "<!doctype html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\">"
                + "<meta name=\"referrer\" content=\"no-referrer\">"
                // Относительные ссылки формы считаются от адреса самой страницы.
                + "<base href=\"./\">"
                + "<title>"
                + ReminderTexts.esc(title) + "</title>"
                + "<style>body{margin:0;padding:48px 16px;font:16px/1.5 -apple-system,BlinkMacSystemFont,"
                + "\"Segoe UI\",Roboto,sans-serif;color:#111;background:#fff}main{max-width:520px;margin:0 auto}"
                + "h1{font-size:24px;margin:0 0 12px}p{margin:0 0 16px}a.btn,button{display:inline-block;"
                + "font:inherit;padding:10px 20px;border:0;border-radius:8px;background:#2456d6;color:#fff;"
                + "cursor:pointer;text-decoration:none}button{background:#fff;color:#b42318;border:1px solid #b42318}"
                + "</style></head><body><main><h1>" + ReminderTexts.esc(title) + "</h1>" + body + "</main></body></html>";
    }

    /**
     * no-store keeps browsers and proxies from caching pages tied to a token. Without it, a cached
     * page could show an outdated status after a cancel.
     */
    private static ResponseEntity<String> html(int status, String body) {
        return ResponseEntity.status(status)
                .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .header("Cache-Control", "no-store")
                .body(body);
    }

    // index: [0 имя по умолчанию, 1 запись закрыта, 2 кнопка переноса, 3 перенос без страницы записи,
    //         4 кнопка отмены, 5–6 «не найдено», 7 пусто, 8 уведомление об отмене, 9–13 тексты отписки]
    static String[] t(String lang) {
        // Normalizes again, so raw input is accepted here too. Only "ru" and "es" pick their own
        // arrays.
        return switch (AppointmentReminderLetter.lang(lang)) {
            case "ru" -> new String[]{
                    "Запись",
                    "Эта запись уже отменена или прошла — менять в ней нечего.",
                    "Перенести на другое время",
                    "Чтобы перенести запись, ответьте на письмо-напоминание — оно уйдёт заведению.",
                    "Отменить запись", "Запись не найдена",
                    "Ссылка устарела или набрана с ошибкой.", "",
                    "Запись отменена. Время освободилось для других.",
                    "Не напоминать об этой записи",
                    "Мы больше не будем присылать напоминания об этой записи. Сама запись остаётся.",
                    "Не напоминать", "Готово",
                    "Напоминаний об этой записи больше не будет."};
            case "es" -> new String[]{
                    "Cita",
                    "Esta cita ya se canceló o ya pasó: no hay nada que cambiar.",
                    "Cambiar a otra hora",
                    "Para cambiar la cita, responda al correo de recordatorio: le llegará al establecimiento.",
                    "Cancelar la cita",
                    "Cita no encontrada", "El enlace caducó o tiene un error.", "",
                    "Cita cancelada. El horario quedó libre para otras personas.",
                    "No recordarme esta cita",
                    "Dejaremos de enviar recordatorios de esta cita. La cita sigue en pie.",
                    "No recordar", "Listo",
                    "No recibirá más recordatorios de esta cita."};
            // Any other code, including an unrecognized one, gets English. All three arrays must
            // keep the same order and length, because callers index by position.
            default -> new String[]{
                    "Appointment",
                    "This appointment was cancelled or is over — there is nothing to change.",
                    "Move to another time",
                    "To reschedule, reply to the reminder email — it reaches the business.",
                    "Cancel the appointment",
                    "Appointment not found", "The link has expired or has a typo.", "",
                    "Appointment cancelled. The time is free for others now.",
                    "Stop reminders for this appointment",
                    "We will stop sending reminders for this appointment. The appointment itself stays.",
                    "Stop reminders", "Done",
                    "You will get no more reminders for this appointment."};
        };
    }
}
