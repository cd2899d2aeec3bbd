/*
 * Static helpers that turn free text into comparable tokens for evidence anchoring. normalize
 * unifies look-alike characters, lower-cases, collapses whitespace and strips edge punctuation.
 * tokens splits that result on spaces and trims punctuation from each token. contentTokens,
 * hasNegation, containsPhrase and contentOverlap are built on tokens, so they all compare text in
 * the same canonical form.
 */
package com.eldanix.service.meetinganalysis.evidence;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Нормализация текста для детерминированной проверки фактов встречи.
 *
 * <p>Ё→Е, тире→дефис, типографские кавычки→прямые, особые пробелы→обычный.
 */
public final class MeetingEvidenceNormalizer {

    private MeetingEvidenceNormalizer() {
    }

    /** Каноническая форма сравнения: крайняя пунктуация обрезана, регистр свёрнут, пробелы сведены к одному. */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // NFC composes a base letter plus combining diaeresis into a single ё, so unify can map it
        // to е.
        String nfc = Normalizer.normalize(text, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder(nfc.length());
        boolean lastWasSpace = false;
        for (int i = 0; i < nfc.length(); i++) {
            char ch = unify(nfc.charAt(i));
            if (Character.isWhitespace(ch)) {
                // Whitespace is dropped before the first kept character, and each later run of
                // whitespace becomes one space.
                if (!lastWasSpace && !out.isEmpty()) {
                    out.append(' ');
                }
                lastWasSpace = true;
                continue;
            }
            lastWasSpace = false;
            // Per-character lower-casing ignores locale, unlike lower below.
            out.append(Character.toLowerCase(ch));
        }
        // trim removes the single space left by trailing whitespace before edge punctuation is
        // stripped.
        return trimPunctuation(out.toString().trim());
    }

    private static char unify(char ch) {
        return switch (ch) {
            case 'ё' -> 'е';
            case 'Ё' -> 'Е';
            case '\u2013', '\u2014', '\u2011', '\u2212' -> '-';
            // Every typographic quote becomes '"', which isEdgePunctuation then strips at edges;
            // for example, «Да!» normalizes to да.
            case '‘', '’', '“', '”', '«', '»', '„' -> '"';
            case '\u00a0', '\u2009', '\u202f' -> ' ';   // неразрывный, тонкий и узкий неразрывный пробелы
            default -> ch;
        };
    }

    /**
     * Only characters at the ends are removed; inner punctuation such as the dot in "v1.2" stays.
     */
    private static String trimPunctuation(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isEdgePunctuation(text.charAt(start))) {
            start++;
        }
        while (end > start && isEdgePunctuation(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isEdgePunctuation(char ch) {
        return ch == '.' || ch == ',' || ch == '!' || ch == '?' || ch == ';' || ch == ':'
                || ch == '"' || ch == '-' || ch == '…' || ch == ' ';
    }

    /** Токены нормализованного текста без крайней пунктуации. */
    public static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        // Splitting on a single space is enough because normalize has already collapsed whitespace
        // runs. Empty text splits to one empty token, which is filtered out.
        for (String token : normalize(text).split(" ")) {
            // Each token is trimmed again so that "запуск," matches "запуск".
            String trimmed = trimPunctuation(token);
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return tokens;
    }

    /**
     * Существенные токены: длина >= 3 или состоящие из цифр.  Короткие слова отбрасываются.
     */
    public static Set<String> contentTokens(String text) {
        Set<String> content = new LinkedHashSet<>();
        for (String t : tokens(text)) {
            // Example: "мы, 2 релиза в q3" keeps {2, релиза}; "мы", "в" and "q3" are too short and
            // not all digits.
            if (t.length() >= 3 || isNumeric(t)) {
                content.add(t);
            }
        }
        return content;
    }

    private static boolean isNumeric(String token) {
        for (int i = 0; i < token.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0–9.
            if (!Character.isDigit(token.charAt(i))) {
                return false;
            }
        }
        return !token.isEmpty();
    }

    /** true, если в тексте есть слово отрицания. */
    public static boolean hasNegation(String text) {
        for (String token : tokens(text)) {
            // Matching is on whole tokens, so "не," counts after trimming but "нельзя" or
            // "nothing" does not.
            if (token.equals("не") || token.equals("нет") || token.equals("ни")
                    || token.equals("not") || token.equals("no") || token.equals("never")) {
                return true;
            }
        }
        return false;
    }

    /** true, если токены <pre>needle</pre> идут подряд в <pre>haystack</pre> после нормализации. */
    public static boolean containsPhrase(String haystack, String needle) {
        List<String> hay = tokens(haystack);
        List<String> pin = tokens(needle);
        // An empty needle never matches, and neither does one longer than the haystack.
        if (pin.isEmpty() || pin.size() > hay.size()) {
            return false;
        }
        // Tries each start position in turn and compares the needle token by token, stopping at
        // the first mismatch.
        for (int start = 0; start + pin.size() <= hay.size(); start++) {
            boolean matched = true;
            for (int i = 0; i < pin.size(); i++) {
                if (!hay.get(start + i).equals(pin.get(i))) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Доля содержательных токенов <pre>needle</pre>, встречающихся в <pre>haystack</pre>.
     * 1.0, когда все значимые слова needle также встречаются в haystack.
     */
    public static double contentOverlap(String haystack, String needle) {
        // The sets drop duplicates, so the denominator counts distinct needle words.
        Set<String> needleTokens = contentTokens(needle);
        if (needleTokens.isEmpty()) {
            // A needle with no content tokens, such as "да, ок", scores 0 rather than dividing by
            // zero.
            return 0.0;
        }
        Set<String> haystackTokens = contentTokens(haystack);
        int found = 0;
        for (String token : needleTokens) {
            if (haystackTokens.contains(token)) {
                found++;
            }
        }
        // Example: with needle tokens {релиз, марте, запуск} and two of them found, the result is
        // 2/3 ≈ 0.667.
        return (double) found / needleTokens.size();
    }

    private static final Locale RU = Locale.forLanguageTag("ru");

    /** Нижний регистр по правилам русской локали. */
    public static String lower(String text) {
        // Unlike normalize, this returns null for null input and applies only Russian-locale
        // lower-casing.
        return text == null ? null : text.toLowerCase(RU);
    }
}
