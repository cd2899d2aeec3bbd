/*
 * Holds the result of one attention action on a fact, for one server.
 */
package com.eldanix.desktop.sync.attention;

import java.time.Instant;
import java.util.UUID;

public record DesktopUxAttentionActionResultDTO(
        String serverUrl,
        Instant at,
        UUID factId,
        String action,
        String state,
        String error
) {
}
