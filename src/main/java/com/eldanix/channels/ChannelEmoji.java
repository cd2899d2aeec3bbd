package com.eldanix.channels;

/**
 * Server-side emoji check: accepts pictographs, ZWJ sequences, tag sequences and keycaps, and
 * rejects anything else.
 */
public final class ChannelEmoji {

    /** Longest sequence accepted, in code points. */
    private static final int MAX_CODE_POINTS = 16;

    private ChannelEmoji() {}

    public static boolean isEmoji(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // Counts code points, not chars, so a supplementary pictograph such as U+1F600 counts once
        // even though it takes two chars.
        int[] cps = s.codePoints().toArray();
        if (cps.length > MAX_CODE_POINTS) {
            return false;
        }
        boolean sawPictograph = false;
        for (int i = 0; i < cps.length; i++) {
            int cp = cps[i];
            if (isPictograph(cp)) {
                sawPictograph = true;
            } else if (cp == 0x200D                                  // ZWJ
                    || cp == 0xFE0F || cp == 0xFE0E                  // VS16 / VS15
                    || (cp >= 0xE0020 && cp <= 0xE007F)) {           // tag characters
                // composition glue: part of a valid sequence, never the whole payload
            } else if ((cp == '#' || cp == '*' || (cp >= '0' && cp <= '9'))
                    && i + 1 < cps.length
                    && (cps[i + 1] == 0x20E3 || (cps[i + 1] == 0xFE0F && i + 2 < cps.length && cps[i + 2] == 0x20E3))) {
                // A digit, # or * counts only when U+20E3 follows, either directly or after
                // U+FE0F. A bare "1" is rejected.
                sawPictograph = true; // keycap base: digit, # or *
            } else if (cp == 0x20E3) {
                // combining enclosing keycap: part of the sequence, never the whole payload
            } else {
                // Any other code point, such as a letter or a space, rejects the whole string.
                return false;
            }
        }
        // Glue alone, such as a lone ZWJ or U+FE0F, has no pictograph and is rejected. Order is
        // not checked, so two pictographs in a row pass.
        return sawPictograph;
    }

    private static boolean isPictograph(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) // Mahjong tiles through Symbols and Pictographs Extended-A
                || (cp >= 0x2600 && cp <= 0x27BF) // Miscellaneous Symbols, Dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF) // Miscellaneous Symbols and Arrows
                || (cp >= 0x2190 && cp <= 0x21FF) // Arrows
                || (cp >= 0x2300 && cp <= 0x23FF) // Miscellaneous Technical
                || (cp >= 0x25A0 && cp <= 0x25FF) // Geometric Shapes
                || (cp >= 0x2900 && cp <= 0x297F) // Supplemental Arrows-B
                || cp == 0x00A9 || cp == 0x00AE   // © ®
                || cp == 0x203C || cp == 0x2049   // ‼ ⁉
                || cp == 0x2122 || cp == 0x2139   // ™ ℹ
                || cp == 0x3030 || cp == 0x303D   // 〰 〽
                || cp == 0x3297 || cp == 0x3299;  // ㊗ ㊙
    }
}
