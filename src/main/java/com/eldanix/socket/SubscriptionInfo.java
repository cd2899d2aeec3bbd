package com.eldanix.socket;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One WebSocket subscription of a session: a root item (workspace), an entity type and optionally one entity.
 */
@Data
@AllArgsConstructor
public class SubscriptionInfo {
    private UUID rootId;
    private String entityType;
    private UUID entityId;
}
