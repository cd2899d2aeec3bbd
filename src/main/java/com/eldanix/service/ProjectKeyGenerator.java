package com.eldanix.service;

import com.ibm.icu.text.Transliterator;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility to derive a default project key.
 * Rules:
 * - Build ICU transliterator to ASCII-ish letters: Any-Latin; NFD; [:Nonspacing Mark:] Remove; NFC
 * - Remove non A-Z/a-z characters
 * - Uppercase
 * - Take first 4 letters
 * - If fewer than 4 letters, pad with 'X' to length 4
 * On collisions, append numeric suffix 2..999 to the base key.
 *
 * Note: Non-transliterable glyphs are removed by non-[A-Za-z] filtering and can reduce letters.
 */
public final class ProjectKeyGenerator {

    /**
     * Built once in the static initializer and shared by every call.
     */
    private static final Transliterator TO_LATIN;

    static {
        // Compose ICU transliterator pipeline
        TO_LATIN = Transliterator.getInstance("Any-Latin; NFD; [:Nonspacing Mark:] Remove; NFC");
    }

    private ProjectKeyGenerator() {
    }

    /**
     * Generate default key from project name.
     */
    public static String generateKey(String name) {
        String input = name == null ? "" : name;
        String translit = TO_LATIN.transliterate(input);
        // keep only letters after transliteration, then uppercase
        String upper = translit.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (upper.length() >= 4) {
            return upper.substring(0, 4);
        }
        // pad with X to reach length 4
        return String.format("%-4s", upper).replace(' ', 'X');
    }

    /**
     * Ensure uniqueness among the taken keys by appending suffix 2..999 if collision occurs.
     */
    public static String disambiguate(String base, Set<String> takenKeys) {
        // A null or blank base is returned without any collision check.
        if (base == null || base.isBlank()) return base;
        if (takenKeys == null || takenKeys.isEmpty()) return base;
        // Matching ignores case: taken keys and candidates are both uppercased with the root
        // locale, and null entries are skipped.
        Set<String> upperTakenKeys = takenKeys.stream().filter(Objects::nonNull).map(s -> s.toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        if (!upperTakenKeys.contains(base.toUpperCase(Locale.ROOT))) return base;
        for (int i = 2; i <= MAX_SUFFIX; i++) {
            // With "ABCD" taken this tries "ABCD2" first, and the suffix keeps the base's own
            // case.
            String candidate = base + i;
            if (!upperTakenKeys.contains(candidate.toUpperCase(Locale.ROOT))) {
                return candidate;
            }
        }
        // With every suffix from 2 to 999 taken, the colliding base comes back unchanged.
        return base; // fallback when all suffixes are taken
    }

    private static final int MAX_SUFFIX = 999;
}
