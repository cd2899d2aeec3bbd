/*
 * Describes the three Office Open XML formats a room accepts: each one's extension, media type,
 * the ZIP entry that identifies it, and whether tracked changes apply. of picks a format from a
 * file name's suffix. looksLike checks that a byte array is a ZIP archive containing that format's
 * main part.
 */
package com.eldanix.externalroom;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Поддерживаемые форматы внешней комнаты; PDF среди них нет. */
public enum ExternalRoomFormat {
    /**
     * Only DOCX sets trackedChanges. Main part names are compared exactly and case-sensitively
     * against ZIP entry names.
     */
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "word/document.xml", true),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xl/workbook.xml", false),
    PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "ppt/presentation.xml", false);

    private final String extension;
    private final String mediaType;
    private final String mainPart;
    private final boolean trackedChanges;

    ExternalRoomFormat(String extension, String mediaType, String mainPart, boolean trackedChanges) {
        this.extension = extension;
        this.mediaType = mediaType;
        this.mainPart = mainPart;
        this.trackedChanges = trackedChanges;
    }

    public String extension() {
        return extension;
    }

    public String mediaType() {
        return mediaType;
    }

    public String mainPart() {
        return mainPart;
    }

    public boolean trackedChanges() {
        return trackedChanges;
    }

    /**
     * Builds a generic name from the extension, e.g. XLSX gives "document.xlsx".
     */
    public String fallbackName() {
        return "document." + extension;
    }

    public static Optional<ExternalRoomFormat> of(String fileName) {
        // Null becomes an empty name, which matches nothing. Trimming and lowercasing with
        // Locale.ROOT let " Report.DOCX " resolve to DOCX. The first format in declaration order
        // whose suffix matches wins.
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        for (var format : values()) {
            if (name.endsWith("." + format.extension)) return Optional.of(format);
        }
        return Optional.empty();
    }

    public boolean looksLike(byte[] bytes) {
        // Rejects null, arrays under four bytes, and data whose first two bytes differ from the
        // expected signature, all before opening a stream.
        if (bytes == null || bytes.length < 4 || bytes[0] != 0x50 || bytes[1] != 0x4B) return false;
        try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            // Stops at the first entry whose name equals mainPart. Any read error, such as a
            // truncated or corrupt archive, counts as no match.
            while ((entry = zip.getNextEntry()) != null) {
                if (mainPart.equals(entry.getName())) return true;
            }
            return false;
        } catch (Exception broken) {
            return false;
        }
    }
}
