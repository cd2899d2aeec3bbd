/*
 * Builds an xlsx file from a JSON-style workbook map sent in a request body. read checks the sheet
 * list and creates each sheet under a safe, unique name, then writes cells by JSON type while
 * keeping a running cell count across all sheets. It returns the bytes together with a file name
 * ending in .xlsx. Malformed input throws Rejected 400, and oversized input throws Rejected 413.
 */
package com.eldanix.livetable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An inline workbook sent by the Sheets / Excel add-ins, {@code workbook: {name, sheets: [{name,
 * rows: [[cell, …], …]}]}}, written out as xlsx. Cells are strings, numbers, booleans or null.
 */
final class LiveTableWorkbookInput {

    static final int MAX_SHEETS = 50;
    static final int MAX_CELLS = 200_000;

    private LiveTableWorkbookInput() {
    }

    /** The inline workbook of the request as an xlsx file, or null when the body carries none. */
    static LiveTableService.File read(Map<String, Object> body) {
        // A missing or non-map workbook returns null so the caller can tell that none was sent; a
        // present but malformed one throws instead.
        if (body == null || !(body.get("workbook") instanceof Map<?, ?> wb)) return null;
        // Between 1 and 50 sheets are accepted.
        if (!(wb.get("sheets") instanceof List<?> sheets) || sheets.isEmpty() || sheets.size() > MAX_SHEETS) {
            throw new LiveTableService.Rejected(400, "ERR_LIVE_TABLE_XLSX");
        }
        // Counts list entries across all sheets, nulls included, so sparse rows still count toward
        // MAX_CELLS.
        int cells = 0;
        try (XSSFWorkbook out = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (Object s : sheets) {
                if (!(s instanceof Map<?, ?> sm) || !(sm.get("rows") instanceof List<?> rows)) {
                    throw new LiveTableService.Rejected(400, "ERR_LIVE_TABLE_XLSX");
                }
                // The default name uses the number of sheets created so far, so an unnamed third
                // sheet becomes "Sheet3".
                String name = sm.get("name") instanceof String n && !n.isBlank() ? n : "Sheet" + (out.getNumberOfSheets() + 1);
                // Invalid sheet-name characters are replaced and the name is cut to Excel's
                // 31-character limit.
                name = WorkbookUtil.createSafeSheetName(name);
                String base = name;
                // Duplicates get "_2", "_3" and so on, and the base is shortened so the result
                // still fits in 31 characters; two sheets named "Data" become "Data" and "Data_2".
                for (int i = 2; out.getSheet(name) != null; i++) {
                    String suffix = "_" + i;
                    name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
                }
                Sheet sheet = out.createSheet(name);
                for (int r = 0; r < rows.size(); r++) {
                    // A row that is not a list is skipped, but its index still counts, so later
                    // rows keep their positions.
                    if (!(rows.get(r) instanceof List<?> values)) continue;
                    cells += values.size();
                    // 16,384 is Excel's column limit per row.
                    if (cells > MAX_CELLS || values.size() > 16_384) {
                        throw new LiveTableService.Rejected(413, "ERR_LIVE_TABLE_TOO_LARGE");
                    }
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < values.size(); c++) {
                        Object v = values.get(c);
                        if (v == null) continue;
                        // Numbers are stored as doubles, booleans as booleans, and anything else
                        // as its String.valueOf text.
                        if (v instanceof Number n) row.createCell(c).setCellValue(n.doubleValue());
                        else if (v instanceof Boolean b) row.createCell(c).setCellValue(b);
                        else row.createCell(c).setCellValue(String.valueOf(v));
                    }
                }
            }
            out.write(bytes);
            // The workbook name becomes the file name, with ".xlsx" appended unless it already
            // ends that way in any letter case.
            String file = wb.get("name") instanceof String n && !n.isBlank() ? n.trim() : "Live table";
            if (!file.toLowerCase(java.util.Locale.ROOT).endsWith(".xlsx")) file = file + ".xlsx";
            return new LiveTableService.File(file, bytes.toByteArray());
        } catch (IOException e) {
            throw new LiveTableService.Rejected(400, "ERR_LIVE_TABLE_XLSX");
        }
    }
}
