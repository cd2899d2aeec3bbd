package com.eldanix.delasign;

import com.eldanix.reminders.ReminderTexts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Language of an uploaded document, from the file alone.
 *
 * <p>Office files carry a language in their markup ({@code w:lang},
 * {@code a:lang} and the package metadata), and that language is believed when it
 * is consistent with the text. When it is not, the language is derived from the
 * text itself: by script where the script decides, and by stop-word frequency
 * where several languages share a script.
 *
 * <p>Every decision returns {@link Optional#empty()} rather than a guess.
 */
final class DocumentLanguage {

    private DocumentLanguage() {}

    // Limits on the size of a single archive part and on the collected text.
    private static final long MAX_PART = 8 * 1024 * 1024;
    private static final int MAX_TEXT = 200_000;

    private static final Pattern W_LANG = Pattern.compile("<w:lang\\b[^>]*?\\bw:val=\"([A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*)\"");
    /**
     * Only these DrawingML run and paragraph property elements are read for lang.
     */
    private static final Pattern A_LANG = Pattern.compile("<a:(?:rPr|endParaRPr|defRPr)\\b[^>]*?\\blang=\"([A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*)\"");
    private static final Pattern DC_LANG = Pattern.compile("<dc:language>\\s*([A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*)\\s*</dc:language>");
    /**
     * Matches w:t in documents, a:t in slides and t in shared strings. Only text without nested
     * tags is captured.
     */
    private static final Pattern TEXT = Pattern.compile("<(?:w:t|a:t|t)(?:\\s[^>]*)?>([^<]*)</");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");

    enum Script { LATIN, CYRILLIC, GREEK, ARABIC, HEBREW, KANA, HANGUL, HAN }

    /**
     * High-frequency words per language, used to tell languages that share a
     * script apart from one another.
     */
    private static final Map<String, Set<String>> STOP = Map.ofEntries(
            Map.entry("en", Set.of("the", "and", "of", "to", "is", "for", "with", "this", "that", "are", "on", "be", "shall", "by")),
            Map.entry("de", Set.of("der", "die", "das", "und", "ist", "nicht", "mit", "für", "ein", "eine", "den", "von", "zu", "auf", "dem", "des")),
            Map.entry("fr", Set.of("le", "la", "les", "et", "des", "est", "une", "pour", "dans", "que", "du", "au", "pas", "sur", "aux")),
            Map.entry("es", Set.of("el", "la", "los", "las", "y", "que", "en", "por", "para", "una", "con", "del", "es", "al")),
            Map.entry("it", Set.of("il", "la", "che", "di", "e", "per", "una", "con", "del", "della", "non", "sono", "gli", "nel")),
            Map.entry("pt", Set.of("o", "os", "as", "que", "e", "do", "da", "em", "para", "com", "não", "uma", "é", "dos", "das")),
            Map.entry("nl", Set.of("de", "het", "een", "en", "van", "is", "niet", "op", "voor", "met", "dat", "zijn", "wordt")),
            Map.entry("pl", Set.of("i", "w", "na", "nie", "się", "że", "z", "do", "jest", "oraz", "dla", "przez")),
            Map.entry("cs", Set.of("a", "je", "se", "na", "že", "v", "s", "pro", "není", "jako", "ve", "které", "smlouvy")),
            Map.entry("sk", Set.of("a", "je", "sa", "na", "že", "v", "s", "pre", "nie", "ako", "vo", "ktoré", "zmluvy")),
            Map.entry("hr", Set.of("i", "je", "u", "na", "se", "da", "za", "su", "ne", "od", "koji", "nije", "sa", "što")),
            Map.entry("sr", Set.of("i", "je", "u", "na", "se", "da", "za", "su", "ne", "od", "koji", "nije", "sa", "šta")),
            Map.entry("hu", Set.of("a", "az", "és", "hogy", "nem", "egy", "van", "meg", "ez", "el", "szerint")),
            Map.entry("ro", Set.of("și", "în", "la", "cu", "nu", "este", "pe", "care", "un", "pentru", "să")),
            Map.entry("da", Set.of("og", "i", "at", "er", "det", "en", "til", "af", "på", "med", "for", "ikke", "den")),
            Map.entry("tr", Set.of("ve", "bir", "bu", "için", "ile", "olarak", "değil", "çok", "daha", "gibi", "veya")),
            Map.entry("vi", Set.of("và", "của", "là", "có", "không", "được", "cho", "các", "những", "này", "một", "với")),
            Map.entry("id", Set.of("dan", "yang", "di", "ini", "itu", "dengan", "untuk", "tidak", "dari", "ke", "akan", "pada")),
            Map.entry("uz", Set.of("va", "bu", "bilan", "uchun", "emas", "bir", "ham", "kerak", "yoki", "boʻyicha")));

    /** Reads the document and returns the code it should be written in, if certain. */
    static Optional<String> of(String fileName, byte[] bytes, String fallback) {
        // No bytes means no evidence, so the result is empty.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        Parts p;
        try {
            p = read(bytes);
        } catch (IOException | RuntimeException broken) {
            return Optional.empty();
        }
        return decide(p.meta(), p.text().toString(), fallback);
    }

    /**
     * The decision, kept apart from the reading so it can be driven directly
     * with text of a known language.
     */
    static Optional<String> decide(String metaRaw, String text, String fallback) {
        String meta = known(metaRaw);
        String fb = known(fallback);
        Script script = script(text);
        // Only a recognised fallback reaches the tie-breaking in latin.
        String fromText = script == null ? null : textLang(script, text, fb);
        if (meta != null) {
            // The markup is only believed when it does not contradict the text.
            if (script == null || scriptOf(meta) == script || compatible(meta, script)) {
                // A language recognised from the text overrides a different Latin
                // markup language, and any Cyrillic language other than Russian wins.
                if (fromText != null && script == Script.LATIN && !fromText.equals(meta)) {
                    return Optional.of(fromText);
                }
                // Plain Russian-looking text keeps a Cyrillic markup language such as "ky". Kazakh
                // or Kyrgyz letters in the text override markup "ru".
                if (fromText != null && script == Script.CYRILLIC && !fromText.equals("ru")) {
                    return Optional.of(fromText);
                }
                return Optional.of(meta);
            }
            // Markup that contradicts the text is ignored; the writing wins.
            return Optional.ofNullable(fromText);
        }
        return Optional.ofNullable(fromText);
    }

    /** Japanese markup is also accepted for text that is mostly Han, and Serbian for Cyrillic. */
    private static boolean compatible(String lang, Script script) {
        // With Han text and "ja" markup, decide returns "ja", not the zh code derived from the
        // text.
        return (lang.equals("ja") && script == Script.HAN) || (lang.equals("sr") && script == Script.CYRILLIC);
    }

    /** A real, supported code - never the English fallback a normaliser returns for garbage. */
    private static String known(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String l = ReminderTexts.lang(raw);
        // A normalised "en" from raw text that does not begin with "en" is treated as unrecognised
        // rather than as English.
        if (l.equals("en") && !raw.trim().toLowerCase(Locale.ROOT).startsWith("en")) {
            return null;
        }
        return ReminderTexts.LANGS.contains(l) ? l : null;
    }

    /** The script a language is written in, by definition. */
    static Script scriptOf(String lang) {
        return switch (lang) {
            case "ru", "kk", "ky" -> Script.CYRILLIC;
            case "el" -> Script.GREEK;
            case "ar" -> Script.ARABIC;
            case "he" -> Script.HEBREW;
            case "ja" -> Script.KANA;
            case "ko" -> Script.HANGUL;
            case "zh-Hans", "zh-Hant" -> Script.HAN;
            default -> Script.LATIN;
        };
    }

    /**
     * The dominant script of the text, ignoring everything that is not a letter.
     * Null when there are fewer than three letters, or no script holds a clear
     * majority of them.
     *
     * <p>Text is read as Japanese when it contains any Kana and Kana and Han
     * together make up more than half of the letters.
     */
    static Script script(String text) {
        Map<Script, Integer> n = new HashMap<>();
        int letters = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) {
                continue;
            }
            Script s = switch (Character.UnicodeScript.of(cp)) {
                case LATIN -> Script.LATIN;
                case CYRILLIC -> Script.CYRILLIC;
                case GREEK -> Script.GREEK;
                case ARABIC -> Script.ARABIC;
                case HEBREW -> Script.HEBREW;
                case HIRAGANA, KATAKANA -> Script.KANA;
                case HANGUL -> Script.HANGUL;
                case HAN -> Script.HAN;
                default -> null;
            };
            // Letters of unmapped scripts are not counted in the total. A few Latin words inside
            // otherwise unmapped text can therefore make it Latin.
            if (s == null) {
                continue;
            }
            letters++;
            n.merge(s, 1, Integer::sum);
        }
        if (letters < 3) {
            return null;
        }
        int kana = n.getOrDefault(Script.KANA, 0);
        int han = n.getOrDefault(Script.HAN, 0);
        // Japanese mixes Kana with Han, so neither may hold a majority alone; this runs before the
        // majority test. With 4 Kana, 3 Han and 2 Latin letters, 7 > 9 / 2 = 4, so the text is
        // read as Japanese.
        if (kana > 0 && kana + han > letters / 2) {
            return Script.KANA;
        }
        Script best = null;
        int max = 0;
        for (var e : n.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                best = e.getKey();
            }
        }
        // A clear majority, or it is not this script's text at all.
        return max * 2 > letters ? best : null;
    }

    private static String textLang(Script script, String text, String fallback) {
        return switch (script) {
            case LATIN -> latin(text, fallback);
            case CYRILLIC -> cyrillic(text);
            case GREEK -> "el";
            case ARABIC -> "ar";
            case HEBREW -> "he";
            case KANA -> "ja";
            case HANGUL -> "ko";
            // Traditional Chinese is chosen only when the fallback says so; otherwise Simplified.
            case HAN -> "zh-Hant".equals(fallback) ? "zh-Hant" : "zh-Hans";
        };
    }

    /**
     * Tells Cyrillic languages apart by their distinguishing letters: Kazakh,
     * then Kyrgyz; Serbian letters give null, and anything else is Russian.
     */
    private static String cyrillic(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        // Kazakh is checked first because its alphabet also contains ң, ө and ү. Testing Kyrgyz
        // first would misread Kazakh text. Lowercasing lets capitals count, and (?s) lets the
        // match span line breaks.
        if (t.matches("(?s).*[әғқұһі].*")) {
            return "kk";
        }
        if (t.matches("(?s).*[ңөү].*")) {
            return "ky";
        }
        if (t.matches("(?s).*[ђјљњћџ].*")) {
            // A null here makes decide keep a Cyrillic markup language, or return empty when there
            // is none.
            return null; // Serbian
        }
        return "ru";
    }

    private static String latin(String text, String fallback) {
        Map<String, Integer> score = new HashMap<>();
        java.util.regex.Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String w = m.group();
            for (var e : STOP.entrySet()) {
                if (e.getValue().contains(w)) {
                    // One word may score for several languages. "la" counts for fr, es and it, so
                    // shared words do not separate them.
                    score.merge(e.getKey(), 1, Integer::sum);
                }
            }
        }
        int best = score.values().stream().max(Integer::compare).orElse(0);
        // Fewer than three stop-word hits in total is too little evidence to pick a language.
        if (best < 3) {
            return null;
        }
        List<String> top = score.entrySet().stream()
                .filter(e -> e.getValue() == best)
                .map(Map.Entry::getKey).sorted().toList();
        int second = score.values().stream().filter(v -> v < best).max(Integer::compare).orElse(0);
        // Closely related lists, such as cs and sk or hr and sr, often tie.
        if (top.size() > 1) {
            // A tie is only broken by the fallback language.
            return fallback != null && top.contains(fallback) ? fallback : null;
        }
        // Ambiguous when the runner-up exceeds four fifths of the best. With best 10, a second of
        // 9 gives 40 < 45, which is ambiguous. A second of 8 gives 40 < 40, which is false, so the
        // top language stands.
        if (best * 4 < second * 5) {
            // Less than a 5:4 lead: only the fallback, if it scores close enough.
            return fallback != null && score.getOrDefault(fallback, 0) * 5 >= best * 4 ? fallback : null;
        }
        return top.get(0);
    }

    record Parts(String meta, StringBuilder text) {}

    /** Reads only the parts that carry language markup or body text. */
    private static Parts read(byte[] bytes) throws IOException {
        Map<String, Integer> runLangs = new HashMap<>();
        String defaults = null;
        String core = null;
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName();
                boolean body = name.equals("word/document.xml") || name.equals("xl/sharedStrings.xml")
                        || (name.startsWith("ppt/slides/slide") && name.endsWith(".xml"));
                boolean styles = name.equals("word/styles.xml");
                boolean props = name.equals("docProps/core.xml");
                if (!body && !styles && !props) {
                    continue;
                }
                // A part larger than MAX_PART is skipped on its own; the other parts are still
                // read.
                String xml = readPart(zip);
                if (xml == null) {
                    continue;
                }
                if (props) {
                    java.util.regex.Matcher m = DC_LANG.matcher(xml);
                    if (m.find()) {
                        core = m.group(1);
                    }
                    continue;
                }
                if (styles) {
                    // The first language from docDefaults on, or from the whole
                    // file when there is no docDefaults.
                    int at = xml.indexOf("<w:docDefaults");
                    // Starting at docDefaults skips languages on earlier elements in the file.
                    java.util.regex.Matcher m = W_LANG.matcher(at < 0 ? xml : xml.substring(at));
                    if (m.find()) {
                        defaults = m.group(1);
                    }
                    continue;
                }
                for (Pattern p : new Pattern[]{W_LANG, A_LANG}) {
                    java.util.regex.Matcher m = p.matcher(xml);
                    while (m.find()) {
                        runLangs.merge(m.group(1), 1, Integer::sum);
                    }
                }
                java.util.regex.Matcher t = TEXT.matcher(xml);
                // The limit is checked before each append, so the text can exceed MAX_TEXT by one
                // fragment.
                while (t.find() && text.length() < MAX_TEXT) {
                    text.append(unescape(t.group(1))).append(' ');
                }
            }
        }
        // The language tagged most often across body runs is used. Among equal counts, the winner
        // depends on the map's iteration order.
        String run = runLangs.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        // Body character formatting outranks styles, which outrank package metadata.
        String meta = run != null ? run : defaults != null ? defaults : core;
        return new Parts(meta, text);
    }

    private static String readPart(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            // The limit is checked before writing, so the buffer never holds more than MAX_PART
            // bytes (8,388,608).
            if (total > MAX_PART) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String unescape(String s) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

}
