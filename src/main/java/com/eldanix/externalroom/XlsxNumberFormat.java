package com.eldanix.externalroom;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders an Excel number format code against a value, giving the display string a spreadsheet shows.
 *
 * <p>Covers general number formatting (significant digits / scientific notation), {@code 0.00} fixed
 * decimals with thousands grouping and comma scaling, percentages, scientific formats, leading and
 * trailing literals, {@code _} and {@code *} fill characters, currency brackets, multi-section
 * {@code pos;neg;zero} formats, and date/time sections rendered from a date serial.
 */
final class XlsxNumberFormat {

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /** significant digits used by the general format. */
    private static final int EXCEL_SIGNIFICANT_DIGITS = 10;

    private XlsxNumberFormat() {
    }

    /** the built-in format code for a numFmtId, or null if the id has none. */
    static String builtIn(int numFmtId) {
        // Ids without an entry, for example 23 to 26, return null, and the caller picks the
        // fallback.
        return switch (numFmtId) {
            case 0 -> "General";
            case 1 -> "0";
            case 2 -> "0.00";
            case 3 -> "#,##0";
            case 4 -> "#,##0.00";
            case 5, 6 -> "#,##0;-#,##0";
            case 7, 8 -> "#,##0.00;-#,##0.00";
            case 9 -> "0%";
            case 10 -> "0.00%";
            case 11 -> "0.00E+00";
            case 12, 13 -> "General";
            case 14 -> "m/d/yyyy";
            case 15 -> "d-mmm-yy";
            case 16 -> "d-mmm";
            case 17 -> "mmm-yy";
            case 18 -> "h:mm AM/PM";
            case 19 -> "h:mm:ss AM/PM";
            case 20 -> "h:mm";
            case 21 -> "h:mm:ss";
            case 22 -> "m/d/yyyy h:mm";
            case 27, 28, 29, 30, 31, 34, 35, 36, 50, 51, 52, 53, 54, 57, 58 -> "yyyy/m/d";
            case 32, 33, 55, 56 -> "h:mm:ss";
            case 37, 38 -> "#,##0 ;(#,##0)";
            case 39, 40 -> "#,##0.00;(#,##0.00)";
            case 41, 42 -> "#,##0 ;-#,##0 ;\"-\" ";
            case 43, 44 -> "#,##0.00 ;-#,##0.00 ;\"-\" ";
            case 45 -> "mm:ss";
            case 46 -> "[h]:mm:ss";
            case 47 -> "mm:ss.0";
            case 48 -> "##0.0E+0";
            case 49 -> "@";
            default -> null;
        };
    }

    /** does the first section of this format carry date/time tokens — i.e. is it a date format. */
    static boolean isDate(String format) {
        if (format == null) return false;
        List<String> sections = sections(format);
        for (Token token : tokens(sections.get(0))) {
            if (token.kind == Kind.DATE) return true;
        }
        return false;
    }

    /**
     * formats {@code value} with {@code format}.
     *
     * {@code date1904} selects the workbook's epoch (1904-based vs 1900-based) for the date path.
     */
    static String format(double value, String format, boolean date1904) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "#NUM!";
        String fmt = (format == null || format.isBlank()) ? "General" : format;
        List<String> sections = sections(fmt);
        // pick the section: pos[;neg[;zero[;text]]]
        String section;
        boolean negativeSection = false;
        // value == 0.0 is also true for -0.0, so negative zero takes the zero section. With only
        // two sections, zero uses the first. A fourth (text) section is never chosen for a number.
        if (sections.size() >= 3 && value == 0.0) section = sections.get(2);
        else if (sections.size() >= 2 && value < 0.0) {
            section = sections.get(1);
            negativeSection = true; // the negative section carries its own sign, so no '-' is added
        } else section = sections.get(0);

        List<Token> tokens = tokens(section);
        boolean isDate = false;
        for (Token token : tokens) {
            if (token.kind == Kind.DATE) isDate = true;
        }
        // Date detection looks only at the chosen section, so one section can be a date while
        // another is a number.
        if (isDate) return formatDate(value, tokens, date1904);

        // a negative value rendered by its own section uses the absolute number.
        double v = negativeSection ? Math.abs(value) : value;
        return formatNumber(v, tokens, !negativeSection);
    }

    /** excel "general": up to 10 significant digits, scientific at / beyond the limits. */
    static String general(double v) {
        if (v == 0.0) return "0";
        double abs = Math.abs(v);
        // Outside [1e-9, 1e11) the output is scientific: 123456789012 gives 1.23457E+11 and 1e-10
        // gives 1E-10.
        if (abs >= 1e11 || abs < 1e-9) {
            // scientific: mantissa up to 6 significant digits, exponent in E+xx.
            String s = String.format(java.util.Locale.ROOT, "%.5E", v);
            // clean trailing mantissa zeros.
            int e = s.indexOf('E');
            String mant = s.substring(0, e).replaceAll("0+$", "").replaceAll("\\.$", "");
            int exp = Integer.parseInt(s.substring(e + 1));
            return mant + "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
        }
        // Here the exact binary value is rounded, but at 10 significant digits the representation
        // error sits far below the cut, so 0.1 still prints as 0.1.
        BigDecimal d = new BigDecimal(v).round(new MathContext(EXCEL_SIGNIFICANT_DIGITS, RoundingMode.HALF_UP));
        String s = d.stripTrailingZeros().toPlainString();
        if ("-0".equals(s)) s = "0";
        return s;
    }

    // ---------------------------------------------------------------- section / token model -------

    enum Kind {LITERAL, DIGIT, POINT, COMMA, PERCENT, EXP, GENERAL, TEXT, DATE}

    record Token(Kind kind, String text) {
    }

    /** splits a format on ';' respecting quoted segments and [] colour / elapsed brackets. */
    static List<String> sections(String format) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean bracketed = false;
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (quoted) {
                cur.append(ch);
                if (ch == '"') quoted = false;
                continue;
            }
            // The escaped character is kept together with its backslash, so an escaped ';' does
            // not split. tokens() removes the backslash later.
            if (ch == '\\' && i + 1 < format.length()) {
                cur.append(ch).append(format.charAt(++i));
                continue;
            }
            if (ch == '"') {
                quoted = true;
                cur.append(ch);
                continue;
            }
            if (ch == '[') {
                bracketed = true;
                cur.append(ch);
                continue;
            }
            if (ch == ']') {
                bracketed = false;
                cur.append(ch);
                continue;
            }
            // A ';' inside brackets does not split. The result always has at least one element, so
            // get(0) is valid even for an empty format.
            if (ch == ';' && !bracketed) {
                out.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    /** tokenises one section into literals / placeholders / date fields. */
    static List<Token> tokens(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int len = s.length();
        while (i < len) {
            char ch = s.charAt(i);
            char lower = Character.toLowerCase(ch);
            if (ch == '"') {
                int end = s.indexOf('"', i + 1);
                // An unterminated quote takes the rest of the section as literal text.
                if (end < 0) end = len;
                out.add(new Token(Kind.LITERAL, s.substring(i + 1, end)));
                i = end + 1;
                continue;
            }
            if (ch == '\\') {
                if (i + 1 < len) out.add(new Token(Kind.LITERAL, String.valueOf(s.charAt(i + 1))));
                i += 2;
                continue;
            }
            // Both consume the following character too, so "_)" leaves no output. At the end of
            // the string the extra step just ends the loop.
            if (ch == '_' || ch == '*') { // underscore = padding skip a char, star = repeat fill (we just drop)
                i += 2;
                continue;
            }
            if (ch == '[') {
                int end = s.indexOf(']', i);
                if (end < 0) end = len - 1;
                String inner = s.substring(i + 1, end);
                // The symbol is the text between '$' and the first '-'. "[$-409]" has an empty
                // symbol and adds nothing.
                if (inner.startsWith("$")) {
                    // currency symbol / locale: [$$-409]
                    int dash = inner.indexOf('-');
                    String sym = dash < 0 ? inner.substring(1) : inner.substring(1, dash);
                    if (!sym.isEmpty()) out.add(new Token(Kind.LITERAL, sym));
                } else if (inner.matches("(?i)h+|m+|s+")) {
                    out.add(new Token(Kind.DATE, "[" + inner.toLowerCase(java.util.Locale.ROOT) + "]"));
                }
                // colours ([Red] / [Black]): nothing to render in a value, so dropped.
                i = end + 1;
                continue;
            }
            // "General" is matched before the date letters, which include 'g' and 'e'; otherwise
            // its letters would split into date runs.
            if (s.regionMatches(true, i, "General", 0, 7)) {
                out.add(new Token(Kind.GENERAL, ""));
                i += 7;
                continue;
            }
            if (s.regionMatches(true, i, "AM/PM", 0, 5)) {
                out.add(new Token(Kind.DATE, "AM/PM"));
                i += 5;
                continue;
            }
            if (s.regionMatches(true, i, "A/P", 0, 3)) {
                out.add(new Token(Kind.DATE, "A/P"));
                i += 3;
                continue;
            }
            if (ch == '0' || ch == '#' || ch == '?') {
                out.add(new Token(Kind.DIGIT, String.valueOf(ch)));
                i++;
                continue;
            }
            if (ch == '.') {
                out.add(new Token(Kind.POINT, "."));
                i++;
                continue;
            }
            if (ch == ',') {
                out.add(new Token(Kind.COMMA, ","));
                i++;
                continue;
            }
            if (ch == '%') {
                out.add(new Token(Kind.PERCENT, "%"));
                i++;
                continue;
            }
            // 'E' followed by '+' or '-' is an exponent. A bare 'e' falls through to the date
            // letters and renders the year.
            if ((ch == 'E' || ch == 'e') && i + 1 < len && (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-')) {
                out.add(new Token(Kind.EXP, s.substring(i, i + 2)));
                i += 2;
                continue;
            }
            if (ch == '@') {
                out.add(new Token(Kind.TEXT, "@"));
                i++;
                continue;
            }
            if ("ymdhseg".indexOf(lower) >= 0) {
                // A run of one letter in any case is a single lowercased token, so "MMM" becomes
                // "mmm".
                int j = i;
                while (j < len && Character.toLowerCase(s.charAt(j)) == lower) j++;
                out.add(new Token(Kind.DATE, s.substring(i, j).toLowerCase(java.util.Locale.ROOT)));
                i = j;
                continue;
            }
            out.add(new Token(Kind.LITERAL, String.valueOf(ch)));
            i++;
        }
        return out;
    }

    // ---------------------------------------------------------------- the number path --------------

    private static String formatNumber(double value, List<Token> tokens, boolean autoMinus) {
        // placeholder range (first..last that is a digit / general / text), leading prefix and suffix.
        int first = -1;
        int last = -1;
        for (int k = 0; k < tokens.size(); k++) {
            Kind kind = tokens.get(k).kind;
            if (kind == Kind.DIGIT || kind == Kind.GENERAL || kind == Kind.TEXT) {
                if (first < 0) first = k;
                last = k;
            }
        }
        // leading + trailing non-placeholder tokens (and percent) are emitted literally around the number.
        StringBuilder prefix = new StringBuilder();
        StringBuilder suffix = new StringBuilder();
        int percents = 0;
        // Every percent sign multiplies the value by 100 wherever it sits, but only those outside
        // the placeholder range are printed.
        for (int k = 0; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            if (t.kind == Kind.PERCENT) percents++;
            boolean inside = first >= 0 && k >= first && k <= last;
            if (!inside) {
                String piece = switch (t.kind) {
                    case LITERAL -> t.text;
                    case PERCENT -> t.text;
                    default -> "";
                };
                if (first >= 0 && k >= first) suffix.append(piece); else prefix.append(piece);
            }
        }
        // A format with no placeholder prints only its text. The zero section of ids 41 and 43,
        // "\"-\" ", gives "- ".
        if (first < 0) return prefix.toString(); // format is pure literal text

        double v = value;
        for (int p = 0; p < percents; p++) v = new BigDecimal(Double.toString(v)).movePointRight(2).doubleValue();

        boolean general = false;
        boolean thousands = false;
        boolean exp = false;
        boolean expPlus = true;
        int intMin = 0;
        int intPlaces = 0;
        int decMin = 0;
        int decMax = 0;
        int scale = 0;
        boolean afterPoint = false;

        int pendingCommas = 0;
        List<Token> mid = new ArrayList<>();
        for (int k = first; k <= last; k++) {
            Token t = tokens.get(k);
            switch (t.kind) {
                case GENERAL -> general = true;
                case TEXT -> general = true; // '@' on a number falls back to general
                case COMMA -> pendingCommas++;
                case EXP -> {
                    exp = true;
                    expPlus = t.text.endsWith("+");
                }
                case POINT -> {
                    // commas right before the point scale the value (each /1000);
                    // commas after it are ignored once a decimal part follows.
                    scale += pendingCommas;
                    pendingCommas = 0;
                    afterPoint = true;
                }
                case DIGIT -> {
                    // In "#,##0" the comma is followed by an integer digit, so it groups thousands
                    // instead of scaling.
                    if (pendingCommas > 0 && !afterPoint) thousands = true; // a comma before an integer digit groups thousands
                    pendingCommas = 0;
                    // Placeholders after the exponent token set no counts; the exponent width is
                    // fixed in scientific().
                    if (!exp) {
                        // In the decimals, any non-'#' placeholder raises decMin to its position.
                        // "0.0#" gives decMin 1 and decMax 2, so 1.5 prints 1.5 and 1.256 prints
                        // 1.26. In the integer part, only '0' counts toward intMin.
                        if (afterPoint) {
                            decMax++;
                            if (!"#".equals(t.text)) decMin = decMax;
                        } else {
                            intPlaces++;
                            if ("0".equals(t.text)) intMin++;
                        }
                    }
                }
                // Literals between placeholders are collected. A fixed-decimal body places them at
                // their own position below; a scientific or general body gets them after it.
                case LITERAL -> mid.add(t);
                default -> {
                }
            }
        }
        // commas still pending with no decimal point each scale the value — `#,` is /1000.
        if (!afterPoint) scale += pendingCommas;
        // commas directly after the last placeholder also scale (0,, is /1000000).
        for (int k = last + 1; k < tokens.size() && tokens.get(k).kind == Kind.COMMA; k++) scale++;
        for (int p = 0; p < scale; p++) v /= 1000.0;

        boolean negative = v < 0;
        double abs = Math.abs(v);
        String body;
        if (general) {
            body = general(abs);
        } else if (exp) {
            body = scientific(abs, Math.max(intPlaces, 1), decMin, decMax);
            if (!expPlus) body = body.replace("E+", "E");
        } else {
            // Double.toString gives the shortest decimal that round-trips, so 2.675 rounds HALF_UP
            // to 2.68. Its exact binary expansion would round to 2.67.
            BigDecimal d = new BigDecimal(Double.toString(abs)).setScale(decMax, RoundingMode.HALF_UP);
            String intPart;
            String fracPart;
            String plain = d.toPlainString();
            int dot = plain.indexOf('.');
            if (dot >= 0) {
                intPart = plain.substring(0, dot);
                fracPart = plain.substring(dot + 1);
            } else {
                intPart = plain;
                fracPart = "";
            }
            // trim optional (#) decimals down to the required minimum.
            while (fracPart.length() > decMin && fracPart.endsWith("0")) fracPart = fracPart.substring(0, fracPart.length() - 1);
            // With no required integer digit, 0.5 under "#.00" prints .50.
            if ("0".equals(intPart) && intMin == 0) intPart = "";
            while (intPart.length() < intMin) intPart = "0" + intPart;
            // Literals between placeholders keep their place, walked from the right: an integer one
            // goes before the digits of the placeholders after it, so extra digits stay with the
            // leftmost placeholder, and a decimal one after the digits of the placeholders before
            // it. "000-000-0000" on 5551234567 prints 555-123-4567, and "00-00" on 123 prints 01-23.
            StringBuilder ints = new StringBuilder(intPart);
            StringBuilder fracs = new StringBuilder(fracPart);
            boolean inFrac = afterPoint;
            for (int k = last, after = 0, before = decMax; k >= first; k--) {
                Token t = tokens.get(k);
                if (t.kind == Kind.POINT) inFrac = false;
                else if (t.kind == Kind.DIGIT && inFrac) before--;
                else if (t.kind == Kind.DIGIT) after++;
                else if (t.kind == Kind.LITERAL && inFrac) fracs.insert(Math.min(before, fracPart.length()), t.text);
                else if (t.kind == Kind.LITERAL) ints.insert(Math.max(intPart.length() - after, 0), t.text);
            }
            intPart = ints.toString();
            fracPart = fracs.toString();
            mid.clear(); // placed above, so none is added after the body
            if (thousands) intPart = group(intPart);
            body = fracPart.isEmpty() ? intPart : intPart + "." + fracPart;
            // -0.001 under "0.00" prints 0.00, not -0.00.
            if (d.signum() == 0) negative = false; // a rounded-to-zero value is unsigned
        }

        StringBuilder mid2 = new StringBuilder();
        for (Token t : mid) mid2.append(t.text);
        // When the value came through its own negative section, no sign is added; "(#,##0)"
        // renders -5 as (5).
        String sign = (negative && autoMinus) ? "-" : "";
        return sign + prefix + body + mid2 + suffix;
    }

    /** renders abs in scientific: integer part of {@code intDigits}, mantissa decimals from decMin up to decMax. */
    private static String scientific(double abs, int intDigits, int decMin, int decMax) {
        if (abs == 0.0) {
            return "0" + (decMin > 0 ? "." + "0".repeat(decMin) : "") + "E+00";
        }
        // 12345 under "0.00E+00" gives exponent 4 and mantissa 1.2345, printed as 1.23E+04.
        int exponent = (int) Math.floor(Math.log10(abs)) - (intDigits - 1);
        // keep the exponent a multiple of intDigits when digits > 1 (engineering style: E+0, E+6).
        if (intDigits > 1) {
            // With intDigits 3, 12345 moves the exponent from 2 to 3, giving mantissa 12.345.
            exponent = Math.floorDiv(exponent + intDigits - 1, intDigits) * intDigits;
        }
        double mant = abs / Math.pow(10.0, exponent);
        BigDecimal d = new BigDecimal(Double.toString(mant)).setScale(decMax, RoundingMode.HALF_UP);
        if (d.compareTo(BigDecimal.TEN.pow(intDigits)) >= 0) {
            exponent += intDigits;
            d = new BigDecimal(Double.toString(abs / Math.pow(10.0, exponent))).setScale(decMax, RoundingMode.HALF_UP);
        }
        String plain = d.toPlainString();
        int dot = plain.indexOf('.');
        String intPart = dot < 0 ? plain : plain.substring(0, dot);
        String frac = dot < 0 ? "" : plain.substring(dot + 1);
        while (frac.length() > decMin && frac.endsWith("0")) frac = frac.substring(0, frac.length() - 1);
        // exponent magnitude: at least two digits (E+06), more if it needs them (E+100).
        String exp = String.valueOf(Math.abs(exponent));
        if (exp.length() < 2) exp = "0" + exp;
        return intPart + (frac.isEmpty() ? "" : "." + frac)
                + "E" + (exponent < 0 ? "-" : "+") + exp;
    }

    /** groups the digits of an integer string in threes. */
    private static String group(String digits) {
        StringBuilder out = new StringBuilder();
        int n = digits.length();
        // "1234567" becomes "1,234,567". The input is expected to hold digits only, and an empty
        // input gives an empty result.
        for (int k = 0; k < n; k++) {
            out.append(digits.charAt(k));
            int rest = n - k - 1;
            if (rest > 0 && rest % 3 == 0) out.append(',');
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- the date path -----------------

    /** a date serial -> calendar datetime, in the 1900 or 1904 date system. */
    static LocalDateTime serialToDateTime(double serial, boolean date1904) {
        long wholeDays = (long) Math.floor(serial);
        // Seconds are rounded, not truncated, so a fraction within half a second of midnight gives
        // 86400 and is carried into the next day below. For example, 0.5 gives 43200 seconds,
        // which is 12:00:00.
        long seconds = Math.round((serial - wholeDays) * 86400.0);
        if (seconds >= 86400) {
            wholeDays += 1;
            seconds -= 86400;
        }
        LocalDate base;
        if (date1904) {
            base = LocalDate.of(1904, 1, 1);
        } else if (wholeDays < 61) {
            // excel treats 1900 as a leap year (serial 60 is the nonexistent Feb 29 1900) and serial 1 is
            // Jan 1 1900, so serials below 61 are counted from a base one day later.
            base = LocalDate.of(1899, 12, 31);
        } else {
            // From serial 61 on, the base is 1899-12-30, so 61 is 1900-03-01. Serial 60, counted
            // from the later base, also lands on 1900-03-01.
            base = LocalDate.of(1899, 12, 30);
        }
        return base.plusDays(wholeDays).atStartOfDay().plusSeconds(seconds);
    }

    private static String formatDate(double serial, List<Token> tokens, boolean date1904) {
        if (serial < 0) return "#####"; // negative date is invalid for the date path
        LocalDateTime t = serialToDateTime(serial, date1904);
        boolean has12 = false; // an A/P or AM/PM token = 12-hour clock
        for (Token tk : tokens) {
            // A single AM/PM or A/P token anywhere switches every hour field to the 12-hour clock.
            if ("AM/PM".equals(tk.text) || "A/P".equals(tk.text)) has12 = true;
        }
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < tokens.size(); k++) {
            Token tk = tokens.get(k);
            switch (tk.kind) {
                case COMMA, LITERAL -> out.append(tk.text);
                case DIGIT -> out.append(tk.text); // a bare 0/# inside a date is literal-ish; rare
                case POINT -> {
                    // a '.' followed by digits is fractional seconds (h:mm:ss.00) — dropped, seconds are whole.
                    if (k + 1 < tokens.size() && tokens.get(k + 1).kind == Kind.DIGIT) {
                        // fraction digits: skip them all; whole-second output.
                        while (k + 1 < tokens.size() && tokens.get(k + 1).kind == Kind.DIGIT) k++;
                    } else {
                        out.append('.');
                    }
                }
                case DATE -> out.append(datePart(tokens, k, t, serial, has12));
                default -> {
                }
            }
        }
        return out.toString();
    }

    private static String datePart(List<Token> tokens, int k, LocalDateTime t, double serial, boolean has12) {
        String s = tokens.get(k).text;
        switch (s) {
            // Elapsed fields use the raw serial rather than the calendar time, so they keep
            // counting past one day and ignore the 1904 base. For example, 1.5 gives [h] = 36.
            case "[h]", "[hh]" -> { return String.valueOf((long) Math.floor(serial * 24.0)); }
            case "[m]", "[mm]" -> { return String.valueOf((long) Math.floor(serial * 1440.0)); }
            case "[s]", "[ss]" -> { return String.valueOf((long) Math.floor(serial * 86400.0)); }
            case "AM/PM" -> { return t.getHour() < 12 ? "AM" : "PM"; }
            case "A/P" -> { return t.getHour() < 12 ? "A" : "P"; }
            default -> {
            }
        }
        int n = s.length();
        switch (s.charAt(0)) {
            case 'y': {
                // "y" and "yy" both give two digits, so 2024 prints 24.
                if (n <= 2) return pad(t.getYear() % 100, 2);
                return String.valueOf(t.getYear());
            }
            case 'e':
                return String.valueOf(t.getYear());
            case 'm': {
                // m/mm is minutes when the nearest date token before it is an hour or the next one is seconds.
                if (n <= 2 && isMinute(tokens, k)) return n == 2 ? pad(t.getMinute(), 2) : String.valueOf(t.getMinute());
                int month = t.getMonthValue();
                if (n == 1) return String.valueOf(month);
                if (n == 2) return pad(month, 2);
                // Three m's give the short name, five give the initial, and four or six or more
                // give the full name.
                String name = MONTHS[month - 1];
                if (n == 3) return name.substring(0, 3);
                if (n == 5) return name.substring(0, 1);
                return name;
            }
            case 'd': {
                if (n == 1) return String.valueOf(t.getDayOfMonth());
                if (n == 2) return pad(t.getDayOfMonth(), 2);
                // DayOfWeek value 1 is Monday, matching the order of DAYS.
                String name = DAYS[t.getDayOfWeek().getValue() - 1];
                return n == 3 ? name.substring(0, 3) : name;
            }
            case 'h': {
                int h = t.getHour();
                // On the 12-hour clock, hour 0 shows as 12 and 13 shows as 1.
                if (has12) h = (h % 12 == 0) ? 12 : h % 12;
                return n >= 2 ? pad(h, 2) : String.valueOf(h);
            }
            case 's':
                return n >= 2 ? pad(t.getSecond(), 2) : String.valueOf(t.getSecond());
            case 'g': // not rendered
                return "";
            default:
                return "";
        }
    }

    /** 'm' is minutes when the nearest date token before it is an hour or the next one after it is seconds. */
    private static boolean isMinute(List<Token> tokens, int k) {
        for (int j = k - 1; j >= 0; j--) {
            // Only the nearest preceding date token and the first following one are considered.
            // "h:mm" and "mm:ss" read minutes, while "m/d/yyyy" reads the month.
            Token t = tokens.get(j);
            if (t.kind == Kind.DATE) {
                if (t.text.startsWith("h") || t.text.startsWith("[h")) return true;
                break;
            }
        }
        for (int j = k + 1; j < tokens.size(); j++) {
            Token t = tokens.get(j);
            if (t.kind == Kind.DATE) return t.text.startsWith("s") || t.text.startsWith("[s");
        }
        return false;
    }

    /** left-pads a number with zeros to the given width. */
    private static String pad(int v, int width) {
        String s = String.valueOf(v);
        while (s.length() < width) s = "0" + s;
        return s;
    }

}
