/*
 * Turns a Word document into a signing template and later fills that template in, working on the
 * document through Apache POI. insert walks every paragraph, including those inside table cells.
 * In each paragraph it takes the first run holding five or more underscores and names the field
 * kind from the labels nearby. It then splits that run into the leading text, a hidden marker run
 * with a fresh UUID, a bold coloured placeholder run and the trailing text. fill reopens the saved
 * bytes, finds each marker, writes the value into the run right after it and removes the marker,
 * so both methods depend on the marker run coming directly before its placeholder. documentLang
 * guesses the language of a text, and insert uses a language code to word the placeholders.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.sendlink.sign.SignAgreementTexts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Signing fields inside a Word document. {@link #insert} finds the blanks ({@code ______}) next
 * to signature, date, name and title labels, replaces each with a coloured placeholder for its
 * signer and marks it with a hidden run carrying the field id; {@link #fill} later writes the
 * signer's values (the signature as a picture) into those places.
 */
public final class DocxSignFields {

    /** A field placed in the document: its id, the signer index and the kind. */
    public record Field(UUID id, int party, String kind) {}

    /** The marked document and the fields in document order. */
    public record Result(byte[] docx, List<Field> fields) {}

    /** A value for a field: text, or a signature picture. */
    public record Value(String text, byte[] png) {
        /**
         * A null text becomes empty, so fill never writes null into a run.
         */
        public static Value text(String text) {
            return new Value(text == null ? "" : text, null);
        }

        /**
         * Leaving text null with a picture set sends fill down the picture path.
         */
        public static Value signature(byte[] png) {
            return new Value(null, png);
        }
    }

    /**
     * fill treats a run as a marker only when its text starts with this prefix and the rest parses
     * as a UUID.
     */
    private static final String MARK = "lf:";
    /**
     * Four underscores or fewer do not count as a blank.
     */
    private static final Pattern BLANK = Pattern.compile("_{5,}");
    /**
     * The label patterns are searched anywhere in the paragraph text, with Unicode-aware case
     * folding.
     */
    private static final Pattern SIGNATURE = Pattern.compile(
            "(?iu)(подпись|signature|sign here|firma|assinatura|unterschrift)");
    private static final Pattern DATE = Pattern.compile("(?iu)(дата|\\bdate\\b|fecha|\\bdata\\b|datum)");
    /**
     * Matches the Russian initials abbreviation with or without dots and single spaces between its
     * letters.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?iu)(ф\\.?\\s?и\\.?\\s?о\\.?|full name|\\bname\\b|nombre|\\bnome\\b)");
    private static final Pattern TITLE = Pattern.compile("(?iu)(должность|\\btitle\\b|cargo|position)");

    private DocxSignFields() {
    }

    /**
     * The language of the document text (ru, es, de, pt, id, ja, en), or {@code fallback} when the
     * text says too little.
     */
    public static String documentLang(String fallback, String text) {
        if (text == null || text.isBlank()) return fallback;
        // HAN characters count together with kana toward Japanese.
        int cyr = 0, kana = 0, latin = 0;
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript s = Character.UnicodeScript.of(text.charAt(i));
            if (s == Character.UnicodeScript.CYRILLIC) cyr++;
            else if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA
                    || s == Character.UnicodeScript.HAN) kana++;
            else if (s == Character.UnicodeScript.LATIN) latin++;
        }
        // Needs more than 20 Cyrillic letters and no fewer than the Latin ones; for example, 30
        // Cyrillic and 25 Latin gives ru.
        if (cyr > 20 && cyr >= latin) return SignAgreementTexts.normalize("ru");
        if (kana > 20 && kana >= latin) return SignAgreementTexts.normalize("ja");
        // Each run of non-letters becomes one space, and the text is padded at both ends, so every
        // word, including the first and last, sits between spaces.
        String lower = " " + text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}]+", " ") + " ";
        Map<String, List<String>> words = Map.of(
                "en", List.of("the", "and", "of", "agreement", "shall"),
                "es", List.of("el", "los", "las", "contrato", "del"),
                "pt", List.of("os", "contrato", "não", "das", "pelo"),
                "de", List.of("der", "die", "und", "vertrag", "nicht"),
                "id", List.of("dan", "yang", "dengan", "perjanjian", "untuk"));
        String best = null;
        int bestScore = 0;
        for (var e : words.entrySet()) {
            int score = 0;
            for (String w : e.getValue()) {
                int at = 0;
                // Advancing by the word length plus one lets a match's trailing space serve as the
                // next match's leading space; " the the " counts 2.
                while ((at = lower.indexOf(" " + w + " ", at)) >= 0) {
                    score++;
                    at += w.length() + 1;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = e.getKey();
            }
        }
        // Fewer than five hits in total, for example 4, fall back.
        return best != null && bestScore >= 5 ? SignAgreementTexts.normalize(best) : fallback;
    }

    /** Places fields for {@code signers} signers (coloured with {@code colors}); no blanks → no fields. */
    public static Result insert(byte[] docx, int signers, List<String> colors, String lang) {
        // Signers are assigned by modulo signers, so there must be at least one.
        if (signers < 1) throw new IllegalArgumentException("signers");
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            // Paragraphs are flattened in document order, so paragraphs in table cells come row by
            // row.
            List<XWPFParagraph> paragraphs = paragraphs(doc.getBodyElements());
            List<Field> fields = new ArrayList<>();
            int signatures = 0;
            // Starting far back stops a field placed before any signature from taking lastParty.
            int lastSignatureAt = -100;
            int lastParty = 0;
            for (int pi = 0; pi < paragraphs.size(); pi++) {
                XWPFParagraph p = paragraphs.get(pi);
                String text = p.getText();
                // The whole-paragraph check only filters, because the blank must also lie inside a
                // single run to be replaced.
                if (text == null || !BLANK.matcher(text).find()) continue;
                // The next paragraph supplies a label written under a bare line.
                String next = pi + 1 < paragraphs.size() ? paragraphs.get(pi + 1).getText() : "";
                String kind = kind(text, next);
                if (kind == null) continue;
                for (int ri = 0; ri < p.getRuns().size(); ri++) {
                    XWPFRun run = p.getRuns().get(ri);
                    String rt = run.getText(0);
                    if (rt == null) continue;
                    Matcher m = BLANK.matcher(rt);
                    if (!m.find()) continue;
                    int party;
                    if ("signature".equals(kind)) {
                        // Signatures go to signers in turn: with 2 signers, the first and third go
                        // to party 0 and the second to party 1.
                        party = signatures % signers;
                        signatures++;
                        lastSignatureAt = pi;
                        lastParty = party;
                    } else {
                        // A date, name or title within three paragraphs after a signature belongs
                        // to that signer. For example, a signature at paragraph 10 and a date at
                        // 13 gives 3, so the date takes lastParty. Otherwise the field goes to the
                        // signer whose signature comes next.
                        party = pi - lastSignatureAt <= 3 ? lastParty : signatures % signers;
                    }
                    UUID id = UUID.randomUUID();
                    // Only the first blank in the run is replaced, and the text around it is kept.
                    String before = rt.substring(0, m.start());
                    String after = rt.substring(m.end());
                    run.setText(before, 0);
                    // The placeholder must follow the marker directly, because fill writes into
                    // the run after the marker.
                    XWPFRun marker = p.insertNewRun(ri + 1);
                    marker.setText(MARK + id, 0);
                    // The vanish property hides the marker when Word displays the document.
                    marker.setVanish(true);
                    XWPFRun place = p.insertNewRun(ri + 2);
                    place.setText("[" + label(kind, lang) + " " + (party + 1) + "]", 0);
                    place.setBold(true);
                    // Colours repeat by party; the '#' is stripped because the run colour is given
                    // as bare hex digits.
                    place.setColor(colors.get(party % colors.size()).replace("#", ""));
                    // Skips over the two new runs.
                    ri += 2;
                    if (!after.isEmpty()) {
                        XWPFRun tail = p.insertNewRun(ri + 1);
                        tail.setText(after, 0);
                        ri++;
                    }
                    fields.add(new Field(id, party, kind));
                    // Only one field is placed per paragraph.
                    break;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return new Result(out.toByteArray(), List.copyOf(fields));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the values into their marked places; unknown or unfilled fields stay as they are. */
    public static byte[] fill(byte[] docx, Map<UUID, Value> values) {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            for (XWPFParagraph p : paragraphs(doc.getBodyElements())) {
                // The ri + 1 bound ensures a marker always has a following run to write into.
                for (int ri = 0; ri + 1 < p.getRuns().size(); ri++) {
                    String t = p.getRuns().get(ri).getText(0);
                    if (t == null || !t.startsWith(MARK)) continue;
                    UUID id;
                    try {
                        id = UUID.fromString(t.substring(MARK.length()).trim());
                    } catch (IllegalArgumentException e) {
                        // A prefixed run without a valid UUID is left untouched.
                        continue;
                    }
                    Value v = values.get(id);
                    if (v == null) continue;
                    XWPFRun place = p.getRuns().get(ri + 1);
                    // Clears the placeholder text and resets its bold and colour to plain black
                    // before the value is written.
                    place.setText("", 0);
                    place.setBold(false);
                    place.setColor("000000");
                    if (v.png() != null) picture(place, v.png());
                    else place.setText(v.text(), 0);
                    // After the marker is removed, the filled run moves to index ri, and the
                    // loop's increment steps past it.
                    p.removeRun(ri);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void picture(XWPFRun run, byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        double w = 140;
        // The width is fixed at 140 points and the height keeps the image's aspect ratio: a
        // 400×100 image gives 35. An unreadable image gets 40, and every height is capped at 80
        // points.
        double h = img == null || img.getWidth() == 0 ? 40 : w * img.getHeight() / img.getWidth();
        try {
            run.addPicture(new ByteArrayInputStream(png), Document.PICTURE_TYPE_PNG, "signature.png",
                    Units.toEMU(w), Units.toEMU(Math.min(h, 80)));
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * Checks run in a fixed order, so a paragraph with both "signature" and "date" becomes a
     * signature field.
     */
    private static String kind(String text, String next) {
        if (SIGNATURE.matcher(text).find()) return "signature";
        if (DATE.matcher(text).find()) return "date";
        if (TITLE.matcher(text).find()) return "title";
        if (NAME.matcher(text).find()) return "name";
        // A bare blank line with the label written under it: "__________" / "(подпись)".
        if (next != null && SIGNATURE.matcher(next).find()) return "signature";
        return null;
    }

    private static String label(String kind, String lang) {
        boolean ru = "ru".equals(lang), es = "es".equals(lang);
        return switch (kind) {
            case "signature" -> ru ? "Подпись" : es ? "Firma" : "Signature";
            case "date" -> ru ? "Дата" : es ? "Fecha" : "Date";
            case "title" -> ru ? "Должность" : es ? "Cargo" : "Title";
            default -> ru ? "ФИО" : es ? "Nombre" : "Name";
        };
    }

    /**
     * Recursion reaches paragraphs inside tables nested in table cells as well.
     */
    private static List<XWPFParagraph> paragraphs(List<IBodyElement> elements) {
        List<XWPFParagraph> out = new ArrayList<>();
        for (IBodyElement e : elements) {
            if (e instanceof XWPFParagraph p) {
                out.add(p);
            } else if (e instanceof XWPFTable t) {
                for (XWPFTableRow row : t.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) out.addAll(paragraphs(cell.getBodyElements()));
                }
            }
        }
        return out;
    }
}
