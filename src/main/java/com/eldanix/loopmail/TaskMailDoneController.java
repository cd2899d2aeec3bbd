/*
 * Serves a sessionless HTML page for the Done link in task letters. GET asks TaskMailService.peek
 * about the token and, on READY, shows a form that posts the same token and language back. POST
 * calls markDone and shows the outcome. Both pick the language from the l parameter, otherwise
 * from the first Accept-Language entry, and build the page through `render` from a per-language
 * text array. INVALID answers 404 and every other state 200, all with no-store caching and the
 * fixed CSP.
 */
package com.eldanix.loopmail;

import com.eldanix.reminders.ReminderTexts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

/**
 * The landing page behind task mail's one-token "Done" link, and its POST twin. No session: the
 * token alone identifies the task and its assignee. GET only peeks and shows a one-click confirm
 * form; POST marks the task done.
 */
@RestController
public class TaskMailDoneController {

  // No external assets or scripts; inline styles are the only relaxation.
  private static final String CSP =
      "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; "
          + "frame-ancestors 'none'; base-uri 'none'";

  /**
   * This is the sole collaborator, injected through the constructor; it decides every outcome
   * shown.
   */
  private final TaskMailService taskMail;

  public TaskMailDoneController(TaskMailService taskMail) {
    this.taskMail = taskMail;
  }

  @GetMapping(value = "/v1/public/task-mail/done", produces = "text/html")
  public ResponseEntity<String> page(
      @RequestParam(value = "t", required = false) String t,
      @RequestParam(value = "l", required = false) String l,
      @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
    // An explicit l parameter wins over the Accept-Language header.
    var lang = language(l != null ? l : acceptLanguage);
    // Only the GET passes the token on, so the READY form can embed it. The state change happens
    // only in the POST handler.
    return render(lang, taskMail.peek(t), t);
  }

  @PostMapping(value = "/v1/public/task-mail/done", produces = "text/html")
  public ResponseEntity<String> done(
      @RequestParam(value = "t", required = false) String t,
      @RequestParam(value = "l", required = false) String l,
      @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
    var lang = language(l != null ? l : acceptLanguage);
    // The POST handler passes no token because the page it shows only reports the outcome of
    // markDone.
    return render(lang, taskMail.markDone(t), null);
  }

  /** The first preferred language, resolved as for the letter; English when none is given. */
  static String language(String preferred) {
    if (preferred == null || preferred.isBlank()) return "en";
    // Example: "es-ES,es;q=0.9" is cut at the first comma or semicolon to "es-ES", which
    // TaskLetter.language then resolves. A missing or blank value gives English.
    return TaskLetter.language(preferred.trim().split("[,;]")[0]);
  }

  /**
   * The array positions must match TEXTS and the x[0]..x[5] indexes used in `render`.
   */
  private static final String[] KEYS =
      {"ask", "button", "marked", "already", "noStatus", "invalid"};

  /**
   * For ru, es and en the constant array is returned. Any other language gets a fresh array filled
   * from shared "taskdone." texts in KEYS order.
   */
  private static String[] texts(String lang) {
    var own = TEXTS.get(lang);
    if (own != null) return own;
    var strings = new String[KEYS.length];
    for (var i = 0; i < KEYS.length; i++) strings[i] = LoopMailTexts.f(lang, "taskdone." + KEYS[i]);
    return strings;
  }

  // ask, button, marked, already, no-status, invalid — in that order for every language.
  private static final Map<String, String[]> TEXTS =
      Map.of(
          "ru",
          new String[] {
            "Отметить задачу выполненной?",
            "Готово",
            "Готово: задача отмечена выполненной. Автор увидит это в приложении.",
            "Задача уже отмечена выполненной.",
            "В этом проекте нет статуса «готово» — отметьте задачу в приложении.",
            "Ссылка недействительна: задачи нет или вы больше не исполнитель."
          },
          "es",
          new String[] {
            "¿Marcar la tarea como hecha?",
            "Hecho",
            "Listo: la tarea está marcada como hecha. El autor lo verá en la aplicación.",
            "La tarea ya está marcada como hecha.",
            "Este proyecto no tiene un estado «hecho»: márquela en la aplicación.",
            "El enlace no es válido: la tarea no existe o ya no es responsable."
          },
          "en",
          new String[] {
            "Mark the task as done?",
            "Done",
            "Done: the task is marked complete. Its author will see it in the app.",
            "The task is already marked done.",
            "This project has no “done” status — mark the task in the app.",
            "This link is not valid: the task is gone or you are no longer assigned."
          });

  private static ResponseEntity<String> render(
      String lang, TaskMailService.Done state, String token) {
    var x = texts(lang);
    var body =
        switch (state) {
          // The token is trimmed, URL-encoded for the query and then HTML-escaped for the
          // attribute, and the separator is written as &amp;. The relative action keeps the post
          // on this origin, which is what form-action 'self' allows.
          case READY ->
              "<p>"
                  + x[0]
                  + "</p><form method=\"post\" action=\"/v1/public/task-mail/done?t="
                  + HtmlUtils.htmlEscape(URLEncoder.encode(token.trim(), StandardCharsets.UTF_8))
                  + "&amp;l="
                  + lang
                  + "\"><button type=\"submit\" style=\"font:inherit;padding:10px 20px;"
                  + "border:0;border-radius:8px;background:#2456d6;color:#fff;cursor:pointer\">"
                  + x[1]
                  + "</button></form>";
          case MARKED -> "<p>" + x[2] + "</p>";
          case ALREADY -> "<p>" + x[3] + "</p>";
          case NO_STATUS -> "<p>" + x[4] + "</p>";
          case INVALID -> "<p>" + x[5] + "</p>";
        };
    var html =
        "<!doctype html><html lang=\""
            + lang
            + (ReminderTexts.rtl(lang) ? "\" dir=\"rtl" : "")
            + "\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<meta name=\"robots\" content=\"noindex\"><title>Layers</title></head>"
            + "<body style=\"font-family:system-ui,sans-serif;max-width:32rem;"
            + "margin:3rem auto;padding:0 1rem\">"
            + body
            + "</body></html>";
    // No-store keeps token-bearing pages out of caches, and the noindex header repeats the meta
    // tag for crawlers.
    return ResponseEntity.status(
            state == TaskMailService.Done.INVALID ? HttpStatus.NOT_FOUND : HttpStatus.OK)
        .cacheControl(CacheControl.noStore())
        .header("Content-Security-Policy", CSP)
        .header("X-Robots-Tag", "noindex")
        .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
        .body(html);
  }
}
