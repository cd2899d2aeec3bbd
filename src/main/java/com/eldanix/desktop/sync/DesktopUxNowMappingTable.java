/*
 * Central lookup for how NOW cards are rendered and weighted. Legacy card types map by exact type
 * string to a CardSpec, server-attention items by normalized reasonType plus verb, and both fall
 * back to default specs. Templates use {name} placeholders that fill replaces from a map built by
 * vars, and filledOrFallback keeps caller text when a template gives nothing. Tables are immutable
 * and the helpers hold no state.
 */
package com.eldanix.desktop.sync;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Мапинг-таблица для NOW-карточек.
 *
 * Поддерживает и legacy cd-* карточки, и server-attention:
 * единый “смысловой” vocab (verb + шаблоны) и базовые веса.
 */
public final class DesktopUxNowMappingTable {

  private DesktopUxNowMappingTable() {}

  // ===== Vocabulary =====

  /**
   * Имена переменных, подставляемых в шаблоны как {name}.
   */
  public static final class Vars {
    /**
     * These keys match the strings the legacy presenter writes into its vars map.
     */
    public static final String WS = "ws";
    public static final String OBJ = "obj";
    public static final String COUNT = "count";
    public static final String SNIPPET = "snippet";

    private Vars() {}
  }

  /**
   * Рендер-спека (то, что реально показываем).
   *
   * - titleTemplate: короткий заголовок
   * - messageTemplate: “сообщение/контекст”
   * - primaryLabel: если нужно переопределить подпись primary action
   * - baseWeight: базовый weight по типу
   * - requiresEvidence: карточке нужен подтверждающий контекст
   */
  public record CardSpec(
      String verb,
      String titleTemplate,
      String messageTemplate,
      String primaryLabel,
      int baseWeight,
          boolean requiresEvidence
  ) {}

  // ===== cd-* / legacy =====

  private static final CardSpec LEGACY_DEFAULT = new CardSpec(
      null,
      null,
      null,
      null,
      0,
      false
  );

  /**
   * Keys are case-sensitive: isKnownLegacyType and legacySpecOrDefault use the type as given, so
   * "audit_recent_changes" is not found there; a spec with null templates still counts as a known
   * type.
   */
  public static final Map<String, CardSpec> LEGACY = Map.ofEntries(
      // “N изменения с прошлого визита”
      Map.entry("AUDIT_RECENT_CHANGES", new CardSpec(
          "REVIEW",
          "Проверить изменения в «{ws}»",
          "{count} изменения с прошлого визита",
          "Открыть изменения",
          2000,
          false
      )),

      Map.entry("REMOTE_ATTENTION", new CardSpec(
          null,
          null,
          null,
          null,
          1500,
          false
      ))
  );

  public static boolean isKnownLegacyType(String cardType) {
    if (cardType == null) return false;
    return LEGACY.containsKey(cardType);
  }

  public static CardSpec legacySpecOrDefault(String cardType) {
    if (cardType == null) return LEGACY_DEFAULT;
    return LEGACY.getOrDefault(cardType, LEGACY_DEFAULT);
  }

  public static int legacyBaseWeight(String cardType) {
    return legacySpecOrDefault(cardType).baseWeight();
  }

  /**
   * Normalizes first: "remote_acl_changed" gives reason "ACL_CHANGED" with verb REVIEW, an exact
   * hit (5500); "REMOTE_MENTION" has no MENTION+REVIEW entry and gets the REVIEW fallback (3000).
   * Other types use the uppercased legacy lookup, e.g. "audit_recent_changes" gives 2000, unknown
   * ones 0.
   */
  public static int baseWeightForCardType(String cardType) {
    String t = norm(cardType);

    if (t.startsWith("REMOTE_")) {
      String reason = t.substring("REMOTE_".length());
      return remoteSpecOrDefault(reason, "REVIEW").baseWeight();
    }

    // legacy/cd-*
    return legacyBaseWeight(t);
  }


  // ===== server-attention =====

  /**
   * Ключ server-attention: нормализованные reasonType + verb.
   */
  public record RemoteKey(String reasonType, String verb) {
    /**
     * Normalizing here makes keys equal regardless of case or surrounding spaces, and null becomes
     * "", so lookups never see null components.
     */
    public RemoteKey {
      reasonType = norm(reasonType);
      verb = norm(verb);
    }
  }

  /**
   * Returned for a missing or unlisted verb, with weight 1000 and no message template.
   */
  private static final CardSpec REMOTE_DEFAULT = new CardSpec(
      null,
      "Требуется внимание",
      null,
      "Открыть",
      1000,
      false
  );

  /**
   * “Смысловой словарь”:
   * - reasonType = INVITED / MENTION / ASSIGNED / RISK_INSIGHT / ACL_CHANGED
   * - verb = DECIDE / RESPOND / START / REVIEW
   */
  public static final Map<RemoteKey, CardSpec> REMOTE = Map.ofEntries(
      Map.entry(new RemoteKey("INVITED", "DECIDE"), new CardSpec(
          "DECIDE",
          "Принять приглашение в «{ws}»",
          "Роль/права: см. детали",
          "Открыть приглашение",
          8000,
          false
      )),
      Map.entry(new RemoteKey("MENTION", "RESPOND"), new CardSpec(
          "RESPOND",
          "Ответить на упоминание: {obj}",
          null,
          "Открыть",
          6000,
          false
      )),
      Map.entry(new RemoteKey("ASSIGNED", "START"), new CardSpec(
          "START",
          "Начать: {obj}",
          null,
          "Открыть",
          6500,
          false
      )),
      Map.entry(new RemoteKey("ACL_CHANGED", "REVIEW"), new CardSpec(
          "REVIEW",
          "Проверить доступ: «{ws}»",
          null,
          "Открыть",
          5500,
          false
      )),
      Map.entry(new RemoteKey("RISK_INSIGHT", "REVIEW"), new CardSpec(
          "REVIEW",
          "Проверить риск: {snippet}",
          null,
          "Открыть контекст",
          4000,
          true
      ))
  );

  /**
   * An exact pair wins; otherwise the verb alone picks a generic {snippet} spec built anew on each
   * call, so ("MENTION", "REVIEW") yields weight 3000.
   */
  public static CardSpec remoteSpecOrDefault(String reasonType, String verb) {
    RemoteKey key = new RemoteKey(reasonType, verb);
    CardSpec exact = REMOTE.get(key);
    if (exact != null) return exact;

    // Fallback: если пары reasonType+verb нет, пробуем по verb собрать нейтральный
    String v = norm(verb);
    return switch (v) {
      case "DECIDE" -> new CardSpec("DECIDE", "Принять решение: {snippet}", null, "Открыть", 3500, false);
      case "RESPOND" -> new CardSpec("RESPOND", "Ответить: {snippet}", null, "Открыть", 3000, false);
      case "START" -> new CardSpec("START", "Начать: {snippet}", null, "Открыть", 3200, false);
      case "REVIEW" -> new CardSpec("REVIEW", "Проверить: {snippet}", null, "Открыть", 3000, false);
      case "CONTINUE" -> new CardSpec("CONTINUE", "Продолжить: {snippet}", null, "Открыть", 2800, false);
      default -> REMOTE_DEFAULT;
    };
  }

  // ===== shared helpers =====

  public static String norm(String s) {
    // Null maps to "" so callers can use startsWith and switch directly; Locale.ROOT keeps
    // uppercasing independent of the system locale.
    if (s == null) return "";
    return s.trim().toUpperCase(Locale.ROOT);
  }

  public static String fill(String template, Map<String, String> vars) {
    // A null or blank template comes back unchanged, so null stays null.
    if (template == null || template.isBlank()) return template;
    if (vars == null || vars.isEmpty()) return template;

    String out = template;
    for (var e : vars.entrySet()) {
      String key = e.getKey();
      if (key == null || key.isBlank()) continue;
      String val = e.getValue();
      if (val == null) val = "";
      // Literal replacement of every occurrence, with null values written as ""; placeholders
      // without an entry stay as written, e.g. "«{ws}»" with ws="Docs" becomes "«Docs»".
      out = out.replace("{" + key + "}", val);
    }
    return out;
  }

  public static String filledOrFallback(String template, Map<String, String> vars, String fallbackRawMessage) {
    // A template whose placeholders remain unfilled is not blank, so it is returned rather than
    // the fallback.
    if (template == null || template.isBlank()) return fallbackRawMessage;
    String filled = fill(template, vars);
    if (filled == null || filled.isBlank()) return fallbackRawMessage;
    return filled;
  }

  /**
   * Удобный билдер vars (чтобы не плодить HashMap в каждом месте).
   */
  public static Map<String, String> vars() {
    // A new mutable HashMap each call, so callers may add entries freely.
    return new HashMap<>();
  }

  /**
   * Keeps the first value for a key even if empty, stores null as "", and ignores null or blank
   * keys.
   */
  public static void putIfAbsent(Map<String, String> vars, String k, String v) {
    if (vars == null) return;
    if (k == null || k.isBlank()) return;
    if (vars.containsKey(k)) return;
    vars.put(k, v == null ? "" : v);
  }
}
