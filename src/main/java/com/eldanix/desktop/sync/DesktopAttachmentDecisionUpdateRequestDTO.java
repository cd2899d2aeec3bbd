/*
 * Body of a decision upsert; the service requires serverUrl, attachmentId and decision, while
 * workspaceId and note may be null.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;

import java.util.UUID;

public record DesktopAttachmentDecisionUpdateRequestDTO(
        String serverUrl,
        UUID workspaceId,
        UUID attachmentId,
        DesktopAttachmentDownloadDecision.Decision decision,
        String note
) {}
