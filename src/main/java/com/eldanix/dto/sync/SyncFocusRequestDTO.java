/*
 * Holds the workspace and item IDs that a sync focus request names.
 */
package com.eldanix.dto.sync;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SyncFocusRequestDTO {
  private UUID workspaceId;
  private UUID itemId;
}
