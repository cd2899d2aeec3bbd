package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.Map;

public record DesktopUxVisitDTO(
        String serverUrl,
        Instant at,
        boolean legacyPulseAcked,
        boolean legacyInboxAcked,
        Remote remote,
        Map<String, Object> debug
) {
    /**
     * State and error are free strings; no values are fixed here.
     */
    public record Remote(String state, String error) {}
}
