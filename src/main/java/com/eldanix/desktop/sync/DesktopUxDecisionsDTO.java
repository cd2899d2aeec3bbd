package com.eldanix.desktop.sync;

import java.util.List;
import java.util.UUID;

/**
 * Decision candidates offered to the desktop UI.
 */
public record DesktopUxDecisionsDTO(
        List<Candidate> candidates
) {

    /**
     * A single candidate with its primary and secondary inbox actions.
     */
    public record Candidate(
            String                    id,
            String                    title,
            String                    message,
            UUID                      workspaceId,
            DesktopUxInboxDTO.Action  primaryAction,
            List<DesktopUxInboxDTO.Action> secondaryActions
    ) {}
}
