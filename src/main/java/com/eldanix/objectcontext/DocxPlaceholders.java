package com.eldanix.objectcontext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Text placeholders in a Word document: each [label] in the document text is
 * replaced by the value given for that label.
 *
 * DOCX is a zip with XML parts; we work only with the text parts of the body
 * (word/document.xml, headers, footers): extract text from <w:t> in their
 * sequence, look for [labels], replace the contents of individual <w:t> elements
 * + xml:space="preserve". We don't touch runs/paragraphs/formatting — formatting
 * is in rPr, and we keep it.
 *
 * A placeholder spanning several runs gets its value in the run where it starts;
 * the rest of it is removed from the following runs.
 */
public final class DocxPlaceholders {

    /**
     * Expression marker: [label]. Labels hold letters, digits, spaces, dots,
     * apostrophes, slashes, commas, colons, underscores, percent, dashes and
     * numero sign: "pasport", "data", "FIO", "doc N". 2..40 characters.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile(
            "\\[([\\p{L}\\p{M}\\p{N} \\u00A0.'\\u2019/,:_\\u2116%\\u2013\\u2014-]{2,40})\\]");

    // A label needs at least one letter.
    private static final Pattern LETTER = Pattern.compile("\\p{L}");
    // Paragraphs of the form <<...>> are instructions and are left alone.
    private static final Pattern INSTRUCTION = Pattern.compile("^\\s*<<.*>>\\s*$", Pattern.DOTALL);
    // Links and domain names are not labels.
    private static final Pattern LINK = Pattern.compile(
            "(?i)^www\\.|//|^(https?|ftp|mailto|file)\\b"
                    + "|^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.(ru|su|com|org|net|io|md|info|biz|gov|edu|ua|by|kz|de|uk|es|ph|рф)(/.*)?$");
    // Word field codes are not labels.
    private static final Pattern FIELD_CODE = Pattern.compile(
            "(?i)^(HYPERLINK|MERGEFIELD|MERGEREC|MERGESEQ|PAGEREF|NOTEREF|STYLEREF|NUMPAGES|NUMWORDS"
                    + "|INCLUDETEXT|INCLUDEPICTURE|DOCPROPERTY|DOCVARIABLE|FORMTEXT|FORMCHECKBOX"
                    + "|FORMDROPDOWN|FILLIN|MACROBUTTON|GOTOBUTTON|MERGEFORMAT)(\\s|$)");

    /** Guards from hostile documents: placeholders to the API, value length, part weight. */
    static final int MAX_PLACEHOLDERS = 40;
    static final int MAX_VALUE_CHARS = 500;
    /**
     * Caps each text part at 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes); it fits in an int, so the
     * readNBytes casts below are exact.
     */
    static final long MAX_PART_BYTES = 8 * 1024 * 1024;

    // Run token: <w:t ...>text</w:t> (with possible xml:space) or paragraph end.
    private static final Pattern TOKEN =
            Pattern.compile("<w:t(\\s[^>]*)?>(.*?)</w:t>|</w:p>", Pattern.DOTALL);

    // Text parts of the body: document, headers, footers.
    private static final Pattern TEXT_PART =
            Pattern.compile("^word/(document|header\\d*|footer\\d*)\\.xml$");

    private DocxPlaceholders() {}

    /**
     * The label must still be 2+ characters after stripping: "[ x ]" passes PLACEHOLDER (3
     * characters) but strips to "x" and is rejected. It must also contain a letter and not look
     * like a link or Word field code.
     */
    static boolean isLabel(String inner) {
        String label = inner.strip();
        return label.length() >= 2 && LETTER.matcher(label).find()
                && !LINK.matcher(label).find() && !FIELD_CODE.matcher(label).find();
    }

    private static String label(Matcher m) {
        // Returns the stripped label, so "[ FIO ]" and "[FIO]" give the same key; fill strips
        // answer keys the same way so they match.
        return isLabel(m.group(1)) ? m.group(1).strip() : null;
    }

    /** Placeholder labels in order of appearance, without duplicates. Instruction paragraphs are skipped. */
    public static List<String> scan(byte[] docx) throws IOException {
        Set<String> found = new LinkedHashSet<>();
        for (var part : textParts(docx).entrySet()) {
            String xml = new String(part.getValue(), StandardCharsets.UTF_8);
            for (List<Segment> paragraph : paragraphs(xml)) {
                String text = plain(paragraph);
                // The instruction test runs on the whole joined paragraph text, so a <<...>>
                // paragraph split across runs is still skipped.
                if (INSTRUCTION.matcher(text).matches()) continue;
                Matcher m = PLACEHOLDER.matcher(text);
                // Stops at 40 distinct labels; repeats of a known label don't count toward the
                // cap. Once the cap is hit, later paragraphs add nothing.
                while (m.find() && found.size() < MAX_PLACEHOLDERS) {
                    String label = label(m);
                    if (label != null) found.add(label);
                }
            }
        }
        return new ArrayList<>(found);
    }

    /** Fills in document placeholders. Returns modified DOCX; contents of other parts are copied unchanged. */
    public static byte[] fill(byte[] docx, Map<String, String> answers) throws IOException {
        // Entries with a null key or value are dropped. Keys that become equal after stripping
        // collapse, and the later one in map order wins.
        Map<String, String> clean = new LinkedHashMap<>();
        if (answers != null) {
            answers.forEach((k, v) -> {
                if (k == null || v == null) return;
                clean.put(k.strip(), sanitize(v));
            });
        }
        var out = new ByteArrayOutputStream(docx.length + 1024);
        boolean sawDocument = false;
        try (var in = new ZipInputStream(new ByteArrayInputStream(docx));
                var zip = new ZipOutputStream(out)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                boolean text = TEXT_PART.matcher(entry.getName()).matches();
                // Read one byte past the cap so an oversized text part is detected.
                byte[] bytes = text ? in.readNBytes((int) MAX_PART_BYTES + 1) : in.readAllBytes();
                if (text) {
                    if (bytes.length > MAX_PART_BYTES) throw new IOException("DOCX_PART_TOO_LARGE");
                    if ("word/document.xml".equals(entry.getName())) sawDocument = true;
                    bytes = fillXml(new String(bytes, StandardCharsets.UTF_8), clean)
                            .getBytes(StandardCharsets.UTF_8);
                }
                // Only the name and modification time carry over; other metadata of the source
                // entry is not copied into the new entry.
                var copy = new ZipEntry(entry.getName());
                if (entry.getTime() != -1) copy.setTime(entry.getTime());
                zip.putNextEntry(copy);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        // Checked after the whole archive is rewritten, so input without word/document.xml is
        // rejected even though every entry was processed.
        if (!sawDocument) throw new IOException("NOT_A_DOCX");
        return out.toByteArray();
    }

    /** XML of part with substituted values; markup outside <w:t> is unchanged. */
    static String fillXml(String xml, Map<String, String> answers) {
        List<Segment> all = new ArrayList<>();
        for (List<Segment> paragraph : paragraphs(xml)) {
            String text = plain(paragraph);
            if (INSTRUCTION.matcher(text).matches()) {
                all.addAll(paragraph);
                continue;
            }
            Matcher m = PLACEHOLDER.matcher(text);
            List<int[]> spans = new ArrayList<>();
            List<String> values = new ArrayList<>();
            while (m.find()) {
                String label = label(m);
                String value = label == null ? null : answers.get(label);
                // Labels with no answer, and bracketed text that is not a label, stay in the
                // document as written.
                if (value == null) continue;
                spans.add(new int[] {m.start(), m.end()});
                values.add(value);
            }
            if (spans.isEmpty()) {
                all.addAll(paragraph);
                continue;
            }
            // Sets replacement on the segments it changes; segments it doesn't touch keep
            // replacement null.
            rewrite(paragraph, spans, values);
            all.addAll(paragraph);
        }
        // Splices new <w:t> elements into the original XML. Segments are in ascending start order,
        // so copying xml[at, start) each time keeps everything between them verbatim.
        var out = new StringBuilder(xml.length() + 256);
        int at = 0;
        for (Segment s : all) {
            if (s.replacement == null) continue;
            out.append(xml, at, s.start).append(s.replacement);
            at = s.end;
        }
        out.append(xml, at, xml.length());
        return out.toString();
    }

    /** Replaces labels by absolute paragraph coordinates: new text goes into the segment where the label starts. */
    private static void rewrite(List<Segment> paragraph, List<int[]> spans, List<String> values) {
        // offset is the segment's starting position in the joined paragraph text. Example: runs
        // "[FI" and "O] x" with FIO=Ivan give span [0,5). The first run becomes "Ivan" and the
        // second " x".
        int offset = 0;
        for (Segment s : paragraph) {
            int from = offset, to = offset + s.text.length();
            var kept = new StringBuilder();
            for (int i = from; i < to; i++) {
                int span = spanAt(spans, i);
                if (span < 0) kept.append(s.text.charAt(i - from));
                else if (spans.get(span)[0] == i) kept.append(values.get(span));
                // other cover positions are part of the placeholder: deleted
            }
            offset = to;
            String text = kept.toString();
            if (!text.equals(s.text)) {
                // Replaces the whole element, attributes included. xml:space="preserve" keeps
                // leading and trailing spaces. A run left with no text becomes an empty <w:t>.
                s.replacement = "<w:t xml:space=\"preserve\">" + escape(text) + "</w:t>";
            }
        }
    }

    /**
     * Linear search. Spans come from successive find() calls, so they never overlap and at most
     * one contains the index.
     */
    private static int spanAt(List<int[]> spans, int index) {
        for (int i = 0; i < spans.size(); i++) {
            if (index >= spans.get(i)[0] && index < spans.get(i)[1]) return i;
        }
        return -1;
    }

    private static List<List<Segment>> paragraphs(String xml) {
        List<List<Segment>> out = new ArrayList<>();
        List<Segment> current = new ArrayList<>();
        Matcher m = TOKEN.matcher(xml);
        while (m.find()) {
            // Group 2 is null only for </w:p>. An empty <w:t></w:t> yields "" and is kept as a
            // zero-length segment.
            if (m.group(2) == null) {
                if (!current.isEmpty()) out.add(current);
                current = new ArrayList<>();
            } else {
                current.add(new Segment(m.start(), m.end(), unescape(m.group(2))));
            }
        }
        if (!current.isEmpty()) out.add(current);
        return out;
    }

    private static String plain(List<Segment> paragraph) {
        var sb = new StringBuilder();
        for (Segment s : paragraph) sb.append(s.text);
        return sb.toString();
    }

    private static Map<String, byte[]> textParts(byte[] docx) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(docx))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!TEXT_PART.matcher(entry.getName()).matches()) continue;
                byte[] bytes = in.readNBytes((int) MAX_PART_BYTES + 1);
                if (bytes.length > MAX_PART_BYTES) throw new IOException("DOCX_PART_TOO_LARGE");
                parts.put(entry.getName(), bytes);
            }
        }
        if (!parts.containsKey("word/document.xml")) throw new IOException("NOT_A_DOCX");
        return parts;
    }

    static String sanitize(String value) {
        // Control characters other than tab become spaces before stripping, so a line break in a
        // value becomes a space. The result is cut to 500 chars.
        String v = value.replaceAll("[\\p{Cntrl}&&[^\\t]]", " ").strip();
        return v.length() > MAX_VALUE_CHARS ? v.substring(0, MAX_VALUE_CHARS) : v;
    }

    /**
     * &amp; is decoded last so "&amp;lt;" becomes the literal text "&lt;", not "<".
     */
    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * & is escaped first so the entities added for < and > are not escaped a second time.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A run fragment: the original range of the <w:t> element and its text. */
    private static final class Segment {
        /**
         * start and end bound the entire <w:t ...>...</w:t> element in the part XML, not just its
         * text.
         */
        final int start, end;
        final String text;
        String replacement;

        Segment(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
