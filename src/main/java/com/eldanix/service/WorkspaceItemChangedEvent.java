package com.eldanix.service;

import java.util.UUID;

/**
 * Event describing a change to a workspace item.
 */
public record WorkspaceItemChangedEvent(
        UUID itemId,
        String itemType,
        String action,
        String field,
        String oldValue,
        String newValue,
        UUID rootId,
        UUID initiatorUserId) {
}
