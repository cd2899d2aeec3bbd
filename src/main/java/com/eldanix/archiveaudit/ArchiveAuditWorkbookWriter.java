/*
 * Builds the two download formats of an audit report from one row list. csv writes a BOM, the
 * header and each row through line(). xlsx writes the same header and rows to a files sheet, then
 * label/value pairs (status, counts and, when present, the summary figures and map entries) to a
 * second sheet. Null rows, lists, maps and strings become empty values, so every data row has the
 * seven header columns.
 */
package com.eldanix.archiveaudit;

import com.eldanix.archiveaudit.ArchiveAuditReport.Row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Downloads of a finished archive audit: CSV (UTF-8 with BOM, ';') and XLSX (files + summary sheets). */
final class ArchiveAuditWorkbookWriter {

    /**
     * The column order must match cells(), which fills the cells in the same order.
     */
    private static final List<String> HEADER = List.of(
            "Файл", "Ссылка", "Уровень риска", "Категории", "Антивирус", "Движок антивируса", "Предупреждения");

    private ArchiveAuditWorkbookWriter() {
    }

    static byte[] csv(ArchiveAuditReport report) {
        // A leading byte-order mark, so spreadsheet programs that honor it read the text as UTF-8.
        StringBuilder sb = new StringBuilder("\uFEFF");
        line(sb, HEADER);
        for (Row row : rows(report)) {
            line(sb, cells(row));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] xlsx(ArchiveAuditReport report) {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet files = wb.createSheet("Файлы");
            put(files, 0, HEADER);
            int r = 1;
            for (Row row : rows(report)) {
                put(files, r++, cells(row));
            }
            Sheet summary = wb.createSheet("Сводка");
            ArchiveAuditReport.Summary s = report.summary();
            // The summary sheet has no header row; i is the index of the next free row.
            int i = 0;
            put(summary, i++, List.of("Статус", String.valueOf(report.status())));
            put(summary, i++, List.of("Всего файлов", String.valueOf(report.totalFiles())));
            put(summary, i++, List.of("Проверено", String.valueOf(report.processedFiles())));
            // Without a summary only the status and the two file counts are written.
            if (s != null) {
                put(summary, i++, List.of("Макросы", String.valueOf(s.macros())));
                put(summary, i++, List.of("Автозапуск", String.valueOf(s.autorun())));
                put(summary, i++, List.of("Внешние подключения", String.valueOf(s.externalConnections())));
                put(summary, i++, List.of("Встроенные объекты", String.valueOf(s.embeddedObjects())));
                // One row per map entry, in the map's iteration order; a null map adds none.
                for (Map.Entry<String, Integer> e : nonNull(s.riskLevels()).entrySet()) {
                    put(summary, i++, List.of("Риск: " + e.getKey(), String.valueOf(e.getValue())));
                }
                for (Map.Entry<String, Integer> e : nonNull(s.antivirusVerdicts()).entrySet()) {
                    put(summary, i++, List.of("Антивирус: " + e.getKey(), String.valueOf(e.getValue())));
                }
            }
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream itself does not fail, so the wrapped IOException comes from
            // the workbook write or close.
            throw new UncheckedIOException(e);
        }
    }

    private static List<Row> rows(ArchiveAuditReport report) {
        return report.rows() == null ? List.of() : report.rows();
    }

    private static Map<String, Integer> nonNull(Map<String, Integer> map) {
        return map == null ? Map.of() : map;
    }

    /**
     * Seven values in HEADER order: categories are joined with ", " and warnings with "; ", and
     * null becomes "".
     */
    private static List<String> cells(Row row) {
        return List.of(
                text(row.fileName()), text(row.link()), text(row.riskLevel()),
                row.categories() == null ? "" : String.join(", ", row.categories()),
                text(row.antivirusVerdict()), text(row.antivirusEngine()),
                row.transitionWarnings() == null ? "" : String.join("; ", row.transitionWarnings()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static void put(Sheet sheet, int index, List<String> values) {
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(index);
        for (int c = 0; c < values.size(); c++) {
            row.createCell(c).setCellValue(values.get(c));
        }
    }

    private static void line(StringBuilder sb, List<String> values) {
        for (int c = 0; c < values.size(); c++) {
            if (c > 0) sb.append(';');
            String v = values.get(c);
            // A value is quoted when it holds ';', '"', CR or LF, with inner quotes doubled: a"b;c
            // becomes "a""b;c".
            if (v.indexOf(';') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
                sb.append('"').append(v.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(v);
            }
        }
        // Rows end with CRLF.
        sb.append("\r\n");
    }
}
