/*
 * Environment report returned to the desktop client, stamped with the time it was built.
 */
package com.eldanix.desktop.sync;

import java.time.Instant;

public record DesktopEnvironmentDTO(String desktopVersion, String environment, String apiBaseUrl, String authBaseUrl,
		String wsBaseUrl, String backendVersion, String localDbSchemaVersion, String testMode, String syncTimelinePath,
		Instant reportedAt) {
}
