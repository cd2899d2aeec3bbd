package com.eldanix.desktop.sync;

import java.time.Instant;

/**
 * "Дрожание" для клиента: сколько изменений пришло с момента,
 * который устройство уже видело (baselineAt).
 */
public record DesktopUxPulseDTO(
    String serverUrl,
    Instant baselineAt,
    Instant at,
    long changesCount,
    long needsAttentionCount,
    int changedWorkspaces,
    long dirtyBadgeDelta,
    int approvalsPending,
    int downloadErrors,
    boolean syncError,
    String trustState,
    String message
) {
}
