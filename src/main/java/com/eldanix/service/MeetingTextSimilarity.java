/*
 * Decides whether two short texts say the same thing by comparing word stems, without any language
 * model. Each text is cut into letter-and-digit tokens, and each token of four or more characters
 * is kept as its first four characters. Two texts match if their normalized forms are equal, or if
 * enough stems overlap in both directions.
 */
package com.eldanix.service;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Deterministic Russian/English restatement matching without an embedding model: both inputs are
 * reduced to short word stems and compared by token coverage. Exact normalized equality is also a
 * candidate so very short names still work.
 */
final class MeetingTextSimilarity {
    private static final int STEM_LENGTH = 4;
    private static final int MIN_TOKEN_LENGTH = 4;

    private MeetingTextSimilarity() {}

    static String normalizedKey(String value) {
        if (value == null) {
            return "";
        }
        // Lowercases, folds ё to е and turns each run of non-letter, non-digit characters into one
        // space, so "Q3 Report!!" becomes "q3 report".
        return value.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{Nd}]+", " ")
                .trim();
    }

    static Set<String> stems(String value) {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        String normalized = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFKC)
                .replace('ё', 'е');
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                current.append(ch);
            } else if (!current.isEmpty()) {
                tokens.add(current.toString());
                current.setLength(0);
            }
        }
        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }

        Set<String> stems = new LinkedHashSet<>();
        for (String token : tokens) {
            // Short tokens are dropped and the rest cut to four characters, so "reports" and
            // "reporting" both give "repo" while "the" gives nothing.
            if (token.length() < MIN_TOKEN_LENGTH) {
                continue;
            }
            stems.add(token.substring(0, Math.min(token.length(), STEM_LENGTH)));
        }
        return stems;
    }

    static double coverage(Set<String> needle, Set<String> haystack) {
        if (needle.isEmpty() || haystack.isEmpty()) {
            return 0.0;
        }
        int matched = 0;
        for (String token : needle) {
            if (haystack.contains(token)) {
                matched++;
            }
        }
        // Fraction of needle stems found in haystack: {repo, sale} against {repo, budg} gives 0.5.
        return (double) matched / needle.size();
    }

    static boolean isRestatement(String left, String right, double halfThreshold) {
        if (left == null || right == null || left.isBlank() || right.isBlank()) {
            return false;
        }
        String leftKey = normalizedKey(left);
        String rightKey = normalizedKey(right);
        if (leftKey.isEmpty() || rightKey.isEmpty()) {
            return false;
        }
        // Exact equality catches texts made only of short tokens, such as "Q3 KPI", which yield no
        // stems.
        if (leftKey.equals(rightKey)) {
            return true;
        }
        Set<String> leftStems = stems(left);
        Set<String> rightStems = stems(right);
        if (leftStems.isEmpty() || rightStems.isEmpty()) {
            return false;
        }
        // The check runs in both directions, so a short text fully contained in a long one still
        // fails when most of the long text's stems are unmatched.
        return coverage(leftStems, rightStems) >= halfThreshold
                && coverage(rightStems, leftStems) >= halfThreshold;
    }
}
