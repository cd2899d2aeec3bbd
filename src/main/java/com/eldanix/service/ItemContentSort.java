package com.eldanix.service;

import com.eldanix.payload.response.FolderContentsResponse;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Shared comparator for folder content listings, so list views order items the same way.
 *
 * Items are grouped by kind FIRST (rank via {@link #typeRank}: folders, then files, then other
 * linked items) and ordered by the chosen field only within each kind — so sorting by date never
 * interleaves folders among files.
 *
 * Nullable fields sort last; ties fall back to the id so the order stays deterministic.
 */
final class ItemContentSort {

    private ItemContentSort() {}

    /** Null/blank {@code sortBy} defaults to "type" (content type, then title, within each kind). */
    static Comparator<FolderContentsResponse.ItemContent> comparator(String sortBy, String order) {
        // The key is trimmed and lowercased with Locale.ROOT, so "UpdatedAt" and " size " match
        // regardless of the default locale.
        String key = sortBy == null || sortBy.isBlank() ? "type" : sortBy.trim().toLowerCase(Locale.ROOT);
        Comparator<FolderContentsResponse.ItemContent> userCmp;
        switch (key) {
            case "updatedat": case "updated": case "modified":
                // Null dates sort last when ascending. Because reversed() also flips nullsLast,
                // they come first under desc.
                userCmp = Comparator.comparing(FolderContentsResponse.ItemContent::getUpdatedAt, Comparator.nullsLast(Date::compareTo));
                break;
            case "createdat": case "created":
                userCmp = Comparator.comparing(FolderContentsResponse.ItemContent::getCreatedAt, Comparator.nullsLast(Date::compareTo));
                break;
            case "lastopenedat": case "lastopened": case "opened":
                userCmp = Comparator.comparing(FolderContentsResponse.ItemContent::getLastOpenedAt, Comparator.nullsLast(Date::compareTo));
                break;
            case "filesize": case "size":
                userCmp = Comparator.comparing(FolderContentsResponse.ItemContent::getFileSize, Comparator.nullsLast(Long::compareTo));
                break;
            case "author":
                // Items without an author or author name sort with the nulls.
                userCmp = Comparator.comparing(ItemContentSort::authorName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                break;
            case "type": case "filetype":
                // By content type (extension fallback) inside each kind group — not a cross-kind sort.
                userCmp = Comparator.comparing(ItemContentSort::fileType, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                        .thenComparing(FolderContentsResponse.ItemContent::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                break;
            default: // "name" and anything unrecognized
                userCmp = Comparator.comparing(FolderContentsResponse.ItemContent::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                break;
        }
        // Only the field comparator is reversed; kind grouping and the id tie-break stay
        // ascending, so folders lead even under desc.
        if ("desc".equalsIgnoreCase(order)) {
            userCmp = userCmp.reversed();
        }
        // Type group first (ascending rank), then the field; the id keeps a fully deterministic tie-break.
        return Comparator.<FolderContentsResponse.ItemContent>comparingInt(ItemContentSort::typeRank)
                .thenComparing(userCmp)
                .thenComparing(FolderContentsResponse.ItemContent::getId, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
    }

    /** Folders (0) before files (1) before other linked items (2) — ascending type-group rank. */
    private static int typeRank(FolderContentsResponse.ItemContent item) {
        // A null item or type is ranked with the other linked items.
        if (item == null || item.getType() == null) return 2;
        if ("FOLDER".equalsIgnoreCase(item.getType())) return 0;
        if ("ATTACHMENT".equalsIgnoreCase(item.getType())) return 1;
        return 2;
    }

    /** True iff an explicit {@code sortBy} was requested. */
    static boolean isExplicit(String sortBy) {
        // Uses the same blank test that makes comparator default to "type".
        return sortBy != null && !sortBy.isBlank();
    }

    private static String authorName(FolderContentsResponse.ItemContent item) {
        return item == null || item.getAuthor() == null ? null : item.getAuthor().getName();
    }

    /** Content type for the type sort: the declared contentType, else the filename extension. */
    private static String fileType(FolderContentsResponse.ItemContent item) {
        if (item == null) return null;
        // A declared content type wins over the title extension and is trimmed and lowercased.
        if (item.getContentType() != null && !item.getContentType().isBlank()) return item.getContentType().trim().toLowerCase(Locale.ROOT);
        String title = item.getTitle();
        if (title == null) return null;
        int dot = title.lastIndexOf('.');
        // Example: "report.PDF" gives "pdf". "README" and "notes." give "", which sorts before any
        // extension; a null title sorts last.
        return dot < 0 || dot + 1 >= title.length() ? "" : title.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
