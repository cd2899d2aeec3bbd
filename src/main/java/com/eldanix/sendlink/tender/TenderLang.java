package com.eldanix.sendlink.tender;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;

/**
 * The output language and its number and date conventions.
 *
 * <p>Supported codes are normalised here; numbers and dates are formatted
 * with the locale belonging to the output language.
 */
final class TenderLang {

    static final Set<String> SUPPORTED = Set.of("en", "ja", "de", "es", "ru");

    private TenderLang() {}

    /** Normalise to a supported code, defaulting to English. */
    static String of(String lang) {
        if (lang == null) return "en";
        String l = lang.trim().toLowerCase(Locale.ROOT);
        // Keeps only the first two letters, so "de-AT", "en_GB" and "eng" map to "de", "en" and
        // "en".
        if (l.length() > 2) l = l.substring(0, 2);
        return SUPPORTED.contains(l) ? l : "en";
    }

    static Locale locale(String lang) {
        // Expects a code already passed through of(); any other code gets US conventions, and null
        // throws NullPointerException.
        return switch (lang) {
            case "ja" -> Locale.JAPAN;
            case "de" -> Locale.GERMANY;
            case "es" -> Locale.of("es", "ES");
            case "ru" -> Locale.of("ru", "RU");
            default -> Locale.US;
        };
    }

    /** A monetary amount without currency symbol; JPY and KRW get no decimals, others two. */
    static String money(double v, String currency, String lang) {
        // The check is case-sensitive; TenderRequest stores its currency upper-cased, so "jpy"
        // from a request still gets no decimals.
        int digits = "JPY".equals(currency) || "KRW".equals(currency) ? 0 : 2;
        return number(v, digits, lang);
    }

    /** A grouped number with a fixed number of decimal places. */
    static String number(double v, int fractionDigits, String lang) {
        NumberFormat f = NumberFormat.getNumberInstance(locale(lang));
        f.setGroupingUsed(true);
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        return f.format(v);
    }

    /** Render a date in the output language's own order; null gives an empty string. */
    static String date(LocalDate d, String lang) {
        if (d == null) return "";
        return switch (lang) {
            // No zero padding here: month 3 and day 5 render as 3月5日.
            case "ja" -> d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
            // This pattern is all digits, so no locale is needed.
            case "ru" -> java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy").format(d);
            case "de" -> java.time.format.DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.GERMANY).format(d);
            case "es" -> java.time.format.DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", locale(lang)).format(d);
            default -> java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US).format(d);
        };
    }
}
