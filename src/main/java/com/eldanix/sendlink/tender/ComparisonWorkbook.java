/*
 * Builds a two-sheet comparison spreadsheet and reads the same file back later. fill writes one
 * Responses row per supplier and a Scores sheet made of evaluator blocks, each exactly BLOCK rows
 * tall. Each block holds one criterion row per panel criterion and one score column per supplier,
 * limited by a 0–5 validation rule. read recovers data purely by position: company names from
 * column 0, and scores from row e*BLOCK+2+k, column 2+j. Any change to the layout in fill must
 * therefore be matched in read.
 */
package com.eldanix.sendlink.tender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The tender comparison sheet: the submitted responses (prices, three-year cost, compliance per
 * requirement) and, per evaluator, a grid of panel criteria × suppliers where the panel types its
 * 0–5 scores. {@link #read} reads the companies and the typed scores back from the same layout.
 */
final class ComparisonWorkbook {

    /**
     * read finds both sheets by these exact names, and a file without either one is rejected.
     */
    static final String RESPONSES = "Responses";
    static final String SCORES = "Scores";
    /** Rows per evaluator block: title, header, six criteria and a spacer. */
    private static final int BLOCK = 2 + TenderRequest.MAX_PANEL_CRITERIA + 1;

    /** What a comparison file holds: the responses' companies and the typed scores. */
    record Snapshot(List<SupplierResponse> responses, TenderScores scores) {}

    private ComparisonWorkbook() {
    }

    /** Evaluator blocks in the sheet: one per listed evaluator, at least one, at most three. */
    static int evaluatorCount(TenderRequest request) {
        // An empty evaluator list still yields one unnamed block, and a list longer than
        // MAX_EVALUATORS is cut to that many blocks.
        return Math.max(1, Math.min(TenderRequest.MAX_EVALUATORS, request.evaluators().size()));
    }

    static byte[] fill(TenderRequest request, List<SupplierResponse> responses, TenderScores scores) {
        // Suppliers beyond MAX_SUPPLIERS are dropped from both sheets; read stops at the same cap.
        List<SupplierResponse> rs = responses.subList(0, Math.min(responses.size(), TenderRequest.MAX_SUPPLIERS));
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle bold = wb.createCellStyle();
            Font f = wb.createFont();
            f.setBold(true);
            bold.setFont(f);
            CellStyle money = wb.createCellStyle();
            money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));

            Sheet s = wb.createSheet(RESPONSES);
            Row h = s.createRow(0);
            String cur = request.currency();
            String[] heads = {"Company", "Contact", "One-time price (" + cur + ")", "Annual price (" + cur + ")",
                    TenderRequest.YEARS + "-year cost (" + cur + ")", "Start date", "Transition (weeks)"};
            // col runs on past the fixed headings into one column per requirement, so its final
            // value is the total column count that gets widths.
            int col = 0;
            for (String x : heads) text(h, col++, x, bold);
            for (int i = 0; i < request.requirements().size(); i++) {
                var req = request.requirements().get(i);
                text(h, col++, request.requirementId(i) + (req.must() ? " (must)" : "") + ": " + req.text(), bold);
            }
            for (int j = 0; j < rs.size(); j++) {
                SupplierResponse r = rs.get(j);
                Row row = s.createRow(j + 1);
                text(row, 0, r.company(), null);
                text(row, 1, r.contactName(), null);
                number(row, 2, r.priceOneTime(), money);
                number(row, 3, r.priceAnnual(), money);
                row.createCell(4).setCellValue(r.cost());
                row.getCell(4).setCellStyle(money);
                text(row, 5, r.startDate() == null ? null : r.startDate().toString(), null);
                // An unknown transition leaves the cell absent rather than holding empty text.
                if (r.transitionWeeks() != null) row.createCell(6).setCellValue(r.transitionWeeks());
                for (int i = 0; i < request.requirements().size(); i++) {
                    var a = r.answer(i);
                    // The comment is read straight from answers() with a bounds check, because a
                    // response may carry fewer answers than there are requirements.
                    String comment = i < r.answers().size() && r.answers().get(i) != null ? r.answers().get(i).comment() : null;
                    // The cell holds the answer's sheet label plus " — comment" when the comment
                    // is not blank, or empty text when there is no answer.
                    text(row, heads.length + i, a == null ? "" : a.sheet + (comment == null || comment.isBlank() ? "" : " — " + comment), null);
                }
            }
            // Widths are in 1/256ths of a character: 28 characters for the company column and 18
            // for every other column.
            for (int c = 0; c < col; c++) s.setColumnWidth(c, c == 0 ? 28 * 256 : 18 * 256);

            Sheet g = wb.createSheet(SCORES);
            List<TenderRequest.Criterion> panel = request.panelCriteria();
            int evaluators = evaluatorCount(request);
            for (int e = 0; e < evaluators; e++) {
                // Block e starts at row e*BLOCK, with the title at top and the header at top+1.
                // For example, evaluator 1, criterion 2 lands on row BLOCK+4, the same formula
                // read uses.
                int top = e * BLOCK;
                // Blocks beyond the listed evaluators, which only happens when the list is empty,
                // get a title without a name.
                String who = e < request.evaluators().size() ? request.evaluators().get(e).name() : null;
                text(g.createRow(top), 0, "Evaluator " + (e + 1) + (who == null || who.isBlank() ? "" : ": " + who)
                        + " — score 0 (fails) to 5 (excellent)", bold);
                Row hr = g.createRow(top + 1);
                text(hr, 0, "Criterion", bold);
                text(hr, 1, "Weight %", bold);
                for (int j = 0; j < rs.size(); j++) text(hr, 2 + j, rs.get(j).company(), bold);
                // Criteria beyond MAX_PANEL_CRITERIA are not written, since they would overflow
                // into the next evaluator's block.
                for (int k = 0; k < panel.size() && k < TenderRequest.MAX_PANEL_CRITERIA; k++) {
                    Row kr = g.createRow(top + 2 + k);
                    text(kr, 0, panel.get(k).name(), null);
                    kr.createCell(1).setCellValue(panel.get(k).weight());
                    for (int j = 0; j < rs.size(); j++) {
                        // Scores are addressed by evaluator, criterion and supplier index; a
                        // missing score still creates an empty cell for the panel to type into.
                        Integer v = scores == null ? null : scores.get(e, k, j);
                        Cell c = kr.createCell(2 + j);
                        if (v != null) c.setCellValue(v);
                    }
                }
                // The rule is skipped when the grid has no rows or no columns; with no suppliers,
                // the last column 1+0 would fall before the first column 2.
                if (!panel.isEmpty() && !rs.isEmpty()) {
                    DataValidationHelper dv = g.getDataValidationHelper();
                    var rule = dv.createIntegerConstraint(org.apache.poi.ss.usermodel.DataValidationConstraint.OperatorType.BETWEEN, "0", "5");
                    // The bounds are inclusive. For example, 3 criteria and 4 suppliers cover rows
                    // top+2 to top+4 and columns 2 to 5.
                    var v = dv.createValidation(rule, new CellRangeAddressList(top + 2,
                            top + 1 + Math.min(panel.size(), TenderRequest.MAX_PANEL_CRITERIA), 2, 1 + rs.size()));
                    v.setShowErrorBox(true);
                    g.addValidationData(v);
                }
            }
            g.setColumnWidth(0, 36 * 256);
            for (int j = 0; j < rs.size(); j++) g.setColumnWidth(2 + j, 20 * 256);
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The companies and scores of a comparison file; a file of another layout throws IllegalArgumentException. */
    static Snapshot read(byte[] xlsx) {
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet s = wb.getSheet(RESPONSES);
            Sheet g = wb.getSheet(SCORES);
            // A workbook missing either named sheet is treated as a different layout.
            if (s == null || g == null) throw new IllegalArgumentException("not a comparison workbook");
            List<SupplierResponse> responses = new ArrayList<>();
            // Rows are read from row 1 down until the first row with no non-blank text in column
            // 0, so one blank company name ends the list.
            for (int j = 0; j < TenderRequest.MAX_SUPPLIERS; j++) {
                Row row = s.getRow(j + 1);
                String company = row == null ? null : string(row.getCell(0));
                if (company == null) break;
                // Only the company name is recovered; all other response fields are left null or
                // empty.
                responses.add(new SupplierResponse(company, null, null, null, null, null, null, null,
                        List.of(), null, List.of(), null, null, false));
            }
            TenderScores scores = TenderScores.empty();
            // All MAX_EVALUATORS blocks are scanned whatever fill wrote; missing rows are skipped,
            // and only suppliers that have a company row are read.
            for (int e = 0; e < TenderRequest.MAX_EVALUATORS; e++) {
                for (int k = 0; k < TenderRequest.MAX_PANEL_CRITERIA; k++) {
                    Row row = g.getRow(e * BLOCK + 2 + k);
                    if (row == null) continue;
                    for (int j = 0; j < responses.size(); j++) {
                        Integer v = score(row.getCell(2 + j));
                        if (v != null) scores.set(e, k, j, v);
                    }
                }
            }
            return new Snapshot(responses, scores);
        } catch (IOException | RuntimeException e) {
            // Layout errors keep their own message, while corrupt bytes and other failures become
            // a single IllegalArgumentException type for the caller.
            if (e instanceof IllegalArgumentException iae) throw iae;
            throw new IllegalArgumentException("unreadable comparison workbook", e);
        }
    }

    /** Text made safe for XML and HTML: markup characters escaped, characters XML forbids dropped. */
    static String xmlText(String v) {
        if (v == null) return "";
        StringBuilder out = new StringBuilder(v.length());
        // Working on code points keeps surrogate pairs whole; a lone surrogate falls outside every
        // allowed range and is dropped.
        v.codePoints().forEach(c -> {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> {
                    // Only the characters XML 1.0 allows are kept, so for example 0x01 and 0xFFFE
                    // vanish while tab, newline and carriage return stay.
                    if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                            || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
                        out.appendCodePoint(c);
                    }
                }
            }
        });
        return out.toString();
    }

    private static Integer score(Cell c) {
        if (c == null) return null;
        double d;
        // A formula cell counts only when its cached result is numeric; the formula is never
        // evaluated here.
        if (c.getCellType() == CellType.NUMERIC
                || (c.getCellType() == CellType.FORMULA && c.getCachedFormulaResultType() == CellType.NUMERIC)) {
            d = c.getNumericCellValue();
        } else if (c.getCellType() == CellType.STRING) {
            try {
                // A decimal comma is accepted, so " 4,6 " parses as 4.6 and then rounds to 5.
                d = Double.parseDouble(c.getStringCellValue().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        // Rounding is half-up: 2.5 becomes 3 and -0.4 becomes 0, both kept, while 5.5 becomes 6
        // and is discarded.
        long r = Math.round(d);
        return r >= 0 && r <= 5 ? (int) r : null;
    }

    private static String string(Cell c) {
        // Only text cells count as company names; numeric or formula cells in column 0 end the
        // list.
        if (c == null || c.getCellType() != CellType.STRING) return null;
        String v = c.getStringCellValue();
        return v == null || v.isBlank() ? null : v;
    }

    private static void text(Row row, int col, String value, CellStyle style) {
        Cell c = row.createCell(col);
        c.setCellValue(value == null ? "" : value);
        if (style != null) c.setCellStyle(style);
    }

    private static void number(Row row, int col, BigDecimal value, CellStyle style) {
        // A null amount leaves the cell absent. The conversion to double can lose digits beyond
        // double precision.
        if (value == null) return;
        Cell c = row.createCell(col);
        c.setCellValue(value.doubleValue());
        c.setCellStyle(style);
    }
}
