/*
 * Turns a nudge and a user's language into a mail letter. The language is first reduced to "ru",
 * "es" or "en". That selects a fixed Copy of subject, title, body, action label and unsubscribe
 * label. The HTML is built with SendLinkMail helpers: an escaped heading and paragraph, an action
 * button, and a small footer link to unsubscribe, all wrapped in a frame. A plain-text version and
 * unsubscribe headers are built alongside, and all of it is returned as one ReminderTexts.Letter.
 */
package com.eldanix.teamfirstweek;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class TeamFirstWeekLetters {
  private TeamFirstWeekLetters() {}

  static ReminderTexts.Letter letter(
      TeamFirstWeekService.Nudge nudge, String rawLanguage, String actionUrl, String unsubscribeUrl) {
    String language = language(rawLanguage);
    Copy copy = copy(language, nudge);
    // Title and body go through SendLinkMail.esc before being placed in the HTML. The plain-text
    // version uses them unescaped.
    String mainHtml =
        "<h1 style=\"font-size:22px\">" + SendLinkMail.esc(copy.title()) + "</h1>"
            + "<p>" + SendLinkMail.esc(copy.body()) + "</p>"
            + SendLinkMail.button(actionUrl, copy.action());
    String footerHtml = SendLinkMail.small(SendLinkMail.link(unsubscribeUrl, copy.unsubscribe()));
    String html = SendLinkMail.frame(
        language, SendLinkMail.Brand.DEFAULT.withApp("https://app.workspace.example"),
        mainHtml, null, footerHtml);
    // LinkedHashMap keeps the headers in the order they are put.
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("X-Layers-From-Name", "Layers");
    // The URL is wrapped in angle brackets, as the List-Unsubscribe header requires. The next
    // header marks it as a one-click POST unsubscribe.
    headers.put("List-Unsubscribe", "<" + unsubscribeUrl + ">");
    headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
    // Plain text example for English MOVE_FILES: "move your first work file", a blank line, the
    // body, a blank line, "Move files: " plus actionUrl, a blank line, then "Stop first-week
    // emails: " plus unsubscribeUrl.
    return new ReminderTexts.Letter(
        copy.subject(), html,
        copy.title() + "\n\n" + copy.body() + "\n\n" + copy.action() + ": " + actionUrl
            + "\n\n" + copy.unsubscribe() + ": " + unsubscribeUrl,
        headers);
  }

  /**
   * Holds the five strings of one letter. Every entry in copy uses the shorter constructor, so
   * each title is derived from its subject.
   */
  private record Copy(String subject, String title, String body, String action, String unsubscribe) {
    // The title is the subject without its brand prefix.
    Copy(String subject, String body, String action, String unsubscribe) {
      // replace removes every occurrence of the prefix, not just a leading one. A subject without
      // the prefix is used unchanged as the title.
      this(subject, subject.replace("Layers: ", ""), body, action, unsubscribe);
    }
  }

  /**
   * Each inner switch is an expression over all four Nudge constants with no default. Adding a
   * constant therefore fails to compile until all three languages get a Copy for it. Any language
   * other than "ru" or "es" gets the English copy.
   */
  private static Copy copy(String lang, TeamFirstWeekService.Nudge nudge) {
    return switch (lang) {
      case "ru" -> switch (nudge) {
        case INVITE_COLLEAGUES -> new Copy("Layers: пригласите команду",
            "В пространстве пока работаете только вы. Пригласите коллег — одного приглашения достаточно для следующего шага.",
            "Пригласить коллег", "Не получать письма первой недели");
        case REMIND_COLLEAGUES -> new Copy("Layers: коллеги ещё не вошли",
            "Приглашения отправлены, но никто ещё не присоединился. Напомните коллегам открыть приглашение.",
            "Открыть команду", "Не получать письма первой недели");
        case MOVE_FILES -> new Copy("Layers: перенесите первый рабочий файл",
            "Команда уже внутри. Перенесите один рабочий файл, чтобы начать работать вместе.",
            "Перенести файлы", "Не получать письма первой недели");
        case HOLD_FIRST_CALL -> new Copy("Layers: проведите первый звонок",
            "Файлы уже на месте. Проведите первый короткий звонок с командой прямо в Layers.",
            "Провести звонок", "Не получать письма первой недели");
      };
      case "es" -> switch (nudge) {
        case INVITE_COLLEAGUES -> new Copy("Layers: invite a su equipo",
            "Todavía está trabajando solo. Invite a sus compañeros para completar el siguiente paso.",
            "Invitar al equipo", "No recibir correos de la primera semana");
        case REMIND_COLLEAGUES -> new Copy("Layers: sus compañeros aún no han entrado",
            "Las invitaciones se enviaron, pero nadie se ha unido todavía. Recuérdeles que abran la invitación.",
            "Abrir el equipo", "No recibir correos de la primera semana");
        case MOVE_FILES -> new Copy("Layers: mueva el primer archivo de trabajo",
            "El equipo ya está dentro. Mueva un archivo de trabajo para empezar juntos.",
            "Mover archivos", "No recibir correos de la primera semana");
        case HOLD_FIRST_CALL -> new Copy("Layers: haga la primera llamada",
            "Los archivos ya están listos. Haga una primera llamada corta con el equipo en Layers.",
            "Iniciar una llamada", "No recibir correos de la primera semana");
      };
      default -> switch (nudge) {
        case INVITE_COLLEAGUES -> new Copy("Layers: invite your team",
            "You are still working alone in this workspace. Invite colleagues to complete the next step.",
            "Invite colleagues", "Stop first-week emails");
        case REMIND_COLLEAGUES -> new Copy("Layers: your colleagues have not joined yet",
            "Invitations were sent, but nobody has joined yet. Remind colleagues to open their invitation.",
            "Open your team", "Stop first-week emails");
        case MOVE_FILES -> new Copy("Layers: move your first work file",
            "Your team is here. Move one work file so everyone can start together.",
            "Move files", "Stop first-week emails");
        case HOLD_FIRST_CALL -> new Copy("Layers: hold your first call",
            "Your files are ready. Hold a short first call with the team in Layers.",
            "Start a call", "Stop first-week emails");
      };
    };
  }

  /**
   * Matching is by case-insensitive prefix. For example, "ru-RU" gives "ru", "ES" gives "es", and
   * "de" or null gives "en".
   */
  private static String language(String value) {
    String lang = value == null ? "en" : value.toLowerCase(Locale.ROOT);
    if (lang.startsWith("ru")) return "ru";
    if (lang.startsWith("es")) return "es";
    return "en";
  }
}
