/*
 * Appends an actions section to an uploaded DOCX, XLSX, PPTX or PDF file and returns the rewritten
 * bytes. render picks a per-format method from the file-name extension. Each method loads the
 * source bytes into its POI or PDFBox model and adds content after what is already there. For
 * every Link it writes the label followed by " · через Layers", the URL as visible text, and a QR
 * code of the URL, then serializes the result into a new byte array. qrDataUrl reuses the same QR
 * generator to produce an inline PNG data URL. The class holds no state and cannot be
 * instantiated.
 */
package com.eldanix.livedocument;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public final class LiveDocumentRenderer {

    /**
     * url goes into hyperlinks, visible text and QR codes; type is used only in the DOCX picture
     * file name.
     */
    public static record Link(String label, String url, String type) {}

    private LiveDocumentRenderer() {}

    /** Inline PNG QR code for this link, as a data URL. */
    public static String qrDataUrl(String url) {
        // Builds a 220-pixel QR PNG and base64-encodes it behind the data-URL prefix; any encoder
        // failure becomes IllegalStateException with the cause kept.
        try {
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(qr(url, 220));
        } catch (Exception impossible) {
            throw new IllegalStateException("cannot create live-object QR", impossible);
        }
    }

    public static boolean supports(String name) {
        // Compares only the text after the last dot, case-insensitively: "report.PDF" and
        // "a.tar.docx" pass, while a bare "pdf" without a dot fails.
        String ext = extension(name);
        return ext.equals("docx") || ext.equals("xlsx")
                || ext.equals("pptx") || ext.equals("pdf");
    }

    public static byte[] render(String name, byte[] source, List<Link> links) throws Exception {
        // Checked before the extension, so an unsupported name with an empty list reports the
        // empty-input error.
        if (source == null || source.length == 0 || links == null || links.isEmpty()) {
            throw new IllegalArgumentException("empty document or links");
        }
        return switch (extension(name)) {
            case "docx" -> docx(source, links);
            case "xlsx" -> xlsx(source, links);
            case "pptx" -> pptx(source, links);
            case "pdf" -> pdf(source, links);
            default -> throw new IllegalArgumentException("unsupported document format");
        };
    }

    private static byte[] docx(byte[] source, List<Link> links) throws Exception {
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(source));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The paragraph is appended at the end of the body, and the page break starts the
            // actions on a new page.
            XWPFParagraph heading = document.createParagraph();
            heading.setPageBreak(true);
            XWPFRun title = heading.createRun();
            title.setBold(true); title.setFontSize(15);
            title.setText("Действия по документу");
            for (Link link : links) {
                XWPFParagraph paragraph = document.createParagraph();
                // Only this run carries the link; the URL run and the picture run follow in the
                // same paragraph, each starting with a line break.
                XWPFHyperlinkRun action = paragraph.createHyperlinkRun(link.url());
                action.setText(link.label() + " · через Layers");
                action.setColor("1565C0"); action.setUnderline(UnderlinePatterns.SINGLE);
                XWPFRun url = paragraph.createRun();
                url.addBreak(); url.setFontSize(8); url.setColor("666666"); url.setText(link.url());
                XWPFRun image = paragraph.createRun();
                image.addBreak();
                // The 220-pixel QR is shown at 92 by 92 points through EMU conversion; a null type
                // yields the name "layers-null.png".
                image.addPicture(new ByteArrayInputStream(qr(link.url(), 220)),
                        Document.PICTURE_TYPE_PNG, "layers-" + link.type() + ".png",
                        Units.toEMU(92), Units.toEMU(92));
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] xlsx(byte[] source, List<Link> links) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(source));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String base = "Действия Layers";
            // Picks a free sheet name: if "Действия Layers" exists, it tries "Действия Layers 2",
            // then "Действия Layers 3", and so on.
            String name = base; int i = 2;
            while (workbook.getSheet(name) != null) name = base + " " + i++;
            XSSFSheet sheet = workbook.createSheet(name);
            // Widths are in 1/256 of a character, so 9216 and 10752 give 36 and 42 characters.
            sheet.setColumnWidth(0, 9216); sheet.setColumnWidth(1, 10752);
            Row heading = sheet.createRow(0);
            heading.createCell(0).setCellValue("Действия по документу");
            // One drawing, font and style serve every link, so the workbook does not gain a style
            // per cell.
            XSSFDrawing drawing = sheet.createDrawingPatriarch();
            XSSFCreationHelper creationHelper = workbook.getCreationHelper();
            XSSFFont hyperlinkFont = workbook.createFont();
            hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
            hyperlinkFont.setUnderline(XSSFFont.U_SINGLE);
            XSSFCellStyle hyperlinkStyle = workbook.createCellStyle();
            hyperlinkStyle.setFont(hyperlinkFont);
            // Each link takes 7 rows starting at row index 2: text at 2 with the QR anchored from
            // 3 to 8, the next link at 9, then 16.
            for (int row = 2, index = 0; index < links.size(); index++, row += 7) {
                Link link = links.get(index);
                Row sheetRow = sheet.createRow(row);
                Cell action = sheetRow.createCell(0); action.setCellValue(link.label() + " · через Layers");
                Hyperlink actionHyperlink = creationHelper.createHyperlink(HyperlinkType.URL);
                actionHyperlink.setAddress(link.url()); action.setHyperlink(actionHyperlink);
                action.setCellStyle(hyperlinkStyle);
                Cell visibleUrl = sheetRow.createCell(1); visibleUrl.setCellValue(link.url());
                // A separate Hyperlink object is created for each cell, although both point to the
                // same URL.
                Hyperlink urlHyperlink = creationHelper.createHyperlink(HyperlinkType.URL);
                urlHyperlink.setAddress(link.url()); visibleUrl.setHyperlink(urlHyperlink);
                visibleUrl.setCellStyle(hyperlinkStyle);
                int picture = workbook.addPicture(qr(link.url(), 220), Workbook.PICTURE_TYPE_PNG);
                ClientAnchor anchor = creationHelper.createClientAnchor();
                // With zero offsets the picture stretches over column 0 from the top of row+1 to
                // the top of row+6.
                anchor.setCol1(0); anchor.setCol2(1); anchor.setRow1(row + 1); anchor.setRow2(row + 6);
                drawing.createPicture(anchor, picture);
            }
            // Only the new actions sheet stays selected and active.
            for (Sheet workbookSheet : workbook) workbookSheet.setSelected(false);
            // setActiveSheet takes an index, so the new sheet's position is looked up.
            sheet.setSelected(true); workbook.setActiveSheet(workbook.getSheetIndex(sheet));
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] pptx(byte[] source, List<Link> links) throws Exception {
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(source));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The new slide is added after the existing slides; Rectangle values are in points.
            XSLFSlide slide = show.createSlide();
            XSLFTextBox title = slide.createTextBox();
            title.setAnchor(new Rectangle(42, 28, 620, 42));
            XSLFTextRun titleRun = title.addNewTextParagraph().addNewTextRun();
            titleRun.setText("Действия по документу");
            titleRun.setBold(true); titleRun.setFontSize(24d);
            for (int i = 0; i < links.size(); i++) {
                Link link = links.get(i);
                // Blocks sit 105 points apart starting at 88, so tops are 88, 193 and 298 for the
                // first three links.
                int top = 88 + i * 105;
                XSLFTextBox box = slide.createTextBox();
                box.setAnchor(new Rectangle(42, top, 470, 76));
                XSLFTextParagraph p = box.addNewTextParagraph();
                XSLFTextRun action = p.addNewTextRun();
                action.setText(link.label() + " · через Layers");
                action.setFontSize(18d); action.setFontColor(new Color(21, 101, 192));
                // Only the label run is clickable.
                action.createHyperlink().setAddress(link.url());
                p.addLineBreak();
                XSLFTextRun url = p.addNewTextRun();
                // The line break puts the URL on its own line within the same paragraph, outside the
                // hyperlinked run.
                url.setText(link.url()); url.setFontSize(8d);
                url.setFontColor(new Color(90, 90, 90));
                XSLFPictureData picture = show.addPicture(qr(link.url(), 220), PictureData.PictureType.PNG);
                XSLFPictureShape shape = slide.createPicture(picture);
                // The 88-point QR sits right of the text box, which ends at x 512, and starts 8
                // points above the box top.
                shape.setAnchor(new Rectangle(545, top - 8, 88, 88));
            }
            show.write(out); return out.toByteArray();
        }
    }

    private static byte[] pdf(byte[] source, List<Link> links) throws Exception {
        try (PDDocument document = PDDocument.load(source);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The first A4 page is appended after all existing pages.
            PDPage page = new PDPage(PDRectangle.A4); document.addPage(page);
            PDType0Font font;
            // The TrueType font is embedded as Type0, which lets the Cyrillic text be shown; a
            // missing resource fails before any text is drawn.
            try (var stream = LiveDocumentRenderer.class.getResourceAsStream("/fonts/LiberationSans-Bold.ttf")) {
                if (stream == null) throw new IllegalStateException("PDF font is missing");
                font = PDType0Font.load(document, stream);
            }
            // Links go in batches of five per page, so 12 links use batches starting at 0, 5 and
            // 10 on three pages.
            for (int start = 0; start < links.size(); start += 5) {
                // The first batch reuses the page added above.
                if (start > 0) { page = new PDPage(PDRectangle.A4); document.addPage(page); }
                // Each page gets its own content stream, which is closed before the next page is
                // created.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // The title appears only on the first page.
                    if (start == 0) text(content, font, 18f, 44f, 790f, "Действия по документу");
                    for (int i = start; i < Math.min(start + 5, links.size()); i++) {
                        // Blocks step down 145 points from 730: i=0 at 730, i=1 at 585, i=4 at 150.
                        // Five blocks go on each page; further links continue on a new page.
                        Link link = links.get(i); float y = 730f - (i - start) * 145f;
                        text(content, font, 13f, 44f, y, link.label() + " · через Layers");
                        text(content, font, 7f, 44f, y - 18f, link.url());
                        PDImageXObject image = PDImageXObject.createFromByteArray(document, qr(link.url(), 220), "qr");
                        // The 82-point QR sits at x 430, its bottom 75 points below the baseline;
                        // for y 730 it spans 655 to 737.
                        content.drawImage(image, 430f, y - 75f, 82f, 82f);
                        PDAnnotationLink annotation = new PDAnnotationLink();
                        // The arguments are x, y, width and height, so the clickable area covers
                        // y-5 to y+19 over the label; the URL line at y-18 stays outside it.
                        annotation.setRectangle(new PDRectangle(42f, y - 5f, 320f, 24f));
                        PDActionURI action = new PDActionURI(); action.setURI(link.url());
                        annotation.setAction(action); page.getAnnotations().add(annotation);
                    }
                }
            }
            // Saves the whole document, original pages included, into the new buffer.
            document.save(out); return out.toByteArray();
        }
    }

    private static void text(PDPageContentStream content, PDType0Font font, float size,
                             float x, float y, String value) throws Exception {
        // Each call opens and closes its own text object at absolute coordinates measured from the
        // page's bottom-left corner.
        content.beginText(); content.setFont(font, size); content.newLineAtOffset(x, y);
        content.showText(value); content.endText();
    }

    private static byte[] qr(String url, int size) throws Exception {
        // size is the requested width and height in pixels; encoding failures surface as
        // exceptions to the caller.
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "PNG", out);
        return out.toByteArray();
    }

    private static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Null or dot-less names return "", which matches no supported format.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
