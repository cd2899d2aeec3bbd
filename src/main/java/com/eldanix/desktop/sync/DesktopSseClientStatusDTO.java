/*
 * Immutable record of one server's SSE connection state, with last event, connect, disconnect and
 * error times.
 */
package com.eldanix.desktop.sync;

import java.time.Instant;

public record DesktopSseClientStatusDTO(
        String serverUrl,
        String state,
        Instant lastEventAt,
        Instant lastConnectedAt,
        Instant lastDisconnectedAt,
        Instant lastErrorAt,
        String lastError
) {
}
