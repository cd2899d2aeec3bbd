/*
 * Builds the signed group's final document as DOCX, XLSX and PDF from one set of inputs: a title,
 * localized captions, the agreed text, term values and the signed members. build makes the DOCX
 * first, because the PDF is rendered from those DOCX bytes, and it makes the XLSX from the same
 * inputs. It computes the member column order once and passes it to both builders. The DOCX and
 * XLSX builders share memberRow, value and label, so both files show the same cells in the same
 * order. plainTemplate is a separate helper that turns markdown into the plain text a caller can
 * pass as the document text.
 */
package com.eldanix.signgroups;

import com.eldanix.externalroom.OfficeReadablePdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * The closed group's document in three formats: the agreed text with its terms, and the table of
 * members who signed (their fields, signing method, time and per-member signature hash), under the
 * document hash. DOCX and XLSX are built with POI; the PDF is the DOCX rendered.
 */
final class SignGroupDocuments {

    /** Captions of the document, per locale. */
    record Labels(String terms, String members, String name, String method, String signedAt,
                  String signatureHash, String documentHash, String footer) {}

    /** The three renditions. */
    record Documents(byte[] docx, byte[] xlsx, byte[] pdf) {}

    /**
     * The pattern gives minute precision. The fixed UTC zone is needed because an Instant has no
     * zone of its own, and it keeps the output the same whatever the server's default zone is.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
            .withZone(ZoneOffset.UTC);

    private SignGroupDocuments() {
    }

    /**
     * A null locale is treated as "en". Locale codes must match exactly: "pt" does not match
     * "pt-BR", and any unknown code gets the English captions from the default branch.
     */
    static Labels labels(String locale) {
        return switch (locale == null ? "en" : locale) {
            case "ru" -> new Labels("Условия", "Подписали", "Имя", "Способ", "Подписано", "Хеш подписи",
                    "Хеш документа", "Документ собран из подписей участников группы в Layers.");
            case "fr" -> new Labels("Conditions", "Signataires", "Nom", "Méthode", "Signé le", "Empreinte de signature",
                    "Empreinte du document", "Document assemblé à partir des signatures des membres du groupe dans Layers.");
            case "es" -> new Labels("Condiciones", "Firmantes", "Nombre", "Método", "Firmado", "Hash de la firma",
                    "Hash del documento", "Documento reunido con las firmas de los miembros del grupo en Layers.");
            case "pt-BR" -> new Labels("Condições", "Signatários", "Nome", "Método", "Assinado em", "Hash da assinatura",
                    "Hash do documento", "Documento reunido com as assinaturas dos membros do grupo no Layers.");
            case "id" -> new Labels("Ketentuan", "Penanda tangan", "Nama", "Metode", "Ditandatangani", "Hash tanda tangan",
                    "Hash dokumen", "Dokumen disusun dari tanda tangan anggota grup di Layers.");
            case "tl" -> new Labels("Mga tuntunin", "Mga lumagda", "Pangalan", "Paraan", "Nilagdaan", "Hash ng lagda",
                    "Hash ng dokumento", "Binuo ang dokumento mula sa mga lagda ng mga miyembro ng grupo sa Layers.");
            default -> new Labels("Terms", "Signed by", "Name", "Method", "Signed at", "Signature hash",
                    "Document hash", "Document assembled from the group members' signatures in Layers.");
        };
    }

    /** Markdown reduced to plain text: headings, emphasis, links and list marks removed. */
    static String plainTemplate(String markdown) {
        // A null input gives an empty string, so callers can treat missing text like empty text.
        if (markdown == null) return "";
        List<String> out = new ArrayList<>();
        // CRLF and lone CR are first turned into LF so that every line ending splits the same way.
        // The -1 limit keeps trailing empty lines; the final strip removes them.
        for (String line : markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            // The order of these steps matters. Bullets become "• " before the italic step, so the
            // star in "* item" is never read as emphasis. Images are removed before links, because
            // otherwise "![alt](url)" would turn into "!alt". For example, "## Fee **100**
            // [see](url)" becomes "Fee 100 see".
            String l = line.replaceAll("^\\s{0,3}#{1,6}\\s+", "")
                    .replaceAll("^\\s*>\\s?", "")
                    .replaceAll("^(\\s*)[-*+]\\s+", "$1• ")
                    .replaceAll("!\\[[^]]*]\\([^)]*\\)", "")
                    .replaceAll("\\[([^]]+)]\\([^)]*\\)", "$1")
                    .replaceAll("(\\*\\*|__)(.+?)\\1", "$2")
                    .replaceAll("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])", "$1")
                    .replaceAll("`([^`]*)`", "$1");
            // A thematic break is three or more "-", "*" or "_" characters, spaces allowed between
            // them. It becomes an empty line rather than staying as a row of marks.
            if (l.matches("^\\s*([-*_]\\s*){3,}$")) l = "";
            out.add(l.stripTrailing());
        }
        return String.join("\n", out).strip();
    }

    static Documents build(String title, Labels labels, String documentText, Map<String, String> terms,
                           Map<String, SignGroupService.FieldSpec> termFields,
                           Map<String, SignGroupService.FieldSpec> memberFields,
                           List<SignGroupService.MemberView> members, String documentHash) {
        // The column order is fixed once, from the iteration order of memberFields. Both
        // renditions get this same list, so the DOCX table and the XLSX sheet list member fields
        // in the same order.
        List<String> columns = new ArrayList<>(memberFields.keySet());
        byte[] docx = docx(title, labels, documentText, terms, termFields, columns, members, documentHash);
        byte[] xlsx = xlsx(title, labels, terms, termFields, columns, members, documentHash);
        byte[] pdf;
        try {
            // An empty result from the renderer becomes an IllegalStateException. That exception
            // is rethrown unchanged below, so it does not get wrapped a second time. Any other
            // exception is wrapped with the same message.
            pdf = OfficeReadablePdf.render("document.docx", docx)
                    .orElseThrow(() -> new IllegalStateException("sign-group pdf"));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("sign-group pdf", e);
        }
        return new Documents(docx, xlsx, pdf);
    }

    private static byte[] docx(String title, Labels labels, String text, Map<String, String> terms,
                               Map<String, SignGroupService.FieldSpec> termFields, List<String> columns,
                               List<SignGroupService.MemberView> members, String documentHash) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph t = doc.createParagraph();
            t.setAlignment(ParagraphAlignment.CENTER);
            run(t, title, 16, true);
            // A null text gives one empty paragraph. Each line of the text becomes its own
            // paragraph, and split drops trailing empty lines.
            for (String para : (text == null ? "" : text).split("\n")) run(doc.createParagraph(), para, 11, false);
            // The Terms heading and its lines appear only when at least one term field is defined.
            // Each line shows the key as a caption in bold, then its value.
            if (!termFields.isEmpty()) {
                run(doc.createParagraph(), labels.terms(), 13, true);
                for (String key : termFields.keySet()) {
                    XWPFParagraph p = doc.createParagraph();
                    run(p, label(key) + ": ", 11, true);
                    run(p, value(terms.get(key), termFields.get(key)), 11, false);
                }
            }
            run(doc.createParagraph(), labels.members(), 13, true);
            List<String> head = new ArrayList<>();
            head.add(labels.name());
            columns.forEach(c -> head.add(label(c)));
            head.add(labels.method());
            head.add(labels.signedAt());
            head.add(labels.signatureHash());
            // The table has one header row plus one row per member. Its width is head.size(),
            // which is the name, one column per member field, then method, signed-at and signature
            // hash. memberRow returns exactly that many cells, so with 2 member fields each row
            // has 6 cells.
            XWPFTable table = doc.createTable(members.size() + 1, head.size());
            table.setWidth("100%");
            // A freshly created cell already holds one empty paragraph. The run is written into
            // that paragraph instead of adding a new one.
            for (int c = 0; c < head.size(); c++) run(table.getRow(0).getCell(c).getParagraphs().get(0), head.get(c), 9, true);
            for (int r = 0; r < members.size(); r++) {
                List<String> row = memberRow(members.get(r), columns);
                for (int c = 0; c < row.size(); c++) {
                    run(table.getRow(r + 1).getCell(c).getParagraphs().get(0), row.get(c), 9, false);
                }
            }
            XWPFParagraph h = doc.createParagraph();
            // 240 twentieths of a point gives 12 pt of space above the hash line.
            h.setSpacingBefore(240);
            run(h, labels.documentHash() + ": " + documentHash, 9, false);
            run(doc.createParagraph(), labels.footer(), 8, false);
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("sign-group docx", e);
        }
    }

    private static byte[] xlsx(String title, Labels labels, Map<String, String> terms,
                               Map<String, SignGroupService.FieldSpec> termFields, List<String> columns,
                               List<SignGroupService.MemberView> members, String documentHash) {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle bold = wb.createCellStyle();
            Font f = wb.createFont();
            f.setBold(true);
            bold.setFont(f);
            // The sheet is named after the localized members caption. That caption is first made
            // legal as an Excel sheet name.
            Sheet s = wb.createSheet(safe(labels.members()));
            int r = 0;
            cell(s.createRow(r++), 0, title, bold);
            // Unlike the DOCX, the sheet has no terms heading. When there are no term fields, this
            // loop writes nothing, and the layout starts with the title row followed directly by
            // the spacer row.
            for (String key : termFields.keySet()) {
                Row row = s.createRow(r++);
                cell(row, 0, label(key), bold);
                cell(row, 1, value(terms.get(key), termFields.get(key)), null);
            }
            // Skipping an index leaves one empty row between the terms and the member header. The
            // same is done below before the hash row.
            r++;
            Row head = s.createRow(r++);
            int c = 0;
            cell(head, c++, labels.name(), bold);
            for (String col : columns) cell(head, c++, label(col), bold);
            cell(head, c++, labels.method(), bold);
            cell(head, c++, labels.signedAt(), bold);
            // The last header cell uses c without incrementing it, because no further column
            // follows.
            cell(head, c, labels.signatureHash(), bold);
            for (SignGroupService.MemberView m : members) {
                Row row = s.createRow(r++);
                List<String> values = memberRow(m, columns);
                for (int i = 0; i < values.size(); i++) cell(row, i, values.get(i), null);
            }
            r++;
            Row hash = s.createRow(r);
            cell(hash, 0, labels.documentHash(), bold);
            cell(hash, 1, documentHash, null);
            // There are columns.size() + 4 columns, from index 0 through columns.size() + 3, which
            // matches the member row width. POI measures column width in 1/256 of a character, so
            // each column is 24 characters wide.
            for (int i = 0; i <= columns.size() + 3; i++) s.setColumnWidth(i, 24 * 256);
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("sign-group xlsx", e);
        }
    }

    /**
     * Builds one member's cells in the same order as the header: name, one value per column,
     * method, time, then signature hash. Any missing value, or a missing fields map, becomes an
     * empty cell, so the row width never changes.
     */
    private static List<String> memberRow(SignGroupService.MemberView m, List<String> columns) {
        List<String> row = new ArrayList<>();
        row.add(m.displayName() == null ? "" : m.displayName());
        for (String c : columns) row.add(m.fields() == null || m.fields().get(c) == null ? "" : m.fields().get(c));
        row.add(m.signMethod() == null ? "" : m.signMethod());
        row.add(m.signedAt() == null ? "" : WHEN.format(m.signedAt()));
        row.add(m.documentSignatureHash() == null ? "" : m.documentSignatureHash());
        return row;
    }

    /**
     * A MONEY field that has a currency gets the currency added after the value; for example,
     * "1500" with EUR shows as "1500 EUR". All other values are shown as they are.
     */
    private static String value(String v, SignGroupService.FieldSpec spec) {
        if (v == null) return "";
        return spec != null && spec.type() == SignGroupService.FieldType.MONEY && spec.currency() != null
                ? v + " " + spec.currency() : v;
    }

    /** A field key as a caption: {@code start_date} → "Start date". */
    private static String label(String key) {
        // Underscores and hyphens become spaces, and only the first letter is capitalized. A key
        // made only of separators, such as "__", strips to empty, so the key itself is returned.
        String s = key.replace('_', ' ').replace('-', ' ').strip();
        return s.isEmpty() ? key : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * POI replaces characters that Excel forbids in sheet names and shortens the name to Excel's
     * length limit.
     */
    private static String safe(String sheet) {
        return org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(sheet);
    }

    private static void cell(Row row, int col, String value, CellStyle style) {
        var c = row.createCell(col);
        // A null value is written as an empty string, so the cell is always a text cell.
        c.setCellValue(value == null ? "" : value);
        if (style != null) c.setCellStyle(style);
    }

    /**
     * Every piece of DOCX text goes through here. That gives all of it one font, with only size
     * and weight varying, and null text is written as an empty string.
     */
    private static void run(XWPFParagraph p, String text, int size, boolean bold) {
        XWPFRun r = p.createRun();
        r.setFontFamily("Calibri");
        r.setFontSize(size);
        r.setBold(bold);
        r.setText(text == null ? "" : text);
    }
}
