package com.eldanix.loopmail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.reminders.ReminderTexts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * The strings of the opt-out confirmation page, loaded from {@code optout/pages.json}. A language
 * without a table falls back to English wholesale; a missing key in a known language is an error.
 */
public final class OptOutPageTexts {

  private OptOutPageTexts() {
    // utility class
  }

  /**
   * Read once when the class initialises. A missing or unreadable file makes that initialisation
   * fail.
   */
  static final Map<String, Map<String, String>> TEXTS = load();

  private static Map<String, Map<String, String>> load() {
    try (var in = OptOutPageTexts.class.getResourceAsStream("/optout/pages.json")) {
      if (in == null) {
        throw new IllegalStateException("optout/pages.json is missing");
      }
      // Shape: language, then key, then text.
      return new ObjectMapper().readValue(in, new TypeReference<>() {
      });
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Picks the page language: the {@code &l=} parameter baked into the link wins; without it the
   * browser's {@code Accept-Language} is used.
   */
  public static String lang(String fromLink, String acceptLanguage) {
    // A non-blank link parameter wins even if unknown. It then yields "en" rather than consulting
    // Accept-Language.
    String raw = fromLink != null && !fromLink.isBlank() ? fromLink : acceptLanguage;
    if (raw == null || raw.isBlank()) {
      return "en";
    }
    // Only the first tag is used: "de-CH;q=0.9,en" passes "de-CH" on.
    String l = ReminderTexts.lang(raw.trim().split("[,;]")[0].trim());
    return TEXTS.containsKey(l) ? l : "en";
  }

  public static String t(String lang, String key, String app) {
    Map<String, String> m = TEXTS.getOrDefault(lang, TEXTS.get("en"));
    String v = m.get(key);
    // A missing key throws instead of rendering an empty string.
    if (v == null) {
      throw new IllegalStateException("OPTOUT_TEXT " + lang + " " + key);
    }
    // The {app} placeholder becomes the trimmed app name, or "Layers" when the name is null or
    // blank.
    return v.replace("{app}", app != null && !app.isBlank() ? app.trim() : "Layers");
  }

  public static boolean rtl(String lang) {
    return ReminderTexts.rtl(lang);
  }
}
