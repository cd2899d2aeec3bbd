package com.eldanix.service;

import java.util.Locale;

/**
 * Status group is a two-layer value. The declared group is whatever the user
 * wrote ("in_progress"); the canonical group is the system's reading of it
 * ("started"). This class owns the mapping.
 */
public final class StatusGroupReading {

    public static final String NOT_STARTED = "not_started";
    public static final String PLANNED = "planned";
    public static final String STARTED = "started";
    public static final String COMPLETED = "completed";
    public static final String CANCELLED = "cancelled";

    private StatusGroupReading() {
    }

    /**
     * Reads what the user typed into a canonical group, or returns null when
     * the input is blank or the group name is not recognized.
     */
    public static String canonical(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Hyphens and spaces become underscores before matching. "In Progress", "in-progress" and
        // "in_progress" all give started, and "to do" gives planned.
        String value = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // The only results are the five constants or null.
        return switch (value) {
            case "not_started", "notstarted", "backlog", "new", "open" -> NOT_STARTED;
            case "planned", "todo", "to_do" -> PLANNED;
            case "started", "in_progress", "inprogress", "progress", "doing" -> STARTED;
            case "completed", "complete", "done", "closed", "resolved" -> COMPLETED;
            case "cancelled", "canceled", "rejected", "declined" -> CANCELLED;
            default -> null;
        };
    }

    /**
     * The canonical group when recognized, else the trimmed lower-cased raw
     * name; null for blank input.
     */
    public static String declared(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String canonical = canonical(raw);
        // An unrecognized name is lower-cased and trimmed but keeps its hyphens and spaces, so "On
        // Hold" gives "on hold".
        return canonical != null ? canonical : raw.trim().toLowerCase(Locale.ROOT);
    }
}
