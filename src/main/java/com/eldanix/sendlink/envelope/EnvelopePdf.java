package com.eldanix.sendlink.envelope;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * PDFBox helpers: page geometry and rendering, field suggestions, signature image normalisation and
 * stamping of the signed PDF. Pure functions over byte arrays. All rectangles are fractions of the
 * <em>visible</em> area (CropBox) with a top-left origin, independent of rendering DPI.
 */
public final class EnvelopePdf {

    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
            .withZone(ZoneOffset.UTC);
    public static final int PAGE_PX = 1100;

    private EnvelopePdf() {}

    /** Visible page size in points (page rotation is not applied). */
    public record PageSize(float width, float height) {}

    /** A normalized rectangle on a 0-indexed page (all fractions, top-left origin). */
    public record Rect(int page, double x, double y, double w, double h) {}

    /**
     * A proposed field for the form-filling step: {@code kind} ∈ signature/name/date/title, and
     * {@code party} = the role (0-based) it should be assigned to, inferred from nearby document text
     * ({@code -1} when unknown).
     */
    public record Suggestion(String kind, int party, Rect rect) {}

    /**
     * A field to apply in {@link #stamp}. {@code png} set → draw the signature image with the optional
     * caption below it; kind {@code "gost"} with {@code text} → draw a certificate block; otherwise
     * {@code text} is drawn in a standard font.
     */
    public record Stamp(Rect rect, String kind, byte[] png, String text, String caption) {}

    /** Visible dimensions of every page. */
    public static List<PageSize> pages(byte[] pdf) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            List<PageSize> out = new ArrayList<>();
            for (PDPage p : doc.getPages()) {
                PDRectangle box = visible(p);
                out.add(new PageSize(box.getWidth(), box.getHeight()));
            }
            return out;
        }
    }

    /**
     * Renders {@code page} (0-indexed) to PNG at {@code widthPx} wide (height scaled to aspect).
     */
    public static byte[] pagePng(byte[] pdf, int page, int widthPx) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            if (page < 0 || page >= doc.getNumberOfPages()) throw new IllegalArgumentException("page");
            PDRectangle box = visible(doc.getPage(page));
            // Scale 1 means 72 DPI. Example: a 595 pt wide page at 1100 px uses scale ≈ 1.85,
            // giving an image about 1556 px tall for 842 pt.
            float scale = widthPx / box.getWidth();
            BufferedImage image = new PDFRenderer(doc).renderImage(page, scale, ImageType.RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    /** Keywords that anchor a field, in English and Russian, or a run of five or more underscores. The
     *  periods and spaces are optional (so "М.П." and "МП" both match); matching ignores case. */
    private static final Pattern ANCHOR = Pattern.compile(
            "(?iu)(?<!\\p{L})(подпись|signature|sign here|м\\.?\\s?п\\.?|\\[\\s*фио\\s*]|ф\\.?\\s?и\\.?\\s?о\\.?|full name|должность|title|дата|date)(?!\\p{L})"
            + "|(_{5,})");

    /** Words that mark the FIRST party in a document. */
    private static final Pattern FIRST_PARTY = Pattern.compile(
            "(?iU)\\b(lessor|landlord|seller|vendor|employer|client|lender|licensor|disclosing party|party a"
            + "|арендодател\\p{L}*|продав\\p{L}*|заказчик\\p{L}*|работодател\\p{L}*"
            + "|займодав\\p{L}*|лицензиар\\p{L}*|сторона 1)\\b");
    /** Words that mark the SECOND party. */
    private static final Pattern SECOND_PARTY = Pattern.compile(
            "(?iU)\\b(lessee|tenant|buyer|purchaser|vendee|employee|contractor|consultant|freelancer|service provider"
            + "|borrower|licensee|receiving party|party b"
            + "|арендатор\\p{L}*|покупател\\p{L}*|исполнител\\p{L}*|работник\\p{L}*"
            + "|заемщик\\p{L}*|заёмщик\\p{L}*|лицензиат\\p{L}*|сторона 2)\\b");
    /** Witness / notary roles. */
    private static final Pattern WITNESS = Pattern.compile(
            "(?iU)\\b(witness\\p{L}*|свидетел\\p{L}*)\\b");
    private static final Pattern NOTARY = Pattern.compile(
            "(?iU)\\b(notary\\p{L}*|нотариус\\p{L}*)\\b");

    private record Hit(String kind, int page, float x, float y, float w, float h, float pageW, float pageH) {}

    /** A positioned line of text, used to read the role words around a signature. */
    private record Line(int page, float x, float y, float w, float h, String text) {}

    /**
     * Collects label keywords and underscore runs with their geometry, page by page, together with every
     * text line, and turns them into field suggestions.
     */
    public static List<Suggestion> suggest(byte[] pdf) throws IOException {
        List<Hit> hits = new ArrayList<>();
        List<Line> lines = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDRectangle box = visible(doc.getPage(i));
                int page = i;
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override protected void writeString(String text, List<TextPosition> positions) {
                        if (!positions.isEmpty() && !text.isBlank()) {
                            TextPosition a = positions.get(0), z = positions.get(positions.size() - 1);
                            float lx = a.getXDirAdj();
                            // YDirAdj is measured from the top of the page, so top = baseline
                            // minus glyph height. Coordinates are in points with a top-left
                            // origin, matching Rect before division by the page size. Heights
                            // under 6 pt are raised to 6.
                            lines.add(new Line(page, lx, a.getYDirAdj() - a.getHeightDir(),
                                    z.getXDirAdj() + z.getWidthDirAdj() - lx, Math.max(a.getHeightDir(), 6f),
                                    text.trim()));
                        }
                        Matcher m = ANCHOR.matcher(text);
                        // Match offsets index into positions one per char. The loop stops at the
                        // first match that begins past the last position, so later matches on that
                        // text are ignored too.
                        while (m.find() && m.start() < positions.size()) {
                            boolean underscores = m.group(2) != null;
                            String kind;
                            if (underscores) {
                                // A run that fills its whole line is a standalone signature line;
                                // underscores beside other text are a fill-in blank for a label.
                                kind = text.trim().matches("_+") ? "sigline" : "line";
                            } else {
                                // Keywords only count as field labels: inside brackets only the "[ФИО]"
                                // placeholder itself qualifies, and elsewhere the keyword must be a block
                                // label, not a word in running prose.
                                if ((inBrackets(text, m.start(), m.end()) && !m.group(1).startsWith("["))
                                        || !blockLabel(text, m.end())) continue;
                                kind = kindOf(m.group(1), false);
                            }
                            TextPosition first = positions.get(m.start());
                            // The end index is clamped so a match that ends past the last position
                            // still uses the final glyph.
                            TextPosition last = positions.get(Math.min(m.end(), positions.size()) - 1);
                            float x = first.getXDirAdj(), top = first.getYDirAdj() - first.getHeightDir();
                            float right = last.getXDirAdj() + last.getWidthDirAdj();
                            float h = Math.max(first.getHeightDir(), 6f);
                            hits.add(new Hit(kind, page, x, top, right - x, h,
                                    box.getWidth(), box.getHeight()));
                        }
                    }
                };
                // Text is sorted by position so writeString receives visual lines. PDFTextStripper
                // pages are 1-based, so i + 1 limits extraction to this page only.
                stripper.setSortByPosition(true);
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                stripper.getText(doc);
            }
        }
        return toFields(hits, lines);
    }

    /** True when the match sits between a "[" before it and a "]" after it, like "[ФИО]". */
    static boolean inBrackets(String text, int start, int end) {
        // close is the last "]" at or before start. An unclosed "[" before the match means it is
        // inside brackets. lastIndexOf includes start itself, so a match that begins with "["
        // counts.
        int open = text.lastIndexOf('[', start), close = text.lastIndexOf(']', start);
        // For "[фио]" end - 1 is the closing "]" itself, so the match's own bracket satisfies the
        // check.
        return open > close && text.indexOf(']', Math.max(start, end - 1)) >= 0;
    }

    /** A keyword is a BLOCK label (it asks for a value to be filled) when it runs directly into the
     *  underscores, sits on a short line, or its line has underscores further along. Otherwise it is a
     *  word inside a sentence. */
    static boolean blockLabel(String text, int end) {
        // Leading spaces are dropped so "Подпись ____" counts as running straight into the blank.
        String after = text.substring(Math.min(end, text.length())).stripLeading();
        if (after.startsWith("_")) return true;
        if (text.trim().length() <= BLOCK_LINE_CHARS) return true;
        return after.contains("___"); // long row whose blank sits further along
    }

    private static String kindOf(String word, boolean line) {
        if (line) return "line";
        // Spaces, dots and brackets are removed, so "М. П." becomes "мп", "Ф.И.О." and "[ФИО]"
        // become "фио", and "full name" becomes "fullname". Every other keyword (дата, date) falls
        // through to "date".
        String w = word.toLowerCase(Locale.ROOT).replaceAll("[\\s.\\[\\]]", "");
        if (w.startsWith("подпис") || w.startsWith("sign") || w.equals("мп")) return "signature";
        if (w.equals("фио") || w.equals("fullname")) return "name";
        if (w.startsWith("должн") || w.equals("title")) return "title";
        return "date";
    }

    /**
     * Which role a piece of document text names: 0 first party, 1 second party, 2 witness, 3 notary, or
     * {@code -1} when unclear. Text that names BOTH parties is ambiguous → unknown.
     */
    static int roleOf(String text) {
        if (text == null || text.isBlank()) return -1;
        // Notary is checked before witness, and both before the parties. Text like "witness for
        // the seller" yields 2, not 0.
        if (NOTARY.matcher(text).find()) return 3;
        if (WITNESS.matcher(text).find()) return 2;
        boolean a = FIRST_PARTY.matcher(text).find(), b = SECOND_PARTY.matcher(text).find();
        if (a == b) return -1; // neither — or both
        return a ? 0 : 1;
    }

    /** A line no longer than this many characters is always treated as a block label. */
    static final int BLOCK_LINE_CHARS = 40;
    /** In role mode, a non-signature field further than this (y, fraction) from its signature is dropped. */
    static final double NEAR_SIGNATURE = 0.12;

    /** Joined text of up to three lines just below a standalone signature line that overlap it
     *  horizontally, skipping other underscore lines. */
    private static String textBelow(Hit line, List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        // Only lines whose top lies more than 1 pt and at most 4.5 line heights below the
        // signature line's top are considered. The nearest three are joined.
        float limit = line.y() + line.h() * 4.5f;
        lines.stream()
                .filter(l -> l.page() == line.page() && l.y() > line.y() + 1 && l.y() <= limit)
                .filter(l -> l.x() < line.x() + line.w() && l.x() + l.w() > line.x())
                .filter(l -> !l.text().matches("_+"))
                .sorted(Comparator.comparing(Line::y))
                .limit(3)
                .forEach(l -> sb.append(l.text()).append(' '));
        return sb.toString();
    }

    /**
     * The label's own row plus the rows a few line-heights directly above it, in the same column
     * (within a quarter of the page width of the label).
     */
    private static String textOfRow(Hit label, List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        lines.stream()
                .filter(l -> l.page() == label.page() && Math.abs(l.y() - label.y()) < label.h() * 3.5f)
                .filter(l -> l.y() <= label.y() + 1)
                .filter(l -> Math.abs(l.x() - label.x()) < label.pageW() * 0.25f)
                .forEach(l -> sb.append(l.text()).append(' '));
        return sb.toString();
    }

    /**
     * Pairs label keywords with the nearest unused underscore line to their right on the same row, and
     * emits one {@link Suggestion} per label (the line sets the field's position and width; without one
     * the field is placed right after the label). Standalone signature lines are added where no labelled
     * signature box already covers them. Signatures get a role from the surrounding text; parties are
     * then settled by {@link #assignParties}.
     */
    private static List<Suggestion> toFields(List<Hit> hits, List<Line> textLines) {
        // Labels are paired in reading order, so an earlier label claims the nearest line first;
        // used stops one line from serving two labels.
        hits.sort(Comparator.comparingInt(Hit::page)
                .thenComparing(Hit::y).thenComparing(Hit::x));
        List<Suggestion> out = new ArrayList<>();
        List<Hit> labels = hits.stream().filter(h -> !h.kind().equals("line") && !h.kind().equals("sigline")).toList();
        List<Hit> lines = hits.stream().filter(h -> h.kind().equals("line")).toList();
        List<Hit> used = new ArrayList<>();
        List<float[]> rows = new ArrayList<>();
        for (Hit label : labels) {
            Hit line = lines.stream()
                    .filter(l -> !used.contains(l) && l.page() == label.page())
                    .filter(l -> Math.abs(l.y() - label.y()) < label.h() * 1.2 && l.x() >= label.x())
                    .min(Comparator.comparingDouble(l -> l.x() - label.x()))
                    .orElse(null);
            float x, w;
            if (line != null) {
                used.add(line);
                x = line.x();
                // A line narrower than 90 pt still gets a 90 pt box; without a line the box starts
                // 4 pt after the label.
                w = Math.max(line.w(), 90);
            } else {
                x = label.x() + label.w() + 4;
                w = label.kind().equals("signature") ? 150 : 120;
            }
            // Signature boxes are 2.6 label heights tall (at least 26 pt), others 1.5 (at least 13
            // pt). Either way the box is centred on the label's vertical middle.
            float h = label.kind().equals("signature") ? Math.max(label.h() * 2.6f, 26) : Math.max(label.h() * 1.5f, 13);
            float top = label.y() + label.h() / 2 - h / 2;
            w = Math.min(w, label.pageW() - x - 4);
            if (w < 30) {
                // the line runs off the page — anchor the box to the right margin instead
                x = Math.max(4, label.pageW() - 160);
                w = 150;
            }
            // Keeps the box at least 2 pt inside the top and bottom edges.
            top = Math.max(2, Math.min(top, label.pageH() - h - 2));
            int role = label.kind().equals("signature") ? roleOf(textOfRow(label, textLines)) : -1;
            out.add(new Suggestion(label.kind(), role,
                    new Rect(label.page(), x / label.pageW(), top / label.pageH(), w / label.pageW(), h / label.pageH())));
        }
        // Standalone signature lines (underscore run with no label beside it) — only add where no
        // label-paired signature box already covers that spot, so nothing is offered twice.
        for (Hit sig : hits) {
            if (!sig.kind().equals("sigline")) continue;
            float h = Math.max(sig.h() * 2.6f, 26);
            // The box's bottom sits on the underscore line and grows upward, so the signature
            // rests on the line.
            float top = Math.max(2, sig.y() + sig.h() - h);
            float w = Math.max(sig.w(), 90);
            Rect r = new Rect(sig.page(), sig.x() / sig.pageW(), top / sig.pageH(),
                    Math.min(w, sig.pageW() - sig.x() - 4) / sig.pageW(), h / sig.pageH());
            // Only boxes from labelled signatures are compared; two overlapping standalone lines
            // are both kept.
            boolean taken = out.stream().anyMatch(o -> o.kind().equals("signature") && overlaps(o.rect(), r));
            if (taken) continue;
            out.add(new Suggestion("signature", roleOf(textBelow(sig, textLines)), r));
        }
        return assignParties(out);
    }

    private static boolean overlaps(Rect a, Rect b) {
        return a.page() == b.page() && a.x() < b.x() + b.w() && b.x() < a.x() + a.w()
                && a.y() < b.y() + b.h() && b.y() < a.y() + a.h();
    }

    /**
     * Assigns a party to every signature field, then gives each other field the party of its nearest
     * signature.
     *
     * <p>When any signature has a known role, roles 0 and 1 keep their party, witnesses are numbered from
     * 2, the notary follows the witnesses, and unknown signatures fill the free party slots 0 and 1 before
     * taking the slots after everyone else. Without roles, signatures sharing a row are numbered left to
     * right and a lone signature takes the next number.
     */
    static List<Suggestion> assignParties(List<Suggestion> fields) {
        List<Suggestion> signatures = fields.stream().filter(f -> f.kind().equals("signature"))
                .sorted(Comparator.comparingInt((Suggestion f) -> f.rect().page())
                        .thenComparingDouble(f -> f.rect().y()).thenComparingDouble(f -> f.rect().x()))
                .toList();
        List<Suggestion> placed = new ArrayList<>();
        boolean byRole = signatures.stream().anyMatch(s -> s.party() >= 0);
        if (byRole) {
            long witnesses = signatures.stream().filter(s -> s.party() == 2).count();
            boolean notary = signatures.stream().anyMatch(s -> s.party() == 3);
            // Worked example: signatures in reading order with roles 0, -1, 2, 2, 3, -1, -1 become
            // 0, 1, 2, 3, 4, 5, 6. Slot 1 is free, witnesses get 2 and 3, the notary gets 4, and
            // the last two unknowns get 5 and 6.
            int after = 2 + (int) witnesses + (notary ? 1 : 0); // first slot after the witnesses and notary
            int witness = 0;
            boolean firstFree = !hasParty(signatures, 0), secondFree = !hasParty(signatures, 1);
            for (Suggestion s : signatures) {
                int party;
                // Order matters: every witness and the notary get their slot whatever their
                // position, but unknowns fill 0 and 1 in reading order. The first unknown
                // signature therefore takes a free party slot even if a known party signs later.
                if (s.party() == 0 || s.party() == 1) party = s.party();
                else if (s.party() == 2) party = 2 + witness++;
                else if (s.party() == 3) party = 2 + (int) witnesses;
                else if (firstFree) { party = 0; firstFree = false; }
                else if (secondFree) { party = 1; secondFree = false; }
                else party = after++; // no free party slot left
                placed.add(new Suggestion("signature", party, s.rect()));
            }
        } else {
            // Signatures on one row are columns, numbered left to right; a single signature on a row
            // takes the next number.
            int next = 0;
            // Rows group signatures on the same page whose top is within 0.02 of the row's first
            // top. Example: a row of two gets 0 and 1 and raises next to 2, so a lone signature
            // below it gets 2.
            for (int i = 0; i < signatures.size(); ) {
                Suggestion first = signatures.get(i);
                List<Suggestion> row = new ArrayList<>();
                while (i < signatures.size()
                        && signatures.get(i).rect().page() == first.rect().page()
                        && Math.abs(signatures.get(i).rect().y() - first.rect().y()) < 0.02) {
                    row.add(signatures.get(i++));
                }
                row.sort(Comparator.comparingDouble(f -> f.rect().x()));
                if (row.size() > 1) {
                    for (int c = 0; c < row.size(); c++) placed.add(new Suggestion("signature", c, row.get(c).rect()));
                    next = Math.max(next, row.size());
                } else {
                    placed.add(new Suggestion("signature", next++, first.rect()));
                }
            }
        }
        List<Suggestion> out = new ArrayList<>(placed);
        for (Suggestion f : fields) {
            if (f.kind().equals("signature")) continue;
            // The nearest signature above the field in the same half of the page, else the nearest one on
            // its page, else the first one. In role mode a field far from that signature is dropped.
            boolean left = f.rect().x() < 0.5;
            double fy = center(f.rect());
            // Preference order: the last signature at or above the field's centre in the same page
            // half (left of x = 0.5 or not), counting earlier pages. Next, the closest signature
            // on the field's page in either half. Last, the first placed signature.
            Suggestion near = placed.stream()
                    .filter(s -> (s.rect().x() < 0.5) == left)
                    .filter(s -> s.rect().page() < f.rect().page()
                            || (s.rect().page() == f.rect().page() && center(s.rect()) <= fy))
                    .max(Comparator.comparingInt((Suggestion s) -> s.rect().page())
                            .thenComparingDouble(s -> center(s.rect())))
                    .orElse(placed.stream()
                            .filter(s -> s.rect().page() == f.rect().page())
                            .min(Comparator.comparingDouble(s -> Math.abs(center(s.rect()) - fy)))
                            .orElse(placed.isEmpty() ? null : placed.get(0)));
            // In role mode, fields whose chosen signature is on another page, or more than
            // NEAR_SIGNATURE from it vertically (centre to centre), are left out entirely. This
            // includes the placed.get(0) fallback when it lies elsewhere.
            if (near != null && byRole && (near.rect().page() != f.rect().page()
                    || Math.abs(center(near.rect()) - fy) > NEAR_SIGNATURE)) continue;
            // near is null only when there are no signatures at all; the field then defaults to
            // party 0.
            out.add(new Suggestion(f.kind(), near == null ? 0 : near.party(), f.rect()));
        }
        return out;
    }

    private static boolean hasParty(List<Suggestion> signatures, int party) {
        return signatures.stream().anyMatch(s -> s.party() == party);
    }

    private static double center(Rect r) {
        return r.y() + r.h() / 2;
    }

    /** Largest accepted width or height of a captured signature image. */
    static final int MAX_SIGNATURE_PX = 2000;

    /**
     * Validates captured signature bytes and crops the blank margin around the ink, so later fitting uses
     * the ink's real aspect ratio. Returns a trimmed PNG; {@code null} when the input isn't a usable image.
     */
    public static byte[] normalizeSignature(byte[] raw) {
        // Inputs over 2 MiB, images smaller than 8 px or larger than MAX_SIGNATURE_PX on either
        // side, and undecodable bytes all yield null.
        if (raw == null || raw.length == 0 || raw.length > 2 * 1024 * 1024) return null;
        try {
            BufferedImage img;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
                if (in == null) return null;
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) return null;
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in, true, true);
                    if (reader.getWidth(0) > MAX_SIGNATURE_PX || reader.getHeight(0) > MAX_SIGNATURE_PX) return null;
                    img = reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
            if (img == null || img.getWidth() < 8 || img.getHeight() < 8
                    || img.getWidth() > MAX_SIGNATURE_PX || img.getHeight() > MAX_SIGNATURE_PX) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(trimmed(img), "png", out); // re-encoding drops any metadata
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Tight bounding box of the ink pixels (visible and not near-white), padded by 6 pixels.
     */
    static BufferedImage trimmed(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int minX = w, minY = h, maxX = -1, maxY = -1;
        boolean alpha = img.getColorModel().hasAlpha();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int argb = img.getRGB(x, y);
            // Without an alpha channel every pixel counts as opaque.
            int a = alpha ? (argb >>> 24) : 255, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
            // A pixel is ink when alpha exceeds 24 and at least one channel is below 235.
            boolean ink = a > 24 && (r < 235 || g < 235 || b < 235); // visible, non-near-white pixel
            if (ink) { if (x < minX) minX = x; if (y < minY) minY = y; if (x > maxX) maxX = x; if (y > maxY) maxY = y; }
        }
        if (maxX < 0) return img; // empty capture — leave untouched
        int pad = 6;
        minX = Math.max(0, minX - pad); minY = Math.max(0, minY - pad);
        maxX = Math.min(w - 1, maxX + pad); maxY = Math.min(h - 1, maxY + pad);
        // A padded box covering the whole image returns the original instead of an identical
        // subimage.
        if (minX == 0 && minY == 0 && maxX == w - 1 && maxY == h - 1) return img;
        return img.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Extracts the text layer of the first {@code maxPages} pages (at least one). Returns an empty string
     * when the document can't be read.
     */
    public static String text(byte[] pdf, int maxPages) {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(1);
            // maxPages of zero or less still extracts page 1; larger values stop at the last page.
            stripper.setEndPage(Math.max(1, Math.min(maxPages, doc.getNumberOfPages())));
            return stripper.getText(doc);
        } catch (IOException e) {
            return "";
        }
    }

    /** Overlays each stamp on its page: a signature image with its caption, a certificate block, or text. */
    public static byte[] stamp(byte[] pdf, List<Stamp> stamps) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font;
            try (InputStream in = EnvelopePdf.class.getResourceAsStream(FONT_RESOURCE)) {
                // The font is loaded once per document and shared by every stamp; it ships on the
                // classpath with PDFBox.
                font = PDType0Font.load(doc, in); // Cyrillic-capable, no system font needed
            }
            for (Stamp s : stamps) {
                // Stamps naming a page the document lacks are skipped without error.
                if (s.rect().page() < 0 || s.rect().page() >= doc.getNumberOfPages()) continue;
                PDPage page = doc.getPage(s.rect().page());
                PDRectangle box = visible(page);
                float x = box.getLowerLeftX() + (float) (s.rect().x() * box.getWidth());
                float w = (float) (s.rect().w() * box.getWidth());
                float h = (float) (s.rect().h() * box.getHeight());
                // rect top-left origin (screen) → PDF lower-left origin
                float yTop = box.getUpperRightY() - (float) (s.rect().y() * box.getHeight());
                float yBottom = yTop - h;
                // APPEND keeps the page's own drawing underneath. The final true resets the
                // graphics state around the existing content, so a scale or rotation it leaves in
                // effect does not move the stamps. The stream is compressed.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    if (s.png() != null) {
                        // The caption takes the bottom of the box; the image is fitted and centred above it.
                        float captionH = s.caption() == null ? 0 : Math.min(18, h * 0.38f);
                        PDImageXObject image = LosslessFactory.createFromImage(doc,
                                ImageIO.read(new ByteArrayInputStream(s.png())));
                        float boxH = h - captionH;
                        float scale = Math.min(w / image.getWidth(), boxH / image.getHeight());
                        float iw = image.getWidth() * scale, ih = image.getHeight() * scale;
                        // The image keeps its aspect ratio and is centred only vertically;
                        // horizontally it starts at the box's left edge.
                        cs.drawImage(image, x, yBottom + captionH + (boxH - ih) / 2f, iw, ih);
                        if (s.caption() != null) caption(cs, font, s.caption(), x, yBottom, w, captionH);
                    } else if ("gost".equals(s.kind()) && s.text() != null) {
                        gost(cs, font, s.text(), x, yBottom, w, h);
                    } else if (s.text() != null && !s.text().isBlank()) {
                        float size = fit(font, s.text(), w, Math.min(11, h * 0.7f));
                        cs.beginText();
                        cs.setFont(font, size);
                        cs.setNonStrokingColor(0.07f, 0.07f, 0.07f);
                        // Font size is at most 11 pt and 70% of the box height, then shrunk by
                        // fit. The baseline sits 15% of the size above the vertical centre of the
                        // glyph box.
                        cs.newLineAtOffset(x + 1, yBottom + (h - size) / 2 + size * 0.15f);
                        cs.showText(clean(font, s.text()));
                        cs.endText();
                    }
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * A caption block: a blue accent bar, then up to two caption lines, each shrunk to the block's width.
     */
    private static void caption(PDPageContentStream cs, PDFont font, String caption, float x, float y, float w, float h)
            throws IOException {
        // The limit of 2 keeps any further newlines inside the second line.
        String[] lines = caption.split("\n", 2);
        // Base size is h / 2.6 clamped to 4.5..6.5 pt. Line spacing uses this base size even when
        // fit shrinks a line. Example: h = 18 gives 6.5 pt, with baselines 7.7 and 15.4 pt below
        // the top.
        float size = Math.max(4.5f, Math.min(6.5f, h / 2.6f));
        cs.setStrokingColor(0.10f, 0.30f, 0.56f); // navy
        cs.setLineWidth(0.8f);
        cs.moveTo(x, y + 1);
        cs.lineTo(x, y + h - 1);
        cs.stroke();
        cs.setNonStrokingColor(0.10f, 0.30f, 0.56f);
        for (int i = 0; i < lines.length; i++) {
            String line = clean(font, lines[i]);
            float s = fit(font, line, w - 4, size);
            cs.beginText();
            cs.setFont(font, s);
            cs.newLineAtOffset(x + 3, y + h - (i + 1) * (size + 1.2f));
            cs.showText(line);
            cs.endText();
        }
    }

    /**
     * A framed certificate block on a white background, one text line per input line, the font shrunk to
     * fit the box; the first two lines are centred headings.
     */
    private static void gost(PDPageContentStream cs, PDFont font, String text, float x, float y, float w, float h)
            throws IOException {
        String[] lines = text.split("\n");
        float pad = 2.5f;
        // An opaque background: the text always reads, wherever on the page it lands.
        cs.setNonStrokingColor(1f, 1f, 1f);
        cs.addRect(x, y, w, h);
        cs.fill();
        cs.setStrokingColor(0.10f, 0.30f, 0.56f);
        cs.setLineWidth(1f);
        // The frame is inset by half its 1 pt width so the stroke stays inside the box.
        cs.addRect(x + 0.5f, y + 0.5f, w - 1f, h - 1f);
        cs.stroke();
        // Example: five lines in a 50 pt box give (50 - 5) / 5.9 = 7.6, capped at 7 pt. The floor
        // is 3.5 pt, so very many lines can overrun the box.
        float size = Math.max(3.5f, Math.min(7f, (h - 2 * pad) / (lines.length * 1.18f)));
        cs.setNonStrokingColor(0.10f, 0.30f, 0.56f);
        for (int i = 0; i < lines.length; i++) {
            String line = clean(font, lines[i]);
            float s = fit(font, line, w - 2 * pad, size);
            float lw = font.getStringWidth(line) / 1000f * s;
            // Centring uses the shrunk size s, so a heading narrowed by fit stays centred.
            float lx = i < 2 ? x + (w - lw) / 2 : x + pad; // the two heading lines are centred
            cs.beginText();
            cs.setFont(font, s);
            cs.newLineAtOffset(lx, y + h - pad - (i + 1) * size * 1.18f + size * 0.2f);
            cs.showText(line);
            cs.endText();
        }
    }

    /** The certificate text stamped into a GOST field — certificate serial, owner and validity period. */
    public static String gostStamp(String serial, String owner, Instant notBefore, Instant notAfter) {
        DateTimeFormatter d = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC);
        return "ДОКУМЕНТ ПОДПИСАН\n"
                + "ЭЛЕКТРОННОЙ ПОДПИСЬЮ\n"
                + "Сертификат: " + (serial == null ? "—" : serial) + "\n"
                + "Владелец: " + (owner == null ? "—" : owner) + "\n"
                + "Действителен с " + (notBefore == null ? "—" : d.format(notBefore))
                + " по " + (notAfter == null ? "—" : d.format(notAfter));
    }

    /**
     * "{name} · {yyyy-MM-dd HH:mm} UTC" then "SHA-256 {first 12 hex} · Подписано в Layers · {verifyUrl}",
     * in Russian.
     */
    public static String caption(String name, Instant at, String sha256, String verifyUrl) {
        return caption(name, at, sha256, verifyUrl, "ru");
    }

    private static final Map<String, String> SIGNED_IN = Map.of(
            "ru", "Подписано в Layers", "es", "Firmado en Layers", "pt", "Assinado no Layers",
            "de", "Signiert in Layers", "id", "Ditandatangani di Layers", "ja", "Layers で署名");

    public static String caption(String name, Instant at, String sha256, String verifyUrl, String lang) {
        // Only the first 12 characters of the hash appear; a null hash leaves it empty.
        String hash = sha256 == null ? "" : sha256.substring(0, Math.min(12, sha256.length()));
        // "pt-BR" and "pt_br" both reduce to "pt"; null and unknown codes give English.
        String base = lang == null ? "en" : lang.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
        // The label follows the given language; unknown languages fall back to English.
        return name + " · " + UTC.format(at) + "\n"
                + "SHA-256 " + hash + " · " + SIGNED_IN.getOrDefault(base, "Signed in Layers") + " · " + verifyUrl;
    }

    /** Shrinks the font size when the line is wider than the field (keeps long names readable, not clipped). */
    private static float fit(PDFont font, String text, float width, float size) throws IOException {
        float w = font.getStringWidth(clean(font, text)) / 1000f * size;
        // Size shrinks in proportion, never below 3.5 pt, so very long text can still overflow.
        // Example: 200 pt wide at 11 pt into 100 pt gives 5.5 pt. A zero width keeps the size and
        // avoids dividing by zero.
        return w <= width || w == 0 ? size : Math.max(3.5f, size * width / w);
    }

    /** Keeps only glyphs the embedded font can encode (anything else becomes '?') so drawing never
     *  throws on an unmappable character. */
    private static String clean(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        // codePoints keeps surrogate pairs together, so one unencodable character becomes a single
        // "?".
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    /**
     * The region the viewer actually shows: the CropBox, else the MediaBox. Geometry, rendering, and
     * stamping all use it.
     */
    private static PDRectangle visible(PDPage page) {
        PDRectangle crop = page.getCropBox();
        return crop != null ? crop : page.getMediaBox();
    }
}
