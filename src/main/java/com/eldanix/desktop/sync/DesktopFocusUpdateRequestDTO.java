/*
 * Mutable request body naming the server, workspace and item the desktop client now focuses on.
 */
package com.eldanix.desktop.sync;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopFocusUpdateRequestDTO {
	private String serverUrl;
	private UUID workspaceId;
	private UUID itemId;
}
