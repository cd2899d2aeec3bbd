package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DesktopWorkspaceBadgeCountDTO {
    private UUID workspaceId;
    private int pendingCount;
    private Instant lastEventAt;
    private boolean acked;
}
