package com.eldanix.service;

import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.util.ItemKind;

import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Sorting and filtering helpers for favorites. Containers sort before items; ties under the requested column fall
 * back to the id.
 */
final class FavoriteSort {

    private FavoriteSort() {
    }

    static Comparator<FavoriteItemResponse> comparator(String sortBy, String order) {
        // A blank key becomes "type", which no case matches, so it sorts by name like any unknown
        // key; grouping by type comes from typeRank.
        String key = (sortBy == null || sortBy.isBlank()) ? "type" : sortBy.trim().toLowerCase(Locale.ROOT);
        Comparator<FavoriteItemResponse> userCmp = switch (key) {
            case "updatedat", "modified", "updated" -> Comparator.comparing(FavoriteItemResponse::getUpdated,
                    Comparator.nullsLast(Date::compareTo));
            case "createdat", "created" -> Comparator.comparing(FavoriteItemResponse::getCreatedAt,
                    Comparator.nullsLast(Date::compareTo));
            case "author" -> Comparator.comparing(FavoriteSort::authorName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "filesize", "size" -> Comparator.comparing(FavoriteItemResponse::getFileSize,
                    Comparator.nullsLast(Long::compareTo));
            default -> Comparator.comparing(FavoriteItemResponse::getName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        };
        // reversed() also flips nullsLast, so with desc, items lacking the sort value come first.
        // Any order other than "desc" (any case) is ascending.
        if ("desc".equalsIgnoreCase(order)) {
            userCmp = userCmp.reversed();
        }
        // Type rank and the id tie-breaker sit outside the reversal, so containers stay first and
        // ties stay in ascending id order even with desc.
        return Comparator.<FavoriteItemResponse>comparingInt(FavoriteSort::typeRank)
                .thenComparing(userCmp)
                .thenComparing(FavoriteSort::stableId, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
    }

    /** Lower-cased trimmed needle, or null when blank. */
    static String normalizeSearch(String search) {
        if (search == null) {
            return null;
        }
        String trimmed = search.trim();
        // Locale.ROOT keeps lower-casing independent of the server locale, matching matchesSearch.
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code item}'s name contains {@code needle} (lower-cased, as produced by {@link #normalizeSearch}).
     * A null needle matches everything.
     */
    static boolean matchesSearch(FavoriteItemResponse item, String needle) {
        if (needle == null) {
            return true;
        }
        String name = item.getName();
        // An item without a name never matches a non-null needle.
        return name != null && name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Lenient {@code kinds} parse: a blank/null value or any unknown token yields the empty set (no kind filter), so a
     * stale or malformed kind never hides every row.
     */
    static Set<ItemKind> parseKinds(String kinds) {
        if (kinds == null || kinds.isBlank()) {
            return Set.of();
        }
        Set<ItemKind> parsed = EnumSet.noneOf(ItemKind.class);
        for (String raw : kinds.split(",")) {
            // Empty tokens, such as the middle of "a,,b", are skipped rather than treated as
            // unknown.
            if (raw == null || raw.isBlank()) {
                continue;
            }
            ItemKind kind = ItemKind.parse(raw);
            if (kind == null) {
                return Set.of();
            }
            parsed.add(kind);
        }
        return parsed;
    }

    /**
     * Whether {@code item} survives the {@link ItemKind} filter. An empty filter matches everything. Folders match
     * only {@code FOLDER}; attachments are classified from {@code contentType} and {@code fileName}; any other type
     * is excluded.
     */
    static boolean matchesKinds(FavoriteItemResponse item, Set<ItemKind> kinds) {
        if (kinds.isEmpty()) {
            return true;
        }
        // A null type matches no kind, not even FOLDER.
        String type = item.getType() == null ? "" : item.getType().toUpperCase(Locale.ROOT);
        if ("FOLDER".equals(type)) {
            return kinds.contains(ItemKind.FOLDER);
        }
        if (!"ATTACHMENT".equals(type)) {
            return false;
        }
        return kinds.contains(ItemKind.of(item.getContentType(), item.getFileName()));
    }

    private static String authorName(FavoriteItemResponse item) {
        return item.getAuthor() != null ? item.getAuthor().getName() : null;
    }

    /** Browsable containers group before leaves. */
    private static int typeRank(FavoriteItemResponse item) {
        // Anything not listed, including a null type, ranks 1.
        String type = item.getType() == null ? "" : item.getType().toUpperCase(Locale.ROOT);
        return switch (type) {
            case "WORKSPACE", "PROJECT", "SPRINT", "FOLDER" -> 0;
            default -> 1;
        };
    }

    private static String stableId(FavoriteItemResponse item) {
        UUID id = item.getId();
        return id != null ? id.toString() : null;
    }
}
