package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

/**
 * Desktop-side view of "attention needed" workspaces for a given serverUrl.
 */
@Data
@Builder
public class DesktopWorkspaceDirtyDTO {
    private UUID workspaceId;
    private UUID lastItemId;
    private Long lastSeq;
    private Instant lastEventAt;
    private Integer pendingCount;
    private boolean acked;
}
