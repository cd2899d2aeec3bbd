/*
 * Focused workspace and item for one server, with its update time.
 */
package com.eldanix.desktop.sync;

import java.util.Date;
import java.util.UUID;

public record DesktopFocusStateDTO(String serverUrl, UUID workspaceId, UUID itemId, Date updatedAt) {
}
