/*
 * Opens an xlsx workbook with Apache POI and picks a starting input cell: the first yellow-filled,
 * non-formula cell on a visible sheet that is blank and not merged, or failing that the first
 * yellow, non-formula cell found at all. That sheet becomes the active and only selected tab, and
 * that cell becomes its active cell before the workbook is written back. When no cell qualifies,
 * or anything throws, the input bytes come back unchanged.
 */
package com.eldanix.guestdraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

final class XlsxFirstInputSelector {
    private XlsxFirstInputSelector() {}

    static byte[] select(byte[] input) {
        try (var workbook = new XSSFWorkbook(new ByteArrayInputStream(input))) {
            Candidate blank = null, yellow = null;
            // Scanning of further sheets stops as soon as a blank candidate is found.
            for (int s = 0; s < workbook.getNumberOfSheets() && blank == null; s++) {
                if (workbook.isSheetHidden(s) || workbook.isSheetVeryHidden(s)) continue;
                var sheet = workbook.getSheetAt(s);
                rows:
                for (Row row : sheet) for (Cell cell : row) {
                    if (!isYellow(cell) || cell.getCellType() == CellType.FORMULA) continue;
                    var candidate = new Candidate(s, cell.getAddress());
                    // Only the first yellow cell seen is kept as the fallback.
                    if (yellow == null) yellow = candidate;
                    // The labelled break leaves both the cell and row loops of this sheet.
                    if (isBlank(cell) && !isMerged(sheet, cell)) { blank = candidate; break rows; }
                }
            }
            Candidate selected = blank != null ? blank : yellow;
            if (selected == null) return input;
            workbook.setActiveSheet(selected.sheetIndex());
            workbook.setSelectedTab(selected.sheetIndex());
            for (int s = 0; s < workbook.getNumberOfSheets(); s++)
                workbook.getSheetAt(s).setSelected(s == selected.sheetIndex());
            workbook.getSheetAt(selected.sheetIndex()).setActiveCell(selected.address());
            var output = new ByteArrayOutputStream(input.length + 4096);
            workbook.write(output);
            return output.toByteArray();
        } catch (Exception ignored) {
            return input;
        }
    }

    private record Candidate(int sheetIndex, CellAddress address) {}

    private static boolean isBlank(Cell cell) {
        return cell.getCellType() == CellType.BLANK
            || (cell.getCellType() == CellType.STRING && cell.getStringCellValue().isBlank());
    }

    private static boolean isMerged(Sheet sheet, Cell cell) {
        for (CellRangeAddress region : sheet.getMergedRegions()) if (region.isInRange(cell)) return true;
        return false;
    }

    private static boolean isYellow(Cell cell) {
        if (!(cell.getCellStyle() instanceof XSSFCellStyle style)) return false;
        return rgb(style.getFillForegroundXSSFColor()).map(XlsxFirstInputSelector::isYellow).orElse(false);
    }

    private static Optional<int[]> rgb(XSSFColor color) {
        if (color == null) return Optional.empty();
        // getRGB may return four ARGB bytes, so the last three are taken as red, green and blue; a
        // color with no RGB value counts as not yellow.
        byte[] rgb = color.getRGB();
        if (rgb == null || rgb.length < 3) return Optional.empty();
        return Optional.of(new int[]{
            Byte.toUnsignedInt(rgb[rgb.length - 3]),
            Byte.toUnsignedInt(rgb[rgb.length - 2]),
            Byte.toUnsignedInt(rgb[rgb.length - 1])
        });
    }

    // Loose match for yellowish fills: bright red and green, comparatively little blue.
    private static boolean isYellow(int[] rgb) {
        int r = rgb[0], g = rgb[1], b = rgb[2];
        // Pure yellow (255,255,0) passes with 510 - 0 = 510; light yellow (255,255,153) gives 204
        // and passes; white (255,255,255) fails because 510 - 510 = 0 is below 90.
        return r >= 180 && g >= 150 && b <= 190 && Math.abs(r - g) <= 110 && r + g - 2 * b >= 90;
    }
}
