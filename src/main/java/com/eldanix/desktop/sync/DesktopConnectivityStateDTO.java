/*
 * Snapshot for one server; state holds a wire string, and serverReachable is null when the server
 * is unchecked.
 */
package com.eldanix.desktop.sync;

import java.time.Instant;

public record DesktopConnectivityStateDTO(
    String serverUrl,
    String state,
    boolean localNetworkUp,
    Boolean serverReachable,
    boolean authenticated,
    Instant checkedAt,
    Instant serverCheckedAt,
    String reason
) {}
