package com.eldanix.service;

import java.util.Set;

/**
 * Статусы записи и правила «успешно» / «завершено», собранные в одном месте.
 */
public final class RecordingStatuses {

    private RecordingStatuses() {}

    /**
     * Статусы успешно завершённой записи.
     */
    public static final Set<String> SUCCEEDED = Set.of("COMPLETE", "EGRESS_COMPLETE");

    /**
     * Terminal but not succeeded.
     */
    public static final String NO_WORKSPACE = "NO_WORKSPACE";

    /**
     * Конечные статусы: успешные, неудачные и {@link #NO_WORKSPACE}.
     */
    public static final Set<String> TERMINAL = Set.of(
            "COMPLETE", "EGRESS_COMPLETE", "FAILED", "EGRESS_FAILED", NO_WORKSPACE);

    /**
     * Null is never succeeded or terminal. Matching is exact and case-sensitive, so "complete"
     * counts as neither.
     */
    public static boolean succeeded(String status) {
        return status != null && SUCCEEDED.contains(status);
    }

    public static boolean terminal(String status) {
        return status != null && TERMINAL.contains(status);
    }
}
