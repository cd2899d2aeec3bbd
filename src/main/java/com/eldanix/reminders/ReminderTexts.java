package com.eldanix.reminders;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.sendlink.SendLinkMail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.web.util.HtmlUtils;

/**
 * Email copy for reminders and loop letters, and the wording of the unsubscribe
 * pages, translated in {@code reminders/texts.json}. Plural forms and dates
 * follow the rules of the chosen language.
 *
 * <p>{@link MailBuilder} composes the mails.
 */
public final class ReminderTexts {

    /** Languages of the app. */
    public static final List<String> LANGS = List.of(
            "en", "es", "fr", "pt", "ru", "it", "de", "ar", "tr", "pl",
            "nl", "el", "ja", "ko", "zh-Hans", "zh-Hant", "vi", "id", "kk", "uz",
            "ky", "he", "hr", "sr", "hu", "ro", "da", "cs", "sk");

    private static final Set<String> RTL = Set.of("ar", "he");

    /**
     * Loaded once when the class initializes; a missing or unreadable file makes the class itself
     * fail to initialize.
     */
    static final Map<String, Map<String, String>> TEXTS = load();

    /** The header that carries the display name of the sender. */
    public static final String FROM_NAME = "X-Layers-From-Name";

    /** The sender's name inside a subject template. */
    private static final String NAME = "{name}";

    /** The widest sender name put into a subject, in code points. */
    public static final int SUBJECT_NAME_MAX = 40;

    private static Map<String, Map<String, String>> load() {
        try (InputStream in = ReminderTexts.class.getResourceAsStream("/reminders/texts.json")) {
            if (in == null) {
                throw new IllegalStateException("reminders/texts.json is missing");
            }
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, String>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ReminderTexts() {}

    /** Any code: "en", "pt-BR", "zh-TW" — resolved to a language of the texts, "en" otherwise. */
    public static String lang(String raw) {
        if (raw == null) {
            return "en";
        }
        // Normalizes separators and case first, e.g. " pt_BR" becomes "pt-br" and then "pt".
        String l = raw.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        // The Chinese scripts are resolved before the region is cut off; otherwise "zh-tw" would
        // shrink to "zh" and land in Simplified.
        if (l.equals("zh") || l.startsWith("zh-hans") || l.equals("zh-cn") || l.equals("zh-sg")) {
            return "zh-Hans";
        }
        if (l.startsWith("zh-hant") || l.equals("zh-tw") || l.equals("zh-hk") || l.equals("zh-mo")) {
            return "zh-Hant";
        }
        int dash = l.indexOf('-');
        if (dash > 0) {
            l = l.substring(0, dash);
        }
        if (l.equals("iw")) {
            l = "he"; // old ISO code for Hebrew
        }
        if (l.equals("in")) {
            l = "id";
        }
        // The result is always a key of TEXTS or "en", so TEXTS.get(lang(x)) in t() only finds
        // nothing if the file has no "en".
        return TEXTS.containsKey(l) ? l : "en";
    }

    public static boolean rtl(String lang) {
        return RTL.contains(lang(lang));
    }

    public static String t(String lang, String key) {
        // A key missing in the chosen language falls back to the English text, key by key.
        String value = TEXTS.get(lang(lang)).get(key);
        if (value == null) {
            value = TEXTS.get("en").get(key);
        }
        if (value == null) {
            throw new IllegalArgumentException("no text " + key);
        }
        return value;
    }

    public static String f(String lang, String key, Object... args) {
        // Locale.ROOT keeps number formatting independent of the mail's language.
        return String.format(Locale.ROOT, t(lang, key), args);
    }

    static Locale locale(String lang) {
        return switch (lang(lang)) {
            case "zh-Hans" -> Locale.forLanguageTag("zh-Hans");
            case "zh-Hant" -> Locale.forLanguageTag("zh-Hant");
            // Portuguese month names follow Brazilian Portuguese, and "sr" maps to the Latin
            // script.
            case "pt" -> Locale.forLanguageTag("pt-BR");
            case "sr" -> Locale.forLanguageTag("sr-Latn"); // Serbian in the Latin script
            default -> Locale.forLanguageTag(lang(lang));
        };
    }

    /** "17 June 2026" / "17 de junio de 2026" / 2026年6月17日 — as the language writes it. */
    public static String date(LocalDate date, String lang) {
        String l = lang(lang);
        String pattern =
                switch (l) {
                    case "es", "pt" -> "d 'de' MMMM 'de' yyyy";
                    case "de", "da", "cs", "sk", "hr", "sr" -> "d. MMMM yyyy";
                    case "hu" -> "yyyy. MMMM d.";
                    // Year, month and day in numbers for the CJK languages; M and d are not
                    // zero-padded.
                    case "ja", "zh-Hans", "zh-Hant" -> "yyyy\u5e74M\u6708d\u65e5";
                    case "ko" -> "yyyy\ub144 M\uc6d4 d\uc77c";
                    case "vi" -> "d MMMM, yyyy";
                    default -> "d MMMM yyyy";
                };
        // The pattern is chosen by language code and the month names by locale(l); both must
        // resolve the same code.
        return date.format(DateTimeFormatter.ofPattern(pattern, locale(l)));
    }

    public static String dates(List<LocalDate> dates, String lang) {
        // An empty list gives an empty string.
        return dates.stream().map(d -> date(d, lang)).collect(Collectors.joining("; "));
    }

    /** A number of days in the plural form of the language: {@code %d} is the number. */
    public static String days(long n, String lang) {
        String l = lang(lang);
        // The "days" text holds the plural forms separated by "|", and their count picks the rule:
        // 1, 2, 3 or 5 forms.
        String[] forms = t(l, "days").split("\\|");
        int i =
                switch (forms.length) {
                    case 1 -> 0; // one form for every number
                    // French puts 0 and 1 in the singular: n = 0 gives form 0 in "fr" but form 1
                    // in the other two-form languages.
                    case 2 -> ("fr".equals(l) ? n <= 1 : n == 1) ? 0 : 1;
                    case 3 -> threeForms(l, n);
                    case 5 -> arabic(n);
                    // Any other form count uses the last form for every number.
                    default -> forms.length - 1;
                };
        return String.format(Locale.ROOT, forms[Math.min(i, forms.length - 1)], n);
    }

    /** Plural rules for languages with three forms. */
    private static int threeForms(String l, long n) {
        // Java's remainder keeps the sign, so a negative n never matches the positive endings;
        // callers pass non-negative counts.
        long d10 = n % 10;
        long d100 = n % 100;
        return switch (l) {
            // Romanian: 1 → 0; 0 and numbers ending in 01–19 → 1, e.g. 5, 19, 101; others → 2,
            // e.g. 20, 120.
            case "ro" -> n == 1 ? 0 : n == 0 || d100 >= 1 && d100 <= 19 ? 1 : 2;
            // Polish: only exactly 1 takes form 0, so 21 takes form 2. Endings 2–4 take form 1
            // except 12–14, so 22 → 1 and 12 → 2.
            case "pl" -> n == 1 ? 0 : d10 >= 2 && d10 <= 4 && (d100 < 12 || d100 > 14) ? 1 : 2;
            // Czech and Slovak look only at the whole number, so 22 takes form 2, not form 1.
            case "cs", "sk" -> n == 1 ? 0 : n >= 2 && n <= 4 ? 1 : 2;
            case "he" -> n == 1 ? 0 : n == 2 ? 1 : 2;
            // Default rule: 1, 21, 101 take form 0 but 11 does not; endings 2–4 take form 1 except
            // 12–14; everything else, including 0, 5–20 and 25, takes form 2.
            default -> d10 == 1 && d100 != 11 ? 0 : d10 >= 2 && d10 <= 4 && (d100 < 12 || d100 > 14) ? 1 : 2;
        };
    }

    /** The plural forms used for Arabic: one, two, few, many, other. */
    private static int arabic(long n) {
        // 0 and 100 fall through to form 4 (d100 is 0); 102 also gives form 4, 103 gives 2, 111
        // gives 3.
        long d100 = n % 100;
        if (n == 1) return 0;
        if (n == 2) return 1;
        if (d100 >= 3 && d100 <= 10) return 2;
        if (d100 >= 11) return 3;
        return 4;
    }

    /** "today" / "tomorrow" / "in 12 days". */
    public static String when(long daysLeft, String lang) {
        // Overdue counts (negative) read the same as "today".
        if (daysLeft <= 0) {
            return t(lang, "today");
        }
        if (daysLeft == 1) {
            return t(lang, "tomorrow");
        }
        // The pluralized phrase from days() is passed as a string argument to the "inDays"
        // template.
        return f(lang, "inDays", days(daysLeft, lang));
    }

    /** The deadline line: "deadline is 17 June (in 12 days)". */
    public static String deadline(LocalDate due, long daysLeft, String lang) {
        String when = when(daysLeft, lang);
        // the phrase goes inside parentheses, so its first letter is lowercased
        String lower = when.isEmpty() ? when : when.substring(0, 1).toLowerCase(locale(lang)) + when.substring(1);
        return f(lang, "deadline", date(due, lang)) + " (" + lower + ")";
    }

    public static String esc(String value) {
        return HtmlUtils.htmlEscape(value == null ? "" : value, "UTF-8");
    }

    public record Mail(String subject, String html, String text) {}

    /**
     * Everything {@link ReminderMailer#send} needs: the copy and the headers
     * the letter carries.
     */
    public record Letter(String subject, String html, String text, Map<String, String> headers) {

        public Letter {
            // Map.copyOf gives an immutable copy, so later changes to the caller's map do not
            // reach the letter; a null key or value throws.
            headers = Map.copyOf(headers);
        }

        /** Sends the letter to {@code to}. */
        public void send(ReminderMailer mailer, String to) {
            mailer.send(to, subject, html, text, headers);
        }

        /** The name shown as the sender. */
        public String fromName() {
            return headers.get(ReminderTexts.FROM_NAME);
        }

        /** The sender's email replies go to; null when none. */
        public String replyTo() {
            return headers.get("Reply-To");
        }

        /**
         * The one-click unsubscribe link, without the angle brackets of the
         * header; null when the letter has no opt-out.
         */
        public String unsubscribeUrl() {
            String v = headers.get("List-Unsubscribe");
            if (v == null) {
                return null;
            }
            // Brackets are removed only when both are present; any other value is returned as it
            // stands.
            return v.startsWith("<") && v.endsWith(">") ? v.substring(1, v.length() - 1) : v;
        }
    }

    /**
     * A mail's subject, with the sender's name possibly in it.
     *
     * <p>The subject is formed at sending by {@link #safeSubject}:
     * {@code withName.replace("{name}", name)}. {@code withoutName} is the
     * fallback; {@code withName} is null when the subject holds no place for
     * the name. The record is its own guard: a malformed template cannot be
     * built.
     */
    public record Subject(String withName, String withoutName) {

        public Subject {
            // The fallback subject must be a clean template with no placeholder, since it is sent
            // as it is.
            if (withoutName == null
                    || !cleanTemplate(withoutName)
                    || withoutName.contains(NAME)) {
                throw new IllegalArgumentException("LOOP_MAIL_SUBJECT_TEMPLATE");
            }
            // The named subject needs exactly one "{name}": indexOf and lastIndexOf agree only
            // then.
            if (withName != null
                    && (!cleanTemplate(withName)
                            || withName.indexOf(NAME) < 0
                            || withName.indexOf(NAME) != withName.lastIndexOf(NAME))) {
                throw new IllegalArgumentException("LOOP_MAIL_SUBJECT_TEMPLATE");
            }
        }

        /** A subject with no place for the name. */
        public static Subject of(String fixed) {
            return new Subject(null, fixed);
        }
    }

    /** Matches text that contains a link, a path or an address. */
    private static final Pattern LINK = Pattern.compile(
            "(?iu)(://|www\\.|@|/|\\\\|[\\p{L}\\p{N}-]+\\.(com|net|org|info|biz|io|co|me|md|ru|su|рф|ua|by|kz|uz|"
                    + "de|uk|us|eu|fr|es|it|nl|pl|tr|cn|jp|xyz|top|app|dev|link|site|online|shop|store|club|"
                    + "ly|gl|to|cc|tk|ml|ga|cf|gq|pw|ws|tv|fm|am|vc|li|gg|sh|ai)\\b)");

    /**
     * A template: not blank, at most 160 characters, without control or format
     * characters, and without a link outside the name placeholder.
     */
    private static boolean cleanTemplate(String t) {
        // The 160-character cap counts UTF-16 units, unlike SUBJECT_NAME_MAX, which counts code
        // points.
        return !t.isBlank()
                && t.length() <= 160
                && t.codePoints().noneMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT)
                && !LINK.matcher(t.replace(NAME, "")).find();
    }

    /**
     * The name as the subject may hold it: only its first line, without control
     * characters, cut to {@link #SUBJECT_NAME_MAX} code points; null if it is
     * empty or contains a link.
     */
    public static String subjectName(String raw) {
        if (raw == null) {
            return null;
        }
        String v = raw;
        // Only the first line is kept, cut at whichever of \n or \r comes first.
        int nl = v.indexOf('\n'), cr = v.indexOf('\r');
        int cut = nl < 0 ? cr : cr < 0 ? nl : Math.min(nl, cr);
        if (cut >= 0) {
            v = v.substring(0, cut);
        }
        // Control and format characters, angle brackets and double quotes become spaces and runs
        // of whitespace collapse, e.g. a name written as N "M" becomes N M.
        v = v.replaceAll("[\\p{Cntrl}\\p{Cf}<>\"]", " ").replaceAll("\\s+", " ").trim();
        // A name that looks like a link is dropped entirely, not cleaned, so the subject falls
        // back to the wording without a name.
        if (v.isEmpty() || LINK.matcher(v).find()) {
            return null;
        }
        if (v.codePointCount(0, v.length()) > SUBJECT_NAME_MAX) {
            // Cut by code points so a surrogate pair is never split; trimmed again in case the cut
            // ends on a space.
            v = v.substring(0, v.offsetByCodePoints(0, SUBJECT_NAME_MAX)).trim();
        }
        return v.isEmpty() ? null : v;
    }

    /**
     * The subject the recipient will receive: with the sender's name if the
     * name allows it, without it otherwise.
     */
    public static String safeSubject(Subject template, String senderName) {
        // The name is only cleaned when the template has a slot; a null or rejected name yields
        // withoutName.
        String name = template.withName() == null ? null : subjectName(senderName);
        // Subject guarantees exactly one placeholder, so replace inserts the name once.
        return name == null ? template.withoutName() : template.withName().replace(NAME, name);
    }

    /**
     * Who writes the letter: a name, the address to reply to, and whether the
     * address is confirmed — see {@link #guardExternal}.
     */
    public record Sender(String name, String email, boolean confirmed) {}

    /**
     * The sender's address is not confirmed, so the letter cannot be sent in
     * their name; the caller gets {@link #CODE} instead.
     */
    public static final class ManualOnly extends RuntimeException {
        public static final String CODE = "ERR_MAIL_SENDER_UNCONFIRMED";
        public static final int STATUS = 403;

        public ManualOnly() {
            super(CODE);
        }

        public String code() {
            return CODE;
        }
    }

    /** Returns the sender if their address is confirmed, otherwise throws {@link ManualOnly}. */
    public static Sender guardExternal(Sender sender) {
        // A missing sender is treated like an unconfirmed one.
        if (sender == null || !sender.confirmed()) {
            throw new ManualOnly();
        }
        return sender;
    }

    /**
     * Lowercase ASCII letters, digits and hyphens, 1 to 40 characters, not starting with a hyphen;
     * it goes into the sign-up URL without encoding.
     */
    private static final Pattern LETTER_NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,39}");

    /**
     * The sign-up link of the footer. {@code returnUrl} is appended only when it
     * is a local path of the app.
     */
    public static String signupUrl(String appBase, String letter, String returnUrl) {
        String base = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
        String url = base + "/register?from=letter-" + letter;
        // Only a path on the same host is carried: "//host" and "/\" would be read by browsers as
        // a link to another host. Longer than 512 characters is dropped.
        if (returnUrl != null
                && returnUrl.startsWith("/")
                && !returnUrl.startsWith("//")
                && !returnUrl.startsWith("/\\")
                && returnUrl.length() <= 512) {
            // URLEncoder uses form encoding, so a space becomes "+".
            url += "&returnUrl=" + URLEncoder.encode(returnUrl, StandardCharsets.UTF_8);
        }
        return url;
    }

    /**
     * Composes a mail: a reminder through {@link #build}, or a loop letter
     * through {@link #loop} and {@link #letter}.
     */
    public static final class MailBuilder {

        private final String lang;
        private String subject;
        private final List<String[]> blocks = new ArrayList<>();

        /** Name of the loop letter, used in the sign-up link; null for reminders. */
        private final String letterName;
        /** The brand whose app the letter promotes. */
        private final SendLinkMail.Brand brand;

        /** The brand shown in the page header of a reminder; set by {@code .brand()}. */
        private SendLinkMail.Brand headBrand;

        /** The letter name of the footer sign-up link of a reminder; set by {@code .brand()}. */
        private String footLetter;

        private Sender person;
        private boolean service;
        private String why;
        private String unsubscribeUrl;
        private String unsubscribeLabel;
        /** The self-service page for {@link #unsubscribeUrl}; otherwise the body links to the URL itself. */
        private String unsubscribePage;
        /** Where {@link #signup} sends someone after registration. */
        private String returnUrl;
        /** Whether the From name is the person's name alone. */
        private boolean plainFrom;

        private boolean button;
        /** Organization shown next to the person's name in the From name. */
        private String fromOrganization;
        /** Custom label of the sign-up link; otherwise the {@code madeWith} text. */
        private String madeWithLabel;

        /** Builder for reminders, without a loop letter. */
        public MailBuilder(String lang, String subject) {
            // letterName stays null here, so every loopOnly method throws on a reminder builder.
            this.lang = ReminderTexts.lang(lang);
            this.subject = subject;
            this.letterName = null;
            this.brand = null;
        }

        private MailBuilder(String lang, String letter, SendLinkMail.Brand brand) {
            if (letter == null || !LETTER_NAME.matcher(letter).matches()) {
                throw new IllegalArgumentException("LOOP_MAIL_LETTER_NAME");
            }
            this.lang = ReminderTexts.lang(lang);
            this.letterName = letter;
            // A null brand falls back to Brand.DEFAULT; letter() relies on brand being non-null.
            this.brand = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        }

        /** Builds a loop letter; see {@link #letter}. */
        public static MailBuilder loop(String lang, String letter, SendLinkMail.Brand brand) {
            return new MailBuilder(lang, letter, brand);
        }

        /** The resolved language of the mail. */
        public String language() {
            return lang;
        }

        /**
         * Adds a page header with the given brand to a reminder and, when
         * {@code letter} is given, a sign-up footer for that letter name.
         */
        public MailBuilder brand(SendLinkMail.Brand brand, String letter) {
            // A loop letter's brand is fixed by loop(); brand() is for reminders only.
            if (letterName != null) {
                throw new IllegalStateException("LOOP_MAIL_BRAND_FIXED");
            }
            if (letter != null && !LETTER_NAME.matcher(letter).matches()) {
                throw new IllegalArgumentException("LOOP_MAIL_LETTER_NAME");
            }
            // Setting footLetter unlocks the footer methods (why, signup, madeWith) for a reminder
            // through footerOnly().
            this.headBrand = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
            this.footLetter = letter;
            return this;
        }

        /**
         * Sends the letter in the name of a confirmed sender, with replies going
         * to their address; {@code organization} is shown next to the name.
         */
        public MailBuilder person(Sender sender, String organization) {
            loopOnly();
            // guardExternal throws before any field changes, so a rejected sender leaves the
            // builder as it was.
            this.person = ReminderTexts.guardExternal(sender);
            // person() and service() exclude each other; the last call wins.
            this.service = false;
            this.fromOrganization = organization;
            return this;
        }

        /** Same, without an organization. */
        public MailBuilder person(Sender sender) {
            return person(sender, null);
        }

        /** Uses the person's name alone as the From name, without the {@code fromVia} template. */
        public MailBuilder plainFrom() {
            this.plainFrom = true;
            return this;
        }

        /** Sends the letter in the brand's name. */
        public MailBuilder service() {
            loopOnly();
            this.service = true;
            this.person = null;
            return this;
        }

        public MailBuilder subject(Subject template) {
            loopOnly();
            // The subject is formed at this call with the current sender's name; a later person()
            // does not rewrite it.
            if ((person == null) && !service) {
                // the sender must be set first, so that the name can go into the subject
                throw new IllegalStateException("LOOP_MAIL_FROM_FIRST");
            }
            this.subject =
                    safeSubject(template, person == null ? null : person.name());
            return this;
        }

        public MailBuilder heading(String text) {
            if (text != null && !text.isBlank()) {
                // Each block is a String array whose first element is its kind; body() switches on
                // it. Blank text adds no block.
                blocks.add(new String[] {"h", text});
            }
            return this;
        }

        public MailBuilder p(String text) {
            if (text != null && !text.isBlank()) {
                blocks.add(new String[] {"p", text});
            }
            return this;
        }

        /** A smaller secondary paragraph. */
        public MailBuilder small(String text) {
            if (text != null && !text.isBlank()) {
                blocks.add(new String[] {"s", text});
            }
            return this;
        }

        /** A one-time code in large monospace. */
        public MailBuilder code(String value) {
            if (value != null && !value.isBlank()) {
                blocks.add(new String[] {"c", value});
            }
            return this;
        }

        /** A quoted block, such as the sender's own words. */
        public MailBuilder quote(String text) {
            if (text != null && !text.isBlank()) {
                blocks.add(new String[] {"q", text});
            }
            return this;
        }

        /**
         * Rows of {@code [label, value]}; with {@code total} the last row is
         * shown in bold.
         */
        public MailBuilder table(List<String[]> rows, boolean total) {
            if (rows == null) {
                return this;
            }
            // A table block is laid out as ["t", "1" or "", label, value, label, value, ...]; rows
            // that are null, too short or hold a null are skipped.
            var cells = new ArrayList<String>();
            cells.add("t");
            cells.add(total ? "1" : "");
            for (var r : rows) {
                if (r != null && r.length >= 2 && r[0] != null && r[1] != null) {
                    cells.add(r[0]);
                    cells.add(r[1]);
                }
            }
            // More than two cells means at least one row; a table with no valid row adds nothing.
            if (cells.size() > 2) {
                blocks.add(cells.toArray(new String[0]));
            }
            return this;
        }

        /** A preview image linking to {@code href}. */
        public MailBuilder preview(String imageUrl, String href, String alt) {
            if (imageUrl != null && href != null) {
                // Laid out as ["i", alt, href, imageUrl]; body() reads href from index 2 and the
                // image from index 3.
                blocks.add(new String[] {"i", alt == null ? "" : alt, href, imageUrl});
            }
            return this;
        }

        /** The main action of the mail; a loop letter allows only one. */
        public MailBuilder button(String label, String url) {
            if (url == null) {
                return this;
            }
            // Reminders may have several buttons; only a loop letter throws on the second.
            if (letterName != null && button) {
                throw new IllegalStateException("LOOP_MAIL_ONE_BUTTON");
            }
            button = true;
            blocks.add(new String[] {"b", label, url});
            return this;
        }

        /** A secondary link. */
        public MailBuilder link(String label, String url) {
            if (url != null) {
                // Laid out as ["a", label, url]; body() renders it in its default branch.
                blocks.add(new String[] {"a", label, url});
            }
            return this;
        }

        /** Why the recipient gets this mail; a loop letter requires it. */
        public MailBuilder why(String text) {
            footerOnly();
            this.why = text;
            return this;
        }

        /** The one-click opt-out link, sent in the {@code List-Unsubscribe} header. */
        public MailBuilder unsubscribe(String url) {
            loopOnly();
            // A reminder takes its unsubscribe link as the argument of build() instead.
            this.unsubscribeUrl = url;
            return this;
        }

        public MailBuilder unsubscribe(String url, String label) {
            unsubscribe(url);
            // A blank label means the default "unsubscribe" text.
            this.unsubscribeLabel = label == null || label.isBlank() ? null : label;
            return this;
        }

        /** Custom label of the unsubscribe link. */
        public MailBuilder unsubscribeLabel(String label) {
            footerOnly();
            this.unsubscribeLabel = label == null || label.isBlank() ? null : label;
            return this;
        }

        /** The page the body's unsubscribe link opens instead of the one-click URL. */
        public MailBuilder unsubscribePage(String url) {
            loopOnly();
            this.unsubscribePage = url != null && !url.isBlank() ? url : null;
            return this;
        }

        /** The app path the sign-up link returns to after registration. */
        public MailBuilder signup(String returnUrl) {
            footerOnly();
            this.returnUrl = returnUrl;
            return this;
        }

        /** Custom label of the sign-up link. */
        public MailBuilder madeWith(String label) {
            footerOnly();
            this.madeWithLabel = label == null || label.isBlank() ? null : label;
            return this;
        }

        private void loopOnly() {
            if (letterName == null) {
                throw new IllegalStateException("LOOP_MAIL_ONLY");
            }
        }

        private void footerOnly() {
            // Allowed for a loop letter, or for a reminder once brand() gave a letter name.
            if (letterName == null && footLetter == null) {
                throw new IllegalStateException("LOOP_MAIL_ONLY");
            }
        }

        /**
         * Builds a loop letter with its From name, Reply-To and unsubscribe
         * headers.
         */
        public Letter letter() {
            loopOnly();
            if (person == null && !service) {
                throw new IllegalStateException("LOOP_MAIL_FROM");
            }
            if (subject == null) {
                throw new IllegalStateException("LOOP_MAIL_SUBJECT");
            }
            if (why == null || why.isBlank()) {
                throw new IllegalStateException("LOOP_MAIL_WHY");
            }
            // Only letters sent in a person's name require an opt-out; a service letter may have
            // none and then carries no List-Unsubscribe headers.
            if (person != null && (unsubscribeUrl == null || unsubscribeUrl.isBlank())) {
                throw new IllegalStateException("LOOP_MAIL_UNSUBSCRIBE");
            }
            // The sign-up link must be absolute; the "http" prefix also admits "https".
            if (!brand.appBase().startsWith("http")) {
                throw new IllegalStateException("LOOP_MAIL_APP_BASE");
            }
            var madeWith = signupUrl(brand.appBase(), letterName, returnUrl);
            var madeWithText = madeWithLabel != null ? madeWithLabel : f(lang, "madeWith", brand.name());

            var html = new StringBuilder();
            var text = new StringBuilder();
            open(html);
            header(html, brand);
            body(html, text);
            madeWith(html, text, madeWithText, madeWith);
            // The paragraph stays open so the unsubscribe link can follow after a line break; it
            // is closed below.
            html.append("<p style=\"margin:8px 0;font-size:13px;color:#666\">")
                    .append(esc(why));
            text.append(why).append("\n");
            boolean unsubscribable = unsubscribeUrl != null && !unsubscribeUrl.isBlank();
            if (unsubscribable) {
                var unsubscribe = unsubscribeLabel != null ? unsubscribeLabel : t(lang, "unsubscribe");
                // The body links to the unsubscribe page when one is set, otherwise to the one-click URL.
                var bodyUrl = unsubscribePage != null ? unsubscribePage : unsubscribeUrl;
                html.append("<br><a href=\"")
                        .append(esc(bodyUrl))
                        .append("\" style=\"color:#666\">")
                        .append(esc(unsubscribe))
                        .append("</a>");
                text.append(unsubscribe).append(": ").append(bodyUrl).append("\n");
            }
            html.append("</p></div></body></html>");

            var headers = new LinkedHashMap<String, String>();
            if (person != null) {
                // Name N with organization O gives "N (O)"; an organization equal to the name is
                // left out; with no name the organization stands alone; with neither, the brand's
                // name is shown.
                var who = person.name() == null ? "" : person.name().trim();
                var org = fromOrganization == null ? "" : fromOrganization.trim();
                if (!org.isEmpty() && !org.equals(who)) {
                    who = who.isEmpty() ? org : who + " (" + org + ")";
                }
                var display =
                        who.isEmpty() ? brand.name() : plainFrom ? who : f(lang, "fromVia", who, brand.name());
                headers.put(FROM_NAME, display);
                if (person.email() != null && !person.email().isBlank()) {
                    // Reply-To is set only for a non-blank address and is trimmed.
                    headers.put("Reply-To", person.email().trim());
                }
            } else {
                headers.put(FROM_NAME, brand.name());
            }
            if (unsubscribable) {
                // Both headers together tell mail clients that the URL accepts a one-click POST.
                headers.put("List-Unsubscribe", "<" + unsubscribeUrl + ">");
                headers.put(
                        "List-Unsubscribe-Post",
                        "List-Unsubscribe=One-Click");
            }
            return new Letter(subject, html.toString(), text.toString(), headers);
        }

        /** The brand's logo and name at the top of the mail. */
        private static void header(StringBuilder html, SendLinkMail.Brand brand) {
            html.append("<p style=\"margin:0 0 20px\">");
            // The logo is optional; its alt is empty because the brand name follows it.
            if (brand.logoUrl() != null) {
                html.append("<img src=\"")
                        .append(esc(brand.logoUrl()))
                        .append("\" width=\"28\" height=\"28\" alt=\"\" style=\"vertical-align:middle;")
                        .append("border-radius:6px;margin-right:8px\">");
            }
            html.append("<b style=\"vertical-align:middle;font-size:16px\">")
                    .append(esc(brand.name()))
                    .append("</b></p>");
        }

        /** The attribution is visibly separated from the letter's body by a line. */
        private static void madeWith(StringBuilder html, StringBuilder text, String label, String url) {
            html.append("<hr style=\"border:none;border-top:1px solid #e5e5e5;margin:24px 0 8px\">")
                    .append("<p style=\"margin:8px 0;font-size:13px;color:#666\"><a href=\"")
                    .append(esc(url))
                    .append("\" style=\"color:#2456d6\">")
                    .append(esc(label))
                    .append("</a></p>");
            // "--" separates the attribution from the body in the plain text.
            text.append("--\n").append(label).append(": ").append(url).append("\n");
        }

        /** Opens the HTML document with the language, the text direction and the title. */
        private void open(StringBuilder html) {
            // lang here is always a resolved code, so it is written unescaped; a null subject
            // gives an empty title.
            html.append("<!doctype html><html lang=\"")
                    .append(lang)
                    .append(rtl(lang) ? "\" dir=\"rtl" : "")
                    .append("\"><head><meta charset=\"utf-8\"><title>")
                    .append(esc(subject))
                    .append("</title></head>")
                    .append("<body style=\"margin:0;padding:24px 16px;font:16px/1.5 -apple-system,")
                    .append("BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;color:#111;background:#fff\">")
                    .append("<div style=\"max-width:520px;margin:0 auto\">");
        }

        /** Renders the blocks as HTML and as plain text. */
        private void body(StringBuilder html, StringBuilder text) {
            for (var b : blocks) {
                switch (b[0]) {
                    case "h" -> {
                        html.append("<h1 style=\"font-size:20px;line-height:1.3;margin:0 0 16px\">")
                                .append(esc(b[1]))
                                .append("</h1>");
                        text.append(b[1]).append("\n\n");
                    }
                    case "p" -> {
                        html.append("<p style=\"margin:0 0 16px\">").append(esc(b[1])).append("</p>");
                        text.append(b[1]).append("\n\n");
                    }
                    case "s" -> {
                        html.append("<p style=\"margin:0 0 16px;font-size:14px;color:#555\">")
                                .append(esc(b[1]))
                                .append("</p>");
                        text.append(b[1]).append("\n\n");
                    }
                    case "c" -> {
                        html.append("<p style=\"margin:8px 0 24px;font:700 32px/1.2 ui-monospace,SFMono-Regular,")
                                .append("Menlo,Consolas,monospace;letter-spacing:6px\">")
                                .append(esc(b[1]))
                                .append("</p>");
                        text.append(b[1]).append("\n\n");
                    }
                    case "q" -> {
                        html.append("<blockquote style=\"border-left:3px solid #ddd;margin:0 0 16px;")
                                .append("padding:4px 12px;color:#333;white-space:pre-wrap\">")
                                .append(esc(b[1]))
                                .append("</blockquote>");
                        text.append(b[1]).append("\n\n");
                    }
                    // A preview image has no plain-text counterpart.
                    case "i" -> html.append("<p style=\"margin:0 0 16px\"><a href=\"").append(esc(b[2])).append("\"><img src=\"")
                            .append(esc(b[3]))
                            .append("\" width=\"280\" alt=\"").append(esc(b[1])).append("\" style=\"border:1px solid #ddd;border-radius:4px;max-width:280px\">")
                            .append("</a></p>");
                    case "t" -> {
                        // Two leading cells are the tag and the total flag, e.g. a length of 6
                        // gives 2 rows.
                        int rows = (b.length - 2) / 2;
                        html.append("<table role=\"presentation\" cellpadding=\"0\" cellspacing=\"0\"")
                                .append(" style=\"width:100%;border-collapse:collapse;margin:0 0 20px;font-size:15px\">");
                        for (int i = 0; i < rows; i++) {
                            var label = b[2 + 2 * i];
                            var value = b[3 + 2 * i];
                            // Only the last row is bold, and only when the table was built with
                            // total.
                            boolean last = "1".equals(b[1]) && i == rows - 1;
                            var cell = "padding:8px 0;vertical-align:top;" + (last
                                    ? "font-weight:700"
                                    : "border-bottom:1px solid #eee");
                            html.append("<tr><td style=\"")
                                    .append(cell)
                                    .append(";color:#555;padding-right:16px\">")
                                    .append(esc(label))
                                    .append("</td><td style=\"")
                                    .append(cell)
                                    .append(";text-align:right;white-space:pre-wrap\">")
                                    .append(esc(value))
                                    .append("</td></tr>");
                            text.append(label).append(": ").append(value).append("\n");
                        }
                        html.append("</table>");
                        text.append("\n");
                    }
                    case "b" -> {
                        html.append("<p style=\"margin:8px 0 24px\"><a href=\"")
                                .append(esc(b[2]))
                                .append("\" style=\"display:inline-block;padding:12px 24px;border-radius:8px;")
                                .append("background:#2456d6;color:#fff;text-decoration:none;font-weight:600\">")
                                .append(esc(b[1]))
                                .append("</a></p>");
                        text.append(b[1]).append(":\n").append(b[2]).append("\n\n");
                    }
                    default -> {
                        html.append("<p style=\"margin:0 0 16px\"><a href=\"")
                                .append(esc(b[2]))
                                .append("\" style=\"color:#2456d6\">")
                                .append(esc(b[1]))
                                .append("</a></p>");
                        text.append(b[1]).append(":\n").append(b[2]).append("\n\n");
                    }
                }
            }
        }

        public Mail build(String unsubscribeLink) {
            var html = new StringBuilder();
            var text = new StringBuilder();
            open(html);
            // The page header appears only when .brand() was called.
            if (headBrand != null) {
                header(html, headBrand);
            }
            body(html, text);

            // The sign-up footer appears only when .brand() gave a letter name and the
            // brand's app base is an http address.
            boolean footer = footLetter != null && headBrand.appBase().startsWith("http");
            if (footer) {
                var label = madeWithLabel != null ? madeWithLabel : f(lang, "madeWith", headBrand.name());
                madeWith(html, text, label, signupUrl(headBrand.appBase(), footLetter, returnUrl));
            }
            // A reminder without its own reason uses the "why" text of the language.
            var why = this.why != null && !this.why.isBlank() ? this.why : t(lang, "why");
            var unsubscribe = unsubscribeLabel != null ? unsubscribeLabel : t(lang, "unsubscribe");
            // With the sign-up footer the divider above already spaces the paragraph, so its top
            // margin is smaller.
            html.append(footer
                            ? "<p style=\"margin:8px 0;font-size:13px;color:#666\">"
                            : "<p style=\"margin:24px 0 0;font-size:13px;color:#666\">")
                    .append(esc(why))
                    .append("<br><a href=\"")
                    .append(esc(unsubscribeLink))
                    .append("\" style=\"color:#666\">")
                    .append(esc(unsubscribe))
                    .append("</a></p></div></body></html>");

            // Without the sign-up footer the plain text still needs a separator before the footer lines.
            if (!footer) {
                text.append("--\n");
            }
            text.append(why).append("\n").append(unsubscribe).append(": ").append(unsubscribeLink).append("\n");
            return new Mail(subject, html.toString(), text.toString());
        }
    }

    /**
     * A minimal HTML page with a title and a paragraph; a form posting the
     * token is added only when {@code formAction} is given.
     */
    public static String page(String lang, String title, String body, String formAction, String token, String button) {
        // The language is resolved once and used both for the lang attribute and the direction.
        var l = lang(lang);
        var out = new StringBuilder();
        out.append("<!doctype html><html lang=\"")
                .append(l)
                .append(rtl(l) ? "\" dir=\"rtl" : "")
                .append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\"")
                .append(" content=\"width=device-width,initial-scale=1\"><meta name=\"robots\"")
                .append(" content=\"noindex\"><meta name=\"referrer\" content=\"same-origin\"><title>")
                .append(esc(title))
                .append(" — Example App</title><style>body{margin:0;padding:48px 16px;")
                .append("font:16px/1.5 -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,sans-serif;")
                .append("color:#111;background:#fff}main{max-width:520px;margin:0 auto}h1{font-size:24px;")
                .append("margin:0 0 12px}p{margin:0 0 16px}a{color:#2456d6}button{font:inherit;")
                .append("padding:10px 20px;border:0;border-radius:8px;background:#2456d6;color:#fff;")
                .append("cursor:pointer}</style></head><body><main><h1>")
                .append(esc(title))
                .append("</h1><p>")
                .append(esc(body))
                .append("</p>");
        // The token goes into a hidden field named "t"; without formAction the page has no form.
        if (formAction != null) {
            out.append("<form method=\"post\" action=\"")
                    .append(esc(formAction))
                    .append("\"><input type=\"hidden\" name=\"t\" value=\"")
                    .append(esc(token))
                    .append("\"><button type=\"submit\">")
                    .append(esc(button))
                    .append("</button></form>");
        }
        out.append("<p><a href=\"https://app.example/\">Example App</a></p></main></body></html>");
        return out.toString();
    }
}
