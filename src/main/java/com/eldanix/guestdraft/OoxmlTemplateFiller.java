/*
 * Fills an OOXML package, given as zip bytes, with answer text. It unzips every file entry into an
 * ordered map of entry name to bytes, capping total and per-entry inflated size with the limits in
 * Apache POI's ZipSecureFile. For "docx" it swaps literal markers in word/document.xml. For "xlsx"
 * it resolves defined names to single cells through the workbook relationships and writes each
 * answer as an inline string. The map is then zipped again, and any IOException becomes a
 * Rejected(400) error.
 */
package com.eldanix.guestdraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.openxml4j.util.ZipSecureFile;

final class OoxmlTemplateFiller {
    private OoxmlTemplateFiller() {}

    static byte[] fill(byte[] bytes, String format, Map<String, List<String>> handles, Map<String, String> answers) {
        // With nothing to fill, a copy is returned and the zip is never parsed; any other format
        // is unzipped and rezipped with unchanged content.
        if (answers.isEmpty() || handles.isEmpty()) return bytes.clone();
        try {
            var parts = unzip(bytes);
            if ("docx".equals(format)) fillDocx(parts, handles, answers);
            if ("xlsx".equals(format)) fillXlsx(parts, handles, answers);
            return zip(parts);
        } catch (IOException ex) {
            throw new GuestDraftService.Rejected(400, "ERR_FILL_PACKAGE");
        }
    }

    private static void fillDocx(Map<String, byte[]> parts, Map<String, List<String>> handles, Map<String, String> answers) {
        var path = "word/document.xml";
        byte[] data = parts.get(path);
        if (data == null) return;
        String xml = new String(data, StandardCharsets.UTF_8);
        for (var e : answers.entrySet()) {
            // Each answer is XML-escaped once, then applied for every reference its key maps to; a
            // marker only matches if its text appears unbroken in document.xml.
            for (String ref : handles.getOrDefault(e.getKey(), List.of())) xml = replaceMarker(xml, ref, xml(e.getValue()));
        }
        parts.put(path, xml.getBytes(StandardCharsets.UTF_8));
    }

    // A "#first" or "#last" suffix replaces only that single occurrence; otherwise every occurrence is replaced.
    private static String replaceMarker(String xml, String ref, String value) {
        if (ref.endsWith("#first")) {
            // Six is the length of "#first", so "{{name}}#first" yields the marker "{{name}}".
            String marker = ref.substring(0, ref.length() - 6);
            int at = xml.indexOf(marker);
            return at < 0 ? xml : xml.substring(0, at) + value + xml.substring(at + marker.length());
        }
        if (ref.endsWith("#last")) {
            // Five is the length of "#last".
            String marker = ref.substring(0, ref.length() - 5);
            int at = xml.lastIndexOf(marker);
            return at < 0 ? xml : xml.substring(0, at) + value + xml.substring(at + marker.length());
        }
        // String.replace swaps every literal occurrence, or none if the marker is absent.
        return xml.replace(ref, value);
    }

    private static void fillXlsx(Map<String, byte[]> parts, Map<String, List<String>> handles, Map<String, String> answers) {
        // Both parts are needed to turn a sheet name into its worksheet part path; without either,
        // nothing is filled.
        String workbook = text(parts, "xl/workbook.xml"), rels = text(parts, "xl/_rels/workbook.xml.rels");
        if (workbook == null || rels == null) return;
        Map<String, String> sheets = sheetParts(workbook, rels);
        Map<String, Cell> names = definedNames(workbook, sheets);
        for (var e : answers.entrySet()) {
            for (String name : handles.getOrDefault(e.getKey(), List.of())) {
                Cell cell = names.get(name);
                if (cell != null) putInlineString(parts, cell, e.getValue());
            }
        }
    }

    /**
     * Captures the name, the sheet name (quoted or bare), the column letters and the row digits of
     * a single-cell reference. "<definedName name="Guest">'Sheet 1'!$B$3</definedName>" gives
     * Guest, Sheet 1 and B3; ranges such as A1:B2 do not match.
     */
    private static final Pattern DEFINED_NAME = Pattern.compile(
        "<definedName[^>]*\\bname=\"([^\"]+)\"[^>]*>(?:'([^']+)'|([^!<]+))!\\$?([A-Z]+)\\$?([0-9]+)</definedName>");
    /**
     * Requires the name attribute to come before r:id within the sheet element.
     */
    private static final Pattern SHEET = Pattern.compile("<sheet[^>]*\\bname=\"([^\"]+)\"[^>]*\\br:id=\"([^\"]+)\"[^>]*/>");
    private static final Pattern REL = Pattern.compile("<Relationship[^>]*\\bId=\"([^\"]+)\"[^>]*\\bTarget=\"([^\"]+)\"[^>]*/>");

    private static Map<String, String> sheetParts(String workbook, String rels) {
        var targets = new LinkedHashMap<String, String>();
        var r = REL.matcher(rels);
        while (r.find()) targets.put(r.group(1), r.group(2));
        var out = new LinkedHashMap<String, String>();
        var s = SHEET.matcher(workbook);
        while (s.find()) {
            String target = targets.get(s.group(2));
            // Targets containing ".." are dropped; a leading "/" marks a package path, anything
            // else is relative to xl/, so "worksheets/sheet1.xml" becomes
            // "xl/worksheets/sheet1.xml".
            if (target != null && !target.contains("..")) out.put(s.group(1), target.startsWith("/") ? target.substring(1) : "xl/" + target);
        }
        return out;
    }

    private static Map<String, Cell> definedNames(String workbook, Map<String, String> sheets) {
        var out = new LinkedHashMap<String, Cell>();
        var m = DEFINED_NAME.matcher(workbook);
        while (m.find()) {
            String sheetName = m.group(2) != null ? m.group(2) : m.group(3);
            String part = sheets.get(sheetName);
            // A later duplicate name overwrites an earlier one, and names on sheets without a
            // resolved part are skipped.
            if (part != null) out.put(m.group(1), new Cell(part, m.group(4) + m.group(5)));
        }
        return out;
    }

    private static void putInlineString(Map<String, byte[]> parts, Cell cell, String value) {
        String xml = text(parts, cell.part());
        if (xml == null) return;
        // Matches the c element whose r attribute equals the reference, whether self-closing or
        // with content up to the first closing tag; a cell not present in the sheet XML is left
        // unwritten.
        var cellPattern = Pattern.compile("<c\\b([^>]*?\\br=\"" + Pattern.quote(cell.ref()) + "\"[^>/]*)(?:/>|>.*?</c>)", Pattern.DOTALL);
        var m = cellPattern.matcher(xml);
        if (!m.find()) return;
        // Drops any existing type attribute so the added t="inlineStr" is the only one, while
        // keeping the rest, such as the style.
        String attrs = m.group(1).replaceAll("\\s+t=\"[^\"]*\"", "");
        String replacement = "<c" + attrs + " t=\"inlineStr\"><is><t>" + xml(value) + "</t></is></c>";
        // quoteReplacement keeps "$" and "\" in the answer literal instead of treating them as
        // group references.
        xml = m.replaceFirst(java.util.regex.Matcher.quoteReplacement(replacement));
        parts.put(cell.part(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Map<String, byte[]> parts, String path) {
        var data = parts.get(path); return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static String xml(String value) {
        // Strips characters XML 1.0 forbids, then escapes; "&" goes first so the entities added
        // afterwards are not escaped again.
        return value.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "")
            .replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }

    private static LinkedHashMap<String, byte[]> unzip(byte[] bytes) throws IOException {
        var out = new LinkedHashMap<String, byte[]>();
        double minRatio = ZipSecureFile.getMinInflateRatio();
        // Total inflated bytes allowed is the compressed size divided by the minimum inflate
        // ratio; 10,000 bytes at 0.01 allows 1,000,000. A ratio of zero or below means no total
        // cap.
        long budget = minRatio > 0 ? (long) Math.min((double) Long.MAX_VALUE, bytes.length / minRatio) : Long.MAX_VALUE;
        try (var in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry e; while ((e = in.getNextEntry()) != null) if (!e.isDirectory()) {
                byte[] data = readBounded(in, Math.min(budget, ZipSecureFile.getMaxEntrySize()));
                budget -= data.length;
                // A repeated entry name keeps only its last data; directory entries are not
                // carried over.
                out.put(e.getName(), data);
            }
        }
        return out;
    }

    private static byte[] readBounded(ZipInputStream in, long limit) throws IOException {
        // Negative limits clamp to zero and the cap stays below the array size limit, so cap + 1
        // is still a valid length.
        int cap = (int) Math.min(Math.max(limit, 0L), Integer.MAX_VALUE - 9L);
        // Reading one byte past the cap reveals overflow: with limit 100, a 101-byte read throws.
        byte[] data = in.readNBytes(cap + 1);
        if (data.length > cap) throw new IOException("zip entry exceeds size limit");
        return data;
    }

    private static byte[] zip(LinkedHashMap<String, byte[]> parts) throws IOException {
        var baos = new ByteArrayOutputStream();
        try (var z = new ZipOutputStream(baos)) {
            // The LinkedHashMap keeps entries in the order they were read.
            for (var p : parts.entrySet()) { z.putNextEntry(new ZipEntry(p.getKey())); z.write(p.getValue()); z.closeEntry(); }
        }
        return baos.toByteArray();
    }

    /**
     * Worksheet part path plus an A1-style reference such as "B3".
     */
    private record Cell(String part, String ref) {}
}
