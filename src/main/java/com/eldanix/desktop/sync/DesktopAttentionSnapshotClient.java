/*
 * Fetches an attention snapshot from a server, bounded by a limit.
 */
package com.eldanix.desktop.sync;

public interface DesktopAttentionSnapshotClient {
	AttentionSnapshotDTO fetch(String serverBaseUrl, int limit);
}
