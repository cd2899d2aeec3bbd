/*
 * Handles DOCX files as zip archives held in memory. withTrackRevisions unpacks every part, edits
 * word/settings.xml and repacks the archive, while untrackedChange reads word/document.xml of two
 * files into plain baseline text and compares the results. Both go through unzip, which caps each
 * part at 64 MiB. Both fall back quietly when a file cannot be read, returning the input unchanged
 * or an empty result.
 */
package com.eldanix.externalroom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Word tracked-changes support for external rooms: switching "Track changes" on in a DOCX, and
 * finding an edit that was made without it (the edited text with its insertions rejected and its
 * deletions restored must equal the stored text read the same way).
 */
final class ExternalRoomDocx {

    /**
     * baseline only considers elements in this namespace.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String SETTINGS = "word/settings.xml";
    private static final String DOCUMENT = "word/document.xml";
    /**
     * Per-entry limit of 64 MiB.
     */
    private static final long MAX_PART = 64L * 1024 * 1024;

    private ExternalRoomDocx() {
    }

    /** The DOCX with {@code <w:trackRevisions/>} set; input that is not a DOCX is returned as it is. */
    static byte[] withTrackRevisions(byte[] docx) {
        try {
            Map<String, byte[]> parts = unzip(docx);
            byte[] settings = parts.get(SETTINGS);
            if (settings == null) return docx;
            String xml = new String(settings, StandardCharsets.UTF_8);
            // Tracking is already on when a trackRevisions element exists without a false, 0 or
            // off value; the input is then returned byte for byte.
            if (xml.matches("(?s).*<w:trackRevisions(\\s*/>|\\s[^>]*/>|>).*")
                    && !xml.matches("(?s).*<w:trackRevisions\\s+w:val=\"(false|0|off)\".*")) {
                return docx;
            }
            // Otherwise self-closing trackRevisions elements, such as one with w:val="false", are
            // removed and a plain one is inserted right after the w:settings opening tag.
            xml = xml.replaceAll("<w:trackRevisions[^>]*/>", "");
            int open = xml.indexOf("<w:settings");
            int end = open < 0 ? -1 : xml.indexOf('>', open);
            // Gives up when there is no settings element or it is self-closing, since there is no
            // content to insert into.
            if (end < 0 || xml.charAt(end - 1) == '/') return docx;
            xml = xml.substring(0, end + 1) + "<w:trackRevisions/>" + xml.substring(end + 1);
            parts.put(SETTINGS, xml.getBytes(StandardCharsets.UTF_8));
            // Writes every part back in its original order; all parts other than settings keep
            // their bytes.
            return zip(parts);
        } catch (IOException | RuntimeException e) {
            return docx;
        }
    }

    /**
     * A short excerpt around the first untracked change, or empty when every change is tracked (or
     * either file cannot be read as a DOCX).
     */
    static Optional<String> untrackedChange(byte[] original, byte[] edited) {
        if (original == null || edited == null) return Optional.empty();
        String before;
        String after;
        try {
            before = baseline(original);
            after = baseline(edited);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
        // Equal baselines mean every difference lay inside tracked insertions or deletions.
        if (before == null || after == null || before.equals(after)) return Optional.empty();
        // Finds the first differing index i and takes text from 20 characters before it to 40
        // after it in the edited text, e.g. i = 50 gives characters 30 to 89; if that is blank,
        // the same range of the stored text is used.
        int i = 0;
        while (i < before.length() && i < after.length() && before.charAt(i) == after.charAt(i)) i++;
        int from = Math.max(0, i - 20);
        String excerpt = after.substring(from, Math.min(after.length(), i + 40)).strip();
        if (excerpt.isEmpty()) excerpt = before.substring(from, Math.min(before.length(), i + 40)).strip();
        return Optional.of("…" + excerpt + "…");
    }

    /** The body text as it was before any tracked change: insertions dropped, deletions kept. */
    private static String baseline(byte[] docx) throws IOException {
        byte[] document = unzip(docx).get(DOCUMENT);
        if (document == null) return null;
        XMLInputFactory f = XMLInputFactory.newFactory();
        // DTDs and external entities are switched off, so entity declarations inside the document
        // part are not processed.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        StringBuilder out = new StringBuilder();
        Deque<String> stack = new ArrayDeque<>();
        // Depth of open ins or moveTo elements; any text while it is above zero is inserted text
        // and is skipped.
        int inserted = 0;
        try {
            XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(document));
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT && W.equals(r.getNamespaceURI())) {
                    String name = r.getLocalName();
                    String parent = stack.peek();
                    stack.push(name);
                    if (name.equals("ins") || name.equals("moveTo")) inserted++;
                    // Text and deleted text outside insertions are kept, so deletions count as
                    // still present; getElementText consumes the end tag, so the name is popped
                    // here by hand.
                    if ((name.equals("t") || name.equals("delText")) && inserted == 0) {
                        out.append(r.getElementText());
                        stack.pop();
                    } else if (name.equals("tab") && inserted == 0 && !"tabs".equals(parent)) {
                        out.append(' ');
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT && W.equals(r.getNamespaceURI())) {
                    // An empty stack yields an empty name, so a stray end tag does not throw.
                    String name = stack.isEmpty() ? "" : stack.pop();
                    if (name.equals("ins") || name.equals("moveTo")) inserted--;
                }
            }
        } catch (javax.xml.stream.XMLStreamException e) {
            throw new IOException(e);
        }
        // Whitespace runs collapse to one space, so spacing-only differences do not count as
        // changes.
        return out.toString().replaceAll("\\s+", " ").strip();
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Reads one byte past the limit to tell a part of exactly 64 MiB from a larger
                // one.
                byte[] data = in.readNBytes((int) MAX_PART + 1);
                if (data.length > MAX_PART) throw new IOException("part too large");
                parts.put(e.getName(), data);
            }
        }
        // Bytes that yield no entries at all are treated as not a zip.
        if (parts.isEmpty()) throw new IOException("not a zip");
        return parts;
    }

    private static byte[] zip(Map<String, byte[]> parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var p : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(p.getKey()));
                zip.write(p.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
