package com.eldanix.minutes;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Due dates in minutes: read from the forms models and documents write them
 * in, and kept from landing in a wrong year.
 */
public final class MinutesDates {

    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern DOTTED = Pattern.compile("(\\d{1,2})[./](\\d{1,2})[./](\\d{2,4})");
    private static final Pattern DAY_MONTH_YEAR =
            Pattern.compile("(\\d{1,2})\\s+(\\p{L}+)\\.?,?\\s+(\\d{4})");
    private static final Pattern MONTH_DAY_YEAR =
            Pattern.compile("(\\p{L}+)\\.?\\s+(\\d{1,2}),?\\s+(\\d{4})");

    /** Month by the first three letters of its Russian or English name, any case form. */
    private static final Map<String, Integer> MONTHS = Map.ofEntries(
            Map.entry("янв", 1), Map.entry("фев", 2), Map.entry("мар", 3), Map.entry("апр", 4),
            Map.entry("мая", 5), Map.entry("май", 5), Map.entry("июн", 6), Map.entry("июл", 7),
            Map.entry("авг", 8), Map.entry("сен", 9), Map.entry("окт", 10), Map.entry("ноя", 11),
            Map.entry("дек", 12),
            Map.entry("jan", 1), Map.entry("feb", 2), Map.entry("mar", 3), Map.entry("apr", 4),
            Map.entry("may", 5), Map.entry("jun", 6), Map.entry("jul", 7), Map.entry("aug", 8),
            Map.entry("sep", 9), Map.entry("oct", 10), Map.entry("nov", 11), Map.entry("dec", 12));

    private MinutesDates() {
    }

    /**
     * A calendar date found in the text — {@code 2026-03-15}, {@code 15.03.2026},
     * {@code 15 марта 2026}, {@code March 15, 2026} — or null when there is none or it is not a
     * real day.
     */
    public static LocalDate parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim().toLowerCase(Locale.ROOT);
        try {
            Matcher m = ISO.matcher(t);
            if (m.find()) {
                return LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
            }
            m = DOTTED.matcher(t);
            if (m.find()) {
                int year = num(m, 3);
                return LocalDate.of(year < 100 ? 2000 + year : year, num(m, 2), num(m, 1));
            }
            m = DAY_MONTH_YEAR.matcher(t);
            if (m.find() && month(m.group(2)) != null) {
                return LocalDate.of(num(m, 3), month(m.group(2)), num(m, 1));
            }
            m = MONTH_DAY_YEAR.matcher(t);
            if (m.find() && month(m.group(1)) != null) {
                return LocalDate.of(num(m, 3), month(m.group(1)), num(m, 2));
            }
        } catch (DateTimeException notADay) {
            return null;
        }
        return null;
    }

    /**
     * Keeps a due date from sitting in a year long past: a date more than half a year before
     * {@code today} is moved forward a year at a time until it no longer is. Null stays null.
     */
    public static LocalDate anchor(LocalDate due, LocalDate today) {
        if (due == null || today == null) {
            return due;
        }
        LocalDate floor = today.minusMonths(6);
        LocalDate d = due;
        while (d.isBefore(floor)) {
            d = d.plusYears(1);
        }
        return d;
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private static Integer month(String word) {
        return word.length() < 3 ? null : MONTHS.get(word.substring(0, 3));
    }
}
