/*
 * Immutable result of a workspace download preflight: byte totals split by content kind and by
 * download policy, plus local disk figures.
 */
package com.eldanix.desktop.sync;

import java.util.UUID;

public record DesktopWorkspaceDownloadSummaryDTO(
        String serverUrl,
        UUID workspaceId,
        long totalBytes,
        long docsBytes,
        long mediaBytes,
        long otherBytes,
        long autoBytes,
        long needsApprovalBytes,
        long onDemandBytes,
        long blockedBytes,
        long diskUsableBytes,
        long diskReserveBytes,
        boolean diskLow
) {}
