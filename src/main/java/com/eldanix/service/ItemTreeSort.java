/*
 * Builds comparators for workspace items and tree node responses from a free-form sort key and
 * direction, and parses search and kind filters. Sort keys pass through normalizeKey, which maps
 * aliases to a canonical key; a blank or unknown key yields a null comparator, which callers have
 * to treat as no sorting. Each comparator puts null values last in ascending order, reverses for
 * "desc", and then breaks ties by id.
 */
package com.eldanix.service;

import com.eldanix.model.Folder;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ItemTreeNodeResponse;
import com.eldanix.util.ItemKind;

import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Sorting and filtering helpers for workspace items and item tree nodes.
 */
final class ItemTreeSort {

    private ItemTreeSort() {
    }

    /**
     * Example: sortBy " Modified " with order "DESC" gives key updatedat, newest first. "sharedat"
     * normalizes but has no case here, so it returns null.
     */
    static Comparator<WorkspaceItem> itemComparator(String sortBy, String order) {
        String key = normalizeKey(sortBy);
        if (key == null) {
            return null;
        }
        Comparator<WorkspaceItem> cmp = switch (key) {
            case "name" -> Comparator.comparing(
                    WorkspaceItem::getName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "createdat" -> Comparator.comparing(
                    WorkspaceItem::getCreatedAt,
                    Comparator.nullsLast(Date::compareTo));
            case "updatedat" -> Comparator.comparing(
                    WorkspaceItem::getUpdatedAt,
                    Comparator.nullsLast(Date::compareTo));
            default -> null;
        };
        if (cmp == null) {
            return null;
        }
        // Reversal also flips nullsLast, so null names or dates come first in descending order.
        // Any order other than "desc" in any case, null included, sorts ascending.
        if ("desc".equalsIgnoreCase(order)) {
            cmp = cmp.reversed();
        }
        // The id tiebreak is added after reversal, so ties stay in ascending id order in both
        // directions.
        return cmp.thenComparing(
                WorkspaceItem::getId,
                Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /**
     * Unlike itemComparator, this also sorts by sharedAt, and "name" sorts by title, falling back
     * to name.
     */
    static Comparator<ItemTreeNodeResponse> comparator(String sortBy, String order) {
        String key = normalizeKey(sortBy);
        if (key == null) {
            return null;
        }
        Comparator<ItemTreeNodeResponse> cmp = switch (key) {
            case "name" -> Comparator.comparing(
                    ItemTreeSort::title,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "createdat" -> Comparator.comparing(
                    ItemTreeNodeResponse::getCreatedAt,
                    Comparator.nullsLast(Date::compareTo));
            case "updatedat" -> Comparator.comparing(
                    ItemTreeNodeResponse::getUpdatedAt,
                    Comparator.nullsLast(Date::compareTo));
            case "sharedat" -> Comparator.comparing(
                    ItemTreeNodeResponse::getSharedAt,
                    Comparator.nullsLast(Date::compareTo));
            default -> null;
        };
        if (cmp == null) {
            return null;
        }
        if ("desc".equalsIgnoreCase(order)) {
            cmp = cmp.reversed();
        }
        // Node ids are strings and are compared case-insensitively, nulls last.
        return cmp.thenComparing(
                ItemTreeNodeResponse::getId,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Normalized lowercase search needle, or {@code null} when the filter is inactive.
     */
    static String normalizeSearch(String search) {
        // Example: "  Foo " becomes "foo"; null or whitespace-only input gives null, which turns
        // the filter off.
        if (search == null) {
            return null;
        }
        String trimmed = search.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Expects a needle already normalized by normalizeSearch; a null item or name never matches an
     * active filter.
     */
    static boolean matchesSearch(WorkspaceItem item, String needle) {
        if (needle == null) {
            return true;
        }
        String name = item == null ? null : item.getName();
        return name != null && name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Blank parts of the comma-separated list are skipped, but any part ItemKind.parse returns
     * null for empties the whole result. matchesKinds treats an empty set as no filter, so one bad
     * part lets every item through.
     */
    static Set<ItemKind> parseKinds(String kinds) {
        if (kinds == null || kinds.isBlank()) {
            return Set.of();
        }
        Set<ItemKind> parsed = EnumSet.noneOf(ItemKind.class);
        for (String raw : kinds.split(",")) {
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
     * An empty set matches everything; otherwise only Folder instances can match, and only when
     * FOLDER was requested.
     */
    static boolean matchesKinds(WorkspaceItem item, Set<ItemKind> kinds) {
        if (kinds.isEmpty()) {
            return true;
        }
        if (item instanceof Folder) {
            return kinds.contains(ItemKind.FOLDER);
        }
        return false;
    }

    private static String title(ItemTreeNodeResponse node) {
        return node.getTitle() != null ? node.getTitle() : node.getName();
    }

    /**
     * Trims and lower-cases with Locale.ROOT, then maps aliases such as "title" or "modified" onto
     * the four canonical keys; anything else gives null.
     */
    private static String normalizeKey(String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return null;
        }
        return switch (sortBy.trim().toLowerCase(Locale.ROOT)) {
            case "name", "title" -> "name";
            case "createdat", "created" -> "createdat";
            case "updatedat", "updated", "modified" -> "updatedat";
            case "sharedat", "shared" -> "sharedat";
            default -> null;
        };
    }
}
