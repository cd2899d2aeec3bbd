/*
 * Loads localized push texts once from a bundled JSON file of language tag to key-to-text maps,
 * then formats them on demand. The t method runs the requested language through supported, falls
 * back to the "en" dictionary when no tag qualifies, and fills placeholders.
 */
package com.eldanix.mobilepush;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.reminders.ReminderTexts;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;

/** Тексты пушей по языкам (см. {@code push-texts.json}). */
public final class PushTexts {

    private PushTexts() {
    }

    /**
     * Filled during class initialization, so a missing or malformed resource makes the first use
     * of PushTexts fail instead of returning texts.
     */
    static final Map<String, Map<String, String>> TEXTS = load();

    private static Map<String, Map<String, String>> load() {
        try (InputStream in = PushTexts.class.getResourceAsStream("/mobilepush/push-texts.json")) {
            if (in == null) {
                throw new IllegalStateException("mobilepush/push-texts.json is missing");
            }
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Тег языка, если есть для него перевод, иначе {@code null}. */
    public static String supported(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // "en" засчитывается, только если язык и правда английский.
        String lang = ReminderTexts.lang(raw);
        // Keeps a mapped "en" only when the raw input itself starts with "en" after trimming and
        // lowercasing, so other inputs that map to "en" give null.
        if ("en".equals(lang) && !raw.trim().toLowerCase(Locale.ROOT).startsWith("en")) {
            return null;
        }
        return TEXTS.containsKey(lang) ? lang : null;
    }

    public static String t(String lang, String key, String... vars) {
        String code = supported(lang);
        Map<String, String> dict = TEXTS.get(code == null ? "en" : code);
        String text = dict.get(key);
        if (text == null) {
            // Here code is null whenever the "en" fallback was used.
            throw new IllegalStateException("PUSH_TEXT " + code + " " + key);
        }
        // vars holds name and value pairs: t(lang, key, "name", "Ann") turns each "{name}" into
        // "Ann". A null value becomes empty, and an unpaired last element is ignored.
        for (int i = 0; i + 1 < vars.length; i += 2) {
            text = text.replace("{" + vars[i] + "}", vars[i + 1] == null ? "" : vars[i + 1]);
        }
        return text;
    }
}
