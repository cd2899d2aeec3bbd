package com.eldanix.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The case forms of a Russian name, word by word, so that "Ивану Петрову" and
 * "с Анной" find "Иван Петров" and "Анна". Words are cut and folded the same
 * way the mention scan cuts the transcript: letters and digits, lower case,
 * «ё» as «е».
 */
public final class NameForms {

    private NameForms() {
    }

    /** One set of forms per word of the name; empty for a blank name. */
    public static List<Set<String>> formsOfName(String name) {
        List<Set<String>> out = new ArrayList<>();
        if (name == null) {
            return out;
        }
        String folded = name.toLowerCase(Locale.ROOT).replace('ё', 'е');
        for (String word : folded.split("[^\\p{L}\\p{Nd}]+")) {
            if (!word.isEmpty()) {
                out.add(formsOf(word));
            }
        }
        return out;
    }

    static Set<String> formsOf(String w) {
        Set<String> forms = new LinkedHashSet<>();
        forms.add(w);
        // Short words, abbreviations ("ооо") and non-Cyrillic words are not declined.
        if (w.length() < 3 || !w.chars().allMatch(c -> c >= 'а' && c <= 'я')) {
            return forms;
        }
        String stem1 = w.substring(0, w.length() - 1);
        String stem2 = w.substring(0, w.length() - 2);
        if (w.endsWith("ий") || w.endsWith("ый") || w.endsWith("ой")) {
            // Adjective-like surnames: Достоевский, Толстой.
            add(forms, stem2, "ого", "ому", "им", "ым", "ом");
            if (w.endsWith("ий")) {
                add(forms, stem1, "я", "ю", "ем", "и"); // Юрий, Василий
            }
        } else if (w.endsWith("ая") || w.endsWith("яя")) {
            add(forms, stem2, "ой", "ую", "ей", "юю");
        } else if (w.endsWith("й") || w.endsWith("ь")) {
            add(forms, stem1, "я", "ю", "ем", "е", "и");
        } else if (w.endsWith("а")) {
            add(forms, stem1, "ы", "и", "е", "у", "ой", "ою", "ей");
        } else if (w.endsWith("я")) {
            add(forms, stem1, "и", "е", "ю", "ей", "ею");
        } else if ("оеиуыюэ".indexOf(w.charAt(w.length() - 1)) < 0) {
            // A consonant: Иван, Петров, Пушкин.
            add(forms, w, "а", "у", "ом", "ым", "е", "ем");
        }
        return forms;
    }

    private static void add(Set<String> forms, String stem, String... endings) {
        if (stem.isEmpty()) {
            return;
        }
        for (String e : endings) {
            forms.add(stem + e);
        }
    }
}
