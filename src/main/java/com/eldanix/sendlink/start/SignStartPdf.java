/*
 * Builds PDFs for a signing flow. textPdf renders plain text as an A4 document by wrapping it in
 * HTML and embedding a bundled font, and withSignatureBlocks appends an A4 page of labelled
 * signature and date boxes to an existing PDF, returning the boxes' positions. Labels come from
 * per-language tables keyed by the base subtag of a language tag, with "fil" read as "tl" and
 * unknown languages falling back to English. withSignaturePage is a shorthand for signers known
 * only by name.
 */
package com.eldanix.sendlink.start;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public final class SignStartPdf {
    /**
     * signer is the index into the signers list, kind is "signature" or "date", page is
     * zero-based, and x, y, w, h are fractions of page width and height measured from the top-left
     * corner.
     */
    public record Field(int signer, String kind, int page, double x, double y, double w, double h) {}

    public record Result(byte[] pdf, List<Field> fields) {}

    private static final String FONT = "Liberation Sans";

    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    public record Party(String name, String role, String onBehalfOf, String forRole) {}

    /**
     * Each array holds the lessor, lessee, witness and representative labels, then a format whose
     * %1$s is the represented person's name and %2$s their role word.
     */
    private static final java.util.Map<String, String[]> ROLES = java.util.Map.of(
            "en", new String[] { "Lessor", "Lessee", "Witness", "Representative", "signs for and on behalf of %1$s (%2$s) under a Special Power of Attorney" },
            "tl", new String[] { "Lessor", "Lessee", "Saksi", "Kinatawan", "pumipirma para kay %1$s (%2$s) sa bisa ng Special Power of Attorney" },
            "ru", new String[] { "Арендодатель", "Арендатор", "Свидетель", "Представитель", "подписывает по доверенности за %1$s (%2$s)" },
            "es", new String[] { "Arrendador", "Arrendatario", "Testigo", "Representante", "firma en nombre y representación de %1$s (%2$s) por poder especial" },
            "pt", new String[] { "Locador", "Locatário", "Testemunha", "Representante", "assina em nome de %1$s (%2$s) por procuração" },
            "id", new String[] { "Pemberi sewa", "Penyewa", "Saksi", "Kuasa", "menandatangani atas nama %1$s (%2$s) berdasarkan surat kuasa khusus" });

    static String roleWord(String lang, String role) {
        // Only the part before the first '-' or '_' is kept, so "pt-BR" becomes "pt" and " FIL_ph
        // " becomes "fil", then "tl".
        String base = lang == null ? "en" : lang.trim().toLowerCase(java.util.Locale.ROOT).split("[-_]")[0];
        if (base.equals("fil")) base = "tl";
        String[] r = ROLES.getOrDefault(base, ROLES.get("en"));
        // A null or unrecognised role yields null, which callers replace with a numbered generic
        // label or leave out.
        return switch (role == null ? "" : role) {
            case "lessor" -> r[0];
            case "lessee" -> r[1];
            case "witness" -> r[2];
            case "representative" -> r[3];
            default -> null;
        };
    }

    static String onBehalfLine(String lang, Party p) {
        String base = lang == null ? "en" : lang.trim().toLowerCase(java.util.Locale.ROOT).split("[-_]")[0];
        if (base.equals("fil")) base = "tl";
        String[] r = ROLES.getOrDefault(base, ROLES.get("en"));
        // The represented role is translated with the same language, so "lessor" in "es" becomes
        // "Arrendador".
        String forRole = roleWord(lang, p.forRole());
        // an unknown represented role leaves empty parentheses, which are dropped
        return String.format(java.util.Locale.ROOT, r[4], clean(p.onBehalfOf()),
                forRole == null ? "" : forRole).replace(" ()", "");
    }

    private static final java.util.Map<String, String[]> WORDS = java.util.Map.of(
            "en", new String[] { "Signatures", "Signature", "Date", "Signer" },
            "tl", new String[] { "Mga lagda", "Lagda", "Petsa", "Pipirma" },
            "ru", new String[] { "Подписи", "Подпись", "Дата", "Подписант" },
            "es", new String[] { "Firmas", "Firma", "Fecha", "Firmante" },
            "pt", new String[] { "Assinaturas", "Assinatura", "Data", "Signatário" },
            "id", new String[] { "Tanda tangan", "Tanda tangan", "Tanggal", "Penanda tangan" });

    static String[] words(String lang) {
        String base = lang == null ? "en" : lang.trim().toLowerCase(java.util.Locale.ROOT).split("[-_]")[0];
        if (base.equals("fil")) base = "tl";
        return WORDS.getOrDefault(base, WORDS.get("en"));
    }

    public static byte[] textPdf(String title, String text) {
        StringBuilder body = new StringBuilder();
        if (title != null && !title.isBlank()) {
            body.append("<h1>").append(xml(title)).append("</h1>");
        }
        // CRLF is normalised first so that blank lines written as "\r\n\r\n" also split
        // paragraphs; single newlines inside a paragraph become <br/>.
        for (String para : text.replace("\r\n", "\n").split("\n\\s*\n")) {
            if (!para.isBlank()) {
                body.append("<p>").append(xml(para.strip()).replace("\n", "<br/>")).append("</p>");
            }
        }
        String html = "<html><head><style>@page{size:A4;margin:22mm 20mm}"
                + "body{font-family:'" + FONT + "';font-size:11pt;line-height:1.45;color:#111}"
                + "h1{font-size:16pt;margin:0 0 12pt 0}p{margin:0 0 9pt 0}</style></head><body>"
                + body + "</body></html>";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PdfRendererBuilder b = new PdfRendererBuilder();
            b.useFastMode();
            // The font is registered under the same family name the CSS asks for, so the renderer
            // embeds the bundled TTF; each call of the supplier opens a fresh resource stream.
            b.useFont(SignStartPdf::font, FONT);
            b.withHtmlContent(html, null);
            b.toStream(out);
            b.run();
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so callers of textPdf need not
            // declare it.
            throw new IllegalStateException("text pdf", e);
        }
    }

    public static Result withSignaturePage(byte[] pdf, List<String> signers, String lang) throws IOException {
        return withSignatureBlocks(pdf, signers.stream().map(n -> new Party(n, null, null, null)).toList(), lang);
    }

    /**
     * A distinct subtype lets callers tell an encrypted input apart from other I/O failures.
     */
    public static final class ProtectedPdf extends IOException {
        ProtectedPdf() {
            super("protected pdf");
        }
    }

    public static Result withSignatureBlocks(byte[] pdf, List<Party> signers, String lang) throws IOException {
        String[] w = words(lang);
        try (PDDocument doc = PDDocument.load(pdf);
                InputStream in = font();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Checked before any page is added, so an encrypted document is rejected without being
            // changed.
            if (doc.isEncrypted()) throw new ProtectedPdf();
            // The font is loaded into this document so glyphs outside basic Latin, such as
            // Cyrillic labels, can be drawn.
            PDFont f = PDType0Font.load(doc, in);
            PDRectangle size = PDRectangle.A4;
            PDPage page = new PDPage(size);
            doc.addPage(page);
            // The new page is last, so its zero-based index is the page count minus one.
            int pageIndex = doc.getNumberOfPages() - 1;
            float pw = size.getWidth(), ph = size.getHeight();
            float left = 56, right = pw - 56;
            List<Field> fields = new ArrayList<>();
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                text(c, f, 18, left, ph - 70, w[0]);
                // Signer i's label sits y0 = 100 + 126·i points below the top edge; for example,
                // the third signer (i = 2) gets y0 = 352.
                float top = 100, block = 126;
                // Witnesses are numbered only when there is more than one, so a lone witness stays
                // "Witness" while two become "Witness 1" and "Witness 2".
                int witnesses = (int) signers.stream().filter(x -> "witness".equals(x.role())).count();
                int witnessNo = 0;
                for (int i = 0; i < signers.size(); i++) {
                    Party party = signers.get(i);
                    float y0 = top + i * block;
                    String role = roleWord(lang, party.role());
                    if ("witness".equals(party.role()) && witnesses > 1) {
                        witnessNo++;
                        role = role + " " + witnessNo;
                    }
                    // A party without a known role gets the generic word plus its 1-based
                    // position, for example "Signer 3" when i = 2.
                    String who = role == null ? (w[3] + " " + (i + 1)) : role;
                    who = who + ": " + clean(party.name());
                    text(c, f, 11, left, ph - y0, who);
                    // sy is the top of both boxes in top-down distance; PDFBox's origin is
                    // bottom-left, so drawing uses ph minus these offsets.
                    float sy = y0 + 12;
                    if ("representative".equals(party.role()) && party.onBehalfOf() != null) {
                        text(c, f, 9, left, ph - y0 - 13, onBehalfLine(lang, party));
                        // The extra "on behalf of" line pushes the boxes down 12 points, which
                        // still fits inside the 126-point block.
                        sy += 12;
                    }
                    float sx = left, sw = 300, sh = 64;
                    c.setStrokingColor(0.6f, 0.6f, 0.6f);
                    c.setLineWidth(0.6f);
                    c.addRect(sx, ph - sy - sh, sw, sh);
                    c.stroke();
                    text(c, f, 8, sx, ph - sy - sh - 11, w[1]);
                    // The date box starts 24 points right of the 300-point signature box and runs
                    // to the right margin: on A4 (595.28 pt wide), dx = 380 and dw ≈ 159.3.
                    float dx = sx + sw + 24, dw = right - dx, dh = 26;
                    c.addRect(dx, ph - sy - dh, dw, dh);
                    c.stroke();
                    text(c, f, 8, dx, ph - sy - dh - 11, w[2]);
                    // field positions are fractions of the page, measured from the top-left corner
                    fields.add(new Field(i, "signature", pageIndex, sx / pw, sy / ph, sw / pw, sh / ph));
                    fields.add(new Field(i, "date", pageIndex, dx / pw, sy / ph, dw / pw, dh / ph));
                }
            }
            // Saving happens after the inner try has closed the content stream, so all drawing is
            // written into the page first.
            doc.save(out);
            return new Result(out.toByteArray(), fields);
        }
    }

    /**
     * Draws one line whose baseline starts at (x, y) in PDF coordinates, after replacing
     * characters the font lacks.
     */
    private static void text(PDPageContentStream c, PDFont f, float size, float x, float y, String s) throws IOException {
        c.beginText();
        c.setFont(f, size);
        c.newLineAtOffset(x, y);
        c.showText(printable(f, s));
        c.endText();
    }

    // replaces every code point the font cannot encode with '?'
    private static String printable(PDFont f, String s) {
        StringBuilder sb = new StringBuilder();
        // Iterating by code point keeps surrogate pairs together, so a character outside the BMP
        // becomes one '?' rather than two.
        s.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                f.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    static String clean(String v) {
        // Newlines and tabs are control characters too, so a multi-line name is flattened to one
        // line; null becomes "".
        return v == null ? "" : v.replaceAll("[\\p{Cntrl}]", " ").strip();
    }

    private static InputStream font() {
        // The font is read from PDFBox's bundled resources on the classpath.
        return SignStartPdf.class.getResourceAsStream(FONT_RESOURCE);
    }

    private static String xml(String value) {
        // Control characters other than newline and tab are dropped, and '&' is escaped first so
        // the entities added afterwards are not escaped a second time.
        return value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private SignStartPdf() {}
}
