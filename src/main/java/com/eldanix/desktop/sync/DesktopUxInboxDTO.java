/*
 * Carries one inbox response for the desktop UI: the server it belongs to, a timestamp, the
 * requested limit and an ordered list of cards.
 */
package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record DesktopUxInboxDTO(
        String serverUrl,
        Instant at,
        int limit,
        List<InboxCard> cards
) {

    /**
     * An operation the UI can trigger, described by the HTTP method and URL to call.
     */
    public record Action(
            String id,
            String label,
            String method,
            String url
    ) {}

    public record InboxCard(
            String id,

            String type,

            String severity,

            String title,
            String message,

            // When this event happened
            Instant eventAt,

            // Correlation
            Long downloadId,
            UUID attachmentId,
            UUID workspaceId,

            Action primaryAction,

            // Ordered, 0..N
            List<Action> secondaryActions,

            // Debug bag
            Map<String, Object> debug
    ) {}
}
