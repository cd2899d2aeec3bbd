/*
 * Builds a Word document in a single in-memory XWPFDocument. Callers invoke the block methods in
 * reading order, and each one appends paragraphs at the end of the document. bytes then serialises
 * the document and closes it, so no block may be added after that call. All text goes through run,
 * which applies the font chosen once in the constructor plus the size and style, and turns
 * newlines into line breaks.
 */
package com.eldanix.sendlink.tender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

/**
 * The selection memo as a Word document, built with POI block by block: title, headings,
 * paragraphs, bullets, notes and tables whose column widths are given as relative shares.
 */
final class TenderDocx {

    /** Text width of an A4 page with 2 cm margins, in twentieths of a point. */
    private static final int TEXT_WIDTH = 9600;

    private final XWPFDocument doc = new XWPFDocument();
    private final String font;

    TenderDocx(String lang) {
        // Only the exact language "ja" selects the first font family; any other value, including
        // null, gets the second.
        this.font = "ja".equals(lang) ? "Yu Gothic" : "Calibri";
    }

    void title(String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);
        // Spacing is given in twentieths of a point, so 240 means 12 pt.
        p.setSpacingAfter(240);
        run(p, text, 16, true, false);
    }

    void heading(String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(240);
        p.setSpacingAfter(80);
        run(p, text, 12, true, false);
    }

    void para(String text) {
        run(doc.createParagraph(), text, 11, false, false);
    }

    void bold(String text) {
        run(doc.createParagraph(), text, 11, true, false);
    }

    /** Smaller italic text, for method notes. */
    void note(String text) {
        run(doc.createParagraph(), text, 9, false, true);
    }

    void right(String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.RIGHT);
        run(p, text, 11, false, false);
    }

    void bullets(List<String> items) {
        for (String item : items) {
            XWPFParagraph p = doc.createParagraph();
            p.setIndentationLeft(360);
            p.setIndentationHanging(240);
            run(p, "•\t" + item, 11, false, false);
        }
    }

    /** A table; {@code shares} are the relative column widths; {@code header} bolds the first row. */
    void table(List<String[]> rows, double[] shares, boolean header) {
        // An empty row list adds nothing, not even the trailing spacer paragraph.
        if (rows.isEmpty()) return;
        // The column count comes from shares: extra row entries are ignored, and short rows are
        // filled with empty cells.
        int cols = shares.length;
        XWPFTable t = doc.createTable(rows.size(), cols);
        t.setWidth(Integer.toString(TEXT_WIDTH));
        double sum = 0;
        for (double s : shares) sum += s;
        for (int r = 0; r < rows.size(); r++) {
            String[] row = rows.get(r);
            for (int c = 0; c < cols; c++) {
                XWPFTableCell cell = t.getRow(r).getCell(c);
                // Each width is its share of the total. For example, shares {2,1,1} sum to 4 and
                // give 4800, 2400 and 2400.
                cell.setWidth(Integer.toString((int) Math.round(TEXT_WIDTH * shares[c] / sum)));
                run(cell.getParagraphs().get(0), c < row.length && row[c] != null ? row[c] : "", 10,
                        header && r == 0, false);
            }
        }
        // The empty paragraph keeps whatever comes next from starting directly against the table.
        doc.createParagraph();
    }

    byte[] bytes() {
        // Listing doc as a resource closes it after writing, which ends the builder's use.
        try (doc; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void run(XWPFParagraph p, String text, int size, boolean bold, boolean italic) {
        XWPFRun r = p.createRun();
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        r.setItalic(italic);
        // The -1 limit keeps trailing empty parts, so "a\n" yields ["a", ""] and a break at the
        // end.
        String[] lines = (text == null ? "" : text).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) r.addBreak();
            // Text slot i follows break i. For example, "a\nb" is written as "a", a break, then
            // "b".
            r.setText(lines[i], i);
        }
    }
}
