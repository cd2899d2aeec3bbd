/*
 * Ranks and styles the cards of the Now feed. Each card type maps to a CardRule. `ruleFor`
 * supplies that rule's templates, action label and tone. `score` adds four lookups into one
 * integer, where higher means more urgent: the source, the normalized severity, the rule's verb
 * and the rule's own type weight. Both methods fall back to DEFAULT_RULE for a null or unknown
 * type. All tables are immutable maps built once when the class loads.
 */
package com.eldanix.desktop.sync;

import java.util.Map;

/**
 * Presentation rules for Desktop UX "Now" feed.
 * - each card has a verb (what user can do)
 * - base-plate fields: title / subtitle / primary action
 * - priority: source + severity + verb + type weight
 */
public final class DesktopUxNowPresentation {

  /**
   * Holds only static tables and functions, so it is never instantiated.
   */
  private DesktopUxNowPresentation() {}

  public enum Source { LOCAL, REMOTE }

  public enum Verb { DECIDE, RESPOND, REVIEW, START, CONTINUE }

  /**
   * Placeholders in braces are left untouched here, typeWeight is added straight into score, and
   * tone is a plain style keyword.
   */
  public record CardRule(
      Verb verb,
      int typeWeight,
      String titleTemplate,
      String subtitleTemplate,
      String primaryActionLabel,
      String tone
  ) {}

  /**
   * Keys are upper case because normSeverity upper-cases the input first. WARN/WARNING and
   * SUCCESS/OK are aliases with equal weight, and any other severity string adds 0.
   */
  public static final Map<String, Integer> SEVERITY_WEIGHT = Map.ofEntries(
      Map.entry("ERROR", 900),
      Map.entry("WARN", 600),
      Map.entry("WARNING", 600),
      Map.entry("INFO", 250),
      Map.entry("SUCCESS", 120),
      Map.entry("OK", 120)
  );

  public static final Map<Verb, Integer> VERB_WEIGHT = Map.ofEntries(
      Map.entry(Verb.DECIDE, 220),
      Map.entry(Verb.RESPOND, 190),
      Map.entry(Verb.REVIEW, 150),
      Map.entry(Verb.START, 120),
      Map.entry(Verb.CONTINUE, 80)
  );

  /**
   * LOCAL's 10 000 exceeds the largest possible remote total of 900 severity + 220 verb + 3000
   * type = 4120, so every local card scores above every remote one.
   */
  public static final Map<Source, Integer> SOURCE_WEIGHT = Map.ofEntries(
      Map.entry(Source.LOCAL, 10_000),
      Map.entry(Source.REMOTE, 0)
  );

  /**
   * Lookup uses the exact, case-sensitive type string after trimming, so a type such as "mention"
   * falls through to DEFAULT_RULE.
   */
  public static final Map<String, CardRule> RULES = Map.ofEntries(
      // ---- Local safety & preservation
      Map.entry("AUDIT_RECENT_CHANGES", new CardRule(
          Verb.REVIEW,
          1200,
          "Проверить изменения в {ws}",
          "С прошлого визита: {n} изменений",
          "Посмотреть изменения",
          "info"
      )),
      Map.entry("LOCAL_SYNC_OFFLINE", new CardRule(
          Verb.CONTINUE,
          1600,
          "Офлайн: изменения сохраняются",
          "В очереди на синхронизацию: {queue}",
          "Показать детали",
          "warning"
      )),
      Map.entry("LOCAL_SYNC_ERROR", new CardRule(
          Verb.REVIEW,
          2500,
          "Синхронизация требует внимания",
          "{hint}",
          "Открыть диагностику",
          "danger"
      )),
      Map.entry("LOCAL_SSE_DISCONNECTED", new CardRule(
          Verb.CONTINUE,
          1400,
          "Поток обновлений прерван",
          "Мы переподключимся автоматически. Последнее событие: {at}",
          "Показать детали",
          "warning"
      )),
      Map.entry("LOCAL_DOWNLOAD_ERROR", new CardRule(
          Verb.REVIEW,
          2200,
          "Не удалось скачать файлы",
          "{n} ошибок загрузки",
          "Открыть загрузки",
          "danger"
      )),
      Map.entry("LOCAL_OUTBOX_STUCK", new CardRule(
          Verb.REVIEW,
          2300,
          "Изменения не уходят на сервер",
          "В очереди: {queue} · попробуй перезапустить синхронизацию",
          "Запустить синхронизацию",
          "danger"
      )),

      // ---- Remote decision & personal urgency
      Map.entry("MENTION", new CardRule(
          Verb.RESPOND,
          1700,
          "Тебя упомянули: {shortRef}",
          "{snippet}",
          "Открыть",
          "info"
      )),
      Map.entry("ASSIGNED", new CardRule(
          Verb.START,
          1750,
          "Тебе назначили: {shortRef}",
          "{snippet}",
          "Начать",
          "info"
      )),
      Map.entry("INVITED", new CardRule(
          Verb.DECIDE,
          3000,
          "Принять приглашение в {ws}",
          "{snippet}",
          "Принять / Отклонить",
          "good"
      )),

      // ---- Access / security
      Map.entry("ACL_CHANGED", new CardRule(
          Verb.REVIEW,
          2100,
          "Права доступа изменились: {ws}",
          "{snippet}",
          "Проверить доступ",
          "warning"
      )),

      // ---- Risks
      Map.entry("RISK_INSIGHT", new CardRule(
          Verb.DECIDE,
          2400,
          "Риск: {shortRef}",
          "{evidence}",
          "Помоги подумать",
          "warning"
      ))
  );

  /**
   * Fallback for unknown types: zero type weight, the lowest verb weight (CONTINUE, 80) and no
   * primary action label.
   */
  public static final CardRule DEFAULT_RULE = new CardRule(
      Verb.CONTINUE,
      0,
      "{title}",
      "{message}",
      null,
      "neutral"
  );

  public static CardRule ruleFor(String type) {
    if (type == null) return DEFAULT_RULE;
    return RULES.getOrDefault(type.trim(), DEFAULT_RULE);
  }

  /**
   * Example: LOCAL, "error", LOCAL_SYNC_ERROR gives 10000 + 900 + 150 (REVIEW) + 2500 = 13550,
   * while REMOTE, null severity, INVITED gives 0 + 250 + 220 + 3000 = 3470.
   */
  public static int score(Source source, String severity, String type) {
    CardRule rule = ruleFor(type);

    int s = 0;
    s += SOURCE_WEIGHT.getOrDefault(source, 0);
    s += SEVERITY_WEIGHT.getOrDefault(normSeverity(severity), 0);
    s += VERB_WEIGHT.getOrDefault(rule.verb(), 0);
    s += rule.typeWeight();

    return s;
  }

  private static String normSeverity(String severity) {
    // A missing severity counts as INFO (250) rather than adding nothing.
    if (severity == null) return "INFO";
    return severity.trim().toUpperCase();
  }
}
