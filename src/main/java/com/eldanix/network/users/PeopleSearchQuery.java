package com.eldanix.network.users;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The spellings a people search tries for one typed query, best first: as typed (without a
 * leading {@code @}), the same keys typed on the other keyboard layout (Russian / Latin), and the
 * local part of an e-mail address.
 */
public final class PeopleSearchQuery {

    private static final String LATIN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`";
    private static final String CYRILLIC = "йцукенгшщзхъфывапролджэячсмитьбюё";

    private PeopleSearchQuery() {
    }

    /** Distinct, trimmed, non-empty variants of {@code raw}; empty for a blank query. */
    public static List<String> variants(String raw) {
        Set<String> out = new LinkedHashSet<>();
        if (raw == null) return List.of();
        String q = raw.trim();
        while (q.startsWith("@")) q = q.substring(1).trim();
        if (q.isEmpty()) return List.of();
        out.add(q);
        out.add(switchLayout(q));
        int at = q.indexOf('@');
        if (at > 0) out.add(q.substring(0, at));
        List<String> list = new ArrayList<>();
        for (String v : out) {
            if (!v.isBlank()) list.add(v.trim());
        }
        return list;
    }

    /** The text as if typed with the other keyboard layout active. */
    static String switchLayout(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            char lower = Character.toLowerCase(c);
            int li = LATIN.indexOf(lower);
            int ci = CYRILLIC.indexOf(lower);
            char mapped = li >= 0 ? CYRILLIC.charAt(li) : ci >= 0 ? LATIN.charAt(ci) : lower;
            sb.append(Character.isUpperCase(c) ? Character.toUpperCase(mapped) : mapped);
        }
        return sb.toString().toLowerCase(Locale.ROOT).equals(text.toLowerCase(Locale.ROOT)) ? text : sb.toString();
    }
}
