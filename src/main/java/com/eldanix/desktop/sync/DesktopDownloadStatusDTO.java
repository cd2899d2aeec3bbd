/*
 * Holds one download's status snapshot: identifiers, progress figures, timing and retry details,
 * and approval or pause reasons. Boxed fields may be null when a value is unknown, while id and
 * downloadedBytes always hold a value.
 */
package com.eldanix.desktop.sync;

import java.util.Date;
import java.util.UUID;

public record DesktopDownloadStatusDTO(
        long id,
        String serverUrl,
        UUID attachmentId,
        String fileName,
        State state,
        Long expectedBytes,
        long downloadedBytes,
        Integer percent,
        Long bytesPerSecond,
        Long etaSeconds,
        Date createdAt,
        Date updatedAt,
        Date nextAttemptAt,
        Integer attempts,
        String lastError,
        String targetPath,
        UUID workspaceId,
        Integer priority,
        String contentType,
        Boolean requiresApproval,
        String approvalReason,
        String pauseReason,
        String reasonCode
) {
    /**
     * The lifecycle states a download status can report.
     */
    public enum State {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        APPROVAL,
        COMPLETE,
        ERROR,
        CANCELED
    }
}
