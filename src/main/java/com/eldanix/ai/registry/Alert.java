/*
 * Carries a warning as a code and display text, with four code strings declared as shared
 * constants.
 */
package com.eldanix.ai.registry;

/** Предупреждение: код и текст для показа. */
public record Alert(String code, String message) {

    public static final String CATALOG_STALE = "CATALOG_STALE";
    public static final String PACKAGE_BELOW_MARGIN = "PACKAGE_BELOW_MARGIN";
    public static final String FALLBACK_LOSS = "FALLBACK_LOSS";
    public static final String WORKSPACE_NEGATIVE = "WORKSPACE_NEGATIVE";
}
