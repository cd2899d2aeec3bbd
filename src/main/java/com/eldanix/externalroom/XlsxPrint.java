/*
 * Turns a worksheet's XML into an HTML table that approximates its printed A4 page. styles() reads
 * the styles part once into a Styles object that holds fonts, solid fills, border CSS and cellXfs
 * records, each list indexed by the entry's position in the XML. sheet() then reads one sheet part
 * and gathers cells, row heights, column widths, merges and page setup. It computes print bounds
 * and one scale factor, and emits the table. For each cell it uses show() for the display text and
 * css() for the inline style, so it needs a Styles built first.
 */
package com.eldanix.externalroom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * XLSX -> HTML that approximates the office print view.
 * Column widths, merged cells, number formatting, fonts, fills and
 * borders are reproduced; A4 portrait is kept when the sheet fits the
 * portrait width, otherwise the sheet is rendered landscape.
 */
final class XlsxPrint {
    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private XlsxPrint() { }

    // --- Styles --------------------------------------------------------------

    /** a xl:font entry with only the properties that change rendering decisions */
    record Font(boolean bold, boolean italic, boolean underline, double size, String color) { }

    /** the narrow-metric factor of the font, or 1.0 */
    static double narrowFactor(String name) {
        // A missing font name leaves the size unchanged.
        if (name == null) {
            return 1.0;
        }
        // Matching is by lower-cased prefix, so "Calibri Light" also matches. The factor shrinks
        // the stored size: sz 11 in Calibri is kept as 9.9, which lowers both the CSS font-size
        // and the overflow width estimate.
        var n = name.toLowerCase(java.util.Locale.ROOT);
        return n.startsWith("calibri") || n.startsWith("aptos")
                || n.startsWith("candara") || n.startsWith("corbel")
                || n.startsWith("segoe")
                ? 0.9 : 1.0;
    }

    /** A4 width minus 12 mm margins on each side, in points. */
    static final double PORTRAIT_WIDTH_PT = 527.244094488189;
    /**
     * A4 height of 297 mm minus the same 2 × 12 mm margins, so 273 mm × 72 / 25.4 ≈ 773.86 pt.
     */
    static final double LANDSCAPE_WIDTH_PT = 773.8582677165355;
    /** Calibri 11 default width, in characters. */
    static final double DEFAULT_COL_WIDTH = 8.43;
    /** a cellXfs entry: <xf numFmtId=.. fontId=.. fillId=.. borderId=..> */
    record Xf(int numFmtId, int fontId, int fillId, int borderId, String horizontal, String vertical, boolean wrap) { }

    /**
     * Each list is indexed by the zero-based order of its entries in the styles XML, because a
     * cell's s attribute and an Xf's fontId, fillId and borderId refer to entries by that
     * position.
     */
    static final class Styles {
        /**
         * Only custom codes from numFmt elements are kept here; built-in codes are looked up by id
         * when needed.
         */
        final Map<Integer, String> numFmts = new HashMap<>();
        final List<Font> fonts = new ArrayList<>();
        final List<String> fills = new ArrayList<>();   // "#RRGGBB" or null
        final List<String> borders = new ArrayList<>(); // CSS border declarations
        final List<Xf> xfs = new ArrayList<>();

        /**
         * An out-of-range or negative index gives null, and callers treat a null Xf as default
         * formatting.
         */
        Xf xf(int index) {
            return index >= 0 && index < xfs.size() ? xfs.get(index) : null;
        }

        /**
         * A null Xf uses font 0, and an out-of-range fontId also falls back to font 0. The result
         * is null only when no fonts were parsed.
         */
        Font font(Xf xf) {
            int id = xf == null ? 0 : xf.fontId;
            return id >= 0 && id < fonts.size() ? fonts.get(id) : (fonts.isEmpty() ? null : fonts.get(0));
        }

        /**
         * A custom code overrides a built-in code with the same id. An id known to neither source,
         * or a null Xf, gives "General".
         */
        String numFmt(Xf xf) {
            if (xf == null) {
                return "General";
            }
            String custom = numFmts.get(xf.numFmtId);
            if (custom != null) {
                return custom;
            }
            String builtIn = XlsxNumberFormat.builtIn(xf.numFmtId);
            return builtIn == null ? "General" : builtIn;
        }
    }

    /**
     * A null part gives an empty Styles, so every later lookup falls back to defaults. The XML is
     * read in one forward pass, and the local variables below hold the element currently open.
     */
    static Styles styles(byte[] xml) throws Exception {
        Styles st = new Styles();
        if (xml == null) {
            return st;
        }
        var r = ExternalRoomPdf.reader(xml);
        try {
            // Names the enclosing collection, so that shared child names such as font, color or xf
            // inside dxfs or cellStyleXfs never add entries or shift indexes in the wrong list.
            String section = "";
            boolean bold = false;
            boolean italic = false;
            boolean underline = false;
            double size = 0;
            String color = null;
            String fontName = null;
            String fill = null;
            // One map holds both kinds of entry: "left" -> "thin" for the line style and
            // "left-color" -> "#FF0000" for its colour.
            var sides = new HashMap<String, String>(); // side -> style, side-color -> color
            String side = null;
            String sideStyle = null;
            // Non-null only between the start and end of an xf inside cellXfs, so alignment
            // elements elsewhere are ignored.
            Integer[] xfHead = null;
            String hor = null;
            String ver = null;
            boolean wrap = false;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    switch (name) {
                        case "numFmt" -> {
                            int id = ExternalRoomPdf.parseInt(attr(r, "numFmtId"), -1);
                            String code = attr(r, "formatCode");
                            if (id >= 0 && code != null) {
                                st.numFmts.put(id, code);
                            }
                        }
                        case "fonts", "fills", "borders", "cellXfs", "cellStyleXfs", "dxfs" -> section = name;
                        case "font" -> {
                            // Every font property is reset at each font start, so one font's bold
                            // or colour cannot carry over to the next font.
                            bold = italic = underline = false;
                            size = 0;
                            color = null;
                            fontName = null;
                        }
                        case "name" -> fontName = attr(r, "val");
                        // <b/> without val counts as on; val="0" or "false" turns it off.
                        case "b" -> bold = attr(r, "val") == null || on(attr(r, "val"));
                        case "i" -> italic = attr(r, "val") == null || on(attr(r, "val"));
                        // Only val="none" turns underline off, so a bare <u/> or any other
                        // underline kind counts as underlined.
                        case "u" -> underline = !"none".equals(attr(r, "val"));
                        case "sz" -> size = parseDouble(attr(r, "val"), 0);
                        // Inside fonts the colour is the font colour. Inside borders it belongs to
                        // the side currently open and is dropped outside a side. A colour without
                        // a usable rgb attribute yields null.
                        case "color" -> {
                            String rgb = rgb(attr(r, "rgb"));
                            if ("fonts".equals(section)) {
                                color = rgb;
                            } else if ("borders".equals(section) && side != null && rgb != null) {
                                sides.put(side + "-color", rgb);
                            }
                        }
                        case "fill" -> fill = null;
                        case "patternFill" -> {
                            // Only solid pattern fills are kept. The empty string marks a solid
                            // fill that is waiting for its fgColor; any other pattern stays null
                            // and renders without a background.
                            if ("solid".equals(attr(r, "patternType"))) {
                                fill = ""; // awaiting fgColor
                            } else {
                                fill = null;
                            }
                        }
                        case "fgColor" -> {
                            // The fgColor is taken only while a solid fill is pending. An unusable
                            // rgb value turns the fill back into null.
                            if ("fills".equals(section) && "".equals(fill)) {
                                fill = rgb(attr(r, "rgb"));
                            }
                        }
                        // The map is cleared at each border start, so sides left over from the
                        // previous border never carry into this one.
                        case "border" -> sides.clear();
                        case "left", "right", "top", "bottom", "start", "end" -> {
                            if ("borders".equals(section)) {
                                // "start" and "end" are folded into left and right so both
                                // notations share keys. Sides without a style, or with style
                                // "none", get no entry and so no CSS.
                                side = switch (name) {
                                    case "start" -> "left";
                                    case "end" -> "right";
                                    default -> name;
                                };
                                sideStyle = attr(r, "style");
                                if (sideStyle != null && !"none".equals(sideStyle)) {
                                    sides.put(side, sideStyle);
                                }
                            }
                        }
                        case "xf" -> {
                            // Only cellXfs entries are recorded, which keeps the index in st.xfs
                            // equal to a cell's s value. Missing ids default to 0.
                            if ("cellXfs".equals(section)) {
                                xfHead = new Integer[]{
                                        ExternalRoomPdf.parseInt(attr(r, "numFmtId"), 0),
                                        ExternalRoomPdf.parseInt(attr(r, "fontId"), 0),
                                        ExternalRoomPdf.parseInt(attr(r, "fillId"), 0),
                                        ExternalRoomPdf.parseInt(attr(r, "borderId"), 0)
                                };
                                // Alignment is reset per xf because an xf without an alignment
                                // child must not inherit the previous one.
                                hor = ver = null;
                                wrap = false;
                            }
                        }
                        case "alignment" -> {
                            if (xfHead != null) {
                                hor = attr(r, "horizontal");
                                ver = attr(r, "vertical");
                                wrap = on(attr(r, "wrapText"));
                            }
                        }
                        default -> {
                        }
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    String name = r.getLocalName();
                    switch (name) {
                        // Fonts are added only in the fonts section, and in the same order as they
                        // appear there. The size is stored already scaled by the font's narrow
                        // factor.
                        case "font" -> {
                            if ("fonts".equals(section)) {
                                st.fonts.add(new Font(bold, italic, underline, size * narrowFactor(fontName), color));
                            }
                        }
                        case "fill" -> {
                            if ("fills".equals(section)) {
                                // A solid fill that never received a colour is stored as null, so
                                // the list keeps one slot per fill and the fillId index stays
                                // aligned.
                                st.fills.add(fill == null || fill.isEmpty() ? null : fill);
                            }
                        }
                        // Closing a side clears it, so a colour element outside any side is not
                        // attributed to the last one.
                        case "left", "right", "top", "bottom", "start", "end" -> side = null;
                        case "border" -> {
                            if ("borders".equals(section)) {
                                // Every border in the borders section adds one entry, even an
                                // empty string, so borderId indexes stay aligned.
                                st.borders.add(borderCss(sides));
                            }
                        }
                        case "xf" -> {
                            // xfHead is cleared at every xf end, so a later xf outside cellXfs
                            // cannot reuse stale values.
                            if (xfHead != null && "cellXfs".equals(section)) {
                                st.xfs.add(new Xf(xfHead[0], xfHead[1], xfHead[2], xfHead[3], hor, ver, wrap));
                            }
                            xfHead = null;
                        }
                        // Leaving a collection resets the section, so elements after it are not
                        // attributed to it.
                        case "fonts", "fills", "borders", "cellXfs", "cellStyleXfs", "dxfs" -> section = "";
                        default -> {
                        }
                    }
                }
            }
        } finally {
            // The reader is closed even when parsing throws.
            r.close();
        }
        return st;
    }

    /**
     * Sides are always emitted in the order left, right, top, bottom. For example, "medium" with
     * colour #FF0000 on the left gives "border-left:1pt solid #FF0000;", and "hair" gives 0.25pt
     * dotted. A side without a colour is drawn black, and an empty map gives "".
     */
    private static String borderCss(Map<String, String> sides) {
        var css = new StringBuilder();
        for (String s : new String[]{"left", "right", "top", "bottom"}) {
            String style = sides.get(s);
            if (style == null) {
                continue;
            }
            String width = switch (style) {
                case "thick", "double" -> "1.5pt";
                case "medium", "mediumDashed", "mediumDashDot", "mediumDashDotDot" -> "1pt";
                case "hair" -> "0.25pt";
                default -> "0.5pt";
            };
            // Any style whose name contains "dash" becomes dashed, including the medium dash
            // variants that are given 1pt above.
            String line = style.toLowerCase(java.util.Locale.ROOT).contains("dash") ? "dashed"
                    : "dotted".equals(style) || "hair".equals(style) ? "dotted"
                    : "double".equals(style) ? "double" : "solid";
            String color = sides.getOrDefault(s + "-color", "#000");
            css.append("border-").append(s).append(':').append(width).append(' ').append(line)
                    .append(' ').append(color).append(';');
        }
        return css.toString();
    }

    // --- Sheet / print setup -------------------------------------------------

    /** one <c>: type t=, style s=, raw value (for inlineStr: text), shown text resolved later */
    record Cell(String raw, String type, int style) { }

    /** "Лист1!$A$1:$D$5" / "A1:D5" -> {firstRow, firstCol, lastRow, lastCol} 1-based */
    static int[] area(String ref) {
        // Only the first range of a comma-separated list is used, and the sheet prefix up to the
        // last '!' is removed. For example, "Sheet!$B$2:$D$10" becomes "B2:D10". Whole-column
        // forms such as "A:C" give rows of -1, which callers treat as unbounded. A single cell
        // without ':' gives null.
        if (ref == null) {
            return null;
        }
        String a = ref.contains(",") ? ref.substring(0, ref.indexOf(',')) : ref;
        int bang = a.lastIndexOf('!');
        if (bang >= 0) {
            a = a.substring(bang + 1);
        }
        a = a.replace("$", "").trim();
        String[] ends = a.split(":");
        if (ends.length != 2) {
            return null;
        }
        int[] from = ref(ends[0]);
        int[] to = ref(ends[1]);
        if (from == null || to == null) {
            return null;
        }
        return new int[]{from[0], from[1], to[0], to[1]};
    }

    /**
     * Leading letters are read as the column and the rest as the row, so "B12" gives {12, column
     * of "B"}. A missing part, or digits that do not parse, becomes -1.
     */
    private static int[] ref(String s) {
        int i = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        String letters = s.substring(0, i);
        String digits = s.substring(i);
        if (letters.isEmpty() && digits.isEmpty()) {
            return null;
        }
        int col = letters.isEmpty() ? -1 : ExternalRoomPdf.columnOf(letters);
        int row = digits.isEmpty() ? -1 : ExternalRoomPdf.parseInt(digits, -1);
        return new int[]{row, col};
    }

    /**
     * maxRows and maxCols cap the rows and columns kept, and printArea may narrow the bounds.
     * headingHtml is inserted unescaped at the start of the result. The result is a div whose
     * class is "port" or "land".
     */
    static String sheet(byte[] xml, List<String> shared, Styles styles, boolean date1904,
                        String printArea, int maxRows, int maxCols, String headingHtml) throws Exception {
        // Rows and columns are held in TreeMaps; later lookups are by row and column number.
        var rows = new TreeMap<Integer, TreeMap<Integer, Cell>>();
        var rowHeight = new HashMap<Integer, Double>(); // pt
        var hiddenRows = new HashSet<Integer>();
        // Each entry holds min and max column, width in characters (-1 when absent) and a hidden
        // flag of 1 or 0.
        var cols = new ArrayList<double[]>();           // {min, max, width chars, hidden}
        var merges = new ArrayList<int[]>();
        double defaultColWidth = DEFAULT_COL_WIDTH;
        double defaultRowHeight = 15;
        boolean landscape = false;
        boolean fitToPage = false;
        boolean gridLines = false;
        boolean truncatedRows = false;
        boolean truncatedCols = false;
        var r = ExternalRoomPdf.reader(xml);
        try {
            // These counters supply positions for row and c elements that carry no r attribute.
            int rowNo = 0;
            int colNo = 0;
            int cellCol = 0;
            String type = null;
            int style = 0;
            StringBuilder value = null;
            boolean inInline = false;
            // Counts the open rPh elements; inline-string text inside them (phonetic readings) is
            // left out of the cell value.
            int phonetic = 0;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    switch (r.getLocalName()) {
                        case "sheetFormatPr" -> {
                            String w = attr(r, "defaultColWidth");
                            String base = attr(r, "baseColWidth");
                            if (w != null) {
                                // An explicit defaultColWidth wins. Otherwise baseColWidth + 0.71
                                // is used, so a base of 8 gives 8.71 characters.
                                defaultColWidth = parseDouble(w, DEFAULT_COL_WIDTH);
                            } else if (base != null) {
                                defaultColWidth = parseDouble(base, 8) + 0.71;
                            }
                            defaultRowHeight = parseDouble(attr(r, "defaultRowHeight"), 15);
                        }
                        case "col" -> cols.add(new double[]{
                                ExternalRoomPdf.parseInt(attr(r, "min"), 1),
                                ExternalRoomPdf.parseInt(attr(r, "max"), 1),
                                parseDouble(attr(r, "width"), -1),
                                on(attr(r, "hidden")) ? 1 : 0
                        });
                        case "row" -> {
                            String ref = attr(r, "r");
                            // A row without r follows the previous row. colNo is reset so that
                            // cells without r start again at column 1.
                            rowNo = ref == null ? rowNo + 1 : ExternalRoomPdf.parseInt(ref, rowNo + 1);
                            colNo = 0;
                            if (on(attr(r, "hidden"))) {
                                hiddenRows.add(rowNo);
                            }
                            String ht = attr(r, "ht");
                            if (ht != null) {
                                // Only rows with an explicit ht are stored; an unparseable ht
                                // falls back to the default height.
                                rowHeight.put(rowNo, parseDouble(ht, defaultRowHeight));
                            }
                        }
                        case "c" -> {
                            String ref = attr(r, "r");
                            // A cell without r takes the column to the right of the previous cell.
                            cellCol = ref == null ? colNo + 1 : ExternalRoomPdf.columnOf(ref);
                            colNo = cellCol;
                            type = attr(r, "t");
                            style = ExternalRoomPdf.parseInt(attr(r, "s"), 0);
                            // A non-null buffer also marks that a cell is open, so v or t text
                            // outside a cell is ignored.
                            value = new StringBuilder();
                            inInline = false;
                            phonetic = 0;
                        }
                        case "is" -> inInline = true;
                        case "rPh" -> phonetic++;
                        case "v" -> {
                            if (value != null) {
                                // getElementText consumes through the closing tag of v.
                                value.append(r.getElementText());
                            }
                        }
                        case "t" -> {
                            // Text is taken only inside <is> and outside phonetic runs, and
                            // rich-text runs are appended in order.
                            if (value != null && inInline && phonetic == 0) {
                                value.append(r.getElementText());
                            }
                        }
                        case "mergeCell" -> {
                            int[] a = area(attr(r, "ref"));
                            // Only merges with a positive anchor row and column are kept, which
                            // rejects whole-row and whole-column ranges.
                            if (a != null && a[0] > 0 && a[1] > 0) {
                                merges.add(a);
                            }
                        }
                        case "printOptions" -> gridLines = on(attr(r, "gridLines"));
                        case "pageSetup" -> landscape = "landscape".equals(attr(r, "orientation"));
                        case "pageSetUpPr" -> fitToPage = on(attr(r, "fitToPage"));
                        default -> {
                        }
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    String name = r.getLocalName();
                    if ("rPh".equals(name)) {
                        // Closing an rPh ends one phonetic run.
                        phonetic--; // end of a phonetic run, its text is skipped
                    } else if ("c".equals(name)) {
                        String raw = value == null ? "" : value.toString();
                        // Clearing the buffer ends the cell, so v or t text that follows is not
                        // added to it.
                        value = null;
                        // Cells with no text and style 0 are dropped. Styled empty cells are kept
                        // so that their borders and fills still render.
                        if (!raw.isEmpty() || style != 0) { // keep styled empty cells (borders)
                            // Cells past the limits are dropped. The truncation note is shown only
                            // when such a cell had text, not when it only carried a style.
                            if (rowNo > maxRows) {
                                if (!raw.isEmpty()) {
                                    truncatedRows = true;
                                }
                                continue;
                            }
                            if (cellCol > maxCols) {
                                if (!raw.isEmpty()) {
                                    truncatedCols = true;
                                }
                                continue;
                            }
                            // If a row holds two cells with the same column, the later one
                            // replaces the earlier.
                            rows.computeIfAbsent(rowNo, k -> new TreeMap<>())
                                    .put(cellCol, new Cell(raw, type, style));
                        }
                    }
                }
            }
        } finally {
            r.close();
        }

        // Print bounds: the used range, extended by merged cells and clamped by printArea.
        int lastRow = 0;
        int lastCol = 0;
        int firstRow = Integer.MAX_VALUE;
        int firstCol = Integer.MAX_VALUE;
        // Bounds come from cells with text only, so styled empty cells never widen the printed
        // range.
        for (var row : rows.entrySet()) {
            for (var c : row.getValue().entrySet()) {
                if (c.getValue().raw.isEmpty()) {
                    continue;
                }
                lastRow = Math.max(lastRow, row.getKey());
                lastCol = Math.max(lastCol, c.getKey());
                firstRow = Math.min(firstRow, row.getKey());
                firstCol = Math.min(firstCol, c.getKey());
            }
        }
        // No cell has text, so the heading is followed by an empty-sheet note.
        if (lastRow == 0) {
            return "<div class=\"sheet port\">" + headingHtml + "<p class=\"note\">Лист пуст.</p></div>";
        }
        // merged cells can reach out over their anchor (A1:C20 with a value in A1)
        for (int[] m : merges) {
            // A merge whose anchor has text extends the bounds, but never past maxRows or maxCols.
            // For example, A1:C20 with text in A1 keeps rows up to 20 and columns up to C.
            Cell anchor = rows.getOrDefault(m[0], new TreeMap<>()).get(m[1]);
            if (anchor != null && !anchor.raw.isEmpty()) {
                lastRow = Math.max(lastRow, Math.min(m[2], maxRows));
                lastCol = Math.max(lastCol, Math.min(m[3], maxCols));
            }
        }
        // The output starts at row 1 and column 1 rather than at the first used cell, so leading
        // blank rows and columns take space as on paper.
        firstRow = Math.min(firstRow, 1);
        firstCol = Math.min(firstCol, 1);
        // The print area can only narrow the range, and a non-positive part (from whole-column or
        // whole-row refs) leaves that side as it is. With text in A1:F40 and print area B2:D10,
        // the output is B2:D10. An area that excludes all used cells gives the empty-sheet note.
        int[] pa = area(printArea);
        if (pa != null) {
            if (pa[0] > 0) {
                firstRow = Math.max(firstRow, pa[0]);
            }
            if (pa[1] > 0) {
                firstCol = Math.max(firstCol, pa[1]);
            }
            if (pa[2] > 0) {
                lastRow = Math.min(lastRow, pa[2]);
            }
            if (pa[3] > 0) {
                lastCol = Math.min(lastCol, pa[3]);
            }
            if (firstRow > lastRow || firstCol > lastCol) {
                return "<div class=\"sheet port\">" + headingHtml + "<p class=\"note\">Лист пуст.</p></div>";
            }
        }

        // Column widths in points; uncovered columns get the default width.
        var widthPt = new double[lastCol + 1];
        // Both arrays are indexed directly by column number up to lastCol.
        var hiddenCol = new boolean[lastCol + 1];
        // Each column starts at the default width. With 8.43 characters: floor(59.01 + 0.5) + 5 =
        // 64 px, × 0.75 = 48 pt.
        for (int c = firstCol; c <= lastCol; c++) {
            widthPt[c] = charsToPt(defaultColWidth);
        }
        for (double[] col : cols) {
            for (int c = (int) Math.max(col[0], firstCol); c <= Math.min(col[1], lastCol); c++) {
                // A hidden flag or a width of 0 hides the column. A missing width (-1) keeps the
                // default. Column ranges are clipped to the bounds.
                if (col[3] == 1 || col[2] == 0) {
                    hiddenCol[c] = true;
                } else if (col[2] > 0) {
                    widthPt[c] = charsToPt(col[2]);
                }
            }
        }
        // The sum of visible widths, in unscaled points, decides both the page orientation and the
        // scale.
        double total = 0;
        for (int c = firstCol; c <= lastCol; c++) {
            if (!hiddenCol[c]) {
                total += widthPt[c];
            }
        }
        // All visible widths add to zero, for instance when every column is hidden, so the
        // empty-sheet note is returned.
        if (total <= 0) {
            return "<div class=\"sheet port\">" + headingHtml + "<p class=\"note\">Лист пуст.</p></div>";
        }
        // Portrait is kept while the sheet fits it or "fit to page" is set;
        // wider sheets are rendered landscape.
        double page;
        // For example, a 600 pt sheet with no page setup exceeds 527.24 pt, so it is rendered
        // landscape on 773.86 pt.
        if (landscape) {
            page = LANDSCAPE_WIDTH_PT;
        } else if (total <= PORTRAIT_WIDTH_PT || fitToPage) {
            page = PORTRAIT_WIDTH_PT;
        } else {
            page = LANDSCAPE_WIDTH_PT;
            landscape = true;
        }
        // The scale below reserves 5 pt per visible column and never enlarges. For example, 10
        // visible columns totalling 900 pt on landscape give (773.86 − 50) / 900 ≈ 0.80.
        int visibleCols = 0;
        for (int c = firstCol; c <= lastCol; c++) {
            if (!hiddenCol[c]) {
                visibleCols++;
            }
        }
        // 5pt per visible column is reserved for cell padding and borders
        double scale = Math.min(1.0, (page - visibleCols * 5.0) / total);

        // Merged areas within the bounds: spans at the anchor, the other cells are covered.
        var spans = new HashMap<Long, int[]>();      // key(row,col) -> {rowspan, colspan}
        // Cells are addressed by key(row, col). A cell in this set emits no td, because an
        // anchor's rowspan or colspan already fills it.
        var covered = new HashSet<Long>();
        for (int[] m : merges) {
            // Merges anchored past the bounds are skipped, and the rest are clipped to them. Spans
            // count only visible rows and columns, so hidden ones inside a merge do not inflate
            // rowspan or colspan.
            if (m[0] > lastRow || m[1] > lastCol) {
                continue;
            }
            int r2 = Math.min(m[2], lastRow);
            int c2 = Math.min(m[3], lastCol);
            int rs = 0;
            int cs = 0;
            for (int rr = m[0]; rr <= r2; rr++) {
                if (!hiddenRows.contains(rr)) {
                    rs++;
                }
            }
            for (int cc = m[1]; cc <= c2; cc++) {
                if (cc >= firstCol && !hiddenCol[cc]) {
                    cs++;
                }
            }
            // Every cell of the merge except the anchor is marked covered.
            for (int rr = m[0]; rr <= r2; rr++) {
                for (int cc = m[1]; cc <= c2; cc++) {
                    if (rr != m[0] || cc != m[1]) {
                        covered.add(key(rr, cc));
                    }
                }
            }
            spans.put(key(m[0], m[1]), new int[]{rs, cs});
        }

        // The base font is the font of xf 0, with 11 pt when it has no size. The table carries
        // this size, and cells state a size only when theirs differs.
        Font baseFont = styles.font(styles.xf(0));
        double baseSize = baseFont == null || baseFont.size <= 0 ? 11 : baseFont.size;

        var out = new StringBuilder();
        out.append("<div class=\"sheet ").append(landscape ? "land" : "port").append("\">");
        out.append(headingHtml);
        // The table width and font size are scaled by the same factor as the columns, with the
        // font kept at 4 pt or more.
        out.append("<table class=\"xl").append(gridLines ? " grid" : "").append("\" style=\"width:")
                .append(pt(total * scale)).append(";font-size:").append(pt(Math.max(4, baseSize * scale)))
                .append("\"><colgroup>");
        // One col element per visible column, so the colgroup matches the cells emitted per row.
        for (int c = firstCol; c <= lastCol; c++) {
            if (!hiddenCol[c]) {
                out.append("<col style=\"width:").append(pt(widthPt[c] * scale)).append("\"/>");
            }
        }
        out.append("</colgroup><tbody>");
        // Hidden rows are skipped. Rows without cells are still emitted at their height, so
        // vertical spacing matches the sheet.
        for (int rowNo = firstRow; rowNo <= lastRow; rowNo++) {
            if (hiddenRows.contains(rowNo)) {
                continue;
            }
            var row = rows.getOrDefault(rowNo, new TreeMap<>());
            double h = rowHeight.getOrDefault(rowNo, defaultRowHeight);
            out.append("<tr style=\"height:").append(pt(h * scale)).append("\">");
            for (int c = firstCol; c <= lastCol; c++) {
                if (hiddenCol[c] || covered.contains(key(rowNo, c))) {
                    continue;
                }
                Cell cell = row.get(c);
                // A position without a cell is styled by xf 0 and shows no text.
                Xf xf = styles.xf(cell == null ? 0 : cell.style);
                Shown shown = cell == null ? new Shown("", false)
                        : show(cell, styles, xf, shared, date1904);
                int[] span = spans.get(key(rowNo, c));
                int colspan = span == null ? 1 : span[1];
                int rowspan = span == null ? 1 : span[0];
                // GeneralAlignment overflow: while the neighbours to the right are
                // empty, the text stands over them, so the table cell spans them.
                if (span == null && !shown.number && !shown.text.isEmpty()
                        && (xf == null || !xf.wrap)
                        && (xf == null || xf.horizontal == null
                            || "left".equals(xf.horizontal) || "general".equals(xf.horizontal))) {
                    // Overflow applies only to unmerged, unwrapped, non-numeric text aligned left
                    // or general. For example, 20 Latin characters at 9.9 pt need 20 × 5.445 + 4 =
                    // 112.9 pt, so a 48 pt column takes two empty 48 pt neighbours and gets
                    // colspan 3.
                    Font f = styles.font(xf);
                    double size = f == null || f.size <= 0 ? baseSize : f.size;
                    double need = textWidthPt(shown.text, size);
                    double have = widthPt[c];
                    int next = c + 1;
                    // Widths are compared unscaled. The loop stops at a neighbour with text, one
                    // that is merged or already covered, or at lastCol.
                    while (have < need && next <= lastCol && !covered.contains(key(rowNo, next))
                            && !spans.containsKey(key(rowNo, next))) {
                        Cell n = row.get(next);
                        if (n != null && !n.raw.isEmpty()) {
                            break;
                        }
                        // Hidden neighbours are absorbed without widening the colspan, since they
                        // have no col element.
                        if (!hiddenCol[next]) {
                            have += widthPt[next];
                            colspan++;
                        }
                        // Absorbed neighbours are marked covered, so the outer loop emits no td
                        // for them.
                        covered.add(key(rowNo, next));
                        next++;
                    }
                }
                out.append("<td");
                if (colspan > 1) {
                    out.append(" colspan=\"").append(colspan).append('"');
                }
                if (rowspan > 1) {
                    out.append(" rowspan=\"").append(rowspan).append('"');
                }
                // The style attribute is omitted when css() returns nothing.
                String css = css(styles, xf, shown, scale, baseSize);
                if (!css.isEmpty()) {
                    out.append(" style=\"").append(css).append('"');
                }
                // Cell text is escaped before it goes into the HTML.
                out.append('>').append(ExternalRoomPdf.esc(shown.text)).append("</td>");
            }
            out.append("</tr>");
        }
        out.append("</tbody></table>");
        // The notes report row and column limits only when a cell with text was dropped.
        if (truncatedRows) {
            out.append("<p class=\"note\">Показаны строки до ").append(maxRows)
                    .append("; полный лист — в исходном файле.</p>");
        }
        if (truncatedCols) {
            out.append("<p class=\"note\">Показаны столбцы до ")
                    .append(ExternalRoomPdf.columnName(maxCols))
                    .append("; полный лист — в исходном файле.</p>");
        }
        out.append("</div>");
        return out.toString();
    }

    /**
     * number marks a value formatted as a number: it makes general alignment right-aligned and
     * stops text overflow.
     */
    record Shown(String text, boolean number) { }

    /**
     * Shared-string cells take the entry at the parsed index, or "" when it is out of range or not
     * a number. Boolean "1" shows TRUE and anything else FALSE. Error and date-typed values show
     * raw. Other values are parsed as doubles and formatted with the cell's number format and date
     * system; text that does not parse is shown as it is.
     */
    static Shown show(Cell cell, Styles styles, Xf xf, List<String> shared, boolean date1904) {
        String raw = cell.raw;
        // A missing t attribute means a numeric cell.
        String type = cell.type == null ? "n" : cell.type;
        switch (type) {
            case "s" -> {
                int i = ExternalRoomPdf.parseInt(raw.trim(), -1);
                return new Shown(i >= 0 && i < shared.size() ? shared.get(i) : "", false);
            }
            case "inlineStr", "str" -> {
                return new Shown(raw, false);
            }
            case "b" -> {
                return new Shown("1".equals(raw.trim()) ? "TRUE" : "FALSE", false);
            }
            case "e", "d" -> {
                return new Shown(raw, false);
            }
            default -> {
                if (raw.isEmpty()) {
                    return new Shown("", false);
                }
                double v;
                try {
                    v = Double.parseDouble(raw.trim());
                } catch (NumberFormatException notNumber) {
                    return new Shown(raw, false);
                }
                String fmt = styles.numFmt(xf);
                return new Shown(XlsxNumberFormat.format(v, fmt, date1904).strip(), true);
            }
        }
    }

    /**
     * Returns inline CSS for one cell: alignment, vertical alignment, font, fill and border. With
     * a null Xf only the alignment parts are produced.
     */
    private static String css(Styles styles, Xf xf, Shown shown, double scale, double baseSize) {
        var css = new StringBuilder();
        String align = xf == null ? null : xf.horizontal;
        // General alignment right-aligns numbers and leaves text to the browser default.
        if (align == null || "general".equals(align)) {
            align = shown.number ? "right" : null;
        } else if ("centerContinuous".equals(align) || "distributed".equals(align)) {
            align = "center";
        } else if ("fill".equals(align)) {
            align = null; // repeats the value across the cell
        }
        if (align != null) {
            css.append("text-align:").append(align).append(';');
        }
        // vertical alignment defaults to bottom, as in the spreadsheet
        String v = xf == null ? null : xf.vertical;
        // Always written, because browsers centre table cells vertically, while an unset vertical
        // here means bottom.
        css.append("vertical-align:").append("top".equals(v) ? "top"
                : "center".equals(v) ? "middle" : "bottom").append(';');
        if (xf != null) {
            Font f = styles.font(xf);
            if (f != null) {
                if (f.bold) {
                    css.append("font-weight:bold;");
                }
                if (f.italic) {
                    css.append("font-style:italic;");
                }
                if (f.underline) {
                    css.append("text-decoration:underline;");
                }
                // A font size is written only when it differs from the base size by more than
                // 0.01, and it is scaled like the table with a 4 pt minimum.
                if (f.size > 0 && Math.abs(f.size - baseSize) > 0.01) {
                    css.append("font-size:").append(pt(Math.max(4, f.size * scale))).append(';');
                }
                // Black is skipped as the default text colour.
                if (f.color != null && !"#000000".equals(f.color)) {
                    css.append("color:").append(f.color).append(';');
                }
            }
            // A null entry is a non-solid or colourless fill, so no background is written.
            if (xf.fillId >= 0 && xf.fillId < styles.fills.size() && styles.fills.get(xf.fillId) != null) {
                css.append("background-color:").append(styles.fills.get(xf.fillId)).append(';');
            }
            // The border entry is already CSS from borderCss and is appended as it is.
            if (xf.borderId >= 0 && xf.borderId < styles.borders.size()) {
                css.append(styles.borders.get(xf.borderId));
            }
        }
        return css.toString();
    }

    /** OOXML column width rule: round(width * MDW) + 5 px on a 96 dpi pixel grid, MDW = 7 for Calibri 11. */
    static double charsToPt(double chars) {
        // Example: 10 characters gives floor(70.5) + 5 = 75 px, and 75 × 0.75 = 56.25 pt.
        return (Math.floor(chars * 7 + 0.5) + 5) * 0.75;
    }

    /**
     * A rough estimate that counts characters from U+2E80 up as one em and all others as 0.55 em.
     * For example, "Total" at 11 pt gives 5 × 6.05 + 4 = 34.25 pt.
     */
    private static double textWidthPt(String text, double size) {
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += text.charAt(i) >= 0x2E80 ? size : size * 0.55;
        }
        return w + 4; // left + right cell padding
    }

    private static long key(int row, int col) {
        // The row goes in the high bits and the column in the low 20 bits; keys are distinct while
        // columns stay below 2^20.
        return ((long) row << 20) | col;
    }

    private static String pt(double v) {
        // Locale.ROOT makes the decimal separator a dot in any default locale, so 48 gives
        // "48.00pt".
        return String.format(java.util.Locale.ROOT, "%.2fpt", v);
    }

    /** "FFRRGGBB" -> "#RRGGBB" */
    private static String rgb(String argb) {
        // An 8-character ARGB value has its alpha byte dropped. The rest must be exactly six hex
        // digits, so "FF1F4E79" gives "#1F4E79", and theme-only or malformed colours give null.
        if (argb == null) {
            return null;
        }
        String hex = argb.length() == 8 ? argb.substring(2) : argb;
        return hex.matches("[0-9A-Fa-f]{6}") ? "#" + hex.toUpperCase(java.util.Locale.ROOT) : null;
    }

    private static boolean on(String v) {
        // Only "1" or "true" in any case count as on; null, "0" and all other values are off.
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v));
    }

    private static String attr(XMLStreamReader r, String name) {
        // All attribute reads go through ExternalRoomPdf.attr.
        return ExternalRoomPdf.attr(r, name);
    }

    private static double parseDouble(String v, double fallback) {
        // Returns the fallback for a null or unparseable value; the value is trimmed before
        // parsing.
        if (v == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
