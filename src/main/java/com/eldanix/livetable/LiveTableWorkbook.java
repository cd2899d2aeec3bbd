/*
 * Turns xlsx bytes into a read-only HTML page and lists cell-level changes between two versions.
 * Both paths go through read, which opens the workbook with POI and yields visible sheets in
 * workbook order as rectangular grids of display strings. render writes one table per sheet plus
 * tab buttons and a small script that switches sections. diff flattens two grids into maps keyed
 * by Sheet!A1 and compares them. An empty or unreadable workbook makes either path throw
 * IllegalArgumentException with ERR_LIVE_TABLE_XLSX.
 */
package com.eldanix.livetable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads an xlsx workbook with POI into a read-only HTML page (one tab per visible sheet, cached
 * formula results, the values as Excel formats them) and lists cell changes between two versions.
 */
public final class LiveTableWorkbook {

    /**
     * Caps on the rows and columns read from each sheet; content past row 5000 or past column CV
     * is dropped from both the page and the diff.
     */
    static final int MAX_ROWS = 5000;
    static final int MAX_COLS = 100;
    /**
     * Text of the subscribe link, which is added to every page; the edit link and the expiry note
     * are fixed strings inline.
     */
    private static final String SUBSCRIBE_LABEL = "Сообщить об изменениях";

    private LiveTableWorkbook() {
    }

    /** The page without owner controls. */
    public static String render(byte[] xlsx, String title, String subscribeHref, boolean owner) {
        // Renders the page with no edit link and no expiry note, whatever the value of owner.
        return render(xlsx, title, subscribeHref, owner, null, false);
    }

    /**
     * The full HTML page. {@code editPath} (owner only) adds an edit link; {@code expiring} notes
     * that a guest table is kept for a limited time. Throws on an unreadable workbook.
     */
    public static String render(byte[] xlsx, String title, String subscribeHref, boolean owner, String editPath,
                                boolean expiring) {
        // The workbook is parsed before any HTML is built, so a bad file throws and no partial
        // page is produced.
        Map<String, List<List<String>>> sheets = read(xlsx);
        String t = title == null || title.isBlank() ? "Live table" : title;
        StringBuilder h = new StringBuilder("<!doctype html><html><head><meta charset=utf-8>")
                .append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
                .append("<meta name=robots content=noindex><title>").append(esc(t)).append("</title><style>")
                .append("body{font:14px/1.4 system-ui,sans-serif;margin:0;color:#111}")
                .append("header{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:12px 16px;border-bottom:1px solid #e5e5e5}")
                .append("header h1{font-size:18px;margin:0;flex:1}.action{color:#2f6fed;text-decoration:none}")
                .append(".note{color:#666;font-size:12px}nav{padding:8px 16px;display:flex;gap:6px;flex-wrap:wrap}")
                .append("nav button{border:1px solid #ddd;background:#fafafa;border-radius:6px;padding:4px 10px;cursor:pointer}")
                .append(".sheet{overflow:auto;padding:0 16px 16px}table{border-collapse:collapse}")
                .append("td{border:1px solid #e5e5e5;padding:3px 8px;white-space:pre-wrap;vertical-align:top}")
                .append("</style></head><body><header><h1>").append(esc(t)).append("</h1>");
        // The edit link needs both the owner flag and a path.
        if (owner && editPath != null) {
            h.append("<a class=action href=\"").append(esc(editPath)).append("\">Изменить</a>");
        }
        // A null subscribeHref passes through esc as an empty string, which gives an empty href.
        h.append("<a class=action href=\"").append(esc(subscribeHref)).append("\">").append(SUBSCRIBE_LABEL).append("</a>");
        if (expiring) h.append("<span class=note>Таблица хранится 30 дней</span>");
        h.append("</header>");
        // read returns a LinkedHashMap, so index i here is the same index used for button data-s
        // and section data-sheet.
        List<String> names = new ArrayList<>(sheets.keySet());
        // With a single sheet there is nothing to switch between, so no tab bar is written.
        if (names.size() > 1) {
            h.append("<nav>");
            for (int i = 0; i < names.size(); i++) {
                h.append("<button data-s=\"").append(i).append("\">").append(esc(names.get(i))).append("</button>");
            }
            h.append("</nav>");
        }
        h.append("<main>");
        for (int i = 0; i < names.size(); i++) {
            // Only section 0 is visible at first; the others carry the hidden attribute until the
            // script shows them.
            h.append("<section class=sheet data-sheet=\"").append(i).append('"').append(i > 0 ? " hidden" : "")
                    .append("><table>");
            for (List<String> row : sheets.get(names.get(i))) {
                h.append("<tr>");
                for (String v : row) h.append("<td>").append(esc(v)).append("</td>");
                h.append("</tr>");
            }
            h.append("</table></section>");
        }
        // dataset values are strings, so the clicked "2" is compared with each section's
        // data-sheet string. Clicks on elements without data-s return at once.
        h.append("</main><script>document.addEventListener('click',function(e){var n=e.target.dataset&&e.target.dataset.s;")
                .append("if(n==null)return;document.querySelectorAll('.sheet').forEach(function(x){x.hidden=x.dataset.sheet!==n})})</script>")
                .append("</body></html>");
        return h.toString();
    }

    /** Up to {@code limit} lines {@code Sheet!A1: old → new} for cells whose value changed. */
    public static List<String> diff(byte[] before, byte[] after, int limit) {
        // Both maps hold only non-empty cells, so clearing a cell shows up as a removal and
        // filling one as an addition with "—" as the old value.
        Map<String, String> a = cells(before);
        Map<String, String> b = cells(after);
        List<String> out = new ArrayList<>();
        // Changed and added cells come first in the after order, then removed cells. For before
        // {S!A1=1, S!B1=x} and after {S!A1=2} the result is "S!A1: 1 → 2" then "S!B1: x → —". The
        // limit is checked before each addition, so a limit of 0 gives an empty list.
        for (var e : b.entrySet()) {
            if (out.size() >= limit) return out;
            String old = a.get(e.getKey());
            if (!Objects.equals(old, e.getValue())) {
                out.add(e.getKey() + ": " + (old == null ? "—" : old) + " → " + e.getValue());
            }
        }
        for (var e : a.entrySet()) {
            if (out.size() >= limit) return out;
            if (!b.containsKey(e.getKey())) out.add(e.getKey() + ": " + e.getValue() + " → —");
        }
        return out;
    }

    /** Non-empty cells keyed by {@code Sheet!A1}. */
    private static Map<String, String> cells(byte[] xlsx) {
        // Insertion order is sheet, then row, then column, which fixes the order of diff's output.
        Map<String, String> out = new LinkedHashMap<>();
        read(xlsx).forEach((sheet, rows) -> {
            for (int r = 0; r < rows.size(); r++) {
                List<String> row = rows.get(r);
                for (int c = 0; c < row.size(); c++) {
                    if (!row.get(c).isEmpty()) {
                        // Column index and row are 0-based; c=27, r=0 gives "AB1".
                        out.put(sheet + "!" + CellReference.convertNumToColString(c) + (r + 1), row.get(c));
                    }
                }
            }
        });
        return out;
    }

    /** Visible sheets → rows of formatted values (bounded by {@link #MAX_ROWS} × {@link #MAX_COLS}). */
    private static Map<String, List<List<String>>> read(byte[] xlsx) {
        // A null or empty array fails with the same code as a file that does not parse.
        if (xlsx == null || xlsx.length == 0) throw new IllegalArgumentException("ERR_LIVE_TABLE_XLSX");
        Map<String, List<List<String>>> out = new LinkedHashMap<>();
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                // Hidden and very hidden sheets are skipped, so they are neither shown nor diffed.
                if (wb.isSheetHidden(s) || wb.isSheetVeryHidden(s)) continue;
                Sheet sheet = wb.getSheetAt(s);
                List<List<String>> rows = new ArrayList<>();
                // getLastRowNum is a 0-based index, so capping it at MAX_ROWS-1 keeps at most 5000
                // rows.
                int last = Math.min(sheet.getLastRowNum(), MAX_ROWS - 1);
                int width = 0;
                for (int r = 0; r <= last; r++) {
                    Row row = sheet.getRow(r);
                    List<String> values = new ArrayList<>();
                    if (row != null) {
                        // getLastCellNum is one past the last cell and -1 for a row with no cells,
                        // so the max with 0 turns that into zero columns.
                        int cols = Math.min(Math.max(row.getLastCellNum(), 0), MAX_COLS);
                        for (int c = 0; c < cols; c++) values.add(value(row.getCell(c), fmt));
                    }
                    while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) values.remove(values.size() - 1);
                    // Width is measured after the trailing empty cells are removed, so formatted
                    // but blank cells do not widen the grid.
                    width = Math.max(width, values.size());
                    rows.add(values);
                }
                while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) rows.remove(rows.size() - 1);
                // Rows are padded with "" to the widest row so every HTML row has the same number
                // of cells; diff skips the padding because it is empty.
                for (List<String> row : rows) while (row.size() < width) row.add("");
                out.put(sheet.getSheetName(), rows);
            }
        } catch (java.io.IOException | RuntimeException e) {
            // IO errors and any runtime failure from POI become one error code, with the original
            // kept as the cause.
            throw new IllegalArgumentException("ERR_LIVE_TABLE_XLSX", e);
        }
        return out;
    }

    private static String value(Cell cell, DataFormatter fmt) {
        if (cell == null) return "";
        // Non-formula cells are shown as DataFormatter renders them with their Excel number
        // format.
        if (cell.getCellType() != CellType.FORMULA) return fmt.formatCellValue(cell);
        // Formulas are not evaluated; the result cached in the file is shown, and numeric results
        // use the cell's own format.
        return switch (cell.getCachedFormulaResultType()) {
            case NUMERIC -> fmt.formatRawCellContents(cell.getNumericCellValue(),
                    cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            // Any error result is shown as "#ERROR", not as the specific Excel error code.
            case ERROR -> "#ERROR";
            default -> "";
        };
    }

    /**
     * The ampersand is replaced first so the ampersands in the entities added afterwards are not
     * escaped again. The output is used both as text and inside double-quoted attributes.
     */
    private static String esc(String v) {
        if (v == null) return "";
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
