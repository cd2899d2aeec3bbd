/*
 * Defines one sentinel string and checks for it by exact, case-sensitive equality. A draft counts
 * as marked when either its content or its plain text equals the sentinel.
 */
package com.eldanix.service;

public final class PageContentMarkers {

    public static final String EXTERNAL_DRAFT_MARKER = "__EXTERNAL_DRAFT__";

    private PageContentMarkers() {
    }

    public static boolean isExternalDraftMarker(String value) {
        return EXTERNAL_DRAFT_MARKER.equals(value);
    }

    public static boolean hasExternalDraftMarker(String draftContent, String draftPlain) {
        return isExternalDraftMarker(draftContent) || isExternalDraftMarker(draftPlain);
    }
}
