/*
 * Read-only view of a stored download decision, including its note and its update and last-use
 * times.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;

import java.time.Instant;
import java.util.UUID;

public record DesktopAttachmentDecisionDTO(
        String serverUrl,
        UUID workspaceId,
        UUID attachmentId,
        DesktopAttachmentDownloadDecision.Decision decision,
        String note,
        Instant updatedAt,
        Instant lastUsedAt
) {}
