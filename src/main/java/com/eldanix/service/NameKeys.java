package com.eldanix.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The comparison form of people's and organisations' names: lower case,
 * «ё» read as «е», words of letters and digits separated by single spaces.
 */
public final class NameKeys {

    private NameKeys() {
    }

    /** "Ёлкин,  Пётр!" becomes "елкин петр"; null becomes "". */
    public static String nameKey(String value) {
        return String.join(" ", words(value));
    }

    /** The name's words in comparison form, in order; empty for null or a name without letters. */
    public static List<String> words(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        String folded = value.toLowerCase(Locale.ROOT).replace('ё', 'е');
        for (String w : folded.split("[^\\p{L}\\p{Nd}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Whether {@code carried} names the same words as {@code wanted}, in any order:
     * "Иванов Иван" and "иван иванов" are the same name; "Иван" and "Иван Иванов" are not.
     */
    public static boolean sameName(List<String> wanted, String carried) {
        if (wanted == null || wanted.isEmpty()) {
            return false;
        }
        List<String> have = words(carried);
        return have.size() == wanted.size()
                && new HashSet<>(have).equals(new HashSet<>(wanted));
    }
}
