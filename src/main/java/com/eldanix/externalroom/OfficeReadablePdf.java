package com.eldanix.externalroom;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Renders an office document's bytes to a readable PDF through {@link ExternalRoomPdf},
 * optionally with a stamped identity block on the summary page.
 */
public final class OfficeReadablePdf {

    private OfficeReadablePdf() {
    }

    /**
     * Render a file's bytes to PDF bytes. Returns empty for an unsupported, empty or
     * undecodable document.
     */
    public static Optional<byte[]> render(String fileName, byte[] bytes) throws Exception {
        Optional<ExternalRoomFormat> fmt = ExternalRoomFormat.of(fileName);
        // The format comes from the file name alone. Null or zero-length bytes return empty before
        // anything is rendered.
        if (fmt.isEmpty() || bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        // Strips only the last alphanumeric extension: "report.v2.docx" becomes "report.v2" and
        // "notes" stays unchanged.
        String title = fileName.replaceAll("\\.[A-Za-z0-9]+$", "");
        try {
            return Optional.of(ExternalRoomPdf.render(fmt.get(), bytes, title));
        } catch (ExternalRoomPdf.BadDocument bad) {
            return Optional.empty();
        }
    }

    /**
     * Convenience: {@code renderStamped(fileName, bytes, headingLabel, fields,
     * hashField, note, null, false)}.
     */
    public static Optional<byte[]> renderStamped(String fileName, byte[] bytes, String headingLabel,
            Map<String, String> fields, String hashField, String note) throws Exception {
        return renderStamped(fileName, bytes, headingLabel, fields, hashField, note, null, false);
    }

    /**
     * Render a file's bytes to PDF bytes with an identity block (heading, field rows and an
     * optional note) stamped into the document. Returns empty for an unsupported, empty or
     * undecodable document.
     *
     * @param fields rows in display order (empty values are skipped); the row keyed by
     *        {@code hashField} (if present) gets the {@code hash} style.
     * @param note optional appended qualifier; null/blank to leave it out.
     * @param renderLang language tag stamped as {@code lang="…"} on the block when it looks
     *        like a valid tag.
     * @param forceRtl renders the block right-to-left ({@code dir="rtl"}).
     */
    public static Optional<byte[]> renderStamped(String fileName, byte[] bytes, String headingLabel,
            Map<String, String> fields, String hashField, String note, String renderLang, boolean forceRtl)
            throws Exception {
        Optional<ExternalRoomFormat> fmt = ExternalRoomFormat.of(fileName);
        if (fmt.isEmpty() || bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        StringBuilder body = new StringBuilder("<div class=\"stamp\"");
        // Allows only a 2–3 letter tag with one optional 2–4 letter subtag, for example "en" or
        // "pt-BR"; "zh-Hant-TW" is dropped. Matching values are appended unescaped, so the pattern
        // alone keeps quotes and markup out of the attribute.
        if (renderLang != null && renderLang.matches("[A-Za-z]{2,3}(-[A-Za-z]{2,4})?")) {
            body.append(" lang=\"").append(renderLang).append('"');
        }
        if (forceRtl) {
            body.append(" dir=\"rtl\" style=\"direction:rtl;text-align:right\"");
        }
        body.append("><h2>")
            .append(ExternalRoomPdf.esc(headingLabel)).append("</h2>");
        // Rows appear in the map's iteration order, so callers need an insertion-ordered map to
        // control display order.
        fields.forEach((k, v) -> {
            if (v != null && !v.isBlank()) {
                // Keys and values are escaped. A null hashField never equals a key, so no row gets
                // the hash style.
                body.append("<div><b>").append(ExternalRoomPdf.esc(k)).append(":</b> ")
                    .append(k.equals(hashField) ? "<span class=\"hash\">" : "<span>")
                    .append(ExternalRoomPdf.esc(v)).append("</span></div>");
            }
        });
        if (note != null && !note.isBlank()) {
            body.append("<p class=\"note\">").append(ExternalRoomPdf.esc(note)).append("</p>");
        }
        body.append("</div>");
        String title = fileName.replaceAll("\\.[A-Za-z0-9]+$", "");
        try {
            return Optional.of(ExternalRoomPdf.render(fmt.get(), bytes, title, body.toString()));
        } catch (ExternalRoomPdf.BadDocument bad) {
            return Optional.empty();
        }
    }

    /**
     * Configure the PDF renderer to embed a CJK font from the given path.
     */
    public static void useCjkFont(Path font) {
        ExternalRoomPdf.useCjkFont(font);
    }

}
