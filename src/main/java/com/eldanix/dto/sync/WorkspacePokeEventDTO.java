/*
 * Plain Lombok data holder; its all-arguments constructor takes the seven fields in declared
 * order.
 */
package com.eldanix.dto.sync;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkspacePokeEventDTO {
    private UUID workspaceId;
    private UUID itemId;
    private String entityType;
    private UUID entityId;
    private String operation;
    /**
     * Boxed, so it can be null.
     */
    private Long seq;
    private Long timestampMs;
}
