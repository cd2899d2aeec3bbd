/*
 * Loads a language-to-key-to-string table once from a classpath JSON file and serves lookups and
 * {name} substitution from it. It also formats "number CODE" amount strings and dates for a
 * language's locale.
 */
package com.eldanix.loopmail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.reminders.ReminderTexts;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localised strings for the Loop mail loop, loaded from {@code /loopmail/texts.json}, plus
 * locale-aware amount and date formatting.
 */
public final class LoopMailTexts {
    private LoopMailTexts() {}

    /** Normalises a raw language tag the same way reminders do. */
    public static String lang(String raw) {
        return ReminderTexts.lang(raw);
    }

    /**
     * Filled during class initialisation, so a missing or unreadable file makes the first use of
     * the class fail.
     */
    static final Map<String, Map<String, String>> TEXTS = load();

    private static Map<String, Map<String, String>> load() {
        try (InputStream in =
                LoopMailTexts.class.getResourceAsStream("/loopmail/texts.json")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (in == null) throw new IllegalStateException("loopmail/texts.json is missing");
            return new ObjectMapper()
                    .readValue(in, new TypeReference<Map<String, Map<String, String>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean has(String lang) {
        return TEXTS.containsKey(lang);
    }

    /** Raw table entry, or null for an unknown locale or key — callers merge down to English. */
    public static String get(String lang, String key) {
        // An unknown language gives a null map, which is then returned as null.
        Map<String, String> m = TEXTS.get(lang);
        return m == null ? null : m.get(key);
    }

    /** Substitute each {name} occurrence from name/value pairs. */
    public static String f(String lang, String key, String... vars) {
        String v = get(lang, key);
        // Unlike get, a missing entry is an error, and the message names the language and key.
        if (v == null) throw new IllegalStateException("LOOP_P1_TEXT " + lang + " " + key);
        // Arguments are read as name/value pairs. A trailing unpaired name is ignored and a null
        // value inserts nothing; for example "name","Ana" turns "Hi {name}" into "Hi Ana".
        for (int i = 0; i + 1 < vars.length; i = i + 2) {
            v = v.replace("{" + vars[i] + "}", (vars[i + 1] == null ? "" : vars[i + 1]));
        }
        return v;
    }

    /**
     * Accepts an optionally negative integer, an optional one or two decimals, a single space and
     * a three-letter code.
     */
    private static final Pattern AMOUNT = Pattern.compile("^(-?\\d+)(?:\\.(\\d{1,2}))? ([A-Za-z]{3})$");

    public static String amount(String lang, String value) {
        if (value == null) return null;
        Matcher m = AMOUNT.matcher(value.trim());
        // Text that does not match is passed through unchanged.
        if (!m.matches()) return value;
        // "1234.5 eur" becomes 1234.5 here, and for English the result is "1,234.50 EUR" with a
        // non-breaking space.
        java.math.BigDecimal n = new java.math.BigDecimal(m.group(1) + (m.group(2) == null ? "" : "." + m.group(2)));
        NumberFormat nf = NumberFormat.getNumberInstance(locale(lang));
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(true);
        return nf.format(n) + "\u00A0" + m.group(3).toUpperCase(java.util.Locale.ROOT);
    }

    public static String date(String lang, LocalDate d) {
        if (d == null) return null;
        return d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale(lang)));
    }

    public static java.util.Locale locale(String lang) {
        // A switch on a null String throws NullPointerException. Portuguese maps to Brazilian and
        // Serbian to Latin script.
        return switch (lang) {
            case "pt" -> java.util.Locale.forLanguageTag("pt-BR");
            case "sr" -> java.util.Locale.forLanguageTag("sr-Latn");
            default -> java.util.Locale.forLanguageTag(lang);
        };
    }
}
