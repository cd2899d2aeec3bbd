/*
 * Resolves localized card strings by key: the server override file is checked first, then the
 * language's deck, then the ru deck, and finally the key itself is returned. Both files are read
 * lazily from the classpath and kept for the life of the class; a missing or unreadable file
 * raises IllegalStateException on first use. The templated get fills {{name}} markers and tidies
 * the result.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.ClassPathResource;

/** Localized card texts read from the classpath decks, with server-side overrides. */
public final class CardTexts {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One parsed deck per normalized language, filled on its first lookup.
     */
    private static final Map<String, JsonNode> DECKS = new ConcurrentHashMap<>();
    /**
     * Volatile so a tree loaded by one thread is visible to others; concurrent first calls may
     * each read the same file.
     */
    private static volatile JsonNode extra;
    private CardTexts() {}

    public static String lang(String value) {
        if (value == null) return "ru";
        String l = value.trim().toLowerCase(Locale.ROOT);
        // Prefix match: "en-US" gives en, "es_MX" gives es, anything else ru.
        return l.startsWith("en") ? "en" : l.startsWith("es") ? "es" : "ru";
    }

    public static String get(String lang, String key) {
        String l = lang(lang);
        String value = lookup(l, key);
        if (value == null && !"ru".equals(l)) value = lookup("ru", key);
        // Returning the key makes a missing text visible instead of null.
        return value == null ? key : value;
    }

    public static String get(String lang, String key, Map<String, ?> vars) {
        String value = get(lang, key);
        if (vars != null) {
            for (var e : vars.entrySet()) {
                String marker = "{{" + e.getKey() + "}}";
                String v = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
                // An empty slot also drops the ", " that joins it to the text.
                if (v.isEmpty()) value = value.replace(", " + marker, "").replace(marker + ", ", "");
                value = value.replace(marker, v);
            }
        }
        // Remove unfilled markers and whitespace left before punctuation.
        value = value.replaceAll("\\{\\{[^}]*}}", "").replaceAll("\\s+([,!.?])", "$1").trim();
        return value.isEmpty() ? value
                : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static String mamaName(String lang) {
        return get(lang, "personas.mama.name");
    }

    private static String lookup(String lang, String key) {
        // Override keys are flat dotted strings under each language, not nested paths.
        JsonNode server = extra().path(lang).path(key);
        if (server.isTextual()) return server.asText();
        JsonNode node = deck(lang);
        // Deck keys are nested paths; path on a missing node yields a missing node, so absent keys
        // end as null rather than throwing.
        for (String part : key.split("\\.")) node = node.path(part);
        if (node.isArray()) node = node.path(0);
        return node.isTextual() ? node.asText() : null;
    }

    private static JsonNode deck(String lang) {
        return DECKS.computeIfAbsent(lang, l -> read("cards/texts/" + l + ".json"));
    }

    private static JsonNode extra() {
        JsonNode value = extra;
        if (value == null) extra = value = read("cards/texts/server-extra.json");
        return value;
    }

    private static JsonNode read(String path) {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return JSON.readTree(in);
        } catch (Exception e) {
            throw new IllegalStateException("Card texts are missing: " + path, e);
        }
    }
}
