/*
 * Appends a signing record to an existing Word document and returns the result as new bytes. The
 * record starts with an empty paragraph whose top border acts as a separator line. Each line in
 * the list then becomes its own small grey paragraph, formatted through style, and only the first
 * line is bold. Wherever a line contains the verification address, that line is split into plain
 * text, a hyperlink run and any remaining text.
 */
package com.eldanix.sendlink.envelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * The final Word copy of a signed envelope: the document with the signing record appended at its
 * end (one line per fact, the first in bold) and the verification address as a link.
 */
final class FinalDocx {

    private FinalDocx() {
    }

    static byte[] mark(byte[] docx, List<String> lines, String verifyUrl) {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            XWPFParagraph rule = doc.createParagraph();
            rule.setBorderTop(Borders.SINGLE);
            rule.setSpacingBefore(360);
            for (int i = 0; i < lines.size(); i++) {
                // A null line becomes an empty paragraph, so each list entry still produces
                // exactly one paragraph.
                String line = lines.get(i) == null ? "" : lines.get(i);
                XWPFParagraph p = doc.createParagraph();
                p.setSpacingAfter(0);
                // A blank address turns linking off, because indexOf("") returns 0 and would match
                // every line; otherwise only the first occurrence is linked.
                int at = verifyUrl == null || verifyUrl.isBlank() ? -1 : line.indexOf(verifyUrl);
                if (at < 0) {
                    style(p.createRun(), i == 0).setText(line);
                    continue;
                }
                // Example: for "Verify at U" with address U, at is 10, so "Verify at " is written
                // as plain text, U becomes the link, and the empty rest is skipped.
                style(p.createRun(), i == 0).setText(line.substring(0, at));
                XWPFHyperlinkRun link = p.createHyperlinkRun(verifyUrl);
                style(link, false).setText(verifyUrl);
                link.setColor("2F6FED");
                link.setUnderline(org.apache.poi.xwpf.usermodel.UnderlinePatterns.SINGLE);
                String rest = line.substring(at + verifyUrl.length());
                if (!rest.isEmpty()) style(p.createRun(), false).setText(rest);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // An IOException from parsing or writing is rethrown unchecked, so callers need not
            // declare it.
            throw new UncheckedIOException(e);
        }
    }

    private static XWPFRun style(XWPFRun r, boolean bold) {
        r.setFontSize(9);
        r.setBold(bold);
        r.setColor("444444");
        return r;
    }
}
