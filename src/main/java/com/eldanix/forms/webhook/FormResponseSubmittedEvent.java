package com.eldanix.forms.webhook;

import com.eldanix.model.FormData;

/**
 * Event for a submitted form response. Carries the {@link FormData} snapshot and
 * the submitter's User-Agent header, or {@code null} when none is known.
 */
public record FormResponseSubmittedEvent(FormData response, String userAgent) {

    /** Convenience for callers without a User-Agent. */
    public FormResponseSubmittedEvent(FormData response) {
        // Passes null because the record treats a null User-Agent as an unknown one.
        this(response, null);
    }
}
