/*
 * Turns an in-memory DOCX, XLSX or PPTX package into PDF bytes or into reading HTML, with no
 * database or storage. parts unzips only the format's own XML and .rels entries, under per-entry
 * and total size caps. A walker for each format streams those parts with a StAX reader and builds
 * an escaped HTML body. render wraps that body in a styled XHTML page and runs openhtmltopdf with
 * regular and bold Liberation Sans, plus CJK and right-to-left system fonts when found. The CJK
 * override is static state, set by useCjkFont and read on every render. XML parse errors become
 * BadDocument.
 */
package com.eldanix.externalroom;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Pure document-bytes → PDF. No DB, no storage. */
final class ExternalRoomPdf
{
    /**
     * Output caps. Visible sheets and slides past these counts are replaced by a note, and the row
     * and column caps are passed on to XlsxPrint.sheet.
     */
    static final int MAX_SHEETS = 50;
    static final int MAX_ROWS_PER_SHEET = 2000;
    static final int MAX_COLUMNS = 50;
    static final int MAX_SLIDES = 500;

    /**
     * Caps on decompressed bytes: 32 MiB for each kept entry, and 160 MiB summed over all kept
     * entries. Entries that parts skips count toward neither.
     */
    private static final long MAX_PART_BYTES = 32L * 1024 * 1024;
    private static final long MAX_TOTAL_BYTES = 160L * 1024 * 1024;
    /**
     * Family name under which both bundled Liberation faces are registered. The CSS font stack
     * refers to the same constant, so the two always agree.
     */
    private static final String FONT = "Liberation Sans";
    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    // Real bold face of the same family, so bold text is not synthesized.
    private static final String BOLD_RESOURCE = "/fonts/LiberationSans-Bold.ttf";
    /**
     * Family name used only to link the registered CJK file to its entry in the CSS stack.
     */
    private static final String CJK_FONT = "Layers CJK";
    // Liberation Sans has no CJK: without a fallback font every Chinese/
    // Japanese/Korean character renders as ".notdef" boxes. Registered only
    // when a known system font file exists — we never bundle one.
    private static final String[] CJK_FALLBACKS = {
        "/System/Library/Fonts/Supplemental/Arial Unicode.ttf",
        "/Library/Fonts/Arial Unicode.ttf",
        "/usr/share/fonts/opentype/ipafont-gothic/ipag.ttf",
        "/usr/share/fonts/truetype/fonts-japanese-gothic.ttf"
    };
    // Right-to-left script coverage from system fonts, when present.
    private static final String RTL_FONT = "Layers RTL";
    /**
     * Searched in order on every render, and the first existing file wins.
     */
    private static final String[] RTL_FALLBACKS = {
        "/usr/share/fonts/noto/NotoSansArabic-Regular.ttf",
        "/usr/share/fonts/truetype/noto/NotoSansArabic-Regular.ttf",
        "/usr/share/fonts/dejavu/DejaVuSans.ttf",
        "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
        "/usr/share/fonts/ttf-dejavu/DejaVuSans.ttf"
    };
    /**
     * The r:id attributes on sheet and sldId live in this namespace. They are read with
     * getAttributeValue(NS_R, ...) because attr only matches attributes that have no namespace.
     */
    private static final String NS_R =
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** Refusal of a broken or oversized document, with a user-facing message. */
    static final class BadDocument extends Exception
    {
        BadDocument(String message) { super(message); }
    }

    /**
     * Written by useCjkFont and read by cjkFont, possibly from other threads, hence volatile. Null
     * means the system path list is searched.
     */
    private static volatile Path configuredCjkFont;

    private ExternalRoomPdf() {}

    /**
     * Same as the four-argument form with an empty trailer.
     */
    static byte[] render(ExternalRoomFormat format, byte[] bytes, String title) throws Exception
    {
        return render(format, bytes, title, "");
    }

    /** {@code trailerHtml} is appended inside the document, right after
     *  the rendered body; null appends nothing. */
    static byte[] render(ExternalRoomFormat format, byte[] bytes, String title,
                         String trailerHtml) throws Exception
    {
        // Broken or oversized packages already fail here with BadDocument, before any walker runs.
        Map<String, byte[]> parts = parts(bytes, format);
        String body;
        try {
            // XLSX receives the title heading so it lands inside the first sheet's block, which
            // may get its own landscape page. DOCX and PPTX get the title prepended further down
            // instead.
            body = switch (format) {
                case DOCX -> docxBody(parts);
                case XLSX -> xlsxBody(parts, "<h1>" + esc(title) + "</h1>");
                case PPTX -> pptxBody(parts);
            };
        } catch(XMLStreamException broken) {
            // Any StAX error from any walker gives this one message. Locale.ROOT upper-cases
            // "docx" to "DOCX" under every default locale.
            throw new BadDocument("Файл повреждён: " + format.extension().toUpperCase(Locale.ROOT)
                + " не читается");
        }
        // PPTX turns every page landscape. XLSX sheets can switch page by page through the named
        // page "land".
        boolean landscape = format == ExternalRoomFormat.PPTX;
        // Font files are looked up on each call, so a font installed or removed later takes effect
        // at the next render.
        Path cjkFile = cjkFont();
        Path rtlFile = firstFile(RTL_FALLBACKS);
        // Example: with only a CJK file found, the stack is 'Liberation Sans','Layers
        // CJK',sans-serif. The fallback families come after the Latin face, so they serve only
        // characters it lacks.
        String fontStack = "'" + FONT + "'"
            + (cjkFile == null ? "" : ",'" + CJK_FONT + "'")
            + (rtlFile == null ? "" : ",'" + RTL_FONT + "'")
            + ",sans-serif";
        // Body texts pass through esc before reaching here, while trailerHtml is inserted as
        // given. The XHTML namespace marks the page as XHTML for the renderer.
        String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/><style>"
            + "@page{size:A4" + (landscape ? " landscape" : "") + ";margin:"
            + (format == ExternalRoomFormat.XLSX ? "12mm" : "15mm") + "}"
            // Wide sheets turn landscape per page, not for the whole document.
            + "@page land{size:A4 landscape;margin:12mm}"
            + ".sheet.land{page:land}"
            + "body{font-family:" + fontStack + ";font-size:10pt}h1{font-size:14pt;margin:0 0 8mm}"
            + "h2{font-size:12pt;margin:6mm 0 3mm}"
            + ".text{white-space:pre-wrap;font-size:11pt}"
            + "table{border-collapse:collapse;-fs-table-paginate:paginate;width:100%}"
            + "th,td{border:0.5pt solid #999;padding:1pt 3pt;font-size:8pt;vertical-align:top;word-wrap:break-word}"
            + "th{background:#eee;font-weight:normal;color:#555}"
            // Spreadsheet tables use a fixed layout with their own widths.
            + "table.xl{table-layout:fixed;width:auto}"
            + "table.xl td{border:none;padding:0.5pt 2pt;font-size:inherit;vertical-align:bottom}"
            + "table.xl.grid td{border:0.5pt solid #ccc}"
            + ".slide{page-break-after:always}.slide:last-child{page-break-after:auto}"
            + ".note{color:#666;font-size:8pt;margin-top:2mm}"
            // Signature stamp block.
            + ".stamp{border:1pt solid #1a4d8f;padding:3mm;margin-top:8mm;font-size:9pt;page-break-inside:avoid}"
            + ".stamp h2{margin:0 0 2mm;color:#1a4d8f}"
            + ".stamp .hash{font-family:monospace;word-wrap:break-word;font-size:8pt}"
            + "</style></head><body>"
            // XLSX puts the title before its first sheet heading itself.
            + (format == ExternalRoomFormat.XLSX ? "" : "<h1>" + esc(title) + "</h1>")
            + body
            + (trailerHtml == null ? "" : trailerHtml)
            + "</body></html>";
        var out = new ByteArrayOutputStream();
        // The regular face is supplied through a method reference, so a fresh stream is opened
        // whenever the builder asks. Both faces share one family name, so font-weight 700 picks
        // the bold file. The trailing true asks for subsetting.
        PdfRendererBuilder builder = new PdfRendererBuilder()
            .useFastMode()
            .useFont(ExternalRoomPdf::font, FONT)
            // Bold face of the same family, weight 700.
            .useFont(() -> ExternalRoomPdf.class.getResourceAsStream(BOLD_RESOURCE), FONT, 700,
                BaseRendererBuilder.FontStyle.NORMAL, true);
        // Only the fonts found above are registered, matching exactly the names that were put in
        // the CSS stack.
        if (cjkFile != null) builder.useFont(cjkFile.toFile(), CJK_FONT);
        if (rtlFile != null) builder.useFont(rtlFile.toFile(), RTL_FONT);
        // Bidi splitting and reordering for right-to-left text.
        builder.useUnicodeBidiSplitter(IcuBidi.SPLITTER)
            .useUnicodeBidiReorderer(IcuBidi.REORDERER)
            .withHtmlContent(html, null)
            .toStream(out)
            .run();
        return out.toByteArray();
    }

    /** Overrides the CJK fallback font; a path that is not a regular file clears the override. */
    static void useCjkFont(Path path)
    {
        // Example: a directory or a missing path stores null, which restores the fallback search.
        configuredCjkFont = path != null && Files.isRegularFile(path) ? path : null;
    }

    /**
     * Returns the configured override first, then the first existing fallback path. Null means no
     * CJK face is registered and it is left out of the font stack.
     */
    static Path cjkFont()
    {
        Path configured = configuredCjkFont;
        if (configured != null) return configured;
        for(String p : CJK_FALLBACKS)
        {
            Path candidate = Path.of(p);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Same search as cjkFont's fallback loop, but without an override.
     */
    private static Path firstFile(String[] candidates)
    {
        for(String p : candidates)
        {
            Path candidate = Path.of(p);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Opens a new stream on the regular font resource, which lies inside the PDFBox jar, each time
     * the builder calls it.
     */
    private static InputStream font()
    {
        return ExternalRoomPdf.class.getResourceAsStream(FONT_RESOURCE);
    }

    /** HTML for reading in the browser; XLSX and PPTX reuse the walkers
     *  the PDF is built from. */
    static String readingHtml(ExternalRoomFormat format, byte[] bytes) throws Exception
    {
        // DOCX goes through ExternalRoomHtml instead of docxBody. XLSX gets an empty title, so no
        // h1 appears.
        Map<String, byte[]> parts = parts(bytes, format);
        try {
            return switch (format) {
                case DOCX -> ExternalRoomHtml.docx(parts);
                case XLSX -> xlsxBody(parts, "");
                case PPTX -> pptxBody(parts);
            };
        } catch(XMLStreamException broken) {
            throw new BadDocument("Файл повреждён: " + format.extension().toUpperCase(Locale.ROOT)
                + " не читается");
        }
    }

    /** Whether a DOCX original carries tracked changes; other formats and
     *  unreadable XML answer false. */
    static boolean hasRevisions(ExternalRoomFormat format, byte[] bytes) throws Exception
    {
        // Broken-zip and oversize errors from parts still propagate as BadDocument. Only XML
        // errors turn into false.
        if (format != ExternalRoomFormat.DOCX) return false;
        try {
            return ExternalRoomHtml.hasRevisions(parts(bytes, format));
        } catch(XMLStreamException broken) {
            return false;
        }
    }

    // ── DOCX → accepted text ────────────────────────────────────

    private static String docxBody(Map<String, byte[]> parts) throws Exception
    {
        byte[] document = parts.get("word/document.xml");
        if (document == null) throw new BadDocument("DOCX не содержит document.xml");

        // Accepted view: deleted text sits in w:delText and is skipped,
        // inserted text is plain w:t. A w:tab inside w:tabs is a tab stop
        // definition, not text.
        var text = new StringBuilder();
        var reader = reader(document);
        try {
            // Depth of open w:tabs elements. Example: the w:tab in <w:tabs><w:tab/></w:tabs> adds
            // nothing, while a w:tab inside a run adds '\t'.
            int tabsInProgress = 0;
            while(reader.hasNext())
            {
                int event = reader.next();
                // Elements are matched by local name only, whatever their namespace.
                if (event == XMLStreamConstants.START_ELEMENT) switch(reader.getLocalName())
                {
                    // getElementText consumes everything through the closing tag, so the t
                    // END_ELEMENT never reaches the branch below.
                    case "t"    -> text.append(reader.getElementText());
                    case "tab"  -> { if (tabsInProgress == 0) text.append('\t'); }
                    case "br", "cr" -> text.append('\n');
                    case "tabs" -> tabsInProgress++;
                    default -> {}
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    // Every paragraph end adds '\n', so the text ends with one. The pre-wrap CSS
                    // keeps these newlines as line breaks.
                    if ("p".equals(reader.getLocalName())) text.append('\n');
                    else if ("tabs".equals(reader.getLocalName())) tabsInProgress--;
                }
            }
        } finally {
            reader.close();
        }
        // The whole text is escaped once and placed in a single pre-wrap div.
        return "<div class=\"text\">" + esc(text.toString()) + "</div>";
    }

    // ── XLSX → one compact table per sheet ──────────────────────

    private static String xlsxBody(
        Map<String, byte[]> parts, String titleHtml) throws Exception
    {
        byte[] workbook = parts.get("xl/workbook.xml");
        if (workbook == null) throw new BadDocument("XLSX не содержит workbook.xml");
        // Targets resolve against "xl/". Example: "worksheets/sheet1.xml" becomes
        // "xl/worksheets/sheet1.xml".
        Map<String, String> rels = rels(parts.get("xl/_rels/workbook.xml.rels"), "xl/");
        // A missing sharedStrings part yields an empty list.
        List<String> shared = sharedStrings(parts.get("xl/sharedStrings.xml"));
        XlsxPrint.Styles styles = XlsxPrint.styles(parts.get("xl/styles.xml"));

        // Each entry is name, resolved part path and state. The path is null when r:id is absent
        // or not found in rels.
        var sheets = new ArrayList<String[]>();   // name, path, state
        // Keyed by localSheetId, which is the sheet's position in workbook order including hidden
        // sheets, so lookups use i and not rendered. A value without digits becomes -1, which no
        // sheet matches.
        var printAreas = new HashMap<Integer, String>();
        boolean date1904 = false;
        var reader = reader(workbook);
        try {
            while(reader.hasNext())
            {
                if (reader.next() != XMLStreamConstants.START_ELEMENT) continue;
                switch(reader.getLocalName())
                {
                    case "workbookPr" ->
                    {
                        // "1" or "true" in any case.
                        String flag = attr(reader, "date1904");
                        // Example: "TRUE" gives true, while "0" or an absent attribute (null)
                        // gives false.
                        date1904 = "1".equals(flag) || "true".equalsIgnoreCase(flag);
                    }
                    case "sheet" ->
                    {
                        String rid = reader.getAttributeValue(NS_R, "id");
                        sheets.add(new String[] { attr(reader, "name"),
                            rid == null ? null : rels.get(rid), attr(reader, "state") });
                    }
                    case "definedName" ->
                    {
                        String local = attr(reader, "localSheetId");
                        if ("_xlnm.Print_Area".equals(attr(reader, "name")) && local != null)
                            printAreas.put(parseInt(local, -1), reader.getElementText());
                    }
                    default -> {}
                }
            }
        } finally {
            reader.close();
        }

        var body = new StringBuilder();
        int rendered = 0;
        for(int i = 0; i < sheets.size(); i++)
        {
            var sheet = sheets.get(i);
            // Hidden sheets are skipped before counting, so they use none of the MAX_SHEETS
            // budget.
            if ("hidden".equals(sheet[2]) || "veryHidden".equals(sheet[2])) continue;
            // The post-increment compares the old count. Sheets 1 to 50 pass, and the 51st visible
            // sheet sees 50, emits the note and stops.
            if (rendered++ >= MAX_SHEETS)
            {
                body.append("<p class=\"note\">Показаны первые ").append(MAX_SHEETS)
                    .append(" листов.</p>");
                break;
            }
            // First rendered sheet carries the room title.
            String heading = (rendered == 1 ? titleHtml : "") + "<h2>"
                + esc(sheet[0] == null ? "Лист " + rendered : sheet[0]) + "</h2>";
            // A sheet whose part is missing or unresolved renders as a portrait block holding an
            // "empty sheet" note.
            byte[] sheetXml = sheet[1] == null ? null : parts.get(sheet[1]);
            body.append(sheetXml == null
                ? "<div class=\"sheet port\">" + heading + "<p class=\"note\">Лист пуст.</p></div>"
                : XlsxPrint.sheet(sheetXml, shared, styles, date1904,
                    printAreas.get(i), MAX_ROWS_PER_SHEET, MAX_COLUMNS, heading));
        }
        return body.toString();
    }

    private static List<String> sharedStrings(byte[] xml) throws Exception
    {
        // List position equals the shared-string index that cells refer to. A missing part yields
        // an empty list.
        var strings = new ArrayList<String>();
        if (xml == null) return strings;
        var reader = reader(xml);
        try {
            StringBuilder current = null;
            // Depth of open rPh elements. Phonetic text is dropped, and t outside any si (current
            // null) is ignored. Example:
            // <si><r><t>ab</t></r><r><t>c</t></r><rPh><t>x</t></rPh></si> gives "abc".
            int phonetic = 0;
            while(reader.hasNext())
            {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) switch(reader.getLocalName())
                {
                    case "si" -> current = new StringBuilder();
                    case "rPh" -> phonetic++;
                    case "t" ->
                    {
                        String t = reader.getElementText();
                        if (current != null && phonetic == 0) current.append(t);
                    }
                    default -> {}
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    if ("rPh".equals(reader.getLocalName())) phonetic--;
                    else if ("si".equals(reader.getLocalName()) && current != null)
                    {
                        strings.add(current.toString());
                        current = null;
                    }
                }
            }
        } finally {
            reader.close();
        }
        return strings;
    }

    /**
     * Reads the leading letters of a cell reference as bijective base 26 and stops at the first
     * non-letter. Example: "AB12" gives 1*26+2 = 28, and "12" gives 0, which is raised to 1.
     * Accumulation stops once above 100000, so long letter runs cannot overflow.
     */
    static int columnOf(String ref)
    {
        int column = 0;
        for(int i = 0; i < ref.length(); i++)
        {
            char c = Character.toUpperCase(ref.charAt(i));
            if (c < 'A' || c > 'Z') break;
            column = column * 26 + (c - 'A' + 1);
            if (column > 100_000) break;
        }
        return Math.max(column, 1);
    }

    /**
     * Inverse of columnOf. Example: 28 takes (27)%26 = 1, giving 'B', then c = 27/26 = 1 gives
     * 'A', so the result is "AB". Zero or negative input gives "".
     */
    static String columnName(int column)
    {
        var sb = new StringBuilder();
        for(int c = column; c > 0; c = (c - 1) / 26)
            sb.insert(0, (char)('A' + (c - 1) % 26));
        return sb.toString();
    }

    // ── PPTX → one slide section per slide ──────────────────────

    private static String pptxBody(Map<String, byte[]> parts) throws Exception
    {
        byte[] presentation = parts.get("ppt/presentation.xml");
        if (presentation == null) throw new BadDocument("PPTX не содержит presentation.xml");
        // Slide order is the order of sldId elements in presentation.xml. Ids missing from rels,
        // including external ones, are skipped.
        Map<String, String> rels = rels(parts.get("ppt/_rels/presentation.xml.rels"), "ppt/");
        var slideParts = new ArrayList<String>();
        var reader = reader(presentation);
        try {
            while(reader.hasNext())
            {
                if (reader.next() != XMLStreamConstants.START_ELEMENT
                    || !"sldId".equals(reader.getLocalName())) continue;
                String rid = reader.getAttributeValue(NS_R, "id");
                if (rid != null && rels.get(rid) != null) slideParts.add(rels.get(rid));
            }
        } finally {
            reader.close();
        }

        var body = new StringBuilder();
        int rendered = 0;
        for(String part : slideParts)
        {
            // Exactly MAX_SLIDES sections render before the note replaces the rest.
            if (rendered >= MAX_SLIDES)
            {
                body.append("<p class=\"note\">Показаны первые ").append(MAX_SLIDES)
                    .append(" слайдов.</p>");
                break;
            }
            // Slides are numbered by position. A slide whose part is absent from the package still
            // gets an empty numbered section.
            body.append("<div class=\"slide\"><h2>Слайд ").append(++rendered).append("</h2><div class=\"text\">");
            byte[] slide = parts.get(part);
            if (slide != null) body.append(esc(slideText(slide)));
            body.append("</div></div>");
        }
        // Also reached when presentation.xml lists no resolvable slides.
        if (rendered == 0) body.append("<p class=\"note\">В презентации нет слайдов.</p>");
        return body.toString();
    }

    private static String slideText(byte[] xml) throws Exception
    {
        var text = new StringBuilder();
        var reader = reader(xml);
        try {
            // Example: an empty placeholder paragraph followed by "Hi" gives "Hi\n", which strip
            // turns into "Hi".
            boolean paragraphHasText = false;
            while(reader.hasNext())
            {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) switch(reader.getLocalName())
                {
                    case "p" -> paragraphHasText = false;
                    case "t" ->
                    {
                        String t = reader.getElementText();
                        text.append(t);
                        if (!t.isEmpty()) paragraphHasText = true;
                    }
                    case "br" -> text.append('\n');
                    default -> {}
                }
                // Empty placeholder paragraphs ("click to add title") are not
                // content — no blank line unless they carried text.
                else if (event == XMLStreamConstants.END_ELEMENT
                    && "p".equals(reader.getLocalName()) && paragraphHasText) text.append('\n');
            }
        } finally {
            reader.close();
        }
        // strip trims the leading and trailing whitespace left by the newlines added after
        // paragraphs.
        return text.toString().strip();
    }

    // ── package plumbing ────────────────────────────────────────

    /** .rels → rId → bundle-relative path. External relationships never
     *  become targets. */
    private static Map<String, String> rels(byte[] xml, String baseDir) throws Exception
    {
        // A later duplicate Id overwrites an earlier one. Example with baseDir "ppt/":
        // "slides/slide1.xml" becomes "ppt/slides/slide1.xml", and "/ppt/slides/slide2.xml"
        // becomes "ppt/slides/slide2.xml".
        var ids = new HashMap<String, String>();
        if (xml == null) return ids;
        var reader = reader(xml);
        try {
            while(reader.hasNext())
            {
                if (reader.next() != XMLStreamConstants.START_ELEMENT
                    || !"Relationship".equals(reader.getLocalName())) continue;
                String id = attr(reader, "Id");
                String target = attr(reader, "Target");
                if (id == null || target == null || "External".equals(attr(reader, "TargetMode"))) continue;
                ids.put(id, normalize(target.startsWith("/") ? target.substring(1) : baseDir + target));
            }
        } finally {
            reader.close();
        }
        return ids;
    }

    /** "ppt/slides/../media/x" → "ppt/media/x" ("/" targets already lost
     *  their slash); climbing above the root is dropped, not trusted. */
    private static String normalize(String path)
    {
        // Example: "ppt/../../x" pops "ppt", ignores the extra "..", and gives "x". Empty and "."
        // segments vanish, so "a//./b" gives "a/b".
        var segments = new ArrayList<String>();
        for(String s : path.split("/"))
        {
            if (s.isEmpty() || ".".equals(s)) continue;
            if ("..".equals(s)) { if (!segments.isEmpty()) segments.remove(segments.size() - 1); }
            else segments.add(s);
        }
        return String.join("/", segments);
    }

    private static Map<String, byte[]> parts(byte[] bytes, ExternalRoomFormat format)
        throws Exception
    {
        // Example for DOCX: "[Content_Types].xml", "_rels/.rels" and "word/media/…" entries are
        // skipped. Only "word/…" names ending in .xml or .rels are kept.
        String prefix = switch(format)
        {
            case DOCX -> "word/";
            case XLSX -> "xl/";
            case PPTX -> "ppt/";
        };
        // LinkedHashMap keeps zip order. A duplicate name replaces the earlier data, but both
        // count toward total.
        var entries = new LinkedHashMap<String, byte[]>();
        long total = 0;
        try(var zip = new ZipInputStream(new ByteArrayInputStream(bytes)))
        {
            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null)
            {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix)
                    || (!name.endsWith(".xml") && !name.endsWith(".rels"))) continue;
                byte[] data = readLimited(zip, MAX_PART_BYTES);
                // Only kept entries add to total, measured by their actual decompressed size.
                if ((total += data.length) > MAX_TOTAL_BYTES)
                    throw new BadDocument("Документ слишком велик для PDF");
                entries.put(name, data);
            }
        }
        catch(ZipException broken)
        {
            throw new BadDocument("Файл повреждён: это не "
                + format.extension().toUpperCase(Locale.ROOT));
        }
        return entries;
    }

    /** The actual decompressed size is the limit (zip bombs lie in the
     *  header, not in counting bytes). */
    private static byte[] readLimited(InputStream in, long max) throws Exception
    {
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        long read = 0;
        int n;
        // ZipInputStream returns -1 at the end of the current entry, which ends the loop for that
        // entry. Up to max bytes are accepted, and the chunk that crosses the limit throws before
        // it is written.
        while((n = in.read(buffer)) > 0)
        {
            if ((read += n) > max) throw new BadDocument("Часть документа слишком велика для PDF");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static XMLStreamReader reader(byte[] xml) throws Exception
    {
        // A new factory is made on each call. Turning off DTD support and external entities keeps
        // doctype and entity declarations inside a part from being processed. Namespace awareness
        // lets getAttributeValue(NS_R, ...) and the namespace check in attr work.
        var factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return factory.createXMLStreamReader(new ByteArrayInputStream(xml));
    }

    /** Lookup of an attribute by local name that carries no namespace. */
    static String attr(XMLStreamReader reader, String local)
    {
        // Example: an r:id attribute never matches attr(reader, "id") because it carries a
        // namespace. The first matching attribute wins.
        for(int i = 0; i < reader.getAttributeCount(); i++)
            if (local.equals(reader.getAttributeLocalName(i))
                && (reader.getAttributeNamespace(i) == null
                    || reader.getAttributeNamespace(i).isEmpty()))
                return reader.getAttributeValue(i);
        return null;
    }

    /**
     * Keeps only the digits, wherever they appear. Example: "-3" gives 3, and "a1b2" gives 12.
     * More than 9 digits returns the fallback, so Integer.parseInt cannot overflow.
     */
    static int parseInt(String s, int fallback)
    {
        if (s == null) return fallback;
        var digits = new StringBuilder();
        for(char c : s.toCharArray()) if (c >= '0' && c <= '9') digits.append(c);
        if (digits.isEmpty() || digits.length() > 9) return fallback;
        return Integer.parseInt(digits.toString());
    }

    static String esc(String text)
    {
        // '&' is replaced first so the entities added afterwards are not escaped again. Example:
        // "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
