/*
 * Builds the body and subject of a task e-mail of one of three kinds by feeding localized strings
 * into a ReminderTexts.MailBuilder. `letter` resolves the language once, and every text lookup
 * then goes through `string`. That method uses the built-in table for its languages, then shared
 * texts under a "task." prefix, then English. `subject` turns the assignment subject into a named
 * and an unnamed variant, `when` formats the due instant, and `path` reduces the task URL to an
 * app-relative path for the signup link. No mutable state is kept.
 */
package com.eldanix.loopmail;

import static java.util.Map.entry;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * The markup of a task e-mail: assignment, a reminder the day before the due date, or the overdue
 * warning.
 */
public final class TaskLetter {

  /** The letter name handed to the mail builder. */
  public static final String LETTER = "task";

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private TaskLetter() {}

  /**
   * The kind decides the sender, subject, lead line and footer reason: ASSIGNED writes as the
   * assigner, while DUE and OVERDUE write as the service and share the whyDue footer.
   */
  public enum Kind {
    ASSIGNED,
    DUE,
    OVERDUE
  }

  /**
   * What the letter renders from: the task as it reads now.
   *
   * @param taskKey the project-local task number ("T4"); may be absent.
   * @param dueHasTime whether {@code due} carries a clock time worth showing.
   * @param zone the reader's rendering zone; only meaningful when {@code dueHasTime}.
   */
  public record Context(
      Kind kind,
      String language,
      String title,
      String taskKey,
      Instant due,
      boolean dueHasTime,
      ZoneId zone,
      ReminderTexts.Sender assigner,
      SendLinkMail.Brand brand,
      String doneUrl,
      String taskUrl,
      String unsubscribeUrl) {}

  /**
   * Each language map holds the same 18 keys. %s slots are filled by String.format, date and
   * dateTime are DateTimeFormatter patterns, and each assignedSubject holds exactly one '|'
   * between the variant with {name} and the one without.
   */
  private static final Map<String, Map<String, String>> STRINGS =
      Map.of(
          "ru",
          Map.ofEntries(
              entry("assignedSubject", "{name} назначает вам задачу|Вам назначили задачу"),
              entry("dueSubject", "Срок задачи — через сутки"),
              entry("overdueSubject", "Задача просрочена"),
              entry("assignedLead", "%s назначает вам задачу:"),
              entry("assignedLeadNoName", "Вам назначили задачу:"),
              entry("dueLead", "Срок задачи истекает через сутки:"),
              entry("overdueLead", "Срок задачи прошёл, а она ещё не отмечена готовой:"),
              entry("due", "Срок: %s"),
              entry("noDue", "Срок не задан."),
              entry("done", "Готово"),
              entry(
                  "doneLead",
                  "Уже сделали? Нажмите «Готово» — задача отметится выполненной, входить в приложение не нужно."),
              entry("open", "Открыть задачу"),
              entry("ask", "Вопрос по задаче? Просто ответьте на это письмо."),
              entry("whyAssigned", "Вы получили это письмо, потому что вам назначили задачу «%s»."),
              entry(
                  "whyDue", "Вы получили это письмо, потому что вы исполнитель задачи «%s» со сроком."),
              entry("unsubscribe", "Не получать письма о задачах"),
              entry("date", "d MMMM yyyy"),
              entry("dateTime", "d MMMM yyyy, HH:mm")),
          "en",
          Map.ofEntries(
              entry("assignedSubject", "{name} assigned you a task|A task was assigned to you"),
              entry("dueSubject", "A task is due in 24 hours"),
              entry("overdueSubject", "A task is overdue"),
              entry("assignedLead", "%s assigned you a task:"),
              entry("assignedLeadNoName", "A task was assigned to you:"),
              entry("dueLead", "This task is due in 24 hours:"),
              entry("overdueLead", "This task is past its due date and not marked done yet:"),
              entry("due", "Due: %s"),
              entry("noDue", "No due date."),
              entry("done", "Done"),
              entry(
                  "doneLead",
                  "Already finished? Press “Done” — the task is marked complete, no need to sign in."),
              entry("open", "Open the task"),
              entry("ask", "A question about the task? Just reply to this email."),
              entry("whyAssigned", "You received this email because you were assigned the task “%s”."),
              entry(
                  "whyDue", "You received this email because you are assigned to “%s”, which has a due date."),
              entry("unsubscribe", "Stop task emails"),
              entry("date", "MMMM d, yyyy"),
              entry("dateTime", "MMMM d, yyyy, HH:mm")),
          "es",
          Map.ofEntries(
              entry("assignedSubject", "{name} le asigna una tarea|Le han asignado una tarea"),
              entry("dueSubject", "Una tarea vence en 24 horas"),
              entry("overdueSubject", "Una tarea está vencida"),
              entry("assignedLead", "%s le asigna una tarea:"),
              entry("assignedLeadNoName", "Le han asignado una tarea:"),
              entry("dueLead", "Esta tarea vence en 24 horas:"),
              entry("overdueLead", "Esta tarea ya venció y aún no está marcada como hecha:"),
              entry("due", "Vence: %s"),
              entry("noDue", "Sin fecha límite."),
              entry("done", "Hecho"),
              entry(
                  "doneLead",
                  "¿Ya la terminó? Pulse «Hecho»: la tarea quedará completada, sin iniciar sesión."),
              entry("open", "Abrir la tarea"),
              entry("ask", "¿Una pregunta sobre la tarea? Responda a este correo."),
              entry("whyAssigned", "Recibe este correo porque le asignaron la tarea «%s»."),
              entry(
                  "whyDue", "Recibe este correo porque es responsable de «%s», que tiene fecha límite."),
              entry("unsubscribe", "No recibir correos de tareas"),
              entry("date", "d 'de' MMMM 'de' yyyy"),
              entry("dateTime", "d 'de' MMMM 'de' yyyy, HH:mm")));

  /** A language the letter can render: its own strings, the shared texts, or English. */
  public static String language(String preferred) {
    // The preference is normalized by LoopMailTexts.lang before any table is consulted.
    var code = LoopMailTexts.lang(preferred);
    // The code is accepted if it has its own table here or shared texts in LoopMailTexts, so every
    // result can be looked up by `string`.
    return STRINGS.containsKey(code) || LoopMailTexts.has(code) ? code : "en";
  }

  static String string(String lang, String key) {
    // The language is resolved again here, so callers may pass a raw preference.
    var code = language(lang);
    // For ru, en and es there is no per-key fallback: a key missing from that table yields null.
    if (STRINGS.containsKey(code)) return STRINGS.get(code).get(key);
    var fromShared = LoopMailTexts.get(code, "task." + key);
    // For shared-only languages each missing "task." key falls back to the English entry
    // individually, so one letter can mix languages.
    return fromShared != null ? fromShared : STRINGS.get("en").get(key);
  }

  public static ReminderTexts.Letter letter(Context context) {
    var lang = language(context.language());
    // A null or blank title becomes a dash. The final title, with key prefix, also fills the why
    // footer, e.g. key " T4 " and title "Fix" give "T4 · Fix".
    var title = context.title() != null && !context.title().isBlank() ? context.title().strip() : "—";
    // Prefix the heading with the task key when there is one: "T4 · Title".
    if (context.taskKey() != null && !context.taskKey().isBlank())
      title = context.taskKey().strip() + " · " + title;

    // The builder is filled step by step below and finished by letter() at the end of the chain.
    var mail = ReminderTexts.MailBuilder.loop(lang, LETTER, context.brand());
    var assigned = context.kind() == Kind.ASSIGNED;
    if (assigned) {
      // An assignment letter is sent in the assigner's person. It names them in the lead only when
      // the name is non-blank, otherwise it uses the nameless lead.
      mail.person(context.assigner()).subject(subject(Kind.ASSIGNED, lang));
      var who = context.assigner() == null ? null : context.assigner().name();
      mail.p(
          who == null || who.isBlank()
              ? string(lang, "assignedLeadNoName")
              : String.format(string(lang, "assignedLead"), who.strip()));
    } else {
      // Any kind other than ASSIGNED is DUE or OVERDUE, so the ternary below covers OVERDUE as the
      // else case.
      mail.service().subject(subject(context.kind(), lang));
      mail.p(string(lang, context.kind() == Kind.DUE ? "dueLead" : "overdueLead"));
    }
    mail.heading(title);
    // A missing due instant prints the noDue sentence instead of calling `when`, which needs a
    // non-null instant.
    mail.p(
        context.due() == null
            ? string(lang, "noDue")
            : String.format(string(lang, "due"), when(lang, context)));
    // The one-click Done button and its explanation appear only when a done URL was supplied.
    if (context.doneUrl() != null) {
      mail.small(string(lang, "doneLead"));
      mail.button(string(lang, "done"), context.doneUrl());
    }
    mail.link(string(lang, "open"), context.taskUrl());
    // The invitation to reply appears only on assignments whose assigner has an e-mail address.
    if (assigned && context.assigner() != null && context.assigner().email() != null)
      mail.small(string(lang, "ask"));
    // `path` may return null, in which case the signup call receives null.
    return mail.why(String.format(string(lang, assigned ? "whyAssigned" : "whyDue"), title))
        .unsubscribe(context.unsubscribeUrl(), string(lang, "unsubscribe"))
        .signup(path(context.brand(), context.taskUrl()))
        .letter();
  }

  static ReminderTexts.Subject subject(Kind kind, String lang) {
    return switch (kind) {
      case ASSIGNED -> {
        // The split limit of 2 keeps any further '|' inside the second variant. both[1] relies on
        // the '|' being present, which holds for every built-in entry.
        var both = string(lang, "assignedSubject").split("\\|", 2);
        yield new ReminderTexts.Subject(both[0], both[1]);
      }
      case DUE -> ReminderTexts.Subject.of(string(lang, "dueSubject"));
      case OVERDUE -> ReminderTexts.Subject.of(string(lang, "overdueSubject"));
    };
  }

  private static String when(String lang, Context context) {
    // A missing zone falls back to UTC, both for times and for the offset suffix.
    var zone = context.zone() == null ? ZoneId.of("UTC") : context.zone();
    // Date-only due dates are formatted in UTC, so the stated day does not shift with the
    // reader's zone.
    var pattern = string(lang, context.dueHasTime() ? "dateTime" : "date");
    // Example: with a time and a zone at UTC+3, an instant at 22:00 UTC renders as 01:00 on the
    // following day, suffixed "(GMT+3)".
    var as = context.dueHasTime() ? zone : ZoneId.of("UTC");
    var text =
        DateTimeFormatter.ofPattern(pattern, LoopMailTexts.locale(lang))
            .format(context.due().atZone(as));
    // Pattern "O" gives the localized offset such as "GMT+3", formatted with Locale.ROOT so it
    // does not vary by language. It is added only when a time is shown.
    return context.dueHasTime()
        ? text
            + " ("
            + DateTimeFormatter.ofPattern("O", Locale.ROOT).format(context.due().atZone(zone))
            + ")"
        : text;
  }

  private static String path(SendLinkMail.Brand brand, String url) {
    if (brand == null || url == null) return null;
    var base = brand.appBase();
    // Requiring "/" after the base stops a base ending "/app" from matching a URL under "/apps".
    // For a URL of base + "/tasks/7" the result is "/tasks/7", and an empty base gives null.
    return !base.isEmpty() && url.startsWith(base + "/") ? url.substring(base.length()) : null;
  }
}
