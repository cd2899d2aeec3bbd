/*
 * Classifies items into display categories, either from a filter word (parse) or from a file's
 * content type and name (of). of tries the content type first. It falls back to the extension when
 * the type is missing or unrecognised, so application/octet-stream with a .zip name still becomes
 * ARCHIVE. Both lookups are ordered chains where the first match wins, so branch order settles
 * overlapping cases. FOLDER is only reachable through parse; of never returns it or null.
 */
package com.eldanix.util;

import java.util.Locale;
import java.util.Set;

public enum ItemKind {
    FOLDER, IMAGE, VIDEO, AUDIO, PDF, DOCUMENT, SPREADSHEET, PRESENTATION, MODEL_3D, DRAWING, ARCHIVE, OTHER;

    /**
     * Stored lower-case and without the dot, matching the form fromExtension produces.
     */
    private static final Set<String> DOCUMENT_EXTENSIONS = Set.of(
            "doc", "docx", "odt", "rtf", "txt", "md", "pages", "epub");
    private static final Set<String> SPREADSHEET_EXTENSIONS = Set.of(
            "xls", "xlsx", "xlsm", "ods", "csv", "tsv", "numbers");
    private static final Set<String> PRESENTATION_EXTENSIONS = Set.of(
            "ppt", "pptx", "odp", "key");
    private static final Set<String> MODEL_3D_EXTENSIONS = Set.of(
            "obj", "stl", "fbx", "gltf", "glb", "3ds", "dae", "blend", "step", "stp", "iges", "igs", "ply", "usdz", "usd");
    private static final Set<String> DRAWING_EXTENSIONS = Set.of(
            "dwg", "dxf", "dwf", "dgn", "cdr", "ai", "eps", "sketch", "fig", "xd");
    private static final Set<String> ARCHIVE_EXTENSIONS = Set.of(
            "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "iso");

    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "heic", "heif", "tif", "tiff", "avif");

    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mov", "avi", "mkv", "webm", "m4v", "mpg", "mpeg", "wmv");

    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "mp3", "wav", "ogg", "flac", "aac", "m4a", "opus", "wma");

    /** Парсинг значения фильтра {@code kind}; для folder возвращает FOLDER. null — если не распознан. */
    public static ItemKind parse(String raw) {
        if (raw == null) return null;
        // Matching is trimmed and case-insensitive, so " Photos " gives IMAGE; an unknown word or
        // an empty string gives null rather than OTHER.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "folder", "folders", "dir", "directory" -> FOLDER;
            case "image", "images", "photo", "photos", "picture" -> IMAGE;
            case "video", "videos" -> VIDEO;
            case "audio", "sound", "music", "media" -> AUDIO;
            case "pdf", "pdfs" -> PDF;
            case "document", "documents", "doc", "docs", "file", "files" -> DOCUMENT;
            case "spreadsheet", "spreadsheets", "table", "tables", "sheet", "sheets" -> SPREADSHEET;
            case "presentation", "presentations", "slides", "slide" -> PRESENTATION;
            case "3d", "model", "models", "model3d" -> MODEL_3D;
            case "drawing", "drawings", "cad", "vector" -> DRAWING;
            case "archive", "archives", "archieve", "archieves", "zip" -> ARCHIVE;
            case "other", "others" -> OTHER;
            default -> null;
        };
    }

    /**
     * Категория по контент-типу (приоритет) и расширению файла.
     * Не папка — это {@link #OTHER} или одна из файловых категорий.
     */
    public static ItemKind of(String contentType, String fileName) {
        ItemKind fromMime = fromMime(contentType);
        if (fromMime != null && fromMime != OTHER) {
            return fromMime;
        }
        ItemKind fromExt = fromExtension(fileName);
        return fromExt != null ? fromExt : OTHER;
    }

    private static ItemKind fromMime(String contentType) {
        if (contentType == null || contentType.isBlank()) {
            return null;
        }
        String ct = contentType.trim().toLowerCase(Locale.ROOT);
        if (ct.startsWith("image/")) {
            // Image types naming dwg or dxf, e.g. image/vnd.dxf, count as DRAWING; all other
            // image/ types are IMAGE.
            if (ct.contains("dwg") || ct.contains("dxf") || ct.contains("vnd.dwg")) {
                return DRAWING;
            }
            return IMAGE;
        }
        if (ct.startsWith("video/")) return VIDEO;
        if (ct.startsWith("audio/")) return AUDIO;
        if (ct.startsWith("model/")) return MODEL_3D;
        if (ct.equals("application/pdf")) return PDF;
        // Parameters are cut off only here, so "text/csv; charset=utf-8" reaches SPREADSHEET
        // before the generic text/ branch.
        String mediaType = ct.split(";", 2)[0].trim();
        if (mediaType.equals("text/csv") || mediaType.equals("text/tab-separated-values")) {
            return SPREADSHEET;
        }
        if (ct.startsWith("text/")) return DOCUMENT;
        // Runs before the office-document prefixes, so OOXML and OpenDocument spreadsheet and
        // presentation types, whose names contain these words, are claimed here, e.g.
        // application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.
        if (ct.contains("spreadsheet") || ct.startsWith("application/vnd.ms-excel")) {
            return SPREADSHEET;
        }
        if (ct.contains("presentation") || ct.startsWith("application/vnd.ms-powerpoint")) {
            return PRESENTATION;
        }
        // Remaining office types: vnd.ms-excel and vnd.ms-powerpoint were taken above, so any
        // other vnd.ms- type lands in DOCUMENT.
        if (ct.startsWith("application/vnd.openxmlformats-officedocument")
                || ct.startsWith("application/vnd.oasis.opendocument")
                || ct.startsWith("application/msword")
                || ct.startsWith("application/vnd.ms-")) {
            return DOCUMENT;
        }
        // Exact matches, so a type carrying parameters skips these and the archive checks and is
        // left to the extension.
        if (ct.equals("application/acad") || ct.equals("application/x-acad")
                || ct.equals("application/dxf") || ct.equals("application/postscript")
                || ct.equals("application/illustrator")) {
            return DRAWING;
        }
        if (ct.equals("application/zip") || ct.equals("application/x-7z-compressed")
                || ct.equals("application/x-rar-compressed") || ct.equals("application/vnd.rar")
                || ct.equals("application/gzip") || ct.equals("application/x-tar")) {
            return ARCHIVE;
        }
        // null here makes of consult the file name.
        return null;
    }

    private static ItemKind fromExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // No dot or a trailing dot means no extension, e.g. "README" and "report." both return
        // null.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        // Lower-casing lets "Photo.JPG" match "jpg".
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (IMAGE_EXTENSIONS.contains(ext)) return IMAGE;
        if (VIDEO_EXTENSIONS.contains(ext)) return VIDEO;
        if (AUDIO_EXTENSIONS.contains(ext)) return AUDIO;
        if ("pdf".equals(ext)) return PDF;
        // The extension sets share no entries, so each known extension maps to one category
        // regardless of this order.
        if (SPREADSHEET_EXTENSIONS.contains(ext)) return SPREADSHEET;
        if (PRESENTATION_EXTENSIONS.contains(ext)) return PRESENTATION;
        if (MODEL_3D_EXTENSIONS.contains(ext)) return MODEL_3D;
        if (DRAWING_EXTENSIONS.contains(ext)) return DRAWING;
        if (DOCUMENT_EXTENSIONS.contains(ext)) return DOCUMENT;
        if (ARCHIVE_EXTENSIONS.contains(ext)) return ARCHIVE;
        return null;
    }
}
