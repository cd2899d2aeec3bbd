/*
 * Builds one in-memory Word document by appending paragraphs and tables in the order the methods
 * are called, then bytes() serializes it. Every piece of text goes through run, which sets the
 * font, size, weight, italics and color, and turns line breaks in the text into breaks inside the
 * run. The public methods differ only in those settings and in paragraph spacing and indentation.
 * bytes() closes the document through try-with-resources, so it should be the last call.
 */
package com.eldanix.delo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * The case file as a Word document, built block by block with POI: title, subtitle, headings,
 * warning flags, bullets, "label: value" lines and two-column tables.
 */
final class DeloDocx {

    private static final String FONT = "Calibri";

    /**
     * Owned by this instance and closed by bytes().
     */
    private final XWPFDocument doc = new XWPFDocument();

    void title(String text) {
        run(doc.createParagraph(), text, 20, true, false, null);
    }

    void subtitle(String text) {
        XWPFParagraph p = doc.createParagraph();
        // Spacing is in twentieths of a point, so 240 is 12 points after the subtitle.
        p.setSpacingAfter(240);
        run(p, text, 10, false, true, "666666");
    }

    void heading(String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(240);
        p.setSpacingAfter(80);
        run(p, text, 14, true, false, "1F3864");
    }

    /** A point to check before sending, in red. */
    void flag(String text) {
        run(doc.createParagraph(), "⚠ " + text, 11, true, false, "C00000");
    }

    void bullet(String text) {
        XWPFParagraph p = doc.createParagraph();
        // Left 360 with hanging 240 starts the first line, which holds the bullet, 240 twips left
        // of the wrapped lines.
        p.setIndentationLeft(360);
        p.setIndentationHanging(240);
        run(p, "•\t" + text, 11, false, false, null);
    }

    void labeled(String label, String value) {
        XWPFParagraph p = doc.createParagraph();
        run(p, label + ": ", 11, true, false, null);
        run(p, value, 11, false, false, null);
    }

    void table(String first, String second, List<String[]> rows) {
        // One extra row holds the header: three data rows give a 4×2 table.
        XWPFTable t = doc.createTable(rows.size() + 1, 2);
        t.setWidth("100%");
        cell(t.getRow(0), 0, first, true);
        cell(t.getRow(0), 1, second, true);
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            // Arrays shorter than two fill the missing cells with empty text; elements past the
            // second are ignored.
            cell(t.getRow(i + 1), 0, r.length > 0 ? r[0] : "", false);
            cell(t.getRow(i + 1), 1, r.length > 1 ? r[1] : "", false);
        }
        // An empty paragraph after the table keeps it apart from whatever block is added next.
        doc.createParagraph();
    }

    byte[] bytes() {
        // Naming doc as a resource closes the document as well as the stream, on success and on
        // failure.
        try (doc; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void cell(XWPFTableRow row, int col, String text, boolean bold) {
        // A freshly created cell already holds one paragraph, so text is written into it rather
        // than into a new one.
        XWPFParagraph p = row.getCell(col).getParagraphs().get(0);
        run(p, text, 10, bold, false, null);
    }

    private static void run(XWPFParagraph p, String text, int size, boolean bold, boolean italic, String color) {
        XWPFRun r = p.createRun();
        r.setFontFamily(FONT);
        r.setFontSize(size);
        r.setBold(bold);
        r.setItalic(italic);
        if (color != null) r.setColor(color);
        // Limit -1 keeps trailing empty pieces, so "a\n" gives ["a", ""] and ends with a break;
        // null text is written as one empty line.
        String[] lines = (text == null ? "" : text).split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) r.addBreak();
            // Position i equals the count of text elements already in the run, since a break adds
            // none, so each line is appended after the break just added.
            r.setText(lines[i], i);
        }
    }
}
