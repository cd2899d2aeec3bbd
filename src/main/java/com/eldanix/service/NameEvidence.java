package com.eldanix.service;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The looser name test: whether a spoken or typed name belongs to a person
 * given every name and handle (identity, e-mail) known for them.
 *
 * <p>Conservative on purpose: every word of the wanted name must be one of
 * the person's name words, or equal one of them or a handle word once both are
 * written in Latin letters. A single word shorter than three letters never
 * matches on its own.
 */
public final class NameEvidence {

    private NameEvidence() {
    }

    /** The words of a person's known names, and their Latin spellings with handle words. */
    public record Identity(Set<String> nameWords, Set<String> latinWords) {

        public static Identity of(Collection<String> names, Collection<String> handles) {
            Set<String> nameWords = new LinkedHashSet<>();
            Set<String> latin = new LinkedHashSet<>();
            if (names != null) {
                for (String name : names) {
                    for (String w : NameKeys.words(name)) {
                        nameWords.add(w);
                        latin.add(latin(w));
                    }
                }
            }
            if (handles != null) {
                for (String handle : handles) {
                    if (handle == null) continue;
                    // Only the local part of an e-mail speaks of the person.
                    int at = handle.indexOf('@');
                    String local = at >= 0 ? handle.substring(0, at) : handle;
                    for (String w : NameKeys.words(local)) {
                        if (w.chars().anyMatch(Character::isLetter)) {
                            latin.add(latin(w));
                        }
                    }
                }
            }
            return new Identity(Set.copyOf(nameWords), Set.copyOf(latin));
        }
    }

    public static boolean sameHuman(List<String> wanted, Identity identity) {
        if (wanted == null || wanted.isEmpty() || identity == null) {
            return false;
        }
        if (wanted.size() == 1 && wanted.get(0).length() < 3) {
            return false;
        }
        for (String word : wanted) {
            if (!identity.nameWords().contains(word) && !identity.latinWords().contains(latin(word))) {
                return false;
            }
        }
        return true;
    }

    private static final String[] CYRILLIC = {
        "а", "a", "б", "b", "в", "v", "г", "g", "д", "d", "е", "e", "ж", "zh", "з", "z", "и", "i",
        "й", "y", "к", "k", "л", "l", "м", "m", "н", "n", "о", "o", "п", "p", "р", "r", "с", "s",
        "т", "t", "у", "u", "ф", "f", "х", "kh", "ц", "ts", "ч", "ch", "ш", "sh", "щ", "shch",
        "ъ", "", "ы", "y", "ь", "", "э", "e", "ю", "yu", "я", "ya"};

    /**
     * A word in Latin letters, with some spelling variants folded: "Иван" and "ivan" both give
     * "ivan", "Юрий" and "yuri" give "yuri", "Максим" and "maxim" give "maksim".
     */
    static String latin(String word) {
        StringBuilder out = new StringBuilder();
        String lower = word.toLowerCase(Locale.ROOT);
        outer:
        for (int i = 0; i < lower.length(); i++) {
            String c = lower.substring(i, i + 1);
            for (int k = 0; k < CYRILLIC.length; k += 2) {
                if (CYRILLIC[k].equals(c)) {
                    out.append(CYRILLIC[k + 1]);
                    continue outer;
                }
            }
            out.append(c);
        }
        return out.toString()
                .replace("j", "y").replaceAll("(iy|yi|y)$", "i").replace("iya", "ia")
                .replace("kh", "h").replace("x", "ks").replace("w", "v");
    }
}
