package com.eldanix.service;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text helpers shared by the meeting transcript and summary code.
 */
public final class MeetingText {

    /** "Name: speech" where the name is one to four words and at most 48 characters. */
    private static final Pattern SPEAKER_PREFIX =
            Pattern.compile("^([\\p{L}][\\p{L}\\p{Nd}.'’\\-]*(?:\\s+[\\p{L}\\p{Nd}.'’\\-]+){0,3})\\s*:\\s+(.+)$",
                    Pattern.DOTALL);

    private MeetingText() {
    }

    /** A speaker name (null when none) and the speech without it. */
    public record SpeakerText(String speaker, String text) {
    }

    public static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Null becomes "". Control and zero-width characters are dropped, every run of whitespace
     * becomes one space, and the ends are trimmed.
     */
    public static String cleanText(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\u200B-\\u200D\\uFEFF]", "")
                .replaceAll("[\\p{Cntrl}&&[^\\s]]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** A cleaned speaker label without brackets or a trailing colon; null when nothing is left. */
    public static String cleanSpeakerName(String value) {
        String name = cleanText(value);
        name = name.replaceAll("^[\\[(<«\"]+|[\\])>»\":]+$", "").trim();
        return name.isEmpty() ? null : name;
    }

    /** Splits a leading "Name: " off the text; without one the speaker is null. */
    public static SpeakerText splitSpeakerText(String value) {
        String text = cleanText(value);
        Matcher m = SPEAKER_PREFIX.matcher(text);
        if (m.matches() && m.group(1).length() <= 48) {
            return new SpeakerText(cleanSpeakerName(m.group(1)), m.group(2).trim());
        }
        return new SpeakerText(null, text);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on; negative values read as 0. */
    public static String formatHumanTimestamp(double seconds) {
        long total = (long) Math.floor(Math.max(0.0, seconds));
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }
}
