/*
 * Admits or refuses a guest upload for one of four fixed conversion pairs before the converter
 * sees it. verify runs the cheap checks first (known pair, size, extension, declared type, ZIP
 * signature) and only then hands docx, xlsx and pptx bytes to the archive policy, translating its
 * violations into converter codes. Every refusal is a Rejected with an HTTP status. safeName
 * separately builds the stored file name.
 */
package com.eldanix.guestdraft;

import com.eldanix.security.UntrustedOoxmlPolicy;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks a guest's upload for a converter pair ({@code docx-to-pdf}, …) before the converter
 * sees it: size, the pair's source extension, the declared type and the package limits.
 */
public final class GuestConverterPolicy {

    /** Source extension of each pair; every pair converts to PDF. */
    private static final Map<String, String> SOURCE = Map.of(
            "docx-to-pdf", "docx",
            "odt-to-pdf", "odt",
            "xlsx-to-pdf", "xlsx",
            "pptx-to-pdf", "pptx");

    /**
     * Key set of an immutable Map.of, so callers cannot add pairs.
     */
    public static final Set<String> PAIRS = SOURCE.keySet();

    private static final Map<String, String> MIME = Map.of(
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "odt", "application/vnd.oasis.opendocument.text",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    /**
     * Types accepted for any pair; a missing declared type is normalised into this set.
     */
    private static final Set<String> GENERIC_MIME = Set.of("", "application/octet-stream", "application/zip");

    private final long maxBytes;
    private final UntrustedOoxmlPolicy archivePolicy;

    public GuestConverterPolicy(long maxBytes, long maxExpandedBytes, int maxParts) {
        // A zero or negative limit becomes 1 byte, which the later four-byte signature check still
        // refuses.
        this.maxBytes = Math.max(1, maxBytes);
        this.archivePolicy = new UntrustedOoxmlPolicy(maxExpandedBytes, maxParts);
    }

    /** The source extension when the upload is admitted for the pair; otherwise {@link Rejected}. */
    public String verify(String pair, String fileName, String declaredMime, byte[] bytes) {
        String ext = pair == null ? null : SOURCE.get(pair);
        // An unknown or null pair is 404 before the file is looked at.
        if (ext == null) throw new Rejected(404, "ERR_CONVERTER_NOT_FOUND");
        // An empty upload is reported with the same 413 as an oversized one.
        if (bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
            throw new Rejected(413, "ERR_CONVERTER_TOO_LARGE");
        }
        String name = GuestViewerPolicy.extension(fileName == null ? "" : fileName.strip());
        // For docx-to-pdf, "report.pdf" is refused with 415 even when its bytes are a valid docx.
        if (!ext.equals(name)) throw new Rejected(415, "ERR_CONVERTER_FILE_TYPE");
        // Lowercases and drops parameters: "Application/ZIP; charset=x" becomes application/zip.
        String mime = declaredMime == null ? "" : declaredMime.strip().toLowerCase(Locale.ROOT).split(";", 2)[0];
        if (!GENERIC_MIME.contains(mime) && !MIME.get(ext).equals(mime)) {
            throw new Rejected(415, "ERR_CONVERTER_FILE_TYPE");
        }
        // Every accepted source is a ZIP package, whose header starts with PK; the length test
        // keeps the index reads in range.
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K') throw new Rejected(415, "ERR_CONVERTER_FILE_TYPE");
        // ODT uploads skip the archive checks; only the three OOXML pairs go through
        // UntrustedOoxmlPolicy.
        if (!"odt".equals(ext)) {
            try {
                archivePolicy.verify(bytes);
            } catch (UntrustedOoxmlPolicy.Violation v) {
                // The status is kept; active-content and archive-limit codes get converter names,
                // and any other code becomes a file-type refusal.
                throw new Rejected(v.status, "ERR_DRAFT_ACTIVE_CONTENT".equals(v.code)
                        ? "ERR_CONVERTER_ACTIVE_CONTENT"
                        : "ERR_DRAFT_ARCHIVE_LIMIT".equals(v.code) ? "ERR_CONVERTER_ARCHIVE_LIMIT"
                        : "ERR_CONVERTER_FILE_TYPE");
            }
        }
        return ext;
    }

    /** The upload's own leaf name, or {@code document.<ext>} when it has none usable. */
    public static String safeName(String raw, String ext) {
        // Backslashes become slashes, so C:\x\a.docx yields the leaf a.docx.
        String value = raw == null ? "" : raw.strip().replace('\\', '/');
        // Control characters are stripped from the leaf only after the directory part is cut off.
        String leaf = value.substring(value.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}]", "").strip();
        // An empty, over-160-character or dot-leading leaf such as ".docx" falls back to
        // document.<ext>.
        if (leaf.isEmpty() || leaf.length() > 160 || leaf.startsWith(".")) return "document." + ext;
        // A leaf with another extension keeps it and gains the right one: "notes" becomes
        // notes.docx and "a.txt" becomes a.txt.docx.
        return GuestViewerPolicy.extension(leaf).equals(ext) ? leaf : leaf + "." + ext;
    }

    public static final class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        /**
         * Package-private, so only code in this package raises these refusals.
         */
        Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
