/*
 * Immutable snapshot of one upload's progress returned by the desktop uploads endpoints; percent,
 * bytesPerSecond and etaSeconds are null when they cannot be computed.
 */
package com.eldanix.desktop.sync;

/**
 * Desktop-only upload visibility.
 *
 * <p>This is local progress accounting for in-flight uploads.
 */
public record DesktopUploadStatusDTO(
        String key,
        String serverUrl,
        java.util.UUID attachmentId,
        String fileName,
        State state,
        long totalBytes,
        long uploadedBytes,
        Integer percent,
        Long bytesPerSecond,
        Long etaSeconds,
        java.util.Date startedAt,
        java.util.Date updatedAt,
        String message
) {
    public enum State {
        UPLOADING,
        COMPLETE,
        ERROR
    }
}
