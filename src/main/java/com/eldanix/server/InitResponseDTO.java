/*
 * Carries the sync init reply: the active workspace's id and name, up to five child items, and a
 * full-sync flag.
 */
package com.eldanix.server;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InitResponseDTO {

    private UUID workspaceId;
    private String workspaceName;
    private List<ItemDTO> firstLevelItems;
    private boolean requiresFullSync;
}
