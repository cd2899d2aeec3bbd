package com.eldanix.desktop.sync.testutils;

import com.eldanix.desktop.sync.DesktopUxNowDTO;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotDTO;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * One-call E2E verification DTO for "mentions/folders/comments" in attention UI.
 *
 * <p>It explains what was created and what the attention snapshots returned.
 */
public record DesktopUxE2eMentionsDTO(
    String serverUrl,
    Instant at,

    /** Workspace used for created entities. */
    UUID workspaceId,

    /** IDs of entities created by the test utils endpoint (best-effort). */
    Created created,

    /** Raw attention snapshot fetched from SERVER. */
    DesktopServerAttentionSnapshotDTO remoteAttention,

    /** Raw UX snapshot from the desktop-local now service. */
    DesktopUxNowDTO now,

    /** Diagnostics (best-effort, not guaranteed to be complete). */
    Map<String, Object> debug
) {

  public record Created(
      UUID folderId,
      UUID formId,
      UUID flowId,
      UUID commentId
  ) {
  }
}
