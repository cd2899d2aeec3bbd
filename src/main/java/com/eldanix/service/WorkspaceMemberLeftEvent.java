package com.eldanix.service;

import java.util.UUID;

/**
 * Event describing a user leaving a workspace.
 */
public record WorkspaceMemberLeftEvent(
        UUID workspaceId,
        UUID userId) {
}
