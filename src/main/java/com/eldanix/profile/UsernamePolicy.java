package com.eldanix.profile;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The pure rule for usernames of the @username vocabulary.
 * <p>
 * No I/O and no Spring — so the policy is tested separately from the service and from
 * every entry point: whatever checks a username checks it the same way.
 * <p>
 * Grammar:
 * <pre>
 *   length between the given min and max
 *   ^[a-z0-9]([a-z0-9._-]*[a-z0-9])?$     — no leading/trailing separators,
 *   no two separators in a row            — shoe--store, a.. are out
 * </pre>
 * Canonical form: NFKC + lowercase, so case does not change the address;
 * no transliteration. The form <code>@u@host</code> strips the host off.
 * <p>
 * Taken names are excluded by an external {@code reserved} set, not by a list in
 * code. This class answers only "is the name well-formed and not in the given reserved set".
 */
public final class UsernamePolicy {

    private UsernamePolicy() {
    }

    /** The regex string of the rule — one version of it, used everywhere. */
    public static final String PATTERN_SOURCE = "^[a-z0-9]([a-z0-9._-]*[a-z0-9])?$";
    private static final Pattern SHAPE = Pattern.compile(PATTERN_SOURCE);
    /**
     * SHAPE lets inner runs such as "a..b" through, so doubled separators need this separate
     * search.
     */
    private static final Pattern DOUBLE_SEPARATOR = Pattern.compile("[._-]{2,}");

    /** Why the name is rejected. */
    public enum Reason {
        OK,
        EMPTY,
        TOO_SHORT,
        TOO_LONG,
        ILLEGAL_CHARACTERS,
        EDGE_SEPARATOR,
        CONSECUTIVE_SEPARATORS,
        RESERVED
    }

    /** Check result: the normalized form and the verdict. */
    public record Verdict(boolean valid, String normalized, Reason reason) {
    }

    /**
     * Normalize the input to the canonical key: trim → NFKC → strip the leading @ →
     * strip the host (@u@host) → lowercase. This is what is saved and what is compared
     * against, so the rules below work with the canonical string only.
     */
    public static String fold(String raw) {
        // Null folds to "", so check reports EMPTY instead of throwing.
        if (raw == null) {
            return "";
        }
        // NFKC maps compatibility forms to plain ones, e.g. fullwidth "ＢＯＢ" becomes "BOB" and then
        // "bob".
        String s = Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC);
        // Every leading @ is removed: "@@bob" gives "bob".
        while (s.startsWith("@")) {
            s = s.substring(1);
        }
        // Everything from the first remaining @ is dropped: "@bob@host" gives "bob".
        int at = s.indexOf('@');
        if (at >= 0) {
            s = s.substring(0, at);
        }
        // Locale.ROOT keeps the result independent of the server's default locale.
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Check the input against the policy.
     *
     * @param raw      the name as the user typed it
     * @param min      the minimum length
     * @param max      the maximum length
     * @param reserved the already normalized taken names (exact match)
     */
    public static Verdict check(String raw, int min, int max, Set<String> reserved) {
        String n = fold(raw);
        if (n.isEmpty()) {
            return new Verdict(false, n, Reason.EMPTY);
        }
        // Lengths are counted on the folded form in UTF-16 chars, after the host is gone.
        if (n.length() < min) {
            return new Verdict(false, n, Reason.TOO_SHORT);
        }
        if (n.length() > max) {
            return new Verdict(false, n, Reason.TOO_LONG);
        }
        if (!SHAPE.matcher(n).matches()) {
            // Tell the leading/trailing separator apart from general garbage —
            // the UI message is more helpful that way ("it starts with a dot" rather than "wrong symbols").
            char first = n.charAt(0);
            // n is non-empty here because of the EMPTY check, so both charAt calls stay in range.
            char last = n.charAt(n.length() - 1);
            // Edge separators win over other bad characters: "-a$" reports EDGE_SEPARATOR.
            if (isSeparator(first) || isSeparator(last)) {
                return new Verdict(false, n, Reason.EDGE_SEPARATOR);
            }
            return new Verdict(false, n, Reason.ILLEGAL_CHARACTERS);
        }
        // Mixed runs count too: "a._b" is rejected.
        if (DOUBLE_SEPARATOR.matcher(n).find()) {
            return new Verdict(false, n, Reason.CONSECUTIVE_SEPARATORS);
        }
        // The match is exact against the folded name, so the set must hold folded names; a null
        // set reserves nothing.
        if (reserved != null && reserved.contains(n)) {
            return new Verdict(false, n, Reason.RESERVED);
        }
        return new Verdict(true, n, Reason.OK);
    }

    /**
     * The canonical display text of the name: "@u" without a host,
     * "@u@host" with one; null for a blank username.
     */
    public static String canonical(String username, String host) {
        if (username == null || username.isBlank()) {
            return null;
        }
        // Only the host is lowercased; the username is used exactly as given.
        String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return h.isEmpty() ? "@" + username : "@" + username + "@" + h;
    }

    private static boolean isSeparator(char c) {
        return c == '.' || c == '_' || c == '-';
    }
}
