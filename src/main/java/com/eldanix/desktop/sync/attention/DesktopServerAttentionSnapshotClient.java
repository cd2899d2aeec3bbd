/*
 * Declares the desktop calls to a server's attention endpoints: fetching a paged snapshot,
 * recording a workspace visit, and four actions on one fact, each addressed by server URL.
 */
package com.eldanix.desktop.sync.attention;

import java.util.UUID;

/**
 * Desktop client for the server's attention snapshot and actions ("/v1/attention/*").
 */
public interface DesktopServerAttentionSnapshotClient {

    DesktopServerAttentionSnapshotDTO fetch(String serverUrl, UUID workspaceId, String cursor, int limit);

    void visit(String serverUrl, UUID workspaceId);

    void ack(String serverUrl, UUID factId);

    void resolve(String serverUrl, UUID factId);

    void dismiss(String serverUrl, UUID factId);

    void snooze(String serverUrl, UUID factId);
}
