/*
 * Renders a receipt table to an A4 PDF in memory. render builds an XHTML page with inline CSS from
 * the brand, the title and the label-value rows, escaping every text value. It then passes the
 * page to openhtmltopdf with a regular and a bold face of one font family registered, and returns
 * the PDF bytes. Font streams are opened lazily by suppliers that read classpath resources, and
 * any rendering failure is rethrown as IllegalStateException with the cause attached.
 */
package com.eldanix.aigate;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

/**
 * Серверная генерация PDF-вложений писем о платежах ИИ-гейта через
 * openhtmltopdf.
 */
public final class AiReceiptPdf {

    // Regular face is taken from pdfbox's bundled resources, bold from the application's /fonts.
    private static final String FONT = "Liberation Sans";
    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    private static final String BOLD_RESOURCE = "/fonts/LiberationSans-Bold.ttf";

    private AiReceiptPdf() {
    }

    /**
     * Each row needs at least two elements, the label at index 0 and the value at index 1; a
     * shorter array throws ArrayIndexOutOfBoundsException before any PDF work starts. An empty
     * list yields a table with no rows.
     */
    public static byte[] render(String lang, String brand, String title, List<String[]> rows) {
        StringBuilder html = new StringBuilder();
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"").append(esc(lang)).append("\">")
                .append("<head><meta charset=\"UTF-8\"/><style>")
                .append("@page{size:A4;margin:20mm}")
                .append("body{font-family:'").append(FONT).append("',sans-serif;font-size:11pt;color:#111}")
                .append("h1{font-size:16pt;margin:0 0 4mm}")
                .append(".brand{font-weight:700;font-size:12pt;margin:0 0 8mm}")
                .append("table{width:100%;border-collapse:collapse}")
                .append("td{padding:2.5mm 0;border-bottom:0.3mm solid #ddd;vertical-align:top}")
                .append("td.v{text-align:right}")
                .append("tr.total td{font-weight:700;border-bottom:none}")
                .append("</style></head><body>")
                .append("<p class=\"brand\">").append(esc(brand)).append("</p>")
                .append("<h1>").append(esc(title)).append("</h1><table>");
        for (int i = 0; i < rows.size(); i++) {
            // Newlines in the value become br tags only after escaping, so the tags take effect
            // while any markup inside the value stays literal text.
            String[] r = rows.get(i);
            // The last row is the total and is rendered in bold.
            html.append(i == rows.size() - 1 ? "<tr class=\"total\">" : "<tr>")
                    .append("<td>").append(esc(r[0])).append("</td>")
                    .append("<td class=\"v\">").append(esc(r[1]).replace("\n", "<br/>")).append("</td></tr>");
        }
        html.append("</table></body></html>");

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // The regular face is registered under the same family name the CSS requests, so body
            // text resolves to it. The next call adds weight 700 of that family, with subsetting
            // on, for the brand line and the total row.
            builder.useFont(AiReceiptPdf::font, FONT);
            builder.useFont(
                    () -> AiReceiptPdf.class.getResourceAsStream(BOLD_RESOURCE),
                    FONT, 700, BaseRendererBuilder.FontStyle.NORMAL, true);
            // A null base URI is passed because the generated page references no external files.
            builder.withHtmlContent(html.toString(), null);
            builder.toStream(out);
            builder.run();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("AI_RECEIPT_PDF", e);
        }
    }

    private static InputStream font() {
        return AiReceiptPdf.class.getResourceAsStream(FONT_RESOURCE);
    }

    private static String esc(String v) {
        // Null becomes an empty string, so a missing field renders as a blank cell instead of
        // failing.
        return HtmlUtils.htmlEscape(v == null ? "" : v, "UTF-8");
    }
}
